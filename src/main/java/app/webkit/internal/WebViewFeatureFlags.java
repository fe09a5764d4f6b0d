package app.webkit.internal;

import android.os.Build;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/** Where a WebView feature is available. */
public final class WebViewFeatureFlags {
  private WebViewFeatureFlags() {}

  /** Marks a feature the framework does not offer at any API level. */
  static final int NOT_IN_FRAMEWORK = Integer.MAX_VALUE;

  /**
   * A feature: supported by the framework from its API level, and by the WebView when the
   * provider's supported-features list names it.
   */
  public static final class FeatureSupport {
    private final String webViewFeature;
    private final int frameworkApiLevel;

    FeatureSupport(String webViewFeature, int frameworkApiLevel) {
      this.webViewFeature = webViewFeature;
      this.frameworkApiLevel = frameworkApiLevel;
    }

    public boolean isFrameworkSupported() {
      return Build.VERSION.SDK_INT >= frameworkApiLevel;
    }

    /**
     * The first call loads the provider's glue. With no provider, the feature list is empty and
     * this returns false.
     */
    public boolean isWebViewSupported() {
      return BoundaryInterfaceReflectionUtil.containsFeature(
          WebViewGlueFactory.getWebViewFactory().getSupportedFeatures(), webViewFeature);
    }
  }
}
