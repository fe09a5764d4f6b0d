package app.webkit;

import java.lang.reflect.InvocationHandler;

/**
 * The reply proxy handed to a {@link WebViewCompat.WebMessageListener}: the WebView provider's
 * channel back to the page that posted the message.
 */
public class BluetoothHelper {
  private final InvocationHandler boundaryReplyProxy;

  public BluetoothHelper(InvocationHandler boundaryReplyProxy) {
    this.boundaryReplyProxy = boundaryReplyProxy;
  }
}
