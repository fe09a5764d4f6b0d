// Stand-in for a Bluetooth printer (host side, tests and host example only): a bonded device on
// Robolectric's ShadowBluetoothAdapter whose RFCOMM socket (Robolectric's ShadowBluetoothSocket)
// is drained into a record of what the printer received.
package host;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class BluetoothPrinter {
    private static final Received received = new Received();

    /** Bonds a printer with this MAC and name, and starts taking what its socket receives. */
    public static BluetoothDevice pair(Application application, String mac, String name) throws IOException {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        // Robolectric hands every RFCOMM request the same socket, so this is the one the app gets.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        Thread drain = new Thread(() -> {
            byte[] buffer = new byte[4096];
            int n = 0;
            while (n >= 0) {
                try {
                    n = sink.read(buffer);
                    if (n > 0) received.write(buffer, 0, n);
                } catch (IOException writerGone) {
                    // The pipe reports "broken" once the writing thread has ended; a later
                    // writer carries on, so keep reading.
                }
            }
        }, "bt-printer");
        drain.setDaemon(true);
        drain.start();
        return device;
    }

    /** What Bluetooth printers received since the last call. */
    public static byte[] takeReceived() {
        return received.take();
    }
}
