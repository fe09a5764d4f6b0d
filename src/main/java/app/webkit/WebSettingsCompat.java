package app.webkit;

import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import app.webkit.internal.ForceDarkHelper;
import app.webkit.internal.WebSettingsAdapter;
import app.webkit.internal.WebSettingsNoOp;
import app.webkit.internal.WebViewFeature;
import app.webkit.internal.WebViewFeatureFlags;
import app.webkit.internal.WebViewGlueFactory;

/** Compat helpers for WebSettings. */
public abstract class WebSettingsCompat {

  // On API 30 a WebSettingsWrapper cannot be converted; a no-op adapter is used instead.
  private static WebSettingsAdapter getProvider(final WebSettings settings) {
    // The exception is kept outside the try block so it can be rethrown after the API level and
    // class checks below.
    final ClassCastException cce;
    try {
      return WebViewGlueFactory.getSupportLibFactory().getWebSettingsAdapter(settings);
    } catch (ClassCastException e) {
      cce = e;
    }

    // The fallback applies only to WebSettingsWrapper on API 30; every other ClassCastException
    // propagates unchanged to the caller.
    if (Build.VERSION.SDK_INT != 30
        || !"android.webkit.WebSettingsWrapper".equals(settings.getClass().getCanonicalName())) {
      throw cce;
    }

    Log.e(
        "WebSettingsCompat",
        "Error converting WebSettings to Chrome implementation. All AndroidX method"
            + " calls on this WebSettings instance will be no-op calls. See https://crbug.com/388824130"
            + " for more info.",
        cce);
    // Every call on this adapter does nothing, so settings changes on this instance silently have
    // no effect.
    return new WebSettingsNoOp();
  }

  /**
   * Sets the force dark mode.
   *
   * @param settings the {@link android.webkit.WebSettings} object.
   * @param forceDarkBehavior the force dark mode of this WebView.
   */
  public static void setForceDark(final WebSettings settings, final int forceDarkBehavior) {
    final WebViewFeatureFlags.FeatureSupport feature = WebViewFeature.FORCE_DARK;
    // The framework implementation wins when present. Only without it is the WebView provider
    // used, and with neither the unsupported exception is thrown.
    if (feature.isFrameworkSupported()) {
      ForceDarkHelper.setForceDark(settings, forceDarkBehavior);
    } else if (feature.isWebViewSupported()) {
      getProvider(settings).setForceDark(forceDarkBehavior);
    } else {
      throw WebViewFeature.unsupportedException();
    }
  }

  /**
   * Sets the force dark strategy.
   *
   * @param settings the {@link android.webkit.WebSettings} object.
   * @param forceDarkBehavior the force dark strategy for a WebView.
   */
  public static void setForceDarkStrategy(
      final WebSettings settings, final int forceDarkBehavior) {
    final WebViewFeatureFlags.FeatureSupport feature = WebViewFeature.FORCE_DARK_STRATEGY;
    // There is no framework path for the strategy; only the WebView provider can apply it.
    if (feature.isWebViewSupported()) {
      getProvider(settings).setForceDarkStrategy(forceDarkBehavior);
    } else {
      throw WebViewFeature.unsupportedException();
    }
  }

  /**
   * Sets whether algorithmic darkening is allowed.
   *
   * @param settings the {@link android.webkit.WebSettings} object.
   * @param allow whether to allow algorithmic darkening
   */
  public static void setAlgorithmicDarkeningAllowed(final WebSettings settings, boolean allow) {
    final WebViewFeatureFlags.FeatureSupport feature = WebViewFeature.ALGORITHMIC_DARKENING;
    if (feature.isWebViewSupported()) {
      getProvider(settings).setAlgorithmicDarkeningAllowed(allow);
    } else {
      throw WebViewFeature.unsupportedException();
    }
  }
}
