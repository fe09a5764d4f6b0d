/*
 * Opens a Bluetooth link for StreamChannel. It looks up the remote device by MAC address, creates
 * an RFCOMM socket for the standard serial-port UUID, connects, and exposes the socket's streams.
 */
package printersdk;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/** An RFCOMM serial-port socket to the Bluetooth device with the given MAC address. */
class BluetoothChannel extends StreamChannel {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Context context;

    BluetoothChannel(Context context) {
        this.context = context;
    }

    @Override
    protected void open(String info) throws IOException {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothSocket socket = manager.getAdapter().getRemoteDevice(info)
                .createRfcommSocketToServiceRecord(SERIAL_PORT);
        // link is set before connect, so a failed connect still leaves the socket for
        // StreamChannel's close to shut.
        link = socket;
        socket.connect();
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }
}
