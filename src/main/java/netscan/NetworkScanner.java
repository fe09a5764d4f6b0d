package netscan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import netinfo.DeviceAddress;

/**
 * Finds network printers: sends a probe datagram and hands each reply long enough to hold an
 * address record to the callback, until the scan times out. The probe goes to the LAN broadcast
 * address unless the system property "netscan.target" names another address.
 */
public class NetworkScanner {
    public static final int PORT = 3289;
    private static final byte[] PROBE = "PRINTER_SEARCH".getBytes(StandardCharsets.US_ASCII);
    private static final int TIMEOUT_MS = 2000;

    public interface Callback {
        void onDevice(DeviceAddress device);
    }

    /** Blocks until the scan's timeout has passed. */
    public void scan(Callback callback) throws IOException {
        InetAddress target = InetAddress.getByName(System.getProperty("netscan.target", "255.255.255.255"));
        try (DatagramSocket socket = new DatagramSocket()) {
            // This is required before sending to the broadcast address; without it the send fails.
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(PROBE, PROBE.length, target, PORT));
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            byte[] buffer = new byte[512];
            while (true) {
                // Recomputed each pass so the whole scan lasts at most TIMEOUT_MS: a reply at 1500
                // ms leaves 500 ms. left never exceeds 2000, so the int cast fits, and left <= 0
                // returns before a zero timeout, which would mean wait forever.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return;
                socket.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    return;
                }
                // DeviceAddress reads up to offset 0x21, so shorter replies are not printers.
                if (reply.getLength() >= 34) {
                    // The buffer is reused for the next reply, so each device gets its own copy of
                    // just the received bytes.
                    callback.onDevice(new DeviceAddress(Arrays.copyOf(buffer, reply.getLength())));
                }
            }
        }
    }
}
