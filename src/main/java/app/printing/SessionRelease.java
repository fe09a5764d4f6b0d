package app.printing;

/**
 * Holds a scheduler as a UsbConnectListener ready listener.
 */
public final class SessionRelease implements UsbConnectListener.ReadyListener {
    public final AutoReconnectScheduler session;
    public SessionRelease(AutoReconnectScheduler session) { this.session = session; }
}
