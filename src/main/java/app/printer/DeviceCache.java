package app.printer;

/**
 * Receives the result of {@link SessionChannel#connect}: code 1 when connected, 2 when the
 * connect failed; info is the address connect was given, message the reason.
 */
public interface DeviceCache {
    /**
     * info echoes the address passed to connect, not one the channel found.
     */
    void onConnectStatus(int code, String info, String message);
}
