/*
 * Passes the force dark mode straight to the framework WebSettings. The call is deprecated there,
 * so the warning is suppressed.
 */
package app.webkit.internal;

import android.webkit.WebSettings;

/** The framework's force dark setting (API 29). */
public final class ForceDarkHelper {
  private ForceDarkHelper() {}

  @SuppressWarnings("deprecation")
  public static void setForceDark(WebSettings settings, int forceDarkMode) {
    settings.setForceDark(forceDarkMode);
  }
}
