/*
 * Runs as one Robolectric test that plays a script named by the "calls" system property against
 * the modules of AppPackage and LocalizePackage, all sharing one React context. Each kept line is
 * either a "host" line, which changes the simulated device (displays, printers, image server, hub,
 * started services, notifications), or a module call. A call is found by reflection, its JSON
 * arguments are turned into bridge types, and it runs on a single worker thread while this thread
 * drives the main looper until the call returns and its promise settles. After each line the
 * looper is idled again, so emitted events print as "event:" lines. The printer, image server and
 * hub that host lines opened are closed at the end.
 */
package tech.fenvolin.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import app.localize.LocalizePackage;
import host.AndroidKeyStoreProvider;
import host.BluetoothPrinter;
import host.ImageServer;
import host.PrintHub;
import host.NetworkPrinter;
import host.UsbPrinter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The host example: plays React Native's part. It creates the React context on Robolectric's
 * application, takes the modules from the packages, and runs a calls file line by line
 * (mvn -q test -Dtest=HostExample -Dcalls=FILE; the format is in the README).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Keyed by the names the packages' ReactModuleInfo maps list; a call line looks its module up
     * by the text before the first dot.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();
    /** React Native calls module methods on its own thread, not the main one. */
    private final ExecutorService nativeModulesThread = Executors.newSingleThreadExecutor();
    /**
     * Devices in the order "usb-printer" lines attached them; "usb-detach" always takes the last
     * one, so devices leave in reverse order.
     */
    private final List<UsbDevice> usbDevices = new ArrayList<>();
    /**
     * Null until a "net-printer" line; "printed" reports network output only once this is set, and
     * run closes it only if it was set.
     */
    private NetworkPrinter networkPrinter;
    private ImageServer imageServer;
    private PrintHub hub;
    /**
     * -1 until a "display" line; only the most recently added display is kept, so "display-remove"
     * always removes that one.
     */
    private int displayId = -1;

    @Test
    public void run() throws Exception {
        // The provider goes in before the context and modules exist, so a module that opens
        // encrypted preferences while being created already finds an "AndroidKeyStore".
        AndroidKeyStoreProvider.install();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Event data goes through json, so maps and arrays print as JSON objects and lists.
        context.setEventEmitter((name, data) -> System.out.println("event: " + name + " " + json(data)));
        // The device's battery and a system feature, as a real device reports them.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        FeatureInfo feature = new FeatureInfo();
        feature.name = PackageManager.FEATURE_SCREEN_LANDSCAPE;
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(feature);
        // Each module a package lists is built once on the shared context; a name listed by both
        // packages keeps the LocalizePackage module, because it is put later.
        for (BaseReactPackage pkg : new BaseReactPackage[] {new AppPackage(), new LocalizePackage()}) {
            for (String name : pkg.getReactModuleInfoProvider().getReactModuleInfos().keySet()) {
                modules.put(name, pkg.getModule(name, context));
            }
        }
        // The whole file is read before any line runs; if the "calls" property is missing,
        // Paths.get fails before anything starts.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.startsWith("host ")) {
                // Words are split on runs of whitespace, so "host wait 500" gives ["wait", "500"].
                host(line.substring(5).trim().split("\\s+"));
            } else {
                call(line);
            }
            // Even idle(0) runs one 10 ms looper slice, because the loop in idle checks its end
            // only after the first pass.
            idle(0);
        }
        if (networkPrinter != null) networkPrinter.close();
        if (imageServer != null) imageServer.close();
        if (hub != null) hub.close();
    }

    /**
     * Dispatches on the first word; an unknown word prints a message and the script carries on.
     */
    private void host(String[] words) throws Exception {
        switch (words[0]) {
            case "wait":
                idle(Long.parseLong(words[1]));
                break;
            case "display":
                // "display 1280x800" becomes the qualifier "w1280dp-h800dp".
                String[] size = words[1].split("x");
                displayId = ShadowDisplayManager.addDisplay("w" + size[0] + "dp-h" + size[1] + "dp");
                break;
            case "display-remove":
                ShadowDisplayManager.removeDisplay(displayId);
                break;
            case "usb-printer":
                UsbDevice device = UsbPrinter.attach(RuntimeEnvironment.getApplication(),
                    Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                usbDevices.add(device);
                System.out.println("usb device: " + device.getDeviceName());
                break;
            case "usb-detach":
                // The device leaves Robolectric's UsbManager before the detach broadcast goes out,
                // so a receiver that lists devices on that broadcast no longer finds it.
                UsbDevice detached = usbDevices.remove(usbDevices.size() - 1);
                shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                    .removeUsbDevice(detached);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, detached));
                break;
            case "bt-printer":
                // words[1] is the MAC and words[2] the name; a name with spaces keeps only its
                // first word.
                BluetoothPrinter.pair(RuntimeEnvironment.getApplication(), words[1], words[2]);
                break;
            case "net-printer":
                networkPrinter = new NetworkPrinter();
                break;
            case "images":
                imageServer = new ImageServer(Paths.get(words[1]).toAbsolutePath(), Integer.parseInt(words[2]));
                break;
            case "hub":
                // Each frame the hub gets prints as a "hub got:" line.
                hub = new PrintHub(Integer.parseInt(words[1]), frame -> System.out.println("hub got: " + frame));
                break;
            case "hub-send":
                // The words after "hub-send" are joined with single spaces, so runs of whitespace
                // in the message shrink to one; the boolean from send picks which line prints.
                System.out.println(hub.send(String.join(" ", Arrays.copyOfRange(words, 1, words.length))) ? "hub sent" : "hub: no app connected");
                break;
            case "run-service":
                // Takes the next service start the app asked for; if there is none, this is null
                // and the next line throws.
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                // The service class is loaded by name, then created and given one start command
                // (flags 0, start id 1), as the system does after startService.
                Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                    .create().startCommand(0, 1);
                System.out.println("service started: " + started.getComponent().getShortClassName());
                break;
            case "notifications":
                NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
                // Each posted notification prints as "title | text", with " (ongoing)" added when
                // FLAG_ONGOING_EVENT is set.
                for (Notification n : shadowOf(notifications).getAllNotifications()) {
                    System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getString(Notification.EXTRA_TEXT) + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : ""));
                }
                break;
            case "printed":
                // The 300 ms idle lets pending writes reach the printers first;
                // BluetoothPrinter.takeReceived returns only what arrived since its last call.
                idle(300);
                System.out.println("printed usb: " + describe(UsbPrinter.takeReceived()));
                System.out.println("printed bt: " + describe(BluetoothPrinter.takeReceived()));
                if (networkPrinter != null) System.out.println("printed net: " + describe(networkPrinter.takeReceived()));
                break;
            default:
                System.out.println("unknown host line: " + words[0]);
        }
    }

    /**
     * Runs a line such as "Mod.doIt "abc" {"x":1} 2": the target is the text before the first
     * space, and the rest is read as a series of JSON values.
     */
    private void call(String line) throws Exception {
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        List<Object> args = new ArrayList<>();
        JSONTokener tokener = new JSONTokener(space < 0 ? "" : line.substring(space + 1));
        // nextClean returns 0 at the end of the text; otherwise back() un-reads that character so
        // nextValue reads the whole value.
        while (tokener.nextClean() != 0) {
            tokener.back();
            args.add(tokener.nextValue());
        }
        NativeModule module = modules.get(target.substring(0, target.indexOf('.')));
        String methodName = target.substring(target.indexOf('.') + 1);
        Method method = null;
        // If several @ReactMethod methods share the name, the last one getMethods lists is used.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(ReactMethod.class)) method = m;
        }
        Class<?>[] types = method.getParameterTypes();
        // A method takes a promise only when its last parameter type is Promise.
        boolean withPromise = types.length > 0 && types[types.length - 1] == Promise.class;
        Object[] values = new Object[types.length];
        // Parameters with no script argument stay null; invoke rejects a null for a primitive
        // parameter.
        for (int i = 0; i < args.size(); i++) values[i] = convert(args.get(i), types[i]);
        // With no promise the count is 0, so await returns true at once and only the invocation is
        // waited for.
        CountDownLatch done = new CountDownLatch(withPromise ? 1 : 0);
        if (withPromise) {
            // The promise always takes the last slot, even if the script gave a value there.
            values[types.length - 1] = new PromiseImpl(
                result -> { System.out.println("resolve: " + json(result[0])); done.countDown(); },
                error -> { System.out.println("reject: " + error[0] + " " + error[1]); done.countDown(); });
        }
        Method reactMethod = method;
        // The method runs off this thread, as under React Native, so this thread stays free to run
        // the main looper for any work the method posts there.
        Future<Object> invocation = nativeModulesThread.submit(() -> reactMethod.invoke(module, values));
        long deadline = System.currentTimeMillis() + 30_000;
        // Each pass waits up to 10 ms on the latch and then moves the main looper on by 10 ms; the
        // loop ends only when the method has returned and, if it takes a promise, that promise has
        // settled.
        while (!invocation.isDone() || !done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (System.currentTimeMillis() > deadline) {
                // On timeout the line gives up and the script goes on, while the invocation may
                // still be running on the worker thread.
                System.out.println("timeout: no answer in 30 s");
                return;
            }
        }
        // If the method threw, get throws ExecutionException, which ends run and fails the test.
        Object returned = invocation.get();
        // Promise methods print only their resolve or reject line.
        if (!withPromise) System.out.println(method.getReturnType() == void.class ? "returned" : "returned: " + json(returned));
    }

    /** Printable runs as text, the rest as <N bytes>. */
    private static String describe(byte[] data) {
        // Example: the bytes A B C D 0x00 0x1B @ give "ABCD<3 bytes>": the run ABCD is text, and
        // 0x00, 0x1B and the lone "@" are counted as bytes.
        StringBuilder out = new StringBuilder();
        int binary = 0;
        for (int i = 0; i < data.length; ) {
            int end = i;
            while (end < data.length && (data[end] >= 0x20 && data[end] < 0x7f || data[end] == '\r' || data[end] == '\n')) end++;
            // Printable runs shorter than four bytes are counted as bytes rather than printed as
            // text.
            if (end - i >= 4) {
                if (binary > 0) out.append('<').append(binary).append(" bytes>");
                binary = 0;
                // Each "\r\n" is shown as a literal backslash-n; a lone "\n" stays a real line
                // break.
                out.append(new String(data, i, end - i, StandardCharsets.US_ASCII).replace("\r\n", "\\n"));
                i = end;
            } else {
                // max(1, ...) moves past a non-printable byte even when the run is empty (end ==
                // i).
                binary += Math.max(1, end - i);
                i += Math.max(1, end - i);
            }
        }
        if (binary > 0) out.append('<').append(binary).append(" bytes>");
        return out.toString();
    }

    /**
     * Runs the main looper for the given time, so posted work and events go through; the
     * device's clock moves with real time, so delayed work comes due.
     */
    private static void idle(long millis) throws InterruptedException {
        // millis is real time; the looper's clock advances 10 ms per pass, so it keeps roughly in
        // step.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * JSON objects and arrays become JavaOnlyMap and JavaOnlyArray; nested values are converted
     * with Object.class, so every nested number becomes a double.
     */
    private static Object convert(Object value, Class<?> type) {
        // JSON null becomes Java null, both as an argument and as a nested value.
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JavaOnlyMap map = new JavaOnlyMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object v = convert(object.opt(key), Object.class);
                if (v == null) map.putNull(key);
                else if (v instanceof Boolean) map.putBoolean(key, (Boolean) v);
                else if (v instanceof Number) map.putDouble(key, ((Number) v).doubleValue());
                else if (v instanceof String) map.putString(key, (String) v);
                else if (v instanceof ReadableArray) map.putArray(key, (ReadableArray) v);
                else map.putMap(key, (ReadableMap) v);
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JavaOnlyArray list = new JavaOnlyArray();
            for (int i = 0; i < array.length(); i++) {
                Object v = convert(array.opt(i), Object.class);
                if (v == null) list.pushNull();
                else if (v instanceof Boolean) list.pushBoolean((Boolean) v);
                else if (v instanceof Number) list.pushDouble(((Number) v).doubleValue());
                else if (v instanceof String) list.pushString((String) v);
                else if (v instanceof ReadableArray) list.pushArray((ReadableArray) v);
                else list.pushMap((ReadableMap) v);
            }
            return list;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            // Top-level numbers follow the parameter type, so 2.7 passed to an int parameter
            // becomes 2.
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            // Any other parameter type, including Object and double, gets a double.
            return n.doubleValue();
        }
        // Strings and booleans pass through unchanged.
        return value;
    }

    /**
     * Wrapping in an array and then cutting off the brackets prints any single value as JSON,
     * including a bare string ("hi" gives "\"hi\"") and null, which wrap turns into
     * JSONObject.NULL.
     */
    private static String json(Object value) {
        // Bridge maps and arrays become plain Java collections first, which JSONObject.wrap turns
        // into JSON.
        if (value instanceof ReadableMap) value = ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) value = ((ReadableArray) value).toArrayList();
        String text = new JSONArray().put(JSONObject.wrap(value)).toString();
        return text.substring(1, text.length() - 1);
    }
}
