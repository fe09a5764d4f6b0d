/*
 * Holds the SessionChannel logic shared by the stream-based channels. connect runs the subclass's
 * open on a new thread and reports code 1 or 2 to the DeviceCache. Writes go synchronously to the
 * output stream, waitForStatus polls the input stream on another thread, and close shuts every
 * stream. The connected flag is set only after open succeeds, and is cleared by close or by a
 * failed write, so writes are refused until then.
 */
package printersdk;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import app.printer.DeviceCache;
import app.printer.SessionChannel;
import app.printer.callbacks.StatusCallback;

/**
 * A channel over a pair of streams (Bluetooth socket, TCP socket, serial device). Subclasses open
 * the streams for an address; connecting, writing, status replies and closing are shared.
 */
abstract class StreamChannel implements SessionChannel {
    protected volatile InputStream in;
    protected volatile OutputStream out;
    protected volatile Closeable link;
    private volatile boolean connected;

    /** Opens in, out and link for the address; throws when it can't. */
    protected abstract void open(String info) throws IOException;

    @Override
    public void connect(String info, DeviceCache deviceCache) {
        new Thread(() -> {
            try {
                open(info);
                // The flag is set before the callback, so a listener that writes at once sees the
                // channel connected.
                connected = true;
                deviceCache.onConnectStatus(1, info, "connected");
            } catch (Exception e) {
                // Closes whatever open managed to create, such as a socket whose connect failed.
                close();
                // String.valueOf turns a null exception message into the text "null".
                deviceCache.onConnectStatus(2, info, String.valueOf(e.getMessage()));
            }
        }, "printer-connect").start();
    }

    @Override
    public int writeData(byte[] data) {
        OutputStream stream = out;
        if (!connected || stream == null) return -1;
        try {
            stream.write(data);
            stream.flush();
            return data.length;
        } catch (IOException e) {
            // A failed write marks the channel disconnected but leaves the streams open.
            connected = false;
            return -1;
        }
    }

    @Override
    public void writeBuffer(byte[] data) {
        writeData(data);
    }

    @Override
    public void writeList(List<byte[]> dataList) {
        // Results are discarded. After one failed entry, each later write returns -1 at once,
        // because connected is now false.
        for (byte[] data : dataList) writeData(data);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void waitForStatus(int timeoutMs, StatusCallback callback) {
        new Thread(() -> {
            byte[] reply = null;
            try {
                long deadline = System.currentTimeMillis() + timeoutMs;
                // Polls every 10 ms until some bytes arrive or the deadline passes, and returns
                // the first chunk, which may be partial.
                while (reply == null && System.currentTimeMillis() < deadline) {
                    int available = in.available();
                    if (available > 0) {
                        byte[] buffer = new byte[available];
                        // read may return fewer bytes than available, so the reply is trimmed to
                        // the count read. A -1 makes copyOf throw, which leaves reply null.
                        reply = Arrays.copyOf(buffer, in.read(buffer));
                    } else {
                        Thread.sleep(10);
                    }
                }
            } catch (Exception ignored) {
            }
            // Always called, with null on a timeout or any exception.
            callback.onStatus(reply);
        }, "printer-status").start();
    }

    @Override
    public void close() {
        connected = false;
        // Closes out, then in, then link; a failure on one does not stop the rest.
        for (Closeable c : new Closeable[]{out, in, link}) {
            try {
                if (c != null) c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
