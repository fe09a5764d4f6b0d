// Stand-in for the print hub, the server that pushes print orders to the app over a WebSocket
// (host side, tests and host example only): okhttp's MockWebServer on 127.0.0.1 upgrading every
// request to a WebSocket, keeping each frame the app sends and sending the host's frames to it.
package host;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class PrintHub implements Closeable {
    /** Every frame the app sent, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private volatile WebSocket app;

    /** Starts the hub; each frame the app sends also goes to onFrame. */
    public PrintHub(int port, Consumer<String> onFrame) throws IOException {
        WebSocketListener listener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                app = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
                onFrame.accept(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
            }
        };
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(listener);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/";
    }

    /** Sends a frame to the connected app; false when none is connected. */
    public boolean send(String frame) {
        WebSocket socket = app;
        return socket != null && socket.send(frame);
    }

    /** Closes the app's socket from the hub's side. */
    public void closeApp() {
        WebSocket socket = app;
        if (socket != null) socket.close(1001, "going away");
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
