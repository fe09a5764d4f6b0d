// Stand-in for the WebView provider's side of the support-library boundary (host side, tests and
// host example only): a supported-features list, settings that keep what they are set to, statics
// that report multi-process, and per WebView an object that keeps its message listeners and lets
// the host post a message from a page to them. Like the real provider, it answers boundary calls
// by method name and parameter types.
package host;

import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.WeakHashMap;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class WebViewProvider {
    /** The features this provider supports; the host may take some away. */
    public static final Set<String> features = new LinkedHashSet<>(Arrays.asList(
        "WEB_MESSAGE_LISTENER", "MULTI_PROCESS_QUERY", "FORCE_DARK", "FORCE_DARK_BEHAVIOR",
        "ALGORITHMIC_DARKENING", "CACHE_PROVIDER"));
    private static final Map<WebView, PerWebView> webViews = new WeakHashMap<>();
    private static final Map<WebSettings, Settings> settings = new WeakHashMap<>();

    private WebViewProvider() {}

    /** Answers each call with the target's method of the same name and parameter types. */
    public static InvocationHandler handlerFor(Object target) {
        return (proxy, method, args) -> {
            try {
                return target.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
    }

    /** The provider's object for a WebView the app has used through the boundary. */
    public static synchronized PerWebView forWebView(WebView webView) {
        return webViews.computeIfAbsent(webView, PerWebView::new);
    }

    /** The provider's settings behind a framework WebSettings. */
    public static synchronized Settings forSettings(WebSettings webSettings) {
        return settings.computeIfAbsent(webSettings, s -> new Settings());
    }

    public static final class Factory {
        public InvocationHandler createWebView(WebView webView) {
            return handlerFor(forWebView(webView));
        }

        public InvocationHandler getWebkitToCompatConverter() {
            return handlerFor(new Converter());
        }

        public InvocationHandler getStatics() {
            return handlerFor(new Statics());
        }

        public String[] getSupportedFeatures() {
            return features.toArray(new String[0]);
        }
    }

    public static final class Converter {
        public InvocationHandler convertSettings(WebSettings webSettings) {
            return handlerFor(forSettings(webSettings));
        }
    }

    public static final class Statics {
        public boolean isMultiProcessEnabled() {
            // Always true here, whatever the device; a real provider reports whether its renderer
            // runs in a separate process.
            return true;
        }
    }

    public static final class Settings {
        public volatile int forceDark = -1;
        public volatile int forceDarkBehavior = -1;
        public volatile Boolean algorithmicDarkeningAllowed;

        public void setForceDark(int value) {
            forceDark = value;
        }

        public void setForceDarkBehavior(int value) {
            forceDarkBehavior = value;
        }

        public void setAlgorithmicDarkeningAllowed(boolean allow) {
            algorithmicDarkeningAllowed = allow;
        }
    }

    public static final class PerWebView {
        private final WebView webView;
        private final List<Object[]> listeners = new ArrayList<>();

        PerWebView(WebView webView) {
            this.webView = webView;
        }

        public synchronized void addWebMessageListener(String jsObjectName, String[] allowedOriginRules, InvocationHandler listener) {
            listeners.add(new Object[]{jsObjectName, allowedOriginRules, listener});
        }

        /**
         * A page at origin posts data through the injected object: each listener under that name
         * whose rules allow the origin ("*" or the origin itself) gets it.
         */
        public synchronized void postFromPage(String jsObjectName, String origin, boolean isMainFrame, String data) {
            for (Object[] l : listeners) {
                List<String> rules = Arrays.asList((String[]) l[1]);
                // Only "*" or the exact origin match here; the real provider also accepts rules
                // with a "*." subdomain wildcard.
                if (!l[0].equals(jsObjectName) || !(rules.contains("*") || rules.contains(origin))) continue;
                BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, (InvocationHandler) l[2])
                    .onPostMessage(webView, handlerFor(new Message(data)), Uri.parse(origin), isMainFrame, handlerFor(new ReplyProxy()));
            }
        }
    }

    /** The page's reply channel; the library keeps one peer object for it. */
    public static final class ReplyProxy {
        private Object peer;

        public synchronized Object getOrCreatePeer(Callable<Object> create) throws Exception {
            if (peer == null) peer = create.call();
            return peer;
        }
    }

    public static final class Message {
        private final String data;

        Message(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }
}
