/*
 * Hands the bitmap held in an image result to a target, first marking it as having alpha when the
 * target asks for it.
 */
package app.bitmap;

import android.graphics.Bitmap;

import app.image.ImageResult;

public final class BitmapHelper {
    public static final BitmapHelper INSTANCE = new BitmapHelper();

    private BitmapHelper() {}

    public static final boolean applyBitmap(BitmapTarget target, ImageResult result) {
        if (target == null || result == null) return false;

        // The value is cast directly, so a result holding anything other than a Bitmap throws
        // ClassCastException.
        Bitmap bitmap = (Bitmap) result.getValue();

        if (target.isAlphaEnabled()) {
            bitmap.setHasAlpha(true);
        }

        target.onBitmapReady(bitmap);

        return true;
    }
}
