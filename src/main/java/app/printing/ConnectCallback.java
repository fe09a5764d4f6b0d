/*
 * Adapts the channel's connect-status callback to the connection manager. It holds the manager,
 * its lock, the device and two labels, and passes them, along with each code, info and message, to
 * a static dispatch method on the manager.
 */
package app.printing;

import app.printer.DeviceCache;

/**
 * The connect listener connectWithRetry hands to PrinterDevice.connect: each result the channel
 * reports goes to the waiting manager.
 */
class ConnectCallback implements DeviceCache {
    private final PrinterConnectionManager manager;
    private final Object lock;
    private final PrinterDevice device;
    private final String logTag;
    private final String printerType;

    ConnectCallback(PrinterConnectionManager manager, Object lock, PrinterDevice device, String logTag, String printerType) {
        this.manager = manager;
        this.lock = lock;
        this.device = device;
        this.logTag = logTag;
        this.printerType = printerType;
    }

    /**
     * Runs on whichever thread the channel reports from. For StreamChannel and UsbChannel that is
     * their own connect thread, not the caller's.
     */
    @Override
    public void onConnectStatus(int code, String info, String message) {
        PrinterConnectionManager.dispatchConnectResult(manager, lock, device, logTag, printerType, code, info, message);
    }
}
