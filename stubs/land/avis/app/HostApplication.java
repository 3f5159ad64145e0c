/*
 * Before each start, clears the recorded WebView and fingerprint state and installs a fresh
 * in-memory keystore provider.
 */
package land.avis.app;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.security.Security;

import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for what a device has before the app starts and Robolectric (the host here) lacks: a
 * current WebView package, which Capacitor checks, an empty Android keystore (KeyStoreHost), and a
 * WebView and fingerprint sensor that nothing has used yet. Named as the application in
 * robolectric.properties.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Robolectric resets its own shadows between runs, not these.
        WebViewHost.reset();
        FingerprintHost.reset();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreHost());
    }
}
