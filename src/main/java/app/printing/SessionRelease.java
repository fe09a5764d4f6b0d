/*
 * Carries an AutoReconnectScheduler in a public final field and serves as a ready listener.
 */
package app.printing;

public final class SessionRelease implements UsbConnectListener.ReadyListener {
    public final AutoReconnectScheduler scheduler;
    public SessionRelease(AutoReconnectScheduler scheduler) { this.scheduler = scheduler; }
}
