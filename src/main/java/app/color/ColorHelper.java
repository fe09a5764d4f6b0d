package app.color;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

public final class ColorHelper {
    private ColorHelper() {}

    /** The colour or integer the context's theme sets for attr, or the default when it sets none. */
    public static int getIntAttr(Context context, int attr, int defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
            // A value of another type, such as a string or dimension, falls through to the
            // default.
            return value.data;
        }
        return defaultValue;
    }

    /** color blended toward overlay by ratio (0 keeps color, 1 gives overlay). */
    public static int blend(int color, int overlay, float ratio) {
        // Each ARGB channel is interpolated, alpha included.
        return ColorUtils.blendARGB(color, overlay, ratio);
    }

    /** foreground composited over background. */
    public static int compositeOver(int foreground, int background) {
        return ColorUtils.compositeColors(foreground, background);
    }
}
