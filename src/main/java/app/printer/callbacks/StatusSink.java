package app.printer.callbacks;

/**
 * Receives a parsed printer status.
 */
public interface StatusSink {
    /**
     * The meaning of each status value is set by whoever parses the reply.
     */
    void report(int status);
}
