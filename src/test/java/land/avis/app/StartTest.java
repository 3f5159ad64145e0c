/*
 * Robolectric tests that launch MainActivity the way the home screen does, then check what the
 * running app did. They check that both Capacitor plugins are registered and that the start page
 * and deep-link pages load in its WebView. They also check that the keep-in-app script is added at
 * document start for the listed origins and that service-worker requests are answered from packed
 * assets. start() builds and idles the activity, and page() idles the main looper again before
 * reading the WebView's last loaded URL, so loads posted by earlier steps are seen. The
 * WebViewHost shadows record what the app hands to WebViewCompat and the service-worker
 * controller, and the tests read those records.
 */
package land.avis.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Starts the app as the launcher does. */
    static ActivityController<MainActivity> start() {
        // The intent comes from the manifest's launcher entry for this package, so the activity
        // starts with the same action and category as a home-screen tap; the package manager gives
        // null here if no launcher activity is declared.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("land.avis.app");
        // setup() runs create, start, post-create, resume and visible, so the Capacitor bridge
        // exists when this returns.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Work the activity posted to the main looper, such as the first page load, runs only when
        // the paused looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    static String page(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowWebView records the URL of the most recent loadUrl call rather than loading it, so
        // this is the page the app last asked for.
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void launcherStartsTheBridgeWithBothPlugins() {
        MainActivity activity = start().get();
        assertNotNull(activity.getBridge().getPlugin("AvisFiles"));
        assertNotNull(activity.getBridge().getPlugin("AvisDeviceKey"));
        assertEquals("https://shop.example", page(activity));
    }

    @Test
    public void activationLinksLoadTheirPagesAndOthersChangeNothing() {
        ActivityController<MainActivity> app = start();
        // The token is 20 characters of letters, digits, '-' and '_'; the 19-character substring
        // sent further down is expected to change nothing.
        String token = "Abc-def_0123456789xy";
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("avisland://join")));
        assertEquals("https://shop.example/marketplace/join?via=app", page(app.get()));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("avisland://activate?token=" + token)));
        assertEquals("https://shop.example/activate?token=" + token + "&via=app", page(app.get()));
        // Neither of the next two links may change the page: this token is one character short,
        // and the next link's host is not activate, so the last assertion still sees the earlier
        // activation page.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("avisland://activate?token=" + token.substring(1))));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("avisland://other?token=" + token)));
        assertEquals("https://shop.example/activate?token=" + token + "&via=app", page(app.get()));
    }

    @Test
    public void keepInAppRunsAtDocumentStartOnExactlyTheOwnOrigins() {
        MainActivity activity = start().get();
        // ADDED holds every script and message listener the app passed to WebViewCompat during
        // this start, so the keep-in-app script is found by its content, not by its position.
        WebViewHost.Added script = WebViewHost.ADDED.stream()
            .filter(a -> MainActivity.KEEP_IN_APP.equals(a.what)).findFirst().get();
        assertEquals(activity.getBridge().getWebView(), script.view);
        // The set must match exactly: each of the five domains is allowed as itself and as any
        // subdomain, over https only.
        assertEquals(new HashSet<>(Arrays.asList(
            "https://shop.example", "https://*.shop.example", "https://journal.example", "https://*.journal.example",
            "https://group.example", "https://*.group.example", "https://trade.example", "https://*.trade.example",
            "https://pay.example", "https://*.pay.example")), script.origins);
    }

    private static WebResourceResponse serviceWorkerAsks(String url) {
        // Calls the client the app registered with ServiceWorkerController, as the WebView would
        // for a fetch from a service worker; the field is null until the app has started, so
        // callers start the activity first.
        return WebViewHost.serviceWorkerClient.shouldInterceptRequest(new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // A service-worker fetch never belongs to the main frame; the request is a plain GET
            // with no headers.
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    @Test
    public void serviceWorkerRequestsAnswerPackedFilesFirst() throws Exception {
        MainActivity activity = start().get();
        WebResourceResponse packed = serviceWorkerAsks("https://shop.example/index.html");
        assertEquals("text/html", packed.getMimeType());
        // The response must carry the bytes of the asset public/index.html unchanged.
        try (InputStream expected = activity.getAssets().open("public/index.html")) {
            assertArrayEquals(expected.readAllBytes(), packed.getData().readAllBytes());
        }
        // Not packed: Capacitor's local server answers, as resolving is on by default.
        assertEquals(404, serviceWorkerAsks("https://shop.example/missing.js").getStatusCode());
        // A host outside the app's origins gets null, which leaves the WebView to load the request
        // itself.
        assertNull(serviceWorkerAsks("https://other.example/index.html"));
    }
}
