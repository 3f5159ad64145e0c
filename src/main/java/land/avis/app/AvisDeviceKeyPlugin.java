/*
 * Keeps one EC signing key in the Android keystore and signs admin device messages with it only
 * after a strong biometric check. available reports whether a strong biometric is ready. sign
 * validates the message and creates the key on first use through createKey. It then arms a
 * Signature and hands it to a BiometricPrompt, whose callback finishes the signature. reset, or a
 * change in biometric enrollment, removes the key through deleteKey, so the next sign creates a
 * fresh pair; the methods share the key only through the keystore alias.
 */
package land.avis.app;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

/**
 * Reports whether this device can hold the admin key, and signs an admin
 * device message after a fresh strong biometric confirmation.
 */
@CapacitorPlugin(name = "AvisDeviceKey")
public class AvisDeviceKeyPlugin extends Plugin {
    /**
     * Keystore entry name shared by sign, createKey and deleteKey; a key under it survives app
     * restarts until deleteKey removes it.
     */
    private static final String ALIAS = "land.avis.app.admin-device-key";
    /**
     * Only strong biometrics count, both for the readiness checks and for the prompt, matching the
     * AUTH_BIOMETRIC_STRONG requirement the key gets on API 30 and later.
     */
    private static final int AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_STRONG;

    @PluginMethod
    public void available(PluginCall call) {
        // True only when a strong biometric is enrolled and usable now; any other status, such as
        // none enrolled or no hardware, yields false.
        boolean ready = BiometricManager.from(getContext())
            .canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS;
        JSObject result = new JSObject();
        result.put("available", ready);
        // Fixed string; the kind of biometric is not distinguished.
        result.put("biometry", "biometric");
        call.resolve(result);
    }

    @PluginMethod
    public void sign(PluginCall call) {
        String message = call.getString("message");
        // Only messages with this exact prefix are signed, so the page cannot have the key sign
        // arbitrary text.
        if (message == null || !message.startsWith("AVIS.Land admin device|")) {
            call.reject("Invalid request");
            return;
        }
        String reason = call.getString("reason", "Open AVIS.Land administration");
        // Checked again because readiness can change between available and sign; failing here
        // avoids creating a key that no prompt could unlock.
        if (BiometricManager.from(getContext()).canAuthenticate(AUTHENTICATORS)
            != BiometricManager.BIOMETRIC_SUCCESS) {
            call.reject("Fingerprint or face unlock is not set up on this device");
            return;
        }
        final PrivateKey key;
        final PublicKey publicKey;
        final Signature signature;
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // The first successful call creates the pair and later calls reuse it, so the same
            // public key comes back until reset or an enrollment change deletes it.
            if (!store.containsAlias(ALIAS)) createKey();
            key = (PrivateKey) store.getKey(ALIAS, null);
            // The keystore keeps a certificate with each generated pair, and the public half is
            // read from it.
            publicKey = store.getCertificate(ALIAS).getPublicKey();
            signature = Signature.getInstance("SHA256withECDSA");
            // initSign is where a key invalidated by new enrollment throws
            // KeyPermanentlyInvalidatedException; otherwise it needs no authentication, but
            // signing with this object only works once the prompt below unlocks it.
            signature.initSign(key);
        } catch (KeyPermanentlyInvalidatedException err) {
            // Fingerprint or face enrollment changed - the old key can no
            // longer be proven to stand for this person.
            deleteKey();
            call.reject("Fingerprint or face changed on this device - register the device again");
            return;
        } catch (Exception err) {
            call.reject("The device key could not be used: " + err.getMessage());
            return;
        }
        // BiometricPrompt must be built and shown on the main thread; the plugin call stays
        // pending until one of the callbacks resolves or rejects it.
        getActivity().runOnUiThread(() -> {
            BiometricPrompt prompt = new BiometricPrompt(
                getActivity(),
                ContextCompat.getMainExecutor(getContext()),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                        BiometricPrompt.AuthenticationResult result
                    ) {
                        try {
                            BiometricPrompt.CryptoObject object = result.getCryptoObject();
                            // Without the crypto object the scan is not bound to this key, so
                            // success alone is not accepted.
                            if (object == null || object.getSignature() == null) {
                                call.reject("Fingerprint or face unlock was not accepted");
                                return;
                            }
                            Signature authorised = object.getSignature();
                            // The message's UTF-8 bytes are hashed with SHA-256 and signed with
                            // ECDSA; whoever checks the signature must rebuild the identical
                            // string.
                            authorised.update(message.getBytes(StandardCharsets.UTF_8));
                            JSObject response = new JSObject();
                            // getEncoded gives the X.509 SubjectPublicKeyInfo form; both values
                            // are standard Base64 with no line breaks.
                            response.put("publicKey", Base64.encodeToString(
                                publicKey.getEncoded(), Base64.NO_WRAP
                            ));
                            // SHA256withECDSA produces a DER-encoded signature.
                            response.put("signature", Base64.encodeToString(
                                authorised.sign(), Base64.NO_WRAP
                            ));
                            call.resolve(response);
                        } catch (Exception err) {
                            call.reject("Signing failed: " + err.getMessage());
                        }
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence text) {
                        // Every error code rejects with the same text, including Cancel, lockout
                        // or dismissal; a single unrecognised scan goes to a different callback
                        // and leaves the prompt open.
                        call.reject("Fingerprint or face unlock was cancelled");
                    }
                }
            );
            // The Signature armed above is wrapped so that a successful scan authorises this
            // operation; with only BIOMETRIC_STRONG allowed, the builder requires a negative
            // button text.
            prompt.authenticate(
                new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("AVIS.Land administration")
                    .setSubtitle(reason)
                    .setAllowedAuthenticators(AUTHENTICATORS)
                    .setNegativeButtonText("Cancel")
                    .build(),
                new BiometricPrompt.CryptoObject(signature)
            );
        });
    }

    @PluginMethod
    public void reset(PluginCall call) {
        // deleteKey swallows errors, so reset reports success even when no key existed.
        deleteKey();
        JSObject result = new JSObject();
        result.put("reset", true);
        call.resolve(result);
    }

    private void createKey() throws Exception {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN
        )
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true);
        // Enrolling another fingerprint or face makes the key permanently unusable, which sign
        // handles by deleting it.
        builder.setInvalidatedByBiometricEnrollment(true);
        // Timeout 0 on API 30 and later, and validity -1 before that, both require a separate
        // authentication for each use rather than a time window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A fresh fingerprint or face scan is required every time.
            builder.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG
            );
        } else {
            builder.setUserAuthenticationValidityDurationSeconds(-1);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        );
        generator.initialize(builder.build());
        // The returned pair is not kept; sign reads both halves back from the keystore under
        // ALIAS.
        generator.generateKeyPair();
    }

    private void deleteKey() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // Removing an absent alias is not an error, and load or keystore failures are ignored
            // as well.
            store.deleteEntry(ALIAS);
        } catch (Exception ignored) {
            // Nothing to remove.
        }
    }
}
