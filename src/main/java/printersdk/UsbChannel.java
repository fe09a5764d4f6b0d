/*
 * Implements SessionChannel over USB host mode. connect opens the device on a new thread and
 * reports code 1 or 2. Writes are synchronous bulk transfers on the OUT endpoint, and
 * waitForStatus reads a single bulk IN transfer on another thread. The channel counts as connected
 * while connection is non-null: open sets it last, after the interface is claimed, and close
 * clears it first.
 */
package printersdk;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.List;

import app.printer.DeviceCache;
import app.printer.SessionChannel;
import app.printer.callbacks.StatusCallback;

/**
 * The USB device with the given device name: opened, its interface claimed, bulk OUT for writes
 * and bulk IN for replies.
 */
class UsbChannel implements SessionChannel {
    /**
     * Timeout for each write's bulk transfer; status reads use the caller's timeout instead.
     */
    private static final int TIMEOUT_MS = 3000;
    private final Context context;
    private volatile UsbDeviceConnection connection;
    private volatile UsbInterface usbInterface;
    private volatile UsbEndpoint bulkOut;
    private volatile UsbEndpoint bulkIn;

    UsbChannel(Context context) {
        this.context = context;
    }

    @Override
    public void connect(String info, DeviceCache deviceCache) {
        new Thread(() -> {
            String error = open(info);
            if (error == null) {
                deviceCache.onConnectStatus(1, info, "connected");
            } else {
                close();
                deviceCache.onConnectStatus(2, info, error);
            }
        }, "printer-connect").start();
    }

    /** Null when opened, else the reason. */
    private String open(String deviceName) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The map is keyed by device name, as UsbDevice.getDeviceName reports it.
        UsbDevice device = manager.getDeviceList().get(deviceName);
        if (device == null) return "device not found: " + deviceName;
        // The permission must already be granted, because open does not request it.
        if (!manager.hasPermission(device)) return "no permission for " + deviceName;
        // Stops at the first interface that has a bulk OUT endpoint, since bulkOut is then
        // non-null.
        for (int i = 0; i < device.getInterfaceCount() && bulkOut == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint endpoint = candidate.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                // Any bulk endpoint that is not OUT counts as IN. When several exist, the last one
                // of each direction wins.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) out = endpoint; else in = endpoint;
            }
            if (out != null) {
                usbInterface = candidate;
                bulkOut = out;
                // bulkIn may stay null; waitForStatus then reports null.
                bulkIn = in;
            }
        }
        if (bulkOut == null) return "no bulk OUT endpoint on " + deviceName;
        UsbDeviceConnection opened = manager.openDevice(device);
        if (opened == null) return "cannot open " + deviceName;
        // Passing true forces a kernel driver bound to the interface to detach.
        if (!opened.claimInterface(usbInterface, true)) {
            // Closed here because connection is not yet set, so close() would not reach it.
            opened.close();
            return "cannot claim interface on " + deviceName;
        }
        // Published last, so isConnected and writeData see only a device whose interface is
        // claimed.
        connection = opened;
        return null;
    }

    @Override
    public int writeData(byte[] data) {
        UsbDeviceConnection c = connection;
        if (c == null) return -1;
        // bulkTransfer returns the count of bytes sent, or a negative value on failure, in line
        // with StreamChannel's -1.
        return c.bulkTransfer(bulkOut, data, data.length, TIMEOUT_MS);
    }

    @Override
    public void writeBuffer(byte[] data) {
        writeData(data);
    }

    @Override
    public void writeList(List<byte[]> dataList) {
        for (byte[] data : dataList) writeData(data);
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public void waitForStatus(int timeoutMs, StatusCallback callback) {
        new Thread(() -> {
            UsbDeviceConnection c = connection;
            byte[] buffer = new byte[64];
            // Reads one transfer of at most 64 bytes, waiting up to timeoutMs. Without a
            // connection or IN endpoint, it counts as a failed read.
            int read = c != null && bulkIn != null ? c.bulkTransfer(bulkIn, buffer, buffer.length, timeoutMs) : -1;
            // A zero or negative read gives null, the same as a timeout.
            callback.onStatus(read > 0 ? Arrays.copyOf(buffer, read) : null);
        }, "printer-status").start();
    }

    @Override
    public void close() {
        UsbDeviceConnection c = connection;
        // Cleared before the release, so concurrent writes find no connection rather than a closed
        // one.
        connection = null;
        if (c != null) {
            c.releaseInterface(usbInterface);
            c.close();
        }
    }
}
