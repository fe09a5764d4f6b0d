package app.printer.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ImageUtils {

    /** The bitmap scaled to the given width, keeping its aspect ratio. */
    public static Bitmap scale(Bitmap bitmap, int width) {
        // The height keeps the aspect ratio, with at least one row: 576x200 scaled to 384 gives
        // round(133.3) = 133.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The bitmap cut, top to bottom, into slices of at most the given number of rows. */
    public static List<Bitmap> split(int rows, Bitmap bitmap) {
        List<Bitmap> slices = new ArrayList<>();
        // Only the last slice can be shorter: a height of 250 with rows 100 gives slices of 100,
        // 100 and 50.
        for (int y = 0; y < bitmap.getHeight(); y += rows) {
            slices.add(Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), Math.min(rows, bitmap.getHeight() - y)));
        }
        return slices;
    }
}
