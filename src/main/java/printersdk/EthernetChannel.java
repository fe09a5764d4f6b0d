/*
 * Opens a TCP link for StreamChannel, with a three-second connect timeout.
 */
package printersdk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** TCP to "host" or "host:port"; port 9100 when none is given. */
class EthernetChannel extends StreamChannel {
    @Override
    protected void open(String info) throws IOException {
        int colon = info.lastIndexOf(':');
        String host = colon < 0 ? info : info.substring(0, colon);
        int port = colon < 0 ? 9100 : Integer.parseInt(info.substring(colon + 1));
        Socket socket = new Socket();
        // Set before connect, so close can shut a socket whose connect failed.
        link = socket;
        socket.connect(new InetSocketAddress(host, port), 3000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }
}
