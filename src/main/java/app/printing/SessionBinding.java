/*
 * Carries an AutoReconnectScheduler in a public final field and serves as a disconnect listener.
 */
package app.printing;

public final class SessionBinding implements UsbConnectListener.DisconnectListener {
    public final AutoReconnectScheduler scheduler;
    public SessionBinding(AutoReconnectScheduler scheduler) { this.scheduler = scheduler; }
}
