/*
 * Lazily builds the single WebViewProviderFactory. It loads the provider's glue class through the
 * WebView class loader, calls its static factory method reflectively, and wraps the returned
 * invocation handler as the factory boundary interface. getWebViewFactory is synchronized, so
 * concurrent first calls build one instance and later calls return it.
 */
package app.webkit.internal;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/** Loads the WebView provider's support-library glue, once. */
public final class WebViewGlueFactory {
  private static final String GLUE_CLASS = "org.chromium.support_lib_glue.SupportLibReflectionUtil";
  /**
   * Null until the first successful call. After that it stays fixed, even when the glue was absent
   * and the factory wraps null.
   */
  private static WebViewProviderFactory factory;

  private WebViewGlueFactory() {}

  public static synchronized WebViewProviderFactory getWebViewFactory() {
    if (factory == null) {
      factory = new WebViewProviderFactory(loadGlue());
    }
    return factory;
  }

  /** The same factory, for the conversions from framework objects. */
  public static WebViewProviderFactory getSupportLibFactory() {
    return getWebViewFactory();
  }

  /** The provider's factory, or null when no WebView provider with the glue is installed. */
  private static WebViewProviderFactoryBoundaryInterface loadGlue() {
    ClassLoader loader = WebView.getWebViewClassLoader();
    // A missing loader or glue class yields a null boundary. The resulting factory reports no
    // features and throws the unsupported exception on use.
    if (loader == null) return null;
    try {
      // Passing false locates the class without running its static initialiser.
      Class<?> glue = Class.forName(GLUE_CLASS, false, loader);
      InvocationHandler handler =
          (InvocationHandler) glue.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
      return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
          WebViewProviderFactoryBoundaryInterface.class, handler);
    } catch (ClassNotFoundException e) {
      return null;
    } catch (ReflectiveOperationException e) {
      // Other reflection failures, such as a missing or throwing method, are rethrown unchecked
      // and leave factory null, so a later call tries again.
      throw new RuntimeException(e);
    }
  }
}
