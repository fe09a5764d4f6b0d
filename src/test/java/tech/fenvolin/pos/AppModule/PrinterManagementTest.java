/*
 * Robolectric tests of AppModule's printer management. They cover connecting over USB, Bluetooth,
 * ethernet and serial against the host package's printers, and the configs saved through
 * PrinterSettings. They also cover shared sessions, disconnect, remove and create, device lists,
 * USB permission and cash-drawer paths, USB detach and reattach, and reconnect scheduling after a
 * failed job. Bridge results come back through Calls.call, either as the resolved value or as a
 * "reject: CODE message" string. Emitted events land in events as a name and a payload map.
 */
package tech.fenvolin.pos.AppModule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.fenvolin.pos.Calls.call;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.printing.PrinterSettings;
import host.BluetoothPrinter;
import host.NetworkPrinter;
import host.UsbPrinter;
import tech.fenvolin.pos.AppPackage;
import tech.fenvolin.pos.Calls;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagementTest {
    /**
     * The exact bytes tests expect a cash-drawer open to write to the USB printer, compared with
     * assertArrayEquals.
     */
    private static final byte[] DRAWER_PULSE = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private ReactApplicationContext context;
    private AppModule module;
    private NetworkPrinter net;

    @Before
    public void setUp() throws Exception {
        context = Calls.newContext(events);
        module = (AppModule) new AppPackage().getModule("AppModule", context);
        // A fresh printer server per test; tearDown closes it.
        net = new NetworkPrinter();
    }

    @After
    public void tearDown() throws Exception {
        net.close();
    }

    /**
     * Reads alternating key/value pairs. Integers go in with putInt, booleans with putBoolean, and
     * anything else is cast to String. For example, config("productId", 22304, "isPrintLabel",
     * true) yields an int and a boolean entry. An odd argument count throws
     * ArrayIndexOutOfBoundsException, and a non-String other value throws ClassCastException.
     */
    private static JavaOnlyMap config(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Integer) map.putInt(key, (Integer) value);
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else map.putString(key, (String) value);
        }
        return map;
    }

    /**
     * Returns the status map that connectPrinter resolves; tests read isConnected and port from
     * it.
     */
    private ReadableMap connect(String printerType, JavaOnlyMap config) {
        return (ReadableMap) call(p -> module.connectPrinter(printerType, config, p));
    }

    /**
     * Maps each printer type to isConnected; if a type were listed twice, the last entry would
     * win.
     */
    private Map<String, Boolean> states() {
        ReadableArray list = (ReadableArray) call(module::getPrinterConnectionStates);
        Map<String, Boolean> states = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            states.put(list.getMap(i).getString("printerType"), list.getMap(i).getBoolean("isConnected"));
        }
        return states;
    }

    /**
     * Saved configs keyed by printer type, read straight from PrinterSettings rather than through
     * the module.
     */
    private Map<String, PrinterSettings.PersistedPrinter> saved() {
        Map<String, PrinterSettings.PersistedPrinter> saved = new HashMap<>();
        for (PrinterSettings.PersistedPrinter p : PrinterSettings.loadPrinters(app)) saved.put(p.getPrinterType(), p);
        return saved;
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (Object[] e : events) names.add((String) e[0]);
        return names;
    }

    @Test
    public void connectsOnEachTransportAndSavesTheConfig() throws Exception {
        UsbDevice usb = UsbPrinter.attach(app, 1155, 22304);
        BluetoothPrinter.pair(app, "00:11:22:AA:BB:CC", "BT-Printer");
        // A temporary file is passed as serialPort, so the serial connect opens an ordinary file.
        File serial = File.createTempFile("serial", ".dev");

        // USB is chosen from connectionType and productId alone.
        assertTrue(connect("bill", config("connectionType", "USB", "productId", 22304)).getBoolean("isConnected"));
        ReadableMap label = connect("label", config("productId", 22304, "connectionId", usb.getDeviceName(), "isPrintLabel", true));
        assertTrue(label.getBoolean("isConnected"));
        assertTrue(connect("bar", config("connectionType", "bluetooth", "macAddress", "00:11:22:AA:BB:CC")).getBoolean("isConnected"));
        ReadableMap kitchen = connect("kitchen", config("connectionType", "ethernet", "host", "127.0.0.1"));
        assertTrue(kitchen.getBoolean("isConnected"));
        // No port was given, so the resolved port is 9100.
        assertEquals(9100, kitchen.getInt("port"));
        // Backlog 1 on loopback; the 2 s accept timeout makes a missing connect fail the test
        // instead of hanging it.
        try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            other.setSoTimeout(2000);
            connect("pass", config("connectionType", "ethernet", "host", "127.0.0.1", "port", other.getLocalPort()));
            // accept returns only if the module really opened a TCP connection to the given port.
            other.accept().close();
        }
        assertTrue(connect("serial", config("connectionType", "serial", "serialPort", serial.getPath(), "baudRate", 19200)).getBoolean("isConnected"));

        // Connecting emits status and debug-log events as well as resolving.
        assertTrue(eventNames().contains("PrinterConnectionStatus"));
        assertTrue(eventNames().contains("PrinterDebugLog"));
        Map<String, PrinterSettings.PersistedPrinter> saved = saved();
        assertEquals(22304, saved.get("bill").getProductId().intValue());
        assertEquals(usb.getDeviceName(), saved.get("label").getUsbPath());
        assertTrue(saved.get("label").isPrintLabel());
        assertEquals("00:11:22:AA:BB:CC", saved.get("bar").getMacAddress());
        assertEquals("127.0.0.1", saved.get("kitchen").getHost());
        assertEquals(19200, saved.get("serial").getBaudRate().intValue());

        // Both printer types on the USB printer share its one session: one drawer pulse reaches it.
        UsbPrinter.takeReceived();
        assertEquals(null, call(p -> module.openCashDrawer("label", p)));
        assertArrayEquals(DRAWER_PULSE, UsbPrinter.takeReceived());
        assertEquals(true, call(p -> module.hasSession("bill", p)));
    }

    @Test
    public void connectMistakesResolveNotConnected() throws Exception {
        // Two devices with the same product id set up case "e" below.
        UsbPrinter.attach(app, 1155, 1);
        UsbPrinter.attach(app, 1155, 1);
        // Missing macAddress, host or serialPort each resolve with isConnected false rather than
        // rejecting.
        assertFalse(connect("a", config("connectionType", "bluetooth")).getBoolean("isConnected"));
        assertFalse(connect("b", config("connectionType", "ethernet")).getBoolean("isConnected"));
        assertFalse(connect("c", config("connectionType", "serial")).getBoolean("isConnected"));
        // No attached device has product id 999.
        assertFalse(connect("d", config("connectionType", "USB", "productId", 999)).getBoolean("isConnected"));
        // Two devices with this product id and no path: no guess.
        assertFalse(connect("e", config("connectionType", "USB", "productId", 1)).getBoolean("isConnected"));
        assertEquals(false, call(p -> module.hasSession("e", p)));

        // A port that gives no connect result in time: the earlier connection's flag doesn't count.
        File serial = File.createTempFile("serial", ".dev");
        // Opening a named pipe blocks until the other end is opened, so a connect to this path
        // gets no result in time.
        File silent = new File(serial.getPath() + ".fifo");
        new ProcessBuilder("mkfifo", silent.getPath()).start().waitFor();
        assertTrue(connect("f", config("connectionType", "serial", "serialPort", serial.getPath())).getBoolean("isConnected"));
        // "f" was connected a line earlier; the timed-out attempt still resolves false.
        assertFalse(connect("f", config("connectionType", "serial", "serialPort", silent.getPath())).getBoolean("isConnected"));
        // Opening the pipe for reading releases the blocked open so it can finish.
        new FileInputStream(silent).close();
    }

    @Test
    public void disconnectRemoveCreateAndRevert() {
        connect("kitchen", config("connectionType", "ethernet", "host", "127.0.0.1"));
        connect("bar", config("connectionType", "ethernet", "host", "127.0.0.1"));

        call(p -> module.setPrinterRevert("kitchen", false, p));
        // The revert flag is written to the saved config.
        assertEquals(false, saved().get("kitchen").isRevert());

        ReadableMap disconnected = (ReadableMap) call(p -> module.disconnectPrinter("bar", p));
        assertFalse(disconnected.getBoolean("isConnected"));
        assertEquals(false, call(p -> module.hasSession("bar", p)));
        // The session stays for the other printer on the same address.
        assertEquals(null, call(p -> module.openCashDrawer("kitchen", p)));
        // With no session for bar, the drawer call rejects with E_NOT_CONNECTED.
        assertEquals("reject: E_NOT_CONNECTED Printer bar is not connected", call(p -> module.openCashDrawer("bar", p)));

        // Disconnecting forgets the saved config; removing also takes the printer out of the list.
        assertFalse(saved().containsKey("bar"));
        call(p -> module.removePrinter("kitchen", p));
        assertFalse(states().containsKey("kitchen"));
        assertFalse(saved().containsKey("kitchen"));
        // Removing an unknown type still resolves, with a map naming the type and isConnected
        // false.
        ReadableMap unknown = (ReadableMap) call(p -> module.removePrinter("unknown", p));
        assertEquals("unknown", unknown.getString("type"));
        assertFalse(unknown.getBoolean("isConnected"));

        // A created printer is listed but not connected.
        ReadableMap created = (ReadableMap) call(p -> module.createPrinterDevice("spare", true, p));
        assertEquals("spare", created.getString("type"));
        assertEquals(false, states().get("spare"));
    }

    @Test
    public void listsDevicesOnEachTransport() throws Exception {
        UsbPrinter.attach(app, 1155, 22304);
        BluetoothPrinter.pair(app, "00:11:22:AA:BB:CC", "BT-Printer");
        // Each list returns the devices set up just above; ethernet discovery finds the printer
        // server on loopback.
        assertEquals(22304, ((ReadableArray) call(module::getUSBDeviceList)).getMap(0).getInt("productId"));
        assertEquals("BT-Printer", ((ReadableArray) call(module::getBluetoothDeviceList)).getMap(0).getString("name"));
        ReadableMap found = ((ReadableArray) call(module::getEthernetDeviceList)).getMap(0);
        assertEquals("127.0.0.1", found.getString("host"));
        assertEquals("00:11:22:33:44:55", found.getString("macAddress"));
    }

    @Test
    public void requestUsbPermissionsAsksForConfiguredPrinters() {
        UsbDevice usb = UsbPrinter.attach(app, 1155, 22304);
        connect("bill", config("productId", 22304));
        // Revoking after the connect leaves a configured printer without permission, so
        // requestUsbPermissions must ask for it.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).revokePermission(usb, app.getPackageName());
        // Clears the connect events so only the request's own logs are scanned.
        events.clear();
        assertEquals(true, call(module::requestUsbPermissions));
        boolean requested = false;
        for (Object[] e : events) {
            ReadableMap log = (ReadableMap) e[1];
            // Payloads without an action give no match, and && then skips reading detail.
            requested |= "requestPermission".equals(log.getString("action")) && log.getString("detail").startsWith("productId=22304");
        }
        assertTrue(requested);
    }

    @Test
    public void cashDrawerOverUsb() {
        // Before any device is attached, the call rejects with E_DEVICE_NOT_FOUND.
        assertTrue(((String) call(p -> module.openCashDrawerUsb(22304, "bill", false, p))).startsWith("reject: E_DEVICE_NOT_FOUND"));
        UsbDevice usb = UsbPrinter.attach(app, 1155, 22304);
        // Clears bytes received earlier so each comparison sees only one pulse.
        UsbPrinter.takeReceived();
        // No session: an ad-hoc connection sends the pulse.
        assertEquals(null, call(p -> module.openCashDrawerUsb(22304, "bill", false, p)));
        assertArrayEquals(DRAWER_PULSE, UsbPrinter.takeReceived());
        // Through the connected session.
        connect("bill", config("productId", 22304));
        assertEquals(null, call(p -> module.openCashDrawerUsb(22304, "bill", false, p)));
        assertArrayEquals(DRAWER_PULSE, UsbPrinter.takeReceived());

        call(p -> module.disconnectPrinter("bill", p));
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).revokePermission(usb, app.getPackageName());
        // With no session and no permission, the ad-hoc path rejects with E_NO_USB_PERMISSION.
        assertTrue(((String) call(p -> module.openCashDrawerUsb(22304, "bill", false, p))).startsWith("reject: E_NO_USB_PERMISSION"));
    }

    @Test
    public void usbDetachDisconnectsAndReattachReconnects() {
        UsbDevice usb = UsbPrinter.attach(app, 1155, 22304);
        connect("bill", config("productId", 22304));
        connect("label", config("productId", 22304, "isPrintLabel", true));
        // The device is removed from the manager before the detach broadcast. Idling the main
        // looper then runs the receiver, which marks both printer types disconnected.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usb);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, states().get("bill"));
        assertEquals(false, states().get("label"));

        UsbPrinter.attach(app, 1155, 22304);
        long deadline = System.currentTimeMillis() + 5000;
        // Idles the main looper until both types reconnect or 5 s pass.
        while (!(states().get("bill") && states().get("label")) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, states().get("bill"));
        assertEquals(true, states().get("label"));
    }

    @Test
    public void failedJobSchedulesReconnect() throws Exception {
        connect("kitchen", config("connectionType", "ethernet", "host", "127.0.0.1"));
        // With the printer closed and the image URL on port 1, the batch cannot succeed.
        net.close();
        JavaOnlyArray items = new JavaOnlyArray();
        items.pushMap(config("url", "http://127.0.0.1:1/missing.png", "printerType", "kitchen"));
        assertTrue(((String) call(p -> module.printBatch("order-1", items, p))).startsWith("reject: "));
        // The failure marks the printer disconnected.
        assertEquals(false, states().get("kitchen"));
        // The reconnect is scheduled just after the batch settles; the clock moves only once it is.
        long deadline = System.currentTimeMillis() + 3000;
        // Waits for the debug event that records the scheduled reconnect before advancing the
        // clock.
        while (events.stream().noneMatch(e -> "autoReconnect.schedule".equals(((ReadableMap) e[1]).getString("action")))
            && System.currentTimeMillis() < deadline) Thread.sleep(50);
        // Clears events so the first PrinterConnectionStatus found below comes from the reconnect.
        events.clear();
        // A new printer server gives the reconnect something to reach.
        net = new NetworkPrinter();
        // The first automatic reconnect comes 3 s after the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        deadline = System.currentTimeMillis() + 3000;
        while (!eventNames().contains("PrinterConnectionStatus") && System.currentTimeMillis() < deadline) Thread.sleep(50);
        // The first status event after the clear is the automatic reconnect's.
        ReadableMap status = (ReadableMap) events.get(eventNames().indexOf("PrinterConnectionStatus"))[1];
        assertEquals("kitchen", status.getString("printerType"));
        assertTrue(status.getBoolean("isConnected"));
    }
}
