/*
 * Robolectric test of BitmapHelper.applyBitmap. A stub target records the bitmap it is handed and
 * reports whether it wants alpha. The test checks delivery, the alpha flag, and a false result for
 * a null target or a null supplier.
 */
package app.bitmap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapHelperTest {
    private static class Target implements BitmapTarget {
        final boolean alpha;
        Bitmap received;

        Target(boolean alpha) {
            this.alpha = alpha;
        }

        public boolean isAlphaEnabled() {
            return alpha;
        }

        public void onBitmapReady(Bitmap bitmap) {
            received = bitmap;
        }
    }

    @Test
    public void bitmapReachesTheTargetMarkedWithAlphaWhenAsked() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Clearing alpha first means the later hasAlpha check can only pass if the helper set it.
        bitmap.setHasAlpha(false);
        Target plain = new Target(false);
        assertTrue(BitmapHelper.applyBitmap(plain, () -> bitmap));
        assertSame(bitmap, plain.received);
        assertFalse(bitmap.hasAlpha());

        // The same bitmap object is reused here, so hasAlpha turning true is caused by passing it
        // to an alpha-enabled target.
        Target withAlpha = new Target(true);
        assertTrue(BitmapHelper.applyBitmap(withAlpha, () -> bitmap));
        assertTrue(withAlpha.received.hasAlpha());

        assertFalse(BitmapHelper.applyBitmap(null, () -> bitmap));
        assertFalse(BitmapHelper.applyBitmap(plain, null));
    }
}
