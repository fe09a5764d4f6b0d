// Stand-in for a USB printer (host side, tests and host example only): a device with one bulk
// OUT and one bulk IN endpoint, attached through Robolectric's ShadowUsbManager; as the shadow of
// UsbDeviceConnection it records what is written to a bulk OUT endpoint (Robolectric's own shadow
// keeps it in a pipe nobody drains) and sends no reply.
package host;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;


import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class UsbPrinter extends ShadowUsbDeviceConnection {
    private static final Received received = new Received();
    private static int attached = 0;

    /** Attaches a printer with permission granted and sends the attach broadcast. */
    public static UsbDevice attach(Context context, int vendorId, int productId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{
            new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (++attached), vendorId, productId,
            0, 0, 0, "Host", "USB Printer", "1.0", new UsbConfiguration[]{configuration}, null,
            false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** What USB printers received since the last call. */
    public static byte[] takeReceived() {
        return received.take();
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // An IN transfer fails at once with -1 and the timeout is ignored, where a real connection
        // waits up to timeout for data.
        if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT) return -1;
        received.write(buffer, 0, length);
        return length;
    }
}
