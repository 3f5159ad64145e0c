/*
 * Gives the web page access to the credential store. status lists the connected places, connect
 * validates and stores a new one, and disconnect removes one; both changes call
 * AvisCloudProvider.placesChanged after the store is updated. status returns only mailbox and
 * device, never the address, username or key.
 */
package land.avis.app;

import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.regex.Pattern;

/**
 * Keeps the AVISCloud places the page connects, for {@link AvisCloudProvider}.
 */
@CapacitorPlugin(name = "AvisFiles")
public class AvisFilesPlugin extends Plugin {
    /**
     * Mailbox names are 1 to 80 letters, digits, underscores or hyphens, which also limits the
     * preference key.
     */
    private static final Pattern MAILBOX = Pattern.compile("^[A-Za-z0-9_-]{1,80}$");
    /**
     * Lowercase UUID layout of 8-4-4-4-12 hex groups; uppercase hex fails.
     */
    private static final Pattern DEVICE = Pattern.compile("^[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}$");
    /**
     * avd_ followed by exactly 43 URL-safe Base64 characters.
     */
    private static final Pattern KEY = Pattern.compile("^avd_[A-Za-z0-9_-]{43}$");

    @PluginMethod
    public void status(PluginCall call) {
        JSArray places = new JSArray();
        for (AvisFilesCredentials credentials : AvisFilesCredentials.all(getContext())) {
            JSObject place = new JSObject();
            place.put("mailbox", credentials.mailbox);
            place.put("device", credentials.device);
            places.put(place);
        }
        JSObject out = new JSObject();
        out.put("available", true);
        out.put("places", places);
        call.resolve(out);
    }

    @PluginMethod
    public void connect(PluginCall call) {
        // Empty defaults keep the checks free of null; an empty address parses with no scheme and
        // is rejected.
        String address = call.getString("address", "");
        String username = call.getString("username", "");
        String key = call.getString("key", "");
        String device = call.getString("device", "");
        String mailbox = call.getString("mailbox", "");
        Uri uri = Uri.parse(address);
        String path = uri.getPath();
        // Every field must pass: the address must be https on an own host with a path ending in
        // /dav, and the username must contain @.
        if (!"https".equals(uri.getScheme()) || !ours(uri.getHost()) || path == null || !path.endsWith("/dav")
            || !username.contains("@") || !KEY.matcher(key).matches() || !DEVICE.matcher(device).matches()
            || !MAILBOX.matcher(mailbox).matches()) {
            // A rejected key never reaches the store.
            call.reject("AVISCloud could not be put into the Files app.");
            return;
        }
        try {
            // An existing entry for the same mailbox is overwritten.
            AvisFilesCredentials.write(getContext(), new AvisFilesCredentials(address, username, key, device, mailbox));
        } catch (Exception ignored) {
            call.reject("This device could not keep AVISCloud's key.");
            return;
        }
        AvisCloudProvider.placesChanged(getContext());
        JSObject out = new JSObject();
        out.put("mailbox", mailbox);
        call.resolve(out);
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        String mailbox = call.getString("mailbox", "");
        // An invalid name is ignored, and the call resolves either way.
        if (MAILBOX.matcher(mailbox).matches()) {
            AvisFilesCredentials.remove(getContext(), mailbox);
            AvisCloudProvider.placesChanged(getContext());
        }
        call.resolve();
    }

    private static boolean ours(String host) {
        if (host == null) return false;
        for (String origin : MainActivity.OWN_HOSTS) {
            // The dot prefix means that, for origin O, the host sub.O matches while notO does not.
            if (host.equals(origin) || host.endsWith("." + origin)) return true;
        }
        return false;
    }
}
