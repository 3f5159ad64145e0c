package land.avis.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Opens an approved AVIS page as its own document task, one per window,
 * identified by a hash of the window name and the page's address.
 */
public final class DeskWindowActivity extends MainActivity {
    /**
     * The extra holds the page address, and it is checked again when the window is created.
     */
    private static final String EXTRA_URL = "avisServiceURL";
    // Exact paths a window may open; any other path must match ROUTE.
    private static final Set<String> ROUTES = new HashSet<>(Arrays.asList("/", "/admin", "/admin/guide/products", "/admin/bank/quantum", "/admin/bank/quantum/cards", "/admin/bank/quantum/direct-transfer", "/admin/vendors", "/admin/open-user-platform", "/admin/securities-repository", "/admin/exchange/databank", "/search", "/marketplace", "/my-shop", "/register", "/bank", "/marketplace/hall/quantum/card-suite", "/exchange/market", "/exchange/trading", "/exchange/robot", "/exchange/register", "/avispay/checkout", "/marketplace/shop/checkout", "/press", "/app", "/office", "/exchange", "/avi/helper", "/window-pilot"));
    // Query keys a window address may carry, each at most once.
    private static final Set<String> KEYS = new HashSet<>(Arrays.asList(
        "own", "from", "embed", "as", "app", "window", "page", "seller", "division", "product", "article", "pictures", "request", "draft", "answered", "symbol", "tab", "programme", "milestone", "step", "contact", "multiple", "messages", "preview", "desk", "float", "room", "native"
    ));
    private static final Pattern ROUTE = Pattern.compile("^/(?:admin/office-images/[0-9]{2}|admin/products/[A-Za-z0-9_-]+/(?:scanner|labels)|marketplace/shop-page/[A-Za-z0-9_-]+|marketplace/shop/[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+|/exposition/[A-Za-z0-9_-]+)?|marketplace/hall/[A-Za-z0-9_-]+|avi/open/[A-Za-z0-9_:-]+|press/article/[A-Za-z0-9_-]+|c/[a-f0-9]{10})$");

    /**
     * Refuses user info and any port other than the default 443.
     */
    private static boolean https(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && uri.getUserInfo() == null
            && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    static Uri approved(String candidate) {
        // Addresses over 2200 characters are refused before parsing.
        if (candidate == null || candidate.length() > 2200) return null;
        Uri uri = Uri.parse(candidate);
        if (!https(uri)) return null;
        // The bank host allows only "/fin-terminal", with no fragment and either no query or
        // exactly "own=1".
        if ("secure.pay.example".equals(uri.getHost())) {
            if (!"/fin-terminal".equals(uri.getEncodedPath()) || uri.getFragment() != null
                || (uri.getEncodedQuery() != null && !"own=1".equals(uri.getEncodedQuery()))) return null;
            return uri;
        }
        // Apart from the bank terminal, only these two hosts may open.
        if (!"shop.example".equals(uri.getHost()) && !"www.shop.example".equals(uri.getHost())) return null;
        String path = uri.getEncodedPath();
        // An unlisted path is refused.
        if (path == null || !(ROUTES.contains(path) || ROUTE.matcher(path).matches())) return null;
        String fragment = uri.getEncodedFragment();
        if (fragment != null && !fragment.matches("[A-Za-z0-9_-]{1,80}")) return null;
        // Only known keys with short token values are accepted.
        for (String key : uri.getQueryParameterNames()) {
            // Repeated keys are refused, so getQueryParameter reads the only value.
            if (!KEYS.contains(key) || uri.getQueryParameters(key).size() != 1) return null;
            String value = uri.getQueryParameter(key);
            // "pictures" takes up to 50 comma-separated names, each 1 to 120 characters and not
            // starting with a dot. Other values are 0 to 120 token characters.
            if (value == null || !value.matches("pictures".equals(key)
                ? "^[A-Za-z0-9_-][A-Za-z0-9_.-]{0,119}(?:,[A-Za-z0-9_-][A-Za-z0-9_.-]{0,119}){0,49}$"
                : "[A-Za-z0-9_.:-]{0,120}")) return null;
        }
        return uri;
    }

    static void open(MainActivity parent, Uri source, String candidate, String desk) throws Exception {
        Uri uri = approved(candidate);
        // Refusals return silently, so the caller sees no error.
        if (uri == null || !https(source) || source.getHost() == null) return;
        // Besides its own origin, a window opened from shop.example may only go
        // to the bank terminal.
        boolean bank = ("shop.example".equals(source.getHost()) || "www.shop.example".equals(source.getHost()))
            && "secure.pay.example".equals(uri.getHost());
        if (!source.getHost().equals(uri.getHost()) && !bank) return;
        // Any desk name outside the pattern becomes "window", so such windows share identity by
        // address alone.
        String safeDesk = desk.matches("[a-z0-9-]{1,31}") ? desk : "window";
        // Sorted query keys keep the identity independent of parameter order.
        Uri.Builder canonical = uri.buildUpon().clearQuery();
        TreeSet<String> names = new TreeSet<>(uri.getQueryParameterNames());
        for (String name : names) canonical.appendQueryParameter(name, uri.getQueryParameter(name));
        // Hashes desk, newline and canonical address. "?tab=a&own=1" and "?own=1&tab=a" give the
        // same id.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
            (safeDesk + "\n" + canonical.build()).getBytes(StandardCharsets.UTF_8)
        );
        StringBuilder id = new StringBuilder();
        // The 32 digest bytes become 64 lowercase hex characters.
        for (byte value : digest) id.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // The task's data is the hash, so the same window reuses its task.
        Intent intent = new Intent(parent, DeskWindowActivity.class);
        intent.setData(Uri.parse("avisland://document/" + id));
        intent.putExtra(EXTRA_URL, uri.toString());
        // With matching data, NEW_DOCUMENT brings the existing task forward instead of starting a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        parent.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is approved again here, and an unapproved address closes the task.
        Uri uri = approved(getIntent().getStringExtra(EXTRA_URL));
        if (uri == null || getBridge() == null) {
            finishAndRemoveTask();
            return;
        }
        // The page is loaded only on first creation.
        if (savedInstanceState == null) {
            // Posted, so the load runs after onCreate has returned.
            getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(uri.toString()));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A repeat launch only brings the task forward. Its hash pins the address, so the page is
        // not reloaded.
        super.onNewIntent(intent);
    }
}
