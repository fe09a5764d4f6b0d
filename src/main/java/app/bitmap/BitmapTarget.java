package app.bitmap;

import android.graphics.Bitmap;

/** Where BitmapHelper delivers a loaded bitmap. */
public interface BitmapTarget {
    /** Whether the bitmap is to be marked as having alpha. */
    boolean isAlphaEnabled();

    /**
     * Receives the decoded bitmap; isAlphaEnabled decides its alpha flag first.
     */
    void onBitmapReady(Bitmap bitmap);
}
