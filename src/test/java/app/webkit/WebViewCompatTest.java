/*
 * Robolectric tests of the webkit compat layer against host.WebViewProvider. Force dark goes to
 * the framework WebSettings. The force-dark strategy and algorithmic darkening go to provider
 * state, and both throw once the provider lacks the feature. Page messages reach a listener only
 * from an allowed origin. The current WebView package and the multi-process flag are also
 * reported.
 */
package app.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.WebViewProvider;

@RunWith(RobolectricTestRunner.class)
public class WebViewCompatTest {
    private final WebView webView = new WebView(RuntimeEnvironment.getApplication());

    @After
    public void restoreFeatures() {
        // The feature set is static and shared, so the removals made in the dark-settings test are
        // undone after every test to keep them from reaching the next one.
        WebViewProvider.features.add("FORCE_DARK_BEHAVIOR");
        WebViewProvider.features.add("ALGORITHMIC_DARKENING");
    }

    @Test
    @SuppressWarnings("deprecation")
    public void darkSettingsGoToTheFrameworkOrTheProvider() {
        WebSettings settings = webView.getSettings();
        // SDK 35 has force dark in the framework.
        WebSettingsCompat.setForceDark(settings, WebSettings.FORCE_DARK_ON);
        assertEquals(WebSettings.FORCE_DARK_ON, settings.getForceDark());
        // The provider still holds -1, which shows that setForceDark went to the framework and not
        // through the provider.
        assertEquals(-1, WebViewProvider.forSettings(settings).forceDark);

        WebSettingsCompat.setForceDarkStrategy(settings, 2);
        assertEquals(2, WebViewProvider.forSettings(settings).forceDarkBehavior);
        WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true);
        assertEquals(true, WebViewProvider.forSettings(settings).algorithmicDarkeningAllowed);

        // With these feature names removed, the provider reports both features unsupported, so
        // both setters must throw.
        WebViewProvider.features.remove("FORCE_DARK_BEHAVIOR");
        WebViewProvider.features.remove("ALGORITHMIC_DARKENING");
        assertThrows(UnsupportedOperationException.class, () -> WebSettingsCompat.setForceDarkStrategy(settings, 1));
        assertThrows(UnsupportedOperationException.class, () -> WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false));
    }

    @Test
    public void pageMessagesReachTheListener() {
        List<String> got = new ArrayList<>();
        WebViewCompat.addWebMessageListener(webView, "pos", Collections.singleton("https://shop.example"),
            (view, message, origin, isMainFrame, reply) -> got.add(message.getString() + " " + origin + " " + isMainFrame));
        WebViewProvider.forWebView(webView).postFromPage("pos", "https://shop.example", true, "paid");
        // This origin is outside the allowed set and must be dropped, leaving only the first
        // message.
        WebViewProvider.forWebView(webView).postFromPage("pos", "https://other.example", true, "ignored");
        assertEquals(List.of("paid https://shop.example true"), got);
    }

    @Test
    public void providerPackageAndProcesses() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        // Sets the package the shadow reports, which getCurrentWebViewPackage must return
        // unchanged.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        assertEquals("com.android.webview", WebViewCompat.getCurrentWebViewPackage().packageName);
        assertTrue(WebViewCompat.isMultiProcessEnabled());
    }
}
