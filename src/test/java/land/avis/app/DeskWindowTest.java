package land.avis.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeskWindowTest {
    /** Delivers a page's message to the activity's avisNativeDesk listener, as the WebView would. */
    private static Intent post(MainActivity activity, String source, boolean mainFrame, String message) {
        WebViewHost.Added desk = WebViewHost.ADDED.stream()
            .filter(a -> "avisNativeDesk".equals(a.name) && a.view == activity.getBridge().getWebView())
            .findFirst().get();
        ((WebViewCompat.WebMessageListener) desk.what).onPostMessage(
            desk.view, new WebMessageCompat(message), Uri.parse(source), mainFrame, null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent open(MainActivity activity, String source, String url) {
        return post(activity, source, true, "{\"url\":\"" + url + "\",\"name\":\"service\"}");
    }

    /** The app's own service-worker client inside the one the WebView was given. */
    private static Object serviceWorkerClient() {
        return ReflectionHelpers.getField(WebViewHost.serviceWorkerClient, "mImpl");
    }

    @Test
    public void ownPageOpensADeskWindowThatClosesOnRequest() {
        MainActivity main = StartTest.start().get();
        Object mainClient = serviceWorkerClient();
        Intent window = open(main, "https://shop.example", "https://shop.example/marketplace?tab=a&own=1");
        assertEquals(DeskWindowActivity.class.getName(), window.getComponent().getClassName());
        assertTrue((window.getFlags() & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0);
        assertTrue(window.getDataString().matches("avisland://document/[0-9a-f]{64}"));
        assertEquals(window.getData(),
            open(main, "https://shop.example", "https://shop.example/marketplace?own=1&tab=a").getData());

        ActivityController<DeskWindowActivity> opened = Robolectric.buildActivity(DeskWindowActivity.class, window).setup();
        DeskWindowActivity desk = opened.get();
        assertEquals("https://shop.example/marketplace?tab=a&own=1", StartTest.page(desk));
        assertNotSame(mainClient, serviceWorkerClient());
        post(main, "https://shop.example", true, "{\"close\":true}");
        assertFalse(main.isFinishing());
        post(desk, "https://shop.example", true, "{\"close\":true}");
        assertTrue(desk.isFinishing());
        // Once the desk window has ended, the main window's client answers service-worker requests again.
        opened.pause().stop().destroy();
        assertSame(mainClient, serviceWorkerClient());
    }

    @Test
    public void approvedTakesOnlyListedPathsKeysAndHosts() {
        assertNotNull(DeskWindowActivity.approved("https://www.shop.example/marketplace/shop/abc/exposition/x1?tab=a#top"));
        assertNull(DeskWindowActivity.approved("https://shop.example/unlisted"));
        assertNull(DeskWindowActivity.approved("https://shop.example/marketplace?tab=a&tab=b"));
        assertNull(DeskWindowActivity.approved("https://shop.example/marketplace?unknown=1"));
        assertNull(DeskWindowActivity.approved("https://user@shop.example/marketplace"));
        assertNull(DeskWindowActivity.approved("https://shop.example:8443/marketplace"));
        assertNull(DeskWindowActivity.approved("https://other.example/marketplace"));
        assertNotNull(DeskWindowActivity.approved("https://secure.pay.example/fin-terminal"));
        assertNotNull(DeskWindowActivity.approved("https://secure.pay.example/fin-terminal?own=1"));
        assertNull(DeskWindowActivity.approved("https://secure.pay.example/fin-terminal?tab=a"));
        assertNull(DeskWindowActivity.approved("https://secure.pay.example/marketplace"));
    }

    @Test
    public void listenerOpensOnlyFromMainFrameHttpsOfTheSameHostOrTheBankFromTheShop() {
        MainActivity main = StartTest.start().get();
        String shop = "{\"url\":\"https://shop.example/marketplace\"}";
        assertNull(post(main, "https://shop.example", false, shop));
        assertNull(post(main, "http://shop.example", true, shop));
        assertNull(open(main, "https://journal.example", "https://shop.example/marketplace"));
        assertNull(open(main, "https://journal.example", "https://secure.pay.example/fin-terminal"));
        assertNotNull(open(main, "https://shop.example", "https://secure.pay.example/fin-terminal"));
    }
}
