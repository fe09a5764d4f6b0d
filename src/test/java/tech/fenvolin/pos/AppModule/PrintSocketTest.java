package tech.fenvolin.pos.AppModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.fenvolin.pos.Calls.call;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.printing.PrintSocketManager;
import app.printing.PrinterSettings;
import host.ImageServer;
import host.NetworkPrinter;
import host.PrintHub;
import tech.fenvolin.pos.AppPackage;
import tech.fenvolin.pos.Calls;

@RunWith(RobolectricTestRunner.class)
public class PrintSocketTest {
    /**
     * The exact frame the hub should get after the socket opens, built from the token "secret"
     * that socketConfig passes; tests wait for it as the sign that authentication was sent.
     */
    private static final String AUTH = "{\"access_token\":\"secret\",\"topic\":\"saas_print_bill\"}";
    /**
     * Each entry is an event name followed by its payload map. The copy-on-write list lets the
     * test thread iterate while events are still being added.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private AppModule module;
    private NetworkPrinter net;
    private ImageServer images;
    private PrintHub hub;

    @Before
    public void setUp() throws Exception {
        // The context from Calls.newContext appends every emitted event to events, which is how
        // tests observe state, print-request and debug events.
        module = (AppModule) new AppPackage().getModule("AppModule", Calls.newContext(events));
        net = new NetworkPrinter();
        Path folder = Files.createTempDirectory("images");
        Files.copy(Paths.get("examples/images/receipt.png"), folder.resolve("receipt.png"));
        images = new ImageServer(folder, 8089);
        // Port 0 lets the hub take a free port that url() reports. The frame handler does nothing,
        // so hub.received is the only record of what the app sent.
        hub = new PrintHub(0, frame -> { });
        JavaOnlyMap config = new JavaOnlyMap();
        config.putString("connectionType", "ethernet");
        config.putString("host", "127.0.0.1");
        // The "bill" template in socketConfig points at printer type "kitchen", so printed orders
        // reach this printer.
        call(p -> module.connectPrinter("kitchen", config, p));
    }

    @After
    public void tearDown() throws Exception {
        call(p -> module.configurePrintSocket(null, p));
        hub.close();
        images.close();
        net.close();
    }

    /**
     * A null url or token leaves that key out, which is how configureChecksSavesAndClears gets
     * BAD_CONFIG. The blank hub code next to "HUB1" is dropped on save, and no paper size is
     * given, so the saved template defaults to K80.
     */
    private JavaOnlyMap socketConfig(String url, String token) {
        JavaOnlyMap config = new JavaOnlyMap();
        if (url != null) config.putString("url", url);
        if (token != null) config.putString("token", token);
        JavaOnlyArray hubs = new JavaOnlyArray();
        hubs.pushString("HUB1");
        hubs.pushString("");
        config.putArray("hubCodes", hubs);
        JavaOnlyMap bill = new JavaOnlyMap();
        bill.putString("printerType", "kitchen");
        JavaOnlyMap templates = new JavaOnlyMap();
        templates.putMap("bill", bill);
        config.putMap("templateMap", templates);
        return config;
    }

    /**
     * Builds one hub frame. For example, order("m9", "HUB1", "missing.png") gives message_id m9
     * and order_id o-m9 (the id the failure notification names), plus one url on the image server.
     * A null url leaves out the urls key, giving an order with nothing to print.
     */
    private static String order(String messageId, String hubCode, String url) {
        return "{\"data\":{\"topic\":\"saas_print_bill\",\"message_id\":\"" + messageId + "\",\"order_id\":\"o-" + messageId
            + "\",\"hub_code\":\"" + hubCode + "\",\"bill_template\":\"bill\""
            + (url != null ? ",\"urls\":[\"http://127.0.0.1:8089/" + url + "\"]" : "") + "}}";
    }

    /**
     * Polls every 20 ms until the condition holds or the deadline passes, then asserts once more,
     * so a timeout fails the test instead of returning quietly.
     */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /** The ack status the hub got for a message id, or null. */
    private String ack(String messageId) throws Exception {
        // Frames are scanned in arrival order and the first match wins. Frames without message_id,
        // such as the auth frame or a ping, give "" from optString and never match.
        for (String frame : hub.received) {
            JSONObject json = new JSONObject(frame);
            if (messageId.equals(json.optString("message_id"))) return json.getString("status");
        }
        return null;
    }

    /**
     * Returns "messageId:status" for each PrintSocketPrintRequest event, in emit order, e.g.
     * "m1:approved" then "m1:printed".
     */
    private List<String> printRequests() {
        List<String> list = new ArrayList<>();
        for (Object[] e : events) {
            if ("PrintSocketPrintRequest".equals(e[0])) {
                ReadableMap m = (ReadableMap) e[1];
                list.add(m.getString("messageId") + ":" + m.getString("status"));
            }
        }
        return list;
    }

    @Test
    public void configureChecksSavesAndClears() {
        // A missing token and a missing url are rejected with the same code and message.
        assertEquals("reject: BAD_CONFIG url/token required", call(p -> module.configurePrintSocket(socketConfig(hub.url(), null), p)));
        assertEquals("reject: BAD_CONFIG url/token required", call(p -> module.configurePrintSocket(socketConfig(null, "secret"), p)));
        assertEquals(true, call(p -> module.configurePrintSocket(socketConfig(hub.url(), "secret"), p)));
        long deadline = System.currentTimeMillis() + 2000;
        PrintSocketManager.ConnectionConfig saved = null;
        while (saved == null && System.currentTimeMillis() < deadline) saved = PrinterSettings.loadSocket(RuntimeEnvironment.getApplication());
        assertEquals(hub.url(), saved.getUrl());
        assertEquals("secret", saved.getToken());
        // The blank entry pushed by socketConfig is not kept.
        assertEquals(java.util.Collections.singleton("HUB1"), saved.getHubCodes());
        assertEquals("kitchen", saved.getTemplateMap().get("bill").getPrinterType());
        // K80 is the default, since socketConfig gives the bill template no paper size.
        assertEquals("K80", saved.getTemplateMap().get("bill").getPaperSize());

        assertEquals(true, call(p -> module.configurePrintSocket(null, p)));
        deadline = System.currentTimeMillis() + 2000;
        while (saved != null && System.currentTimeMillis() < deadline) saved = PrinterSettings.loadSocket(RuntimeEnvironment.getApplication());
        assertNull(saved);
    }

    @Test
    public void hubOrdersPrintAndAreAcknowledged() throws Exception {
        call(p -> module.configurePrintSocket(socketConfig(hub.url(), "secret"), p));
        await(() -> hub.received.contains(AUTH), 5000);
        List<String> states = new ArrayList<>();
        for (Object[] e : events) if ("PrintSocketState".equals(e[0])) states.add(((ReadableMap) e[1]).getString("event"));
        // State events arrive in this order before any order is handled.
        assertEquals(List.of("reconnecting", "open", "auth_sent"), states);

        assertTrue(hub.send(order("m1", "HUB1", "receipt.png?m1")));
        // unchecked turns ack's checked JSON exception into an AssertionError, because
        // BooleanSupplier cannot throw it.
        await(() -> "processed".equals(unchecked(() -> ack("m1"))), 10000);
        // ISO-8859-1 maps each byte to one char, so the expected command bytes can be searched as
        // a string.
        assertTrue(new String(net.takeReceived(), "ISO-8859-1").contains("\u001dv0"));
        assertEquals(List.of("m1:approved", "m1:printed"), printRequests());

        // The same message again is neither printed nor acknowledged; another hub's is skipped;
        // a message with nothing to print is acknowledged as an error.
        int frames = hub.received.size();
        hub.send(order("m1", "HUB1", "receipt.png?again"));
        hub.send(order("m2", "HUB2", "receipt.png?m2"));
        hub.send(order("m3", "HUB1", null));
        await(() -> "error".equals(unchecked(() -> ack("m3"))), 5000);
        assertEquals("processed", ack("m2"));
        // Only m2 and m3 add ack frames; the repeated m1 adds none.
        assertEquals(frames + 2, hub.received.size());
        // m2 names another hub, so it is acked "processed" with status "skip". m3 has no urls and
        // emits no print request.
        assertEquals(List.of("m1:approved", "m1:printed", "m2:skip"), printRequests());
        // Gives any late print time to reach the printer before checking that nothing was printed.
        Thread.sleep(300);
        assertEquals(0, net.takeReceived().length);

        // A ping every 25 s keeps the socket alive.
        await(() -> hub.received.contains("{\"type\":\"ping\"}"), 27000);
    }

    @Test
    public void failedOrderIsAcknowledgedAsErrorAndNotifiedInBackground() throws Exception {
        // Reporting this process as cached makes the app look backgrounded, the case in which a
        // failed order posts a notification.
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
        app.pid = Process.myPid();
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
            .setProcesses(List.of(app));
        call(p -> module.configurePrintSocket(socketConfig(hub.url(), "secret"), p));
        await(() -> hub.received.contains(AUTH), 5000);
        // missing.png is not in the served folder, so fetching the image fails.
        hub.send(order("m9", "HUB1", "missing.png"));
        await(() -> "error".equals(unchecked(() -> ack("m9"))), 20000);
        assertEquals(List.of("m9:approved", "m9:failed"), printRequests());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getAllNotifications().size() == 1, 2000);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // The title names the order_id built by order(), o-m9.
        assertEquals("Order o-m9 did not print", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void reconnectPrintSocketAuthenticatesAgain() throws Exception {
        call(p -> module.configurePrintSocket(socketConfig(hub.url(), "secret"), p));
        await(() -> hub.received.contains(AUTH), 5000);
        assertEquals(true, call(module::reconnectPrintSocket));
        // The first and last positions differ only once the auth frame has been sent at least
        // twice.
        await(() -> hub.received.lastIndexOf(AUTH) != hub.received.indexOf(AUTH), 5000);
        // The hub closing the socket: the app connects and authenticates again.
        hub.closeApp();
        // Three auth frames in all: the first connect, the manual reconnect, and the reconnect
        // after the hub closed the socket.
        await(() -> Collections.frequency(hub.received, AUTH) == 3, 5000);
    }

    /**
     * Like a Supplier, but get may throw checked exceptions.
     */
    private interface Check<T> {
        T get() throws Exception;
    }

    /**
     * Rethrows any exception as an AssertionError so a failure inside an await condition fails the
     * test.
     */
    private static <T> T unchecked(Check<T> check) {
        try {
            return check.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
