/*
 * Turns a bitmap into printer commands and sends them over an open SessionChannel, either as
 * ESC/POS raster for receipt printers or as TSPL for label printers. printBitmap sizes output from
 * a LabelSize, and printBitmapWithDims sizes it from millimetre dimensions. Each send wraps the
 * channel in a CountingConnection, builds the whole command chain, and then asks that wrapper
 * whether any write failed. POS sends can then confirm the print, by a status query over Ethernet
 * or by a connection check otherwise. Results go to a static PrinterLogger set through setLogger.
 */
package app.printing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import app.printer.EscPosPrinter;
import app.printer.SessionChannel;
import app.printer.TsplBuilder;
import app.printing.PrinterDevice.ConnectionType;

import java.io.IOException;

public abstract class LabelPrinter {

    /**
     * IOException subtype thrown for failures found during post-print verification, so callers can
     * tell them apart from send failures while still catching IOException.
     */
    public static class PrintException extends IOException {
        public PrintException(String message) {
            super(message);
        }
    }

    /**
     * Maps a paper size to raster width in dots: K76 gives 642, K58 gives 384, and null or any
     * other size gives 700.
     */
    private static int widthDotsForSize(LabelSize size) {
        if (size == null) return 700;
        switch (size) {
            case K76: return 642;
            case K58: return 384;
            default: return 700;
        }
    }

    /**
     * Picks raster width by upper bounds on paper width: 58 mm gives 384 dots, 72 mm gives 642, 80
     * mm gives 700, and zero or less gives 700.
     */
    private static int widthDotsForBillWidth(int billWidthMm) {
        if (billWidthMm <= 0) return 700;
        if (billWidthMm <= 62) return 384;
        if (billWidthMm <= 78) return 642;
        return 700;
    }

    /**
     * Scales src uniformly to fit a white box anchored at the top-left; the result is always
     * exactly boxW by boxH. For example, 800x400 into 400x240 gives scale min(0.5, 0.6) = 0.5, so
     * a 400x200 image is drawn with a white 40-pixel strip below it.
     */
    private static Bitmap fitIntoLabelBox(Bitmap src, int boxW, int boxH) {
        Bitmap box = Bitmap.createBitmap(boxW, boxH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(box);
        c.drawColor(Color.WHITE);
        int sw = src.getWidth(), sh = src.getHeight();
        // A source with no pixels would make the scale infinite, so the blank box is returned
        // instead.
        if (sw <= 0 || sh <= 0) {
            Log.w("PrinterService", "fitIntoLabelBox degenerate source " + sw + "x" + sh
                    + " — printing blank label box");
            return box;
        }
        float scale = Math.min(boxW / (float) sw, boxH / (float) sh);
        int dw = Math.max(1, Math.round(sw * scale));
        int dh = Math.max(1, Math.round(sh * scale));
        c.drawBitmap(src, null, new Rect(0, 0, dw, dh), new Paint(Paint.FILTER_BITMAP_FLAG));
        return box;
    }

    /**
     * Argument checks throw before any bytes are written. isRevert is used only by the TSPL path,
     * and isReqStatus and conType only by the POS path.
     */
    public static void printBitmap(
            SessionChannel connection,
            Bitmap bitmap,
            boolean isTspl,
            LabelSize size,
            boolean isRevert,
            boolean isReqStatus,
            ConnectionType conType) throws IOException {
        if (connection == null || !connection.isConnected()) {
            throw new IllegalStateException("Connection is null or not connected");
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap is null");
        }

        if (isTspl) {
            sendTsplBitmap(connection, bitmap, size, isRevert);
        } else {
            sendPosBitmap(connection, bitmap, size, isReqStatus, conType);
        }
    }

    /**
     * labelWidthMm and labelHeightMm feed only the TSPL path, and billWidthMm only the POS path.
     */
    public static void printBitmapWithDims(
            SessionChannel connection,
            Bitmap bitmap,
            boolean isTspl,
            int labelWidthMm,
            int labelHeightMm,
            int billWidthMm,
            boolean isRevert,
            boolean isReqStatus,
            ConnectionType conType) throws IOException {
        if (connection == null || !connection.isConnected()) {
            throw new IllegalStateException("Connection is null or not connected");
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap is null");
        }

        if (isTspl) {
            sendTsplBitmapMigrated(connection, bitmap, labelWidthMm, labelHeightMm, isRevert);
        } else {
            sendPosBitmapMigrated(connection, bitmap, billWidthMm, isReqStatus, conType);
        }
    }

    /**
     * hasError is checked once, after the whole reset, raster, feed and cut chain has been passed
     * to the wrapper.
     */
    private static void sendPosBitmap(SessionChannel connection, Bitmap bitmap, LabelSize size, boolean isReqStatus, ConnectionType conType) throws IOException {
        CountingConnection cc = new CountingConnection(connection);
        EscPosPrinter cmd = new EscPosPrinter(cc);
        int widthDots = widthDotsForSize(size);
        cmd.reset()
                .printBitmap(bitmap, 1, widthDots)
                .feedLine()
                .feedAndCut(1);
        if (cc.hasError()) {
            PrinterLogger logger = loggerRef;
            if (logger != null) logger.logError("QUEUE", "pos_send_sync_fail",
                    "conn=" + conType + " lastResult=" + cc.getLastResult() + " bytes=" + cc.getTotalBytes() + " density=" + widthDots);
            throw new IOException("POS synchronous send failed (sendSync=" + cc.getLastResult() + ")");
        }
        logQueueEvent("pos_send_sync_ok", "bytes=" + cc.getTotalBytes() + " conn=" + conType + " density=" + widthDots + " verify=" + isReqStatus);
        if (!isReqStatus) return;
        try {
            // Ethernet waits for a status reply from the printer, while other transports only
            // check that the channel is still up after a short pause.
            if (conType == ConnectionType.ETHERNET) {
                awaitPrinterStatus(cmd, "POS-LAN");
            } else {
                verifyConnection(connection, true, "POS");
            }
        } catch (IOException e) {
            // Verification failures are rethrown as PrintException, which carries only the
            // message.
            throw new PrintException(e.getMessage());
        }
    }

    /**
     * Uses the same command sequence as sendPosBitmap but takes the width from billWidthMm. A
     * failed send is thrown without a logger error entry.
     */
    private static void sendPosBitmapMigrated(SessionChannel connection, Bitmap bitmap, int billWidthMm, boolean isReqStatus, ConnectionType conType) throws IOException {
        int widthDots = widthDotsForBillWidth(billWidthMm);
        CountingConnection cc = new CountingConnection(connection);
        EscPosPrinter cmd = new EscPosPrinter(cc);
        cmd.reset()
                .printBitmap(bitmap, 1, widthDots)
                .feedLine()
                .feedAndCut(1);
        if (cc.hasError()) {
            throw new IOException("POS synchronous send failed (sendSync=" + cc.getLastResult() + ")");
        }
        logQueueEvent("pos_send_sync_ok", "bytes=" + cc.getTotalBytes() + " conn=" + conType + " density=" + widthDots + " billWidthMm=" + billWidthMm + " verify=" + isReqStatus + " migrated=true");
        if (!isReqStatus) return;
        try {
            if (conType == ConnectionType.ETHERNET) {
                awaitPrinterStatus(cmd, "POS-LAN");
            } else {
                verifyConnection(connection, true, "POS");
            }
        } catch (IOException e) {
            throw new PrintException(e.getMessage());
        }
    }

    /**
     * LABEL_60X40 gives a 60x40 mm label at 464 dots wide, and any other size gives 50x30 mm at
     * 384 dots. The page length grows to fit the image. For example, a 464x800 bitmap on 60x40
     * gives scaledH = 800 * 60 / 464 = 103 and pages = ceil(103 / 40) = 3, so setSize(60, 120) is
     * sent as one job.
     */
    private static void sendTsplBitmap(SessionChannel connection, Bitmap bitmap, LabelSize size, boolean isRevert) throws IOException {
        CountingConnection cc = new CountingConnection(connection);
        TsplBuilder cmd = new TsplBuilder(cc);
        int srcW = bitmap.getWidth();
        int srcH = bitmap.getHeight();
        boolean big = (size == LabelSize.LABEL_60X40);
        int w = big ? 60 : 50;
        int h = big ? 40 : 30;
        int widthDots = big ? 464 : 384;
        int scaledH = (int) (srcH * ((float) w / srcW));
        int pages = (int) Math.ceil((double) scaledH / h);
        cmd.setSize(w, pages * h)
                .setGap(2.0, 0.0)
                .setDirection(isRevert ? 1 : 0)
                .clearScreen()
                .drawBitmap(0, 0, 0, widthDots, bitmap)
                .print(1);
        if (cc.hasError()) {
            PrinterLogger logger = loggerRef;
            if (logger != null) logger.logError("QUEUE", "tspl_send_sync_fail",
                    "lastResult=" + cc.getLastResult() + " bytes=" + cc.getTotalBytes() + " label=" + w + "x" + h + " widthDots=" + widthDots);
            throw new IOException("TSPL synchronous send failed (sendSync=" + cc.getLastResult() + ")");
        }
        logQueueEvent("tspl_send_sync_ok", "bytes=" + cc.getTotalBytes() + " label=" + w + "x" + h + "mm widthDots=" + widthDots + " pages=" + pages);
    }

    /**
     * Zero or negative dimensions fall back to 50 and 30 mm, and a result below 15 mm wide or 8 mm
     * high resets both to 50x30. Unlike sendTsplBitmap, the image is fitted into a box exactly one
     * label in size, so for 50x30 mm the box is 400x240 dots.
     */
    private static void sendTsplBitmapMigrated(SessionChannel connection, Bitmap bitmap, int labelWidthMm, int labelHeightMm, boolean isRevert) throws IOException {
        CountingConnection cc = new CountingConnection(connection);
        TsplBuilder cmd = new TsplBuilder(cc);
        int w = labelWidthMm > 0 ? labelWidthMm : 50;
        int h = labelHeightMm > 0 ? labelHeightMm : 30;
        if (w < 15 || h < 8) {
            Log.w("PrinterService", "printBitmapTSPLMigrated degenerate label dims " + w + "x" + h
                    + "mm (labelWidthMm=" + labelWidthMm + ", labelHeightMm=" + labelHeightMm + ") — using defaults 50x30");
            w = 50;
            h = 30;
        }
        // 8 dots per mm; width kept at a multiple of 8 dots.
        int widthDots = (w * 8) & ~7;
        int heightDots = h * 8;
        Bitmap box;
        try {
            box = fitIntoLabelBox(bitmap, widthDots, heightDots);
        } catch (OutOfMemoryError oom) {
            throw new IOException("TSPL label box allocation failed (" + widthDots + "x" + heightDots + ")", oom);
        }
        cmd.setSize(w, h)
                .setGap(2.0, 0.0)
                .setDirection(isRevert ? 1 : 0)
                .setReference(0, 0)
                .clearScreen()
                .drawBitmap(0, 0, 0, widthDots, box)
                .print(1);
        if (cc.hasError()) {
            throw new IOException("TSPL synchronous send failed (sendSync=" + cc.getLastResult() + ")");
        }
    }

    /**
     * Each user reads this once into a local, so its null check and its call see the same logger
     * even if setLogger runs concurrently.
     */
    private static volatile PrinterLogger loggerRef;
    public static void setLogger(PrinterLogger logger) { loggerRef = logger; }
    private static void logQueueEvent(String step, String detail) {
        PrinterLogger logger = loggerRef;
        if (logger != null) logger.logInfo("QUEUE", step, detail);
    }

    /**
     * Starts an asynchronous status read and blocks up to 3000 ms for the callback. The
     * Integer.MIN_VALUE start value is replaced when the callback runs, and only a status of 0
     * passes. A timeout, an interrupt, an exception while starting the read, or any nonzero status
     * becomes an IOException.
     */
    private static void awaitPrinterStatus(EscPosPrinter cmd, String label) throws IOException {
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.atomic.AtomicInteger statusVal = new java.util.concurrent.atomic.AtomicInteger(Integer.MIN_VALUE);
        try {
            cmd.readStatus(status -> {
                statusVal.set(status);
                latch.countDown();
            });
        } catch (Throwable t) {
            throw new IOException(label + " status query failed to start: " + t.getMessage());
        }
        boolean completed = false;
        try {
            completed = latch.await(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new IOException(label + " status wait interrupted");
        }
        if (!completed) {
            throw new IOException(label + " print not acknowledged within 3000ms (no printer response)");
        }
        int v = statusVal.get();
        if (v != 0) {
            throw new IOException(label + " printer not normal after print: status=" + v);
        }
    }

    /**
     * Sleeps 100 ms and then fails if the channel reports it is disconnected. An interrupt during
     * the sleep restores the flag and returns without the check.
     */
    private static void verifyConnection(SessionChannel connection, boolean isReqStatus, String label) throws IOException {
        if (!isReqStatus || connection == null) return;
        try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        if (!connection.isConnected()) {
            throw new IOException("Connection dropped after " + label + " print — likely cross-app preempt or peer disconnect");
        }
    }
}
