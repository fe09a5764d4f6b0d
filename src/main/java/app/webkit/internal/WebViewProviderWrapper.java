/*
 * Connects the app's WebMessageListener to one WebView's provider object. addWebMessageListener
 * wraps the listener in a ListenerAdapter, turns that adapter into an invocation handler, and
 * registers it under the given JavaScript object name and origin rules. When the page posts a
 * message, the provider calls the adapter. The adapter casts the raw message handler to the
 * message boundary, copies its data into a WebMessagePayload, and wraps the reply handler as a
 * reply proxy before calling the listener.
 */
package app.webkit.internal;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.internal.JavaScriptReplyProxyImpl;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;

import app.webkit.WebMessagePayload;
import app.webkit.WebViewCompat;

/** The compat calls on one WebView, made on the provider's object for it. */
public class WebViewProviderWrapper {
  private final WebViewProviderBoundaryInterface boundary;

  public WebViewProviderWrapper(WebViewProviderBoundaryInterface boundary) {
    this.boundary = boundary;
  }

  public void addWebMessageListener(
      String jsObjectName, String[] allowedOriginRules, WebViewCompat.WebMessageListener listener) {
    boundary.addWebMessageListener(
        jsObjectName,
        allowedOriginRules,
        BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(new ListenerAdapter(listener)));
  }

  /** The listener as the provider calls it: its message turned into a payload. */
  private static class ListenerAdapter implements WebMessageListenerBoundaryInterface {
    private final WebViewCompat.WebMessageListener listener;

    ListenerAdapter(WebViewCompat.WebMessageListener listener) {
      this.listener = listener;
    }

    @Override
    public void onPostMessage(
        WebView view,
        InvocationHandler message,
        Uri sourceOrigin,
        boolean isMainFrame,
        InvocationHandler replyProxy) {
      // The message arrives as a bare invocation handler and must be cast before its data can be
      // read.
      WebMessageBoundaryInterface boundaryMessage =
          BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageBoundaryInterface.class, message);
      // Only the message's data is read from the boundary message; the payload's second argument
      // is null.
      listener.onPostMessage(
          view,
          new WebMessagePayload(boundaryMessage.getData(), null),
          sourceOrigin,
          isMainFrame,
          JavaScriptReplyProxyImpl.forInvocationHandler(replyProxy));
    }

    /**
     * Reports WEB_MESSAGE_LISTENER, the same name WebViewFeature.WEB_MESSAGE_LISTENER checks for.
     */
    @Override
    public String[] getSupportedFeatures() {
      return new String[] {Features.WEB_MESSAGE_LISTENER};
    }
  }
}
