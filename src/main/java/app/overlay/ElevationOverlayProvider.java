/*
 * Tints colours equal to the theme surface colour to reflect elevation. An overlay fraction grows
 * logarithmically with elevation measured in density units, and the overlay colour is blended in
 * by that fraction. An optional low-alpha accent is composited on top, and the input's own alpha
 * is then restored. Settings come from theme attributes or are passed in directly, and are fixed
 * after construction.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Color;

import app.attrs.AttrIds;
import app.color.ColorHelper;
import app.graphics.ColorMath;
import app.theme.ThemeHelper;

public class ElevationOverlayProvider {
  private final boolean enabled;
  private final int overlayColor;
  private final int accentColor;
  private final int surfaceColor;
  private final float density;

  public ElevationOverlayProvider(Context context) {
    // Missing theme attributes fall back to disabled and colour 0, and the display density later
    // converts elevation in calculateOverlayAlpha.
    this(ThemeHelper.getBoolean(context, AttrIds.ELEVATION_OVERLAY_ENABLED, false), ColorHelper.getIntAttr(context, AttrIds.ELEVATION_OVERLAY_COLOR, 0), ColorHelper.getIntAttr(context, AttrIds.ELEVATION_OVERLAY_ACCENT_COLOR, 0), ColorHelper.getIntAttr(context, AttrIds.COLOR_SURFACE, 0), context.getResources().getDisplayMetrics().density);
  }

  public ElevationOverlayProvider(boolean enabled, int overlayColor, int accentColor, int surfaceColor, float density) {
    this.enabled = enabled;
    this.overlayColor = overlayColor;
    this.accentColor = accentColor;
    this.surfaceColor = surfaceColor;
    this.density = density;
  }

  public int blendOverlay(int color, float elevation) {
    float alpha = this.calculateOverlayAlpha(elevation);
    // The alpha is saved and the colour made opaque so blending works on RGB only; the final step
    // puts the original alpha back.
    int originalAlpha = Color.alpha(color);
    color = ColorMath.setAlpha(color, 255);
    int blendedColor = ColorHelper.blend(color, this.overlayColor, alpha);
    // The accent colour is composited only when an overlay actually applies and a non-zero
    // accent colour is configured.
    if (alpha > 0.0F && this.accentColor != 0) {
      blendedColor = ColorHelper.compositeOver(blendedColor, ColorMath.setAlpha(this.accentColor, ACCENT_COLOR_ALPHA));
    }

    return ColorMath.setAlpha(blendedColor, originalAlpha);
  }

  /**
   * Math.round(5.1) is 5; this is the alpha given to the accent colour in blendOverlay.
   */
  private static final int ACCENT_COLOR_ALPHA = (int)Math.round(5.1);

  /**
   * Forces alpha to 255 before comparing with surfaceColor, so only colours whose opaque form
   * equals it are blended.
   */
  private boolean matchesSurfaceColor(int color) {
    return ColorMath.setAlpha(color, 255) == this.surfaceColor;
  }

  public int applyOverlay(int colorInt, float elevation) {
    // While disabled, or for any colour other than the surface colour, the input is returned
    // unchanged.
    if (this.enabled && this.matchesSurfaceColor(colorInt)) {
      colorInt = this.blendOverlay(colorInt, elevation);
    }

    return colorInt;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public float calculateOverlayAlpha(float elevation) {
    // Zero or negative density or elevation gives 0, which also skips the accent in blendOverlay.
    // For example, elevation equal to density gives 4.5 * ln 2 + 2 ≈ 5.12, so 0.0512.
    if (!(this.density <= 0.0F) && !(elevation <= 0.0F)) {
      float alpha = 4.5F * (float)Math.log1p(elevation / this.density) + 2.0F;
      // Dividing by 100 turns the percentage into a blend fraction, and the result is capped at 1.
      return Math.min(alpha / 100.0F, 1.0F);
    } else {
      return 0.0F;
    }
  }
}
