/*
 * Robolectric shadows that report two WebView features as supported and record what the app hands
 * to WebViewCompat and ServiceWorkerController, for tests to read.
 */
package land.avis.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.ScriptReferenceCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Stand-in for the WebView provider, which Robolectric (the host here) lacks: Robolectric shadows
 * (listed in robolectric.properties) that report the two features androidx.webkit asks the provider
 * for, keep what the app adds to a WebView, and keep the service-worker client.
 */
public final class WebViewHost {
    /** A script or a message listener added to a WebView, with the origins it is for. */
    public static final class Added {
        public final WebView view;
        public final String name;
        public final Set<String> origins;
        public final Object what;

        Added(WebView view, String name, Set<String> origins, Object what) {
            this.view = view;
            this.name = name;
            this.origins = origins;
            this.what = what;
        }
    }

    public static final List<Added> ADDED = new ArrayList<>();
    public static ServiceWorkerClient serviceWorkerClient;

    /** A new start has nothing added yet. */
    static void reset() {
        ADDED.clear();
        serviceWorkerClient = null;
    }

    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature)
                || WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
                || reflector(Real.class).isFeatureSupported(feature);
        }
    }

    @ForType(WebViewFeature.class)
    interface Real {
        @Static @Direct
        boolean isFeatureSupported(String feature);
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        protected static ScriptReferenceCompat addDocumentStartJavaScript(WebView view, String script, Set<String> origins) {
            ADDED.add(new Added(view, null, origins, script));
            // Returns null, unlike WebViewCompat, which returns a reference whose remove() takes
            // the script off again.
            return null;
        }

        @Implementation
        protected static void addWebMessageListener(WebView view, String name, Set<String> origins,
                                                    WebViewCompat.WebMessageListener listener) {
            ADDED.add(new Added(view, name, origins, listener));
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class Workers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // Gives null, whereas the framework controller returns a settings object for
                    // service workers.
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                    serviceWorkerClient = client;
                }
            };
        }
    }
}
