// Stand-in for the WebView provider's support-library glue entry (host side, tests and host
// example only): Chromium, the WebView provider, is a host and renderer that don't run here. It
// hands out the stand-in provider of host.WebViewProvider.
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;

import host.WebViewProvider;

public class SupportLibReflectionUtil {
    public static InvocationHandler createWebViewProviderFactory() {
        return WebViewProvider.handlerFor(new WebViewProvider.Factory());
    }
}
