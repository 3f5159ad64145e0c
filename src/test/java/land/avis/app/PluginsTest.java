package land.avis.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private static final String KEY = "avd_" + "Ab3-_".repeat(8) + "xyz";
    private static final String DEVICE = "0f8e2c1a-3b4d-4e5f-8a9b-0c1d2e3f4a5b";
    private static final String MESSAGE = "AVIS.Land admin device|nonce=42|ü";

    private WebView view;
    private WebViewCompat.WebMessageListener bridge;
    private int calls;

    @Before
    public void startApp() {
        view = StartTest.start().get().getBridge().getWebView();
        for (WebViewHost.Added added : WebViewHost.ADDED) {
            if ("androidBridge".equals(added.name) && added.view == view) bridge = (WebViewCompat.WebMessageListener) added.what;
        }
    }

    // The page posts to androidBridge, a message listener here as the WebView reports that feature.
    // With no reply proxy, Capacitor answers by running window.Capacitor.fromNative on the page.
    private String post(String plugin, String method, JSObject options) {
        String id = String.valueOf(++calls);
        JSObject message = new JSObject().put("type", "message").put("callbackId", id)
            .put("pluginId", plugin).put("methodName", method).put("options", options);
        bridge.onPostMessage(view, new WebMessageCompat(message.toString()), Uri.parse("https://shop.example"), true, null);
        idle();
        return id;
    }

    /** The answer to call id, as window.Capacitor.fromNative receives it on the page. */
    private JSObject answer(String id) throws Exception {
        idle();
        String script = shadowOf(view).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        assertTrue(script, script.startsWith(prefix));
        JSObject answer = new JSObject(script.substring(prefix.length(), script.length() - 1));
        assertEquals(id, answer.getString("callbackId"));
        return answer;
    }

    private JSObject call(String plugin, String method, JSObject options) throws Exception {
        return answer(post(plugin, method, options));
    }

    // Plugin calls run on their own looper, and their answers and the prompt on the main one.
    private static void idle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    private static JSObject place(String field, String value) {
        return new JSObject().put("address", "https://cloud.shop.example/dav").put("username", "ana@shop.example")
            .put("key", KEY).put("device", DEVICE).put("mailbox", "ana_box-1").put(field, value);
    }

    private static String stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("aviscloud-files", Context.MODE_PRIVATE).getAll().toString();
    }

    @Test
    public void connectKeepsAPlaceSealedUntilDisconnect() throws Exception {
        JSObject connected = call("AvisFiles", "connect", place("mailbox", "ana_box-1"));
        assertEquals("ana_box-1", connected.getJSObject("data").getString("mailbox"));
        assertTrue(stored(), stored().contains("ana_box-1=") && !stored().contains(KEY.substring(4)));

        JSONArray places = call("AvisFiles", "status", new JSObject()).getJSObject("data").getJSONArray("places");
        assertEquals(1, places.length());
        assertEquals("ana_box-1", places.getJSONObject(0).getString("mailbox"));
        assertEquals(DEVICE, places.getJSONObject(0).getString("device"));

        assertTrue(call("AvisFiles", "disconnect", new JSObject().put("mailbox", "ana_box-1")).getBoolean("success"));
        assertEquals(0, call("AvisFiles", "status", new JSObject()).getJSObject("data").getJSONArray("places").length());
    }

    @Test
    public void connectRefusesAnythingButAnOwnDavPlace() throws Exception {
        String[][] bad = {
            {"address", "http://cloud.shop.example/dav"}, {"address", "https://evilshop.example/dav"},
            {"address", "https://cloud.shop.example/files"}, {"username", "ana"}, {"key", KEY + "x"},
            {"device", DEVICE.toUpperCase()}, {"mailbox", "ana/box"},
        };
        for (String[] change : bad) {
            JSObject answer = call("AvisFiles", "connect", place(change[0], change[1]));
            assertEquals(change[1], "AVISCloud could not be put into the Files app.", answer.getJSObject("error").getString("message"));
        }
        assertEquals("{}", stored());
    }

    private static void biometrics(boolean set) {
        ShadowBiometricManager manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(set);
    }

    private JSObject sign(String message) throws Exception {
        String id = post("AvisDeviceKey", "sign", new JSObject().put("message", message));
        FingerprintHost.confirm();
        return answer(id).getJSObject("data");
    }

    @Test
    public void signsAdminMessagesAfterAScanAndResetMakesANewKey() throws Exception {
        biometrics(true);
        assertTrue(call("AvisDeviceKey", "available", new JSObject()).getJSObject("data").getBoolean("available"));

        JSObject signed = sign(MESSAGE);
        byte[] publicKey = Base64.decode(signed.getString("publicKey"), Base64.NO_WRAP);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
        verifier.update(MESSAGE.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(signed.getString("signature"), Base64.NO_WRAP)));

        assertTrue(call("AvisDeviceKey", "reset", new JSObject()).getBoolean("success"));
        assertNotEquals(signed.getString("publicKey"), sign(MESSAGE).getString("publicKey"));
    }

    private String refusal(JSObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSObject("error").getString("message");
    }

    @Test
    public void signRefusesOtherMessagesNoBiometricsAndACancel() throws Exception {
        assertEquals("Invalid request", refusal(call("AvisDeviceKey", "sign", new JSObject().put("message", "admin device|x"))));

        String id = post("AvisDeviceKey", "sign", new JSObject().put("message", MESSAGE));
        FingerprintHost.cancel();
        assertEquals("Fingerprint or face unlock was cancelled", refusal(answer(id)));

        biometrics(false);
        assertEquals("Fingerprint or face unlock is not set up on this device",
            refusal(call("AvisDeviceKey", "sign", new JSObject().put("message", MESSAGE))));
    }
}
