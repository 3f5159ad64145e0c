/*
 * Stores AVISCloud credentials per mailbox in private SharedPreferences, encrypting each record
 * with a single AES-256-GCM key kept in the Android keystore. write serialises the address,
 * username, key and device to JSON, seals it and commits it under the mailbox name. read reverses
 * this and returns null on any problem. all builds its list by calling read for every stored
 * mailbox. The sealing key is created the first time it is needed and is shared by every entry.
 */
package land.avis.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * AVISCloud keys this device has been given, one per mailbox, each sealed
 * with an AES key held in the Android keystore.
 */
final class AvisFilesCredentials {
    private static final String STORE = "aviscloud-files";
    private static final String ALIAS = "land.avis.app.aviscloud-files";

    /**
     * mailbox is the preference key and is not part of the sealed JSON.
     */
    final String address;
    final String username;
    final String key;
    final String device;
    final String mailbox;

    AvisFilesCredentials(String address, String username, String key, String device, String mailbox) {
        this.address = address;
        this.username = username;
        this.key = key;
        this.device = device;
        this.mailbox = mailbox;
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static SecretKey sealingKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Reusing the existing key keeps earlier entries decryptable; it has no
        // user-authentication requirement, so reads need no prompt.
        if (keyStore.containsAlias(ALIAS)) return (SecretKey) keyStore.getKey(ALIAS, null);

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding is the only transformation this key allows, and it is the one write
        // and read request.
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    static void write(Context context, AvisFilesCredentials credentials) throws Exception {
        JSONObject value = new JSONObject()
            .put("address", credentials.address)
            .put("username", credentials.username)
            .put("key", credentials.key)
            .put("device", credentials.device);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the keystore picks a fresh random one on each write, and it has to
        // be saved alongside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, sealingKey());
        byte[] sealed = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        // Stored as Base64 of the IV, a colon, then Base64 of the ciphertext with its tag; Base64
        // never contains a colon, so the first colon found in read is the split.
        String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP);
        // commit writes synchronously and reports failure, which becomes an exception that connect
        // turns into a rejection.
        if (!store(context).edit().putString(credentials.mailbox, stored).commit()) throw new IllegalStateException("Not kept.");
    }

    static AvisFilesCredentials read(Context context, String mailbox) {
        String stored = store(context).getString(mailbox, null);
        // A missing entry, or one without a colon, counts as absent without touching the keystore.
        int division = stored == null ? -1 : stored.indexOf(':');
        if (division < 0) return null;

        try {
            // Tag length 128 matches what GCM encryption produced; a tampered value or a replaced
            // key makes doFinal throw.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                Cipher.DECRYPT_MODE,
                sealingKey(),
                new GCMParameterSpec(128, Base64.decode(stored.substring(0, division), Base64.NO_WRAP))
            );
            JSONObject value = new JSONObject(new String(
                cipher.doFinal(Base64.decode(stored.substring(division + 1), Base64.NO_WRAP)),
                StandardCharsets.UTF_8
            ));
            // getString throws when a field is missing, and the catch turns that into null.
            return new AvisFilesCredentials(
                value.getString("address"),
                value.getString("username"),
                value.getString("key"),
                value.getString("device"),
                mailbox
            );
        } catch (Exception ignored) {
            // An unreadable key is an absent key.
            return null;
        }
    }

    static List<AvisFilesCredentials> all(Context context) {
        List<AvisFilesCredentials> out = new ArrayList<>();
        // Entries that fail to decrypt are skipped but not deleted, so they stay in preferences.
        for (String mailbox : store(context).getAll().keySet()) {
            AvisFilesCredentials credentials = read(context, mailbox);
            if (credentials != null) out.add(credentials);
        }
        return out;
    }

    static void remove(Context context, String mailbox) {
        // The commit result is ignored; removing an absent mailbox does nothing.
        store(context).edit().remove(mailbox).commit();
    }
}
