package app.printer.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import netinfo.DitherMode;

public class BitmapEncoder {

    /**
     * ESC/POS raster image: GS v 0 m xL xH yL yH, then the rows, eight pixels a byte, the
     * leftmost in the high bit; a set bit prints a dark pixel.
     */
    public static byte[] toCommands(int m, Bitmap bitmap) {
        // Each row is padded to whole bytes: a width of 10 gives 2 bytes a row, with 6 unused
        // bits.
        int rowBytes = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        // Threshold, set bit prints: the polarity ESC/POS expects here.
        byte[] rows = toBytes(bitmap, DitherMode.Threshold, false);
        byte[] out = new byte[8 + rows.length];
        out[0] = 0x1D;
        out[1] = 0x76;
        out[2] = 0x30;
        out[3] = (byte) m;
        // Width in bytes and height in rows go little-endian, low byte first: a height of 300 is
        // sent as 0x2C, 0x01.
        out[4] = (byte) (rowBytes & 0xFF);
        out[5] = (byte) (rowBytes >> 8);
        out[6] = (byte) (height & 0xFF);
        out[7] = (byte) (height >> 8);
        System.arraycopy(rows, 0, out, 8, rows.length);
        return out;
    }

    /**
     * TSPL BITMAP row data, by threshold or Floyd–Steinberg dithering. With tsplPolarity a
     * cleared bit prints (TSPL's convention), otherwise a set bit prints.
     */
    public static byte[] toBytes(Bitmap bitmap, DitherMode mode, boolean tsplPolarity) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        float[] gray = new float[width * height];
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            float lum = 0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p);
            // Transparent pixels count as white: the colour is blended over a white background.
            float alpha = Color.alpha(p) / 255f;
            gray[i] = lum * alpha + 255f * (1 - alpha);
        }
        byte[] out = new byte[rowBytes * height];
        // Starting from all ones, the XOR below clears each dark pixel's bit; padding bits stay
        // set.
        if (tsplPolarity) java.util.Arrays.fill(out, (byte) 0xFF);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                // Gray runs from 0 (black) to 255 (white), so values below 128 print.
                boolean dark = gray[i] < 128;
                if (mode == DitherMode.Dithering) {
                    // The error goes to unvisited neighbours with weights 7, 3, 5 and 1
                    // sixteenths, summing to one. The row-major loop order must stay, since later
                    // pixels read these updated values.
                    float error = gray[i] - (dark ? 0 : 255);
                    if (x + 1 < width) gray[i + 1] += error * 7 / 16;
                    if (y + 1 < height) {
                        if (x > 0) gray[i + width - 1] += error * 3 / 16;
                        gray[i + width] += error * 5 / 16;
                        if (x + 1 < width) gray[i + width + 1] += error / 16;
                    }
                }
                if (dark) out[y * rowBytes + x / 8] ^= (byte) (0x80 >> (x % 8));
            }
        }
        return out;
    }
}
