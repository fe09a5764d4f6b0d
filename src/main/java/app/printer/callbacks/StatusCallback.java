package app.printer.callbacks;

/**
 * Receives the printer's raw status reply, or null when none came in time.
 */
public interface StatusCallback {
    /**
     * A null reply means a timeout, not an empty reply.
     */
    void onStatus(byte[] reply);
}
