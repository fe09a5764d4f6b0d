package tech.fenvolin.pos.AppModule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tech.fenvolin.pos.Calls.call;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.ImageServer;
import host.NetworkPrinter;
import host.UsbPrinter;
import tech.fenvolin.pos.AppPackage;
import tech.fenvolin.pos.Calls;

@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {
    private static final String IMAGES = "http://127.0.0.1:8089/";
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private AppModule module;
    private NetworkPrinter net;
    private ImageServer images;
    private Path folder;

    @Before
    public void setUp() throws Exception {
        module = (AppModule) new AppPackage().getModule("AppModule", Calls.newContext(events));
        net = new NetworkPrinter();
        folder = Files.createTempDirectory("images");
        Files.copy(Paths.get("examples/images/receipt.png"), folder.resolve("receipt.png"));
        Files.copy(Paths.get("examples/images/label.png"), folder.resolve("label.png"));
        images = new ImageServer(folder, 8089);
        connect("kitchen", "ethernet", "host", "127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        images.close();
        net.close();
    }

    private void connect(String printerType, String connectionType, Object... more) {
        JavaOnlyMap config = new JavaOnlyMap();
        config.putString("connectionType", connectionType);
        for (int i = 0; i < more.length; i += 2) {
            if (more[i + 1] instanceof Boolean) config.putBoolean((String) more[i], (Boolean) more[i + 1]);
            else if (more[i + 1] instanceof Integer) config.putInt((String) more[i], (Integer) more[i + 1]);
            else config.putString((String) more[i], (String) more[i + 1]);
        }
        assertTrue(((ReadableMap) call(p -> module.connectPrinter(printerType, config, p))).getBoolean("isConnected"));
    }

    private Object print(String printerType, String image, String paperSize, boolean migrated, int lw, int lh, int bw) {
        return call(p -> module.print(printerType, IMAGES + image, paperSize, "HUB1", "bill", migrated, lw, lh, bw, p));
    }

    private static JavaOnlyMap item(String url, String printerType, String paperSize) {
        JavaOnlyMap item = new JavaOnlyMap();
        if (url != null) item.putString("url", IMAGES + url);
        if (printerType != null) item.putString("printerType", printerType);
        if (paperSize != null) item.putString("paperSize", paperSize);
        return item;
    }

    private Object batch(String orderId, JavaOnlyMap... items) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (JavaOnlyMap item : items) array.pushMap(item);
        return call(p -> module.printBatch(orderId, array, p));
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Object[] e : events) {
            if ("PrintJobStatusUpdate".equals(e[0])) statuses.add(((ReadableMap) e[1]).getString("status"));
        }
        return statuses;
    }

    /** What the network printer received, once nothing more comes. */
    private byte[] netReceived() throws InterruptedException {
        Thread.sleep(300);
        return net.takeReceived();
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    /** Row width in bytes of the first ESC/POS raster image. */
    private static int rasterRowBytes(byte[] data) {
        int at = text(data).indexOf("\u001dv0");
        return (data[at + 4] & 0xFF) | (data[at + 5] & 0xFF) << 8;
    }

    @Test
    public void printQueuesPrintsAndSkipsTheSameUrl() throws Exception {
        assertEquals(true, print("kitchen", "receipt.png", "K80", false, 0, 0, 0));
        assertEquals(Arrays.asList("queued", "printing", "success"), statuses());
        byte[] printed = netReceived();
        assertArrayEquals(new byte[]{0x1B, 0x40}, Arrays.copyOf(printed, 2));
        // The print is checked with the printer's status afterwards.
        assertTrue(text(printed).endsWith("\u001dVB\u0001\u0010\u0004\u0002"));

        events.clear();
        assertEquals(true, print("kitchen", "receipt.png", "K80", false, 0, 0, 0));
        assertEquals(Arrays.asList("queued", "success"), statuses());
        assertEquals(0, netReceived().length);
    }

    @Test
    public void paperSizesAndMigratedSizes() throws Exception {
        connect("label", "ethernet", "host", "127.0.0.1", "isPrintLabel", true);
        String[] sizes = {"K58", "K76", "K80"};
        int[] rowBytes = {48, 81, 88};
        for (int i = 0; i < sizes.length; i++) {
            print("kitchen", "receipt.png?" + sizes[i], sizes[i], false, 0, 0, 0);
            assertEquals(rowBytes[i], rasterRowBytes(netReceived()));
        }
        print("kitchen", "receipt.png?bill58", "K80", true, 0, 0, 58);
        assertEquals(48, rasterRowBytes(netReceived()));

        print("label", "label.png?50", "50x30", false, 0, 0, 0);
        assertTrue(text(netReceived()).startsWith("SIZE 50.0 mm,30.0 mm\r\n"));
        print("label", "label.png?60", "60x40", false, 0, 0, 0);
        assertTrue(text(netReceived()).startsWith("SIZE 60.0 mm,40.0 mm\r\n"));
        // Migrated: the image fitted into a label box of the given millimetres, 8 dots a mm.
        print("label", "label.png?40", "", true, 40, 30, 0);
        String label = text(netReceived());
        assertTrue(label.startsWith("SIZE 40.0 mm,30.0 mm\r\n"));
        assertTrue(label.contains("REFERENCE 0,0\r\nCLS\r\nBITMAP 0,0,40,240,0,"));
    }

    @Test
    public void failingPrintRetriesThenErrors() {
        assertEquals("reject: PRINT_FAILED IMAGE_NOT_FOUND", print("kitchen", "missing.png", "K80", false, 0, 0, 0));
        assertEquals(Arrays.asList("queued", "printing", "retrying", "printing", "retrying", "printing", "retrying",
            "printing", "error"), statuses());
    }

    @Test
    public void printBatchPrintsEachPrintersItemsInOrder() throws Exception {
        UsbPrinter.attach(RuntimeEnvironment.getApplication(), 1155, 22304);
        connect("label", "USB", "productId", 22304, "isPrintLabel", true);
        UsbPrinter.takeReceived();
        assertEquals(true, batch("order-1", item("label.png?a", "label", "50x30"), item("receipt.png?b", "kitchen", "K58"),
            item("label.png?c", "label", "60x40"), item("receipt.png?d", null, null), item(null, "kitchen", null)));
        String labels = text(UsbPrinter.takeReceived());
        assertTrue(labels.indexOf("SIZE 50.0 mm") < labels.indexOf("SIZE 60.0 mm"));
        assertEquals(48, rasterRowBytes(netReceived()));

        assertEquals("reject: NO_ITEMS printBatch called with no valid items", batch("order-2", item(null, "kitchen", null)));
        assertEquals("reject: PRINT_FAILED bar: No session for printerType: bar", batch("order-3", item("receipt.png?e", "bar", null)));
    }

    @Test
    public void unprintedImagesWaitForTheSameDeviceOnly() throws Exception {
        assertTrue(((String) batch("order-1", item("receipt.png?1", "kitchen", "K58"), item("late.png", "kitchen", "K58")))
            .startsWith("reject: PRINT_FAILED kitchen: printed 1/2"));
        netReceived();
        Files.copy(folder.resolve("receipt.png"), folder.resolve("late.png"), StandardCopyOption.REPLACE_EXISTING);

        // The next successful batch on the same printer prints the kept image too.
        assertEquals(true, batch("order-2", item("receipt.png?2", "kitchen", "K58")));
        Thread.sleep(1000);
        assertEquals(2, text(netReceived()).split("\u001dv0", -1).length - 1);

        // Kept for one printer, then that printer type moves to another device: not printed there.
        Files.delete(folder.resolve("late.png"));
        batch("order-3", item("late.png?x", "kitchen", "K58"));
        Files.copy(folder.resolve("receipt.png"), folder.resolve("late.png"));
        connect("kitchen", "ethernet", "host", "localhost");
        netReceived();
        assertEquals(true, batch("order-4", item("receipt.png?4", "kitchen", "K58")));
        Thread.sleep(1000);
        assertEquals(1, text(netReceived()).split("\u001dv0", -1).length - 1);
    }

    @Test
    public void beepFollowsEachImageOnlyWhenOn() throws Exception {
        byte[] beep = {0x1B, 0x42, 0x02, 0x02};
        module.setBeepAfterPrint(true);
        assertEquals(true, call(p -> module.printDirect("kitchen", IMAGES + "receipt.png?1", "K58", p)));
        byte[] printed = netReceived();
        assertArrayEquals(beep, Arrays.copyOfRange(printed, printed.length - 4, printed.length));

        module.setBeepAfterPrint(false);
        assertEquals(true, call(p -> module.printDirect("kitchen", IMAGES + "receipt.png?2", "K58", p)));
        printed = netReceived();
        assertFalse(Arrays.equals(beep, Arrays.copyOfRange(printed, printed.length - 4, printed.length)));
    }
}
