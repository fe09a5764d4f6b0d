/*
 * Tests ElevationOverlayProvider. Under the dark theme it is enabled, lightens the 0xFF121212
 * surface more as elevation rises, and leaves zero elevation and other colours unchanged. Under
 * the plain application theme it is off. When blending it keeps the caller's alpha.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.fenvolin.pos.R;

@RunWith(RobolectricTestRunner.class)
public class ElevationOverlayProviderTest {
    /**
     * Must equal the surface colour of the dark theme, since only that colour receives the
     * overlay.
     */
    private static final int SURFACE = 0xFF121212;

    @Test
    public void themeTurnsTheOverlayOnAndItLightensTheSurfaceByElevation() {
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Pos_Dark);
        ElevationOverlayProvider provider = new ElevationOverlayProvider(themed);
        assertTrue(provider.isEnabled());

        int low = provider.applyOverlay(SURFACE, 1);
        // Red is used as the brightness measure: it must rise from the surface to elevation 1 and
        // again to 24, while alpha stays 0xFF.
        int high = provider.applyOverlay(SURFACE, 24);
        assertTrue(Color.red(SURFACE) < Color.red(low));
        assertTrue(Color.red(low) < Color.red(high));
        assertEquals(0xFF, Color.alpha(high));
        // No elevation, no overlay.
        assertEquals(SURFACE, provider.applyOverlay(SURFACE, 0));
        // Only the surface colour gets the overlay.
        assertEquals(Color.RED, provider.applyOverlay(Color.RED, 24));
    }

    @Test
    public void withoutTheThemeTheOverlayIsOff() {
        ElevationOverlayProvider provider = new ElevationOverlayProvider(RuntimeEnvironment.getApplication());
        assertFalse(provider.isEnabled());
        assertEquals(SURFACE, provider.applyOverlay(SURFACE, 24));
    }

    @Test
    public void blendKeepsTheCallersAlpha() {
        // Built without a theme: enabled, with a white overlay and SURFACE as its surface colour.
        ElevationOverlayProvider provider = new ElevationOverlayProvider(true, Color.WHITE, 0, SURFACE, 1f);
        // The input shares SURFACE's RGB and so is still overlaid, but its 0x80 alpha must come
        // back unchanged.
        int translucent = provider.applyOverlay(0x80121212, 8);
        assertEquals(0x80, Color.alpha(translucent));
        assertTrue(Color.red(translucent) > 0x12);
    }
}
