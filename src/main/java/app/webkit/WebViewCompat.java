package app.webkit;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.WeakHashMap;

import androidx.webkit.JavaScriptReplyProxy;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

import app.webkit.internal.WebViewFeature;
import app.webkit.internal.WebViewGlueFactory;
import app.webkit.internal.WebViewPackages;
import app.webkit.internal.WebViewProviderFactory;
import app.webkit.internal.WebViewProviderWrapper;

/** Compat helpers for {@link android.webkit.WebView}. */
public abstract class WebViewCompat {
  private static final Uri WILDCARD_URI = Uri.parse("*");
  private static final Uri EMPTY_URI = Uri.parse("");

  private static boolean sCacheEnabled = true;
  /**
   * Entries are keyed by WebView and disappear once their WebView key is no longer strongly
   * reachable.
   */
  private static final WeakHashMap<WebView, WebViewProviderWrapper> sProviderCache = new WeakHashMap<>();

  /** Callback interface for use with {@link #addWebMessageListener}. */
  public interface WebMessageListener {
    /**
     * Invoked when a posted message from the web page arrives.
     *
     * @param view The WebView that initiated the callback.
     * @param message The message posted from the page.
     * @param sourceOrigin The origin of the web page that posted this message.
     * @param isMainFrame Whether the message originated from the main frame.
     * @param replyProxy The proxy used to reply to the incoming message.
     */
    void onPostMessage(
        WebView view,
        WebMessagePayload message,
        Uri sourceOrigin,
        boolean isMainFrame,
        JavaScriptReplyProxy replyProxy);
  }

  /**
   * Adds a {@link WebMessageListener} to a WebView under {@code jsObjectName} for the given origin
   * rules.
   */
  public static void addWebMessageListener(
      final WebView webview,
      final String jsObjectName,
      final Set<String> allowedOriginRules,
      final WebMessageListener listener) {
    // toArray with an empty String array returns a new array sized to the set; any non-String
    // element makes it throw ArrayStoreException.
    if (WebViewFeature.WEB_MESSAGE_LISTENER.isWebViewSupported()) {
      getProvider(webview)
          .addWebMessageListener(
              jsObjectName, allowedOriginRules.toArray(new String[0]), listener);
    } else {
      throw WebViewFeature.unsupportedException();
    }
  }

  private static WebViewProviderBoundaryInterface createProvider(final WebView webview) {
    return getFactory().createWebView(webview);
  }

  /**
   * Returns information about the current WebView implementation package.
   *
   * @return The {@link PackageInfo} of the current WebView package, or null if it could not be
   *     obtained.
   */
  public static PackageInfo getCurrentWebViewPackage() {
    // From O onward the public API is used. Earlier releases read the loaded package reflectively,
    // and any reflective failure yields null rather than throwing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return WebViewPackages.getPackageInfo();
    } else {
      try {
        return loadPackageInfoReflectively();
      } catch (ClassNotFoundException
          | IllegalAccessException
          | InvocationTargetException
          | NoSuchMethodException e) {
        return null;
      }
    }
  }

  /**
   * @return the glue layer between the support library's view and the actual view implementation.
   */
  private static WebViewProviderFactory getFactory() {
    return WebViewGlueFactory.getWebViewFactory();
  }

  private static PackageInfo loadPackageInfoReflectively()
      throws ClassNotFoundException,
          IllegalAccessException,
          NoSuchMethodException,
          InvocationTargetException {
    // getLoadedPackageInfo is static, hence invoke with a null receiver.
    Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
    return (PackageInfo) webViewFactoryClass.getMethod("getLoadedPackageInfo").invoke(null);
  }

  /**
   * @return the delegate implementing the compat methods for the given {@link WebView}.
   */
  private static WebViewProviderWrapper getProvider(WebView w) {
    // One wrapper per WebView is reused only when the provider supports caching and sCacheEnabled
    // is true; otherwise every call builds a fresh provider and wrapper.
    if (WebViewFeature.PROVIDER_CACHE.isWebViewSupported() && sCacheEnabled) {
      // One wrapper is kept per WebView while caching is supported and enabled.
      WebViewProviderWrapper provider = sProviderCache.get(w);
      // The provider is created on the first request for this WebView and returned from the cache
      // afterwards.
      if (provider == null) {
        provider = new WebViewProviderWrapper(createProvider(w));
        sProviderCache.put(w, provider);
      }
      return provider;
    } else {
      // No caching.
      return new WebViewProviderWrapper(createProvider(w));
    }
  }

  /** Returns {@code true} if WebView runs with multiple processes enabled. */
  public static boolean isMultiProcessEnabled() {
    // Throws rather than guessing when the provider cannot report multi-process state.
    if (WebViewFeature.MULTI_PROCESS.isWebViewSupported()) {
      return getFactory().getStatics().isMultiProcessEnabled();
    } else {
      throw WebViewFeature.unsupportedException();
    }
  }
}
