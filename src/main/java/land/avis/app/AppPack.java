package land.avis.app;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;

/**
 * The web files the app ships in its assets (Capacitor's web folder), answered for addresses of
 * the web app's origin.
 */
final class AppPack {
    /** Capacitor's web folder in the assets. */
    private static final String FOLDER = "public";

    private final AssetManager assets;

    AppPack(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * The packed file at the address's path, or null for another origin or a path that names no
     * packed file, so that the caller's fallback runs.
     */
    WebResourceResponse answer(Uri url) {
        String path = url == null ? null : url.getPath();
        if (path == null || !MainActivity.APP_ORIGIN.equals(url.getScheme() + "://" + url.getEncodedAuthority())) {
            return null;
        }
        // A folder answers its index page, as Capacitor's local server does.
        if (path.endsWith("/")) path += "index.html";
        try {
            String type = URLConnection.guessContentTypeFromName(path);
            return new WebResourceResponse(type == null ? "application/octet-stream" : type, null,
                assets.open(FOLDER + path));
        } catch (IOException notPacked) {
            return null;
        }
    }
}
