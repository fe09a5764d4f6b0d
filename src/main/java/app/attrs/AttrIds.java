/*
 * Holds the R.attr ids of the elevation overlay and surface colour theme attributes, so callers
 * can pass them to theme lookups.
 */
package app.attrs;

import tech.fenvolin.pos.R;

/** The theme attributes the elevation overlay reads (res/values/attrs.xml). */
public final class AttrIds {
    /**
     * Private, so the class serves only as a holder of constants.
     */
    private AttrIds() {}

    public static final int ELEVATION_OVERLAY_ENABLED = R.attr.elevationOverlayEnabled;
    public static final int ELEVATION_OVERLAY_COLOR = R.attr.elevationOverlayColor;
    public static final int ELEVATION_OVERLAY_ACCENT_COLOR = R.attr.elevationOverlayAccentColor;
    public static final int COLOR_SURFACE = R.attr.colorSurface;
}
