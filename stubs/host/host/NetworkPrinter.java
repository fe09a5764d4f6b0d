// Stand-in for a network receipt printer (host side, tests and host example only): listens on
// 127.0.0.1:9100, records what it receives, answers DLE EOT 2 with its status byte (0x12, ready),
// and answers the network scan's probe with its MAC and 127.0.0.1 at DeviceAddress's offsets.
package host;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import netscan.NetworkScanner;

public class NetworkPrinter implements Closeable {
    public static final byte[] MAC = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55};
    /** The status byte sent for DLE EOT 2; null sends none. */
    public volatile Integer statusReply = 0x12;
    private final Received received = new Received();
    private final ServerSocket server;
    private final DatagramSocket scanSocket;

    public NetworkPrinter() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(loopback, 9100));
        scanSocket = new DatagramSocket(null);
        scanSocket.setReuseAddress(true);
        scanSocket.bind(new InetSocketAddress(loopback, NetworkScanner.PORT));
        start(this::accept);
        start(this::answerScans);
    }

    /** What the printer received since the last call. */
    public byte[] takeReceived() {
        return received.take();
    }

    private static void start(Runnable loop) {
        Thread thread = new Thread(loop, "net-printer");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                start(() -> serve(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            int last2 = -1, last1 = -1, b;
            while ((b = in.read()) >= 0) {
                received.write(b);
                Integer reply = statusReply;
                // Only DLE EOT 2 gets a status reply; an ESC/POS printer also answers DLE EOT 1, 3
                // and 4, which get no reply here.
                if (last2 == 0x10 && last1 == 0x04 && b == 0x02 && reply != null) {
                    out.write(reply);
                    out.flush();
                }
                last2 = last1;
                last1 = b;
            }
        } catch (IOException ignored) {
        }
    }

    private void answerScans() {
        byte[] buffer = new byte[256];
        while (!scanSocket.isClosed()) {
            try {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                scanSocket.receive(probe);
                byte[] reply = new byte[40];
                System.arraycopy(MAC, 0, reply, 0x0b, 6);
                System.arraycopy(new byte[]{127, 0, 0, 1}, 0, reply, 0x13, 4);
                System.arraycopy(new byte[]{(byte) 255, 0, 0, 0}, 0, reply, 0x17, 4);
                System.arraycopy(new byte[]{127, 0, 0, 1}, 0, reply, 0x1b, 4);
                reply[0x21] = 1;
                scanSocket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
            } catch (IOException closed) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        scanSocket.close();
    }
}
