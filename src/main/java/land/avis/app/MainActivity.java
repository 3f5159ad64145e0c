package land.avis.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.ServiceWorkerClientCompat;
import androidx.webkit.ServiceWorkerControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Main activity of the app shell:
 *
 * - Turns `avisland://join` and `avisland://activate?token=…` links that reach the running app
 *   (`onNewIntent`) into the matching https page and loads it in the WebView.
 *
 * - Registers the native plugins (`AvisFilesPlugin` + `AvisDeviceKeyPlugin`) before the super-
 *   `onCreate`, so that the bridge picks them up when it loads its plugins.
 *
 * - Keeps links to the own domains inside the app and offers separate desk windows to own pages.
 *
 * - Answers service-worker requests from the in-app files (see `AppPack`) when the WebView supports
 *   `SERVICE_WORKER_BASIC_USAGE` and `SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST`; otherwise nothing changes.
 */
public class MainActivity extends BridgeActivity {

    /** Origin of the web app. */
    static final String APP_ORIGIN = "https://shop.example";

    /** Rewrites links to the own domains so they stay inside the app. */
    static final String KEEP_IN_APP =
        "(function(){if(window.__avisKeepInApp)return;" +
            "window.__avisKeepInApp=true;" +
            // Own domains and the in-app path each bare domain maps to.
            "var own={\"shop.example\":\"\",\"journal.example\":\"/press\",\"group.example\":\"/marketplace\",\"trade.example\":\"/exchange\",\"pay.example\":\"/bank\"};" +
            // Returns the in-app address of a link to an own domain or one of its subdomains, or "".
            "var inApp=function(u){try{var x=new URL(u,location.href),h=x.hostname,bare=h.replace(/^www\\./,\"\");" +
            "for(var d in own){if(h!==d&&h.slice(-d.length-1)!==\".\"+d)continue;" +
            "if(bare===d&&own[d]){x.hostname=\"shop.example\";if(x.pathname===\"/\")x.pathname=own[d]}" +
            "return x.href}}catch(e){}return\"\"};" +
            // In the top frame, move a page of an own domain to its in-app address before it starts.
            "if(window===window.top){var here=inApp(location.href);" +
            "if(here&&here!==location.href){location.replace(here);return}}" +
            "var separate=function(to){try{var x=new URL(to,location.href);" +
            // Opens an own page as a separate desk window, but only when the desktop bridge is present.
            "if(!window.avisDesktop||typeof window.avisDesktop.openWindow!==\"function\")return false;" +
            "x.searchParams.set(\"own\",\"1\");" +
            "return window.avisDesktop.openWindow(x.href,{name:\"service\",title:\"Shop\"})!==false}catch(e){return false}};" +
            // window.open of an own page goes to a separate window when possible.
            "var open=window.open;window.open=function(u){var to=u&&inApp(u);if(to&&separate(to))return null;return open.apply(window,arguments)};" +
            // Links to own pages: targeted ones open separately, the rest navigate in place.
            "document.addEventListener(\"click\",function(e){" +
            "var a=e.target&&e.target.closest&&e.target.closest(\"a[href]\");if(!a||a.hasAttribute(\"download\"))return;" +
            "var to=inApp(a.href);if(to&&(to!==a.href||a.target&&a.target!==\"_self\")){" +
            "if(a.target&&a.target!==\"_self\"){if(separate(to))e.preventDefault();return}" +
            "e.preventDefault();location.href=to}},true)})();";

    /** Shape check of a credential token from the platform. */
    private static final Pattern TOKEN = Pattern.compile("^[A-Za-z0-9_-]{20,200}$");

    /** Own domains whose pages may use the in-app scripts. */
    static final String[] OWN_HOSTS = {"shop.example", "journal.example", "group.example", "trade.example", "pay.example"};

    /** Windows that set the app-wide service-worker client, newest (the one set now) first. */
    private static final Deque<MainActivity> SERVING = new ArrayDeque<>();

    /** This window's service-worker client, set again when the newer windows that replaced it end. */
    private ServiceWorkerClientCompat serviceWorkerClient;

    static String activationUrl(Uri data) {
        if (data == null || !"avisland".equals(data.getScheme())) {
            return null;
        }
        String host = data.getHost();
        if ("join".equals(host)) {
            // Joining needs no token.
            return APP_ORIGIN + "/marketplace/join?via=app";
        }
        if (!"activate".equals(host)) {
            return null;
        }
        String token = data.getQueryParameter("token");
        // Only 20 to 200 letters, digits, "_" or "-" pass, so the token can be appended to the
        // query unescaped. A 19-character token, or one holding "%" or "&", yields null.
        if (token == null || !TOKEN.matcher(token).matches()) {
            return null;
        }
        return APP_ORIGIN + "/activate?token=" + token + "&via=app";
    }

    private void installDeskBridge(Set<String> allowedOrigins) {
        // Without this feature no window.avisDesktop is injected, so in KEEP_IN_APP separate()
        // returns false: targeted own links and window.open calls then fall back to their normal
        // handling, and untargeted links still navigate in place.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }
        // Only main-frame https messages from the own origins may open or close desk windows.
        WebView nativeDeskWebView = getBridge().getWebView();
        // The name "avisNativeDesk" must match the window.avisNativeDesk object that the injected
        // script posts to. If it changes, openWindow and windowControl send nowhere.
        WebViewCompat.addWebMessageListener(
            nativeDeskWebView,
            "avisNativeDesk",
            allowedOrigins,
            (view, message, source, isMainFrame, replyProxy) -> {
                // The allowedOrigins rules already limit which pages get the object. This also
                // drops messages from subframes and from any non-https source.
                if (!isMainFrame || !"https".equals(source.getScheme())) return;
                try {
                    // Malformed JSON or any failure while opening is swallowed by the catch below,
                    // so a bad message does nothing.
                    JSONObject command = new JSONObject(message.getData());
                    if (command.optBoolean("close", false)) {
                        // Close only finishes desk windows, removing the task from recents as
                        // well. In the main activity it is ignored.
                        if (this instanceof DeskWindowActivity) finishAndRemoveTask();
                    } else {
                        // A missing "url" arrives as "" and a missing "name" as "window". The
                        // sender's origin is passed on with them.
                        DeskWindowActivity.open(this, source, command.optString("url"), command.optString("name", "window"));
                    }
                } catch (Exception ignored) { }
            });

        // Exposes window.avisDesktop to own top-level pages.
        WebViewCompat.addDocumentStartJavaScript(
            nativeDeskWebView,
            ("(function(){if(window!==window.top||window.avisDesktop||!window.avisNativeDesk)return;" +
                // Only listed paths, fragments and query parameters may open as a separate window.
                "function independentWindowPath(url) {\n"
                // The bank terminal is the one cross-origin page allowed.
                + "  if (url.protocol !== \"https:\" || url.username || url.password) return null;\n"
                + "  if (url.origin === \"https://secure.pay.example\") {\n"
                + "    return url.pathname === \"/fin-terminal\" && !url.hash && (url.search === \"\" || url.search === \"?own=1\") ? url.href : null;\n"
                + "  }\n"
                + "  if (url.origin !== \"https://shop.example\" && url.origin !== \"https://www.shop.example\") return null;\n"
                + "  if (![\"/\",\"/admin\",\"/admin/guide/products\",\"/admin/bank/quantum\",\"/admin/bank/quantum/cards\",\"/admin/bank/quantum/direct-transfer\",\"/admin/vendors\",\"/admin/open-user-platform\",\"/admin/securities-repository\",\"/admin/exchange/databank\",\"/search\",\"/marketplace\",\"/my-shop\",\"/register\",\"/bank\",\"/marketplace/hall/quantum/card-suite\",\"/exchange/market\",\"/exchange/trading\",\"/exchange/robot\",\"/exchange/register\",\"/avispay/checkout\",\"/marketplace/shop/checkout\",\"/press\",\"/app\",\"/office\",\"/exchange\",\"/avi/helper\",\"/window-pilot\"].includes(url.pathname) && !new RegExp(\"^/(?:admin/office-images/[0-9]{2}|admin/products/[A-Za-z0-9_-]+/(?:scanner|labels)|marketplace/shop-page/[A-Za-z0-9_-]+|marketplace/shop/[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+|/exposition/[A-Za-z0-9_-]+)?|marketplace/hall/[A-Za-z0-9_-]+|avi/open/[A-Za-z0-9_:-]+|press/article/[A-Za-z0-9_-]+|c/[a-f0-9]{10})$\").test(url.pathname)) return null;\n"
                + "  if (url.hash && !/^#[A-Za-z0-9_-]{1,80}$/.test(url.hash)) return null;\n"
                + "  const seen = new Set();\n"
                + "  for (const [key,value] of url.searchParams) {\n"
                + "    if (seen.has(key) || ![\"own\",\"from\",\"embed\",\"as\",\"app\",\"window\",\"page\",\"seller\",\"division\",\"product\",\"article\",\"pictures\",\"request\",\"draft\",\"answered\",\"symbol\",\"tab\",\"programme\",\"milestone\",\"step\",\"contact\",\"multiple\",\"messages\",\"preview\",\"desk\",\"float\",\"room\",\"native\"].includes(key) || !(key === \"pictures\" ? /^[A-Za-z0-9_-][A-Za-z0-9_.-]{0,119}(?:,[A-Za-z0-9_-][A-Za-z0-9_.-]{0,119}){0,49}$/ : /^[A-Za-z0-9_.:-]{0,120}$/).test(value)) return null;\n"
                + "    seen.add(key);\n"
                + "  }\n"
                + "  const path = url.pathname + url.search + url.hash;\n"
                + "  return path.length <= 2048 ? path : null;\n"
                + "}"
                + "window.avisDesktop={openWindow:function(path,options){try{var url=new URL(path,location.href);if(!independentWindowPath(url))return false;"
                + "window.avisNativeDesk.postMessage(JSON.stringify({url:url.href,name:String(options&&options.name||\"window\").slice(0,31)}));"
                + "return true}catch(e){return false}},windowControl:function(action){if(action===\"close\")window.avisNativeDesk.postMessage(JSON.stringify({close:true}))}};"
                // In a desk window, window.close asks the activity to finish.
                + "if(\"__CHILD__\"===\"yes\")window.close=function(){window.avisDesktop.windowControl(\"close\")};"
                + "})();").replace("__CHILD__", this instanceof DeskWindowActivity ? "yes" : "no"),
            allowedOrigins);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Plugins must be registered before super.onCreate loads them.
        registerPlugin(AvisFilesPlugin.class);
        // Both registerPlugin calls must stay above super.onCreate, or the bridge starts without
        // these plugins.
        registerPlugin(AvisDeviceKeyPlugin.class);
        super.onCreate(bundle);
        if (getBridge() != null
                && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Set<String> allowedOrigins = new HashSet<>();
            for (String host : OWN_HOSTS) {
                allowedOrigins.addAll(Arrays.asList("https://" + host, "https://*." + host));
            }
            WebViewCompat.addDocumentStartJavaScript(
                getBridge().getWebView(),
                KEEP_IN_APP,
                allowedOrigins);
            // The desk bridge is installed only inside this block, so it also needs
            // DOCUMENT_START_SCRIPT, on top of its own WEB_MESSAGE_LISTENER check.
            installDeskBridge(allowedOrigins);
        }
        // If either feature is missing, no client is set and service-worker requests load as the
        // WebView normally would.
        if (getBridge() != null
                && WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)
                && WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST)) {
            AppPack pack = new AppPack(getAssets());
            // Read once here. A later config change does not affect the client set below.
            boolean fallbackToLocalServer = getBridge().getConfig().isResolveServiceWorkerRequests();
            ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(
                serviceWorkerClient = new ServiceWorkerClientCompat() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                        // Packed files always win over the local server for the same URL.
                        WebResourceResponse packed = pack.answer(request.getUrl());
                        // Returning null further down lets the WebView load the request itself.
                        if (packed != null) {
                            return packed;
                        }
                        // Other requests go to Capacitor's local server when it is set to resolve them.
                        return fallbackToLocalServer
                            ? getBridge().getLocalServer().shouldInterceptRequest(request)
                            : null;
                    }
                });
            SERVING.push(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null intent or a link activationUrl rejects leaves the current page untouched.
        String target = intent == null ? null : activationUrl(intent.getData());
        if (target != null && getBridge() != null) {
            WebView wv = getBridge().getWebView();
            // The load is queued on the WebView's message queue rather than run inside
            // onNewIntent.
            wv.post(() -> wv.loadUrl(target));
        }
    }

    @Override
    public void onDestroy() {
        // The client is app-wide: when this window's is the one set, the newest window still open
        // sets its own again, so no request reaches this window's ended bridge.
        boolean current = SERVING.peek() == this;
        SERVING.remove(this);
        if (current && !SERVING.isEmpty()) {
            ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(SERVING.peek().serviceWorkerClient);
        }
        super.onDestroy();
    }
}
