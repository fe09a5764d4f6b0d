// Shadow of WebView (host side, tests and host example only): Robolectric's WebView has no
// provider class loader; this one returns the loader that holds the stand-in provider glue
// (org.chromium.support_lib_glue in stubs/host). Registered in robolectric.properties.
package host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return HostWebView.class.getClassLoader();
    }
}
