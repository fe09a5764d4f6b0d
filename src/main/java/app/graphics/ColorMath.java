package app.graphics;

import androidx.core.graphics.ColorUtils;

public final class ColorMath {
    private ColorMath() {}

    /** color with its alpha replaced (0 to 255). */
    public static int setAlpha(int color, int alpha) {
        return ColorUtils.setAlphaComponent(color, alpha);
    }
}
