package app.printing;

/**
 * Holds a scheduler as a UsbConnectListener disconnect listener.
 */
public final class SessionBinding implements UsbConnectListener.DisconnectListener {
    public final AutoReconnectScheduler session;
    public SessionBinding(AutoReconnectScheduler session) { this.session = session; }
}
