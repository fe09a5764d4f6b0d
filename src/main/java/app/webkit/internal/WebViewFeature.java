/*
 * Declares, as FeatureSupport constants, the WebView features the compat code checks, and builds
 * the exception callers throw when a feature is unavailable. Each constant pairs the provider's
 * feature name with the framework API level that offers it. Only FORCE_DARK has a framework level
 * (Q). The rest use NOT_IN_FRAMEWORK, so isFrameworkSupported is false for them at every API
 * level.
 */
package app.webkit.internal;

import android.os.Build;

import org.chromium.support_lib_boundary.util.Features;

import app.webkit.internal.WebViewFeatureFlags.FeatureSupport;

/** The features the compat layer uses, by the names the WebView provider lists them under. */
public final class WebViewFeature {
  private WebViewFeature() {}

  public static final FeatureSupport WEB_MESSAGE_LISTENER =
      new FeatureSupport(Features.WEB_MESSAGE_LISTENER, WebViewFeatureFlags.NOT_IN_FRAMEWORK);
  public static final FeatureSupport PROVIDER_CACHE =
      new FeatureSupport("CACHE_PROVIDER", WebViewFeatureFlags.NOT_IN_FRAMEWORK);
  public static final FeatureSupport MULTI_PROCESS =
      new FeatureSupport(Features.MULTI_PROCESS_QUERY, WebViewFeatureFlags.NOT_IN_FRAMEWORK);
  public static final FeatureSupport FORCE_DARK =
      new FeatureSupport(Features.FORCE_DARK, Build.VERSION_CODES.Q);
  public static final FeatureSupport FORCE_DARK_STRATEGY =
      new FeatureSupport(Features.FORCE_DARK_BEHAVIOR, WebViewFeatureFlags.NOT_IN_FRAMEWORK);
  public static final FeatureSupport ALGORITHMIC_DARKENING =
      new FeatureSupport("ALGORITHMIC_DARKENING", WebViewFeatureFlags.NOT_IN_FRAMEWORK);

  /**
   * Returns the exception rather than throwing it, so callers write throw
   * WebViewFeature.unsupportedException(). WebViewProviderFactory does so when no provider is
   * loaded.
   */
  public static UnsupportedOperationException unsupportedException() {
    return new UnsupportedOperationException(
        "This method is not supported by the current version of the framework and the current"
            + " WebView APK");
  }
}
