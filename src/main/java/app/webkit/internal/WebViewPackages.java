package app.webkit.internal;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

/** The framework's view of the WebView package (API 26). */
public final class WebViewPackages {
  private WebViewPackages() {}

  /**
   * This calls an API 26 method, so callers must check the level first.
   */
  public static PackageInfo getPackageInfo() {
    return WebView.getCurrentWebViewPackage();
  }
}
