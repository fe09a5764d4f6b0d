/*
 * Builds ESC/POS byte commands for receipt printing and sends them through the inherited
 * transport. Chainable methods cover line feeds, cutting, reset and raster bitmaps. Bitmaps are
 * scaled, sliced and encoded into one command list framed by justification commands. Status is
 * read by sending a request and then waiting on the transport for a raw reply, which parseStatus
 * reduces to one code for a sink.
 */
package app.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.printer.callbacks.StatusCallback;
import app.printer.callbacks.StatusSink;
import app.printer.utils.BitmapEncoder;
import app.printer.utils.EscPosCommands;
import app.printer.utils.ImageUtils;

public class EscPosPrinter extends CommandBuilder {

    public EscPosPrinter(SessionChannel transport) {
        super(transport);
    }

    public EscPosPrinter feedLines(int lines) {
        // one line feed byte per line
        byte[] data = new byte[lines];
        Arrays.fill(data, (byte) 10);
        this.sendBytes(data);
        return this;
    }

    public EscPosPrinter buildBitmapCommands(Bitmap image, int justification, int targetWidth, int rasterMode) {
        Bitmap scaled = ImageUtils.scale(image, targetWidth);
        // The caller's bitmap is recycled whenever scaling produced a new one, so it must not be
        // used after this call.
        if (scaled != image && !image.isRecycled()) {
            image.recycle();
        }

        List<byte[]> buffers = new ArrayList();
        // Slice commands are framed by selectJustification(justification) before and
        // selectJustification(0) after, and everything is sent in one list.
        buffers.add(EscPosCommands.selectJustification(justification));
        List<Bitmap> slices = ImageUtils.split(320, scaled);

        // Each slice is recycled as soon as its commands are added, and the scaled image is
        // recycled after the loop.
        for(int i = 0; i < slices.size(); ++i) {
            buffers.add(BitmapEncoder.toCommands(rasterMode, slices.get(i)));
            if (!slices.get(i).isRecycled()) {
                slices.get(i).recycle();
            }
        }

        if (!scaled.isRecycled()) {
            scaled.recycle();
        }

        buffers.add(EscPosCommands.selectJustification(0));
        this.sendCommands(buffers);
        return this;
    }

    public EscPosPrinter feedLine() {
        return this.feedLines(1);
    }

    public EscPosPrinter reset() {
        this.sendBytes(EscPosCommands.reset());
        return this;
    }

    public EscPosPrinter sendBytes(byte[] data) {
        this.writeBytes(data);
        return this;
    }

    public EscPosPrinter printBitmap(Bitmap bitmap, int justification, int width) {
        // The image is printed in raster mode 0 (normal size).
        return this.buildBitmapCommands(bitmap, justification, width, 0);
    }

    public EscPosPrinter feedAndCut(int lines) {
        byte[] data = EscPosCommands.cut(66, lines);
        this.sendBytes(data);
        return this;
    }

    public EscPosPrinter sendCommands(List<byte[]> buffers) {
        this.writeAll(buffers);
        return this;
    }

    public void queryStatus(int statusType, int timeoutMs, StatusCallback callback) {
        // The request goes out before waitForStatus, which hands the raw reply bytes to the
        // callback, with the timeout given in milliseconds.
        this.sendBytes(EscPosCommands.statusRequest(statusType));
        this.transport.waitForStatus(timeoutMs, callback);
    }

    private static void parseStatus(StatusSink sink, byte[] raw) {
        int status = 0;
        // A null reply maps to -3 and an empty one to -4, and every path calls sink.report exactly
        // once.
        if (raw == null) {
            status = -3;
        } else if (raw.length == 0) {
            status = -4;
        } else {
            if (raw.length > 1) {
                // Multi-byte replies are combined little-endian from unsigned bytes and reported
                // unchanged: [1, 2] gives 1 + 512 = 513.
                status = (raw[0] & 0xFF) + ((raw[1] & 0xFF) << 8);

                if (raw.length > 2) {
                    status += (raw[2] & 0xFF) << 16;
                    if (raw.length > 3) {
                        status += (raw[3] & 0xFF) << 24;
                    }
                }

                sink.report(status);
                return;
            }

            // A single byte keeps its signed value, so values of 0x80 and above stay negative and
            // skip the bit checks.
            status = raw[0];
            if (status >= 0) {
                // Bits are tested in a fixed order and the first one set wins. 12 (8|4) reports 8,
                // bit 4 alone reports 16, 18 (16|2) reports 0, and anything else, including 0,
                // reports -1.
                if ((status & 8) > 0) {
                    status = 8;
                } else if ((status & 32) > 0) {
                    status = 32;
                } else if ((status & 4) > 0) {
                    status = 16;
                } else if ((status & 64) > 0) {
                    status = 64;
                } else if ((status & 16) > 0 && (status & 2) > 0) {
                    status = 0;
                } else {
                    status = -1;
                }
            }
        }
        sink.report(status);
    }

    public void readStatus(StatusSink sink) {
        // Uses status type 2 and a 5000 ms timeout.
        queryStatus(2, 5000, raw -> parseStatus(sink, raw));
    }

}
