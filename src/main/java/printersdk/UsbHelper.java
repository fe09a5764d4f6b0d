/*
 * Static entry point that keeps the application context and builds transport channels from it.
 * init must run before createConnection, because the USB and Bluetooth channels receive the stored
 * context, which is null until then. getUsbDevices does not use that field and reads the USB
 * service from the context passed to it.
 */
package printersdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import app.printer.SessionChannel;

/**
 * The printer SDK's entry: creates a channel per transport and lists the USB devices.
 */
public class UsbHelper {
    private static volatile Context appContext;

    public static void init(Context context) {
        // Stores the application context rather than the caller's, so a static field never holds
        // an activity.
        appContext = context.getApplicationContext();
    }

    /** 1 USB, 2 Bluetooth, 3 Ethernet, 4 serial. */
    public static SessionChannel createConnection(int type) {
        // Any code outside 1 to 4 throws instead of returning null; only the USB and Bluetooth
        // channels take a context.
        switch (type) {
            case 1: return new UsbChannel(appContext);
            case 2: return new BluetoothChannel(appContext);
            case 3: return new EthernetChannel();
            case 4: return new SerialChannel();
            default: throw new IllegalArgumentException("unknown connection type " + type);
        }
    }

    public static List<UsbDevice> getUsbDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return new ArrayList<>(manager.getDeviceList().values());
    }
}
