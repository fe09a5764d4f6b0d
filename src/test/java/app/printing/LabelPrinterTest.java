/*
 * End-to-end test of LabelPrinter over all four transports. Each transport is paired with a
 * printer from the host package that records what it receives: USB and Bluetooth printers, a local
 * network printer, and a temporary file for serial. Tests connect through
 * UsbHelper.createConnection, print a half-black bitmap, and decode the bytes as ESC/POS raster
 * (assertPos) or TSPL text plus bitmap (assertTspl). Further tests cover the Ethernet status
 * check, ESC/POS status parsing through ReplyingChannel, connect failure codes, and the network
 * scan.
 */
package app.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import app.printer.DeviceCache;
import app.printer.EscPosPrinter;
import app.printer.SessionChannel;
import app.printer.callbacks.StatusCallback;
import app.printing.PrinterDevice.ConnectionType;
import host.BluetoothPrinter;
import host.NetworkPrinter;
import host.UsbPrinter;
import netinfo.DeviceAddress;
import netscan.NetworkScanner;
import printersdk.UsbHelper;

@RunWith(RobolectricTestRunner.class)
public class LabelPrinterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NetworkPrinter net;
    private File serial;

    @Before
    public void setUp() throws Exception {
        // createConnection builds the USB and Bluetooth channels with the context stored here, so
        // this must run first.
        UsbHelper.init(app);
        net = new NetworkPrinter();
        // An empty temporary file acts as the serial device; the serial transport reader reads
        // back what was appended to it.
        serial = File.createTempFile("serial", ".dev");
    }

    @After
    public void tearDown() throws Exception {
        net.close();
        serial.delete();
    }

    /** One connected channel per transport, with what its printer received. */
    private static class Transport {
        final ConnectionType type;
        final SessionChannel channel;
        final Supplier<byte[]> received;

        Transport(ConnectionType type, SessionChannel channel, Supplier<byte[]> received) {
            this.type = type;
            this.channel = channel;
            this.received = received;
        }
    }

    /**
     * Connects one channel per transport and expects status 1 from each; the order USB, Bluetooth,
     * Ethernet, serial matches type codes 1 to 4.
     */
    private List<Transport> transports() throws Exception {
        List<Transport> list = new ArrayList<>();
        String usb = UsbPrinter.attach(app, 0x0416, 0x5011).getDeviceName();
        list.add(new Transport(ConnectionType.USB, connect(1, usb, 1), UsbPrinter::takeReceived));
        String mac = BluetoothPrinter.pair(app, "00:11:22:AA:BB:CC", "BT Printer").getAddress();
        // Socket transports may deliver in pieces, so their readers go through settled; the USB
        // reader is used as is.
        list.add(new Transport(ConnectionType.BLUETOOTH, connect(2, mac, 1), () -> settled(BluetoothPrinter::takeReceived)));
        list.add(new Transport(ConnectionType.ETHERNET, connect(3, "127.0.0.1", 1), () -> settled(net::takeReceived)));
        AtomicInteger serialRead = new AtomicInteger();
        // The serial address is the device path and the baud rate joined by a comma.
        list.add(new Transport(ConnectionType.SERIAL, connect(4, serial.getPath() + ",9600", 1), () -> {
            try {
                byte[] data = Files.readAllBytes(serial.toPath());
                // getAndSet moves the read mark to the file's current end, so each call returns
                // only bytes appended since the last one; for example, after a 100-byte and then a
                // 150-byte file, the second call returns the final 50.
                return java.util.Arrays.copyOfRange(data, serialRead.getAndSet(data.length), data.length);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        return list;
    }

    /**
     * Connects through the SDK and waits for the listener, which must echo the same address string
     * and report expectedCode; the tests use 1 for success and 2 for failure.
     */
    private SessionChannel connect(int type, String info, int expectedCode) throws Exception {
        SessionChannel channel = UsbHelper.createConnection(type);
        AtomicInteger code = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        DeviceCache listener = (status, address, message) -> {
            assertEquals(info, address);
            code.set(status);
            done.countDown();
        };
        channel.connect(info, listener);
        // If the callback never arrives, the test fails after five seconds instead of hanging.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(expectedCode, code.get());
        return channel;
    }

    /** What arrives over a socket, once nothing more has come for a moment. */
    private static byte[] settled(Supplier<byte[]> take) {
        // Collects at most 1 << 20 bytes, that is 1 MiB.
        ByteBuffer all = ByteBuffer.allocate(1 << 20);
        try {
            // Sleeps 200 ms before the first read and after each non-empty one, and stops at the
            // first empty read, so the data is taken as complete once 200 ms pass with nothing
            // new.
            Thread.sleep(200);
            byte[] more;
            while ((more = take.get()).length > 0) {
                all.put(more);
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // position counts the bytes put so far; flip followed by get copies exactly those bytes.
        byte[] out = new byte[all.position()];
        all.flip().get(out);
        return out;
    }

    /** 100x50, the left half black. */
    private static Bitmap halfBlack() {
        // The left 50 columns are black and the right 50 white, so every scaled row starts dark
        // and ends white.
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, 50, 50, paint);
        return bitmap;
    }

    private static void expect(ByteBuffer buffer, int... bytes) {
        // Each expected int is cast to byte so that values such as 0xFF match the signed value
        // ByteBuffer.get returns.
        for (int b : bytes) assertEquals((byte) b, buffer.get());
    }

    /** Reset, centred raster slices (left edge dark, right edge white), left, feed, cut. */
    private static void assertPos(byte[] got, int rowBytes, int... sliceRows) {
        ByteBuffer buffer = ByteBuffer.wrap(got);
        // ESC @ initialises the printer, then ESC a 1 centres the output.
        expect(buffer, 0x1B, 0x40, 0x1B, 0x61, 0x01);
        for (int rows : sliceRows) {
            // GS v 0 in mode 0, then width in bytes and height in rows, each low byte first; for
            // example, 48 bytes and 192 rows give 0x30 0x00 0xC0 0x00.
            expect(buffer, 0x1D, 0x76, 0x30, 0x00, rowBytes & 0xFF, rowBytes >> 8, rows & 0xFF, rows >> 8);
            int start = buffer.position();
            // In ESC/POS raster a set bit is a dark dot, so the first byte of a slice's first row
            // is all ones and its last byte is zero.
            assertEquals((byte) 0xFF, buffer.get(start));
            assertEquals(0, buffer.get(start + rowBytes - 1));
            // Skips the pixel data, rowBytes times rows, to reach the next header.
            buffer.position(start + rowBytes * rows);
        }
        // ESC a 0 returns to left alignment, 0x0A feeds a line, GS V 0x42 0x01 feeds and cuts, and
        // nothing may follow.
        expect(buffer, 0x1B, 0x61, 0x00, 0x0A, 0x1D, 0x56, 0x42, 0x01);
        assertEquals(0, buffer.remaining());
    }

    private static void assertTspl(byte[] got, String head, int rowBytes, int rows, byte[] firstRow) {
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets and the
        // binary bitmap data survives substring.
        String text = new String(got, StandardCharsets.ISO_8859_1);
        // TSPL BITMAP takes x, y, width in bytes, height in rows and mode, and its raw data
        // follows the last comma.
        String bitmap = "BITMAP 0,0," + rowBytes + "," + rows + ",0,";
        assertEquals(head + bitmap, text.substring(0, head.length() + bitmap.length()));
        int data = head.length() + bitmap.length();
        // The text after rowBytes times rows of bitmap data must be exactly the PRINT 1 trailer.
        assertEquals("\r\nPRINT 1\r\n", text.substring(data + rowBytes * rows));
        byte[] row = new byte[firstRow.length];
        System.arraycopy(got, data, row, 0, row.length);
        assertArrayEquals(firstRow, row);
    }

    @Test
    public void posBitmapOverEachTransport() throws Exception {
        for (Transport t : transports()) {
            // The third argument is false here and true in the TSPL test; that flag is what
            // separates ESC/POS output from TSPL.
            LabelPrinter.printBitmap(t.channel, halfBlack(), false, LabelSize.K58, false, false, t.type);
            // 384 dots: 48 bytes a row, 100x50 scaled to 384x192, one slice.
            assertPos(t.received.get(), 48, 192);
            // Worked: 700 dots divided by 8 is 87.5, which rounds up to 88 bytes a row, with the
            // last four bits as padding.
            LabelPrinter.printBitmapWithDims(t.channel, halfBlack(), false, 0, 0, 80, false, false, t.type);
            // 80 mm paper: 700 dots, 88 bytes a row, 700x350 in slices of 320 rows.
            assertPos(t.received.get(), 88, 320, 30);
        }
    }

    @Test
    public void tsplBitmapOverEachTransport() throws Exception {
        // TSPL polarity: the 50 dark pixels are cleared bits, the rest and the padding set.
        byte[] firstRow = {0, 0, 0, 0, 0, 0, 0x3F, -1, -1, -1, -1, -1, -1};
        // Worked: 100 pixels need 13 bytes; the first 48 dark pixels are six zero bytes, two more
        // clear the top bits of 0x3F, and the last 4 bits of byte 13 are padding.
        for (Transport t : transports()) {
            // No scaling for this label size: 13 bytes by 50 rows is the 100x50 bitmap itself.
            LabelPrinter.printBitmap(t.channel, halfBlack(), true, LabelSize.LABEL_50X30, true, false, t.type);
            assertTspl(t.received.get(), "SIZE 50.0 mm,30.0 mm\r\nGAP 2.0 mm,0.0 mm\r\nDIRECTION 1,0\r\nCLS\r\n",
                13, 50, firstRow);
            // The expected first row is 20 zero bytes, which are the 160 dark dots of a 320-dot
            // row, followed by 0xFF where the white half begins.
            LabelPrinter.printBitmapWithDims(t.channel, halfBlack(), true, 40, 30, 0, false, false, t.type);
            // 40x30 mm at 8 dots a mm: a 320x240 box, the image fitted to 320x160 at its top.
            assertTspl(t.received.get(),
                "SIZE 40.0 mm,30.0 mm\r\nGAP 2.0 mm,0.0 mm\r\nDIRECTION 0,0\r\nREFERENCE 0,0\r\nCLS\r\n",
                40, 240, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1});
        }
    }

    @Test
    public void posOverEthernetChecksPrinterStatus() throws Exception {
        SessionChannel channel = connect(3, "127.0.0.1", 1);
        // With status checking on and the printer's default reply, the print succeeds.
        LabelPrinter.printBitmap(channel, halfBlack(), false, LabelSize.K80, false, true, ConnectionType.ETHERNET);

        // A status byte of 0x08 makes the print throw, with the status in decimal at the end of
        // the message.
        net.statusReply = 0x08;
        LabelPrinter.PrintException bad = assertThrows(LabelPrinter.PrintException.class, () ->
            LabelPrinter.printBitmap(channel, halfBlack(), false, LabelSize.K80, false, true, ConnectionType.ETHERNET));
        assertTrue(bad.getMessage(), bad.getMessage().endsWith("status=8"));

        // With no reply at all, the print throws as not acknowledged.
        net.statusReply = null;
        LabelPrinter.PrintException none = assertThrows(LabelPrinter.PrintException.class, () ->
            LabelPrinter.printBitmap(channel, halfBlack(), false, LabelSize.K80, false, true, ConnectionType.ETHERNET));
        assertTrue(none.getMessage(), none.getMessage().contains("not acknowledged"));
    }

    @Test
    public void escPosStatusParsing() {
        // A map keyed by arrays compares keys by identity, so every case is kept, the null key
        // included, and the cases run in insertion order.
        Map<byte[], Integer> cases = new java.util.LinkedHashMap<>();
        cases.put(null, -3);
        cases.put(new byte[0], -4);
        // Replies of two or more bytes are read low byte first: {1, 2} gives 1 + 2 * 256 = 513,
        // and {0x80, 1, 0xFF} gives 0xFF0180.
        cases.put(new byte[]{1, 2}, 513);
        cases.put(new byte[]{(byte) 0x80, 1, (byte) 0xFF}, 0xFF0180);
        cases.put(new byte[]{0x12}, 0);
        cases.put(new byte[]{0x28}, 8);
        cases.put(new byte[]{0x24}, 32);
        cases.put(new byte[]{0x44}, 16);
        cases.put(new byte[]{0x40}, 64);
        cases.put(new byte[]{0x01}, -1);
        // 0x90 yields -112, the byte's signed value.
        cases.put(new byte[]{(byte) 0x90}, -112);
        for (Map.Entry<byte[], Integer> c : cases.entrySet()) {
            List<byte[]> written = new ArrayList<>();
            // MIN_VALUE shows that the callback never ran, which no case expects.
            AtomicInteger status = new AtomicInteger(Integer.MIN_VALUE);
            new EscPosPrinter(new ReplyingChannel(written, c.getKey())).readStatus(status::set);
            // Every read first sends 0x10 0x04 0x02, the ESC/POS DLE EOT 2 real-time status
            // request.
            assertArrayEquals(new byte[]{0x10, 0x04, 0x02}, written.get(0));
            assertEquals(c.getValue().intValue(), status.get());
        }
    }

    /** A channel whose printer answers every status request with the given reply. */
    private static class ReplyingChannel implements SessionChannel {
        private final List<byte[]> written;
        private final byte[] reply;

        ReplyingChannel(List<byte[]> written, byte[] reply) {
            this.written = written;
            this.reply = reply;
        }

        public void writeBuffer(byte[] data) { written.add(data); }
        public void writeList(List<byte[]> dataList) { written.addAll(dataList); }
        public int writeData(byte[] data) { written.add(data); return data.length; }
        public void close() { }
        public boolean isConnected() { return true; }
        public void connect(String mac, DeviceCache deviceCache) { }
        /**
         * Replies on the caller's thread at once, which lets the test check the status right after
         * readStatus returns.
         */
        public void waitForStatus(int id, StatusCallback callback) { callback.onStatus(reply); }
    }

    @Test
    public void failedConnectReportsCode2() throws Exception {
        // A port-1 address, a USB path that was never attached, and a serial path that does not
        // exist must each report code 2.
        connect(3, "127.0.0.1:1", 2);
        connect(1, "/dev/bus/usb/009/009", 2);
        connect(4, "/nonexistent/tty,9600", 2);
    }

    @Test
    public void scanFindsNetworkPrinter() throws Exception {
        List<DeviceAddress> found = new ArrayList<>();
        // Exactly one device must be found: the network printer on the loopback address, with the
        // expected MAC.
        new NetworkScanner().scan(found::add);
        assertEquals(1, found.size());
        assertEquals("00:11:22:33:44:55", found.get(0).formatMac());
        assertEquals("127.0.0.1", found.get(0).formatIp());
    }
}
