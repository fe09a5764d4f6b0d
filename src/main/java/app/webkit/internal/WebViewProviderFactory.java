/*
 * Wraps the provider's factory boundary and casts its raw invocation-handler results to typed
 * boundary interfaces: per-WebView providers, statics and settings. With a null boundary,
 * getSupportedFeatures returns an empty array, so every feature check fails; the other methods
 * throw the unsupported exception through provider().
 */
package app.webkit.internal;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/** The WebView provider's factory; without a provider nothing is supported. */
public class WebViewProviderFactory {
  private final WebViewProviderFactoryBoundaryInterface boundary;

  WebViewProviderFactory(WebViewProviderFactoryBoundaryInterface boundary) {
    this.boundary = boundary;
  }

  public String[] getSupportedFeatures() {
    // The empty array keeps containsFeature false for every name, as
    // FeatureSupport.isWebViewSupported relies on.
    return boundary == null ? new String[0] : boundary.getSupportedFeatures();
  }

  public WebViewProviderBoundaryInterface createWebView(WebView webView) {
    return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
        WebViewProviderBoundaryInterface.class, provider().createWebView(webView));
  }

  public StaticsBoundaryInterface getStatics() {
    return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
        StaticsBoundaryInterface.class, provider().getStatics());
  }

  /**
   * Works in two steps. First the provider's converter is fetched and cast; then it converts the
   * framework settings to a handler that is cast to SettingsBoundary, so that
   * setAlgorithmicDarkeningAllowed can reach the provider.
   */
  public WebSettingsAdapter getWebSettingsAdapter(WebSettings settings) {
    WebkitToCompatConverterBoundaryInterface converter =
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            WebkitToCompatConverterBoundaryInterface.class, provider().getWebkitToCompatConverter());
    return new WebSettingsAdapter(
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            WebSettingsAdapter.SettingsBoundary.class, converter.convertSettings(settings)));
  }

  /**
   * Guards every call that needs the provider. getSupportedFeatures bypasses it so it can answer
   * without throwing.
   */
  private WebViewProviderFactoryBoundaryInterface provider() {
    if (boundary == null) throw WebViewFeature.unsupportedException();
    return boundary;
  }
}
