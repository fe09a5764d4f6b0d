/*
 * Emits TSPL label commands as text in the inherited charset, building each command in a private
 * byte buffer. Fragment methods append a keyword plus a space, or a value plus a comma. Every
 * line-ending append sends the buffered bytes to the transport and clears the buffer, so each
 * complete command is written as its own buffer. Bitmap data is inserted raw between the numeric
 * fields and the line terminator.
 */
package app.printer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import netinfo.DitherMode;
import app.printer.utils.BitmapEncoder;
import app.printer.utils.ImageUtils;

public class TsplBuilder extends CommandBuilder {
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public TsplBuilder setDirection(int value) {
        return this.setDirectionWithMirror(value, false);
    }

    protected void appendInt(int value) {
        // Every field except the last ends with a comma, and the last one goes through
        // appendIntLine or appendLine. For example, setDirectionWithMirror(1, true) emits
        // DIRECTION 1,1 followed by CRLF.
        this.writeTo(this.buffer, this.encode(value + ","));
    }

    public TsplBuilder drawBitmap(int x, int y, int mode, int width, Bitmap bitmap) {
        return this.drawBitmapWithMode(x, y, mode, width, bitmap, DitherMode.Threshold);
    }

    public TsplBuilder drawBitmapWithMode(int x, int y, int mode, int width, Bitmap bitmap, DitherMode dither) {
        int bw = bitmap.getWidth();
        Bitmap src = bitmap;
        // A bitmap at least as wide as the target is scaled to width. A narrower one is not
        // scaled, and width shrinks to match it.
        if (bw >= width) {
            src = ImageUtils.scale(bitmap, width);
        } else {
            width = bw;
        }

        // The caller's bitmap is recycled here when a scaled copy replaced it, or as src at the
        // end, so in both cases it is unusable afterwards.
        if (src != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        // Row width in bytes, rounded up: width 100 gives (100 + 7) / 8 = 13.
        bw = (width + 7) / 8;
        int bh = src.getHeight();
        this.appendCommand("BITMAP");
        this.appendInt(x);
        this.appendInt(y);
        this.appendInt(bw);
        this.appendInt(bh);
        this.appendInt(mode);
        // The command reads BITMAP x,y,bw,bh,mode, then the encoded pixels, then CRLF, which also
        // flushes the buffer.
        this.appendBytes(BitmapEncoder.toBytes(src, dither, true));
        this.appendLine("");
        if (!src.isRecycled()) {
            src.recycle();
        }

        return this;
    }

    protected void appendBytes(byte[] data) {
        this.writeTo(this.buffer, data);
    }

    protected void appendCommand(String value) {
        this.writeTo(this.buffer, this.encode(value + " "));
    }

    public void print(int value) {
        this.appendCommand("PRINT");
        this.appendIntLine(value);
    }

    protected void appendLine(String value) {
        this.writeTo(this.buffer, this.encode(value + "\r\n"));
        this.flushPage();
    }

    public TsplBuilder setDirectionWithMirror(int value, boolean mirror) {
        this.appendCommand("DIRECTION");
        this.appendInt(value);
        this.appendIntLine(mirror ? 1 : 0);
        return this;
    }

    protected void appendIntLine(int value) {
        this.writeTo(this.buffer, this.encode(value + "\r\n"));
        this.flushPage();
    }

    private void flushPage() {
        // Sends the accumulated bytes as one write and resets the buffer, so fragments not yet
        // ended by a line stay pending until the next line end.
        this.appendRaw(this.buffer.toByteArray());
        this.clearBuffer();
    }

    public TsplBuilder clearScreen() {
        this.appendLine("CLS");
        return this;
    }

    public TsplBuilder setGap(double distance, double offset) {
        this.appendCommand("GAP");
        // Comma-separated like SIZE: setGap(2.0, 0.0) emits "GAP 2.0 mm,0.0 mm\r\n".
        this.appendField(distance + " mm");
        this.appendLine(offset + " mm");
        return this;
    }

    protected void appendField(String value) {
        this.writeTo(this.buffer, this.encode(value + ","));
    }

    public TsplBuilder(SessionChannel transport) {
        super(transport);
    }

    public TsplBuilder setReference(int x, int y) {
        this.appendCommand("REFERENCE");
        this.appendInt(x);
        this.appendIntLine(y);
        return this;
    }

    protected void clearBuffer() {
        this.buffer.reset();
    }

    public TsplBuilder appendRaw(byte[] bytes) {
        // Bypasses the buffer and writes straight to the transport, so calling it mid-command
        // sends these bytes ahead of the pending fragments.
        super.writeBytes(bytes);
        return this;
    }

    public TsplBuilder setSize(double pw, double ph) {
        this.appendCommand("SIZE");
        // setSize(40.0, 30.0) emits SIZE 40.0 mm,30.0 mm with CRLF, and doubles always print with
        // a decimal point.
        this.appendField(pw + " mm");
        this.appendLine(ph + " mm");
        return this;
    }
}
