/*
 * A BiometricPrompt shadow whose prompt ends only when a test calls confirm() or cancel().
 */
package land.avis.app;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's fingerprint sensor, which Robolectric (the host here) lacks: a shadow
 * of the framework BiometricPrompt (androidx.biometric uses it on these SDKs), listed in
 * robolectric.properties. It keeps the prompt shown with its CryptoObject, so a run can confirm it
 * with that CryptoObject, as a scan would, or end it with an error, as Cancel would. Robolectric's
 * own shadow confirms with no CryptoObject, which no keystore key accepts.
 */
@Implements(BiometricPrompt.class)
public class FingerprintHost {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    /**
     * Shows nothing and ignores the CancellationSignal, unlike the framework prompt, which
     * displays a dialog and ends when the signal is cancelled.
     */
    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        FingerprintHost.crypto = crypto;
        FingerprintHost.executor = executor;
        FingerprintHost.callback = callback;
    }

    /** A scan that matches: the prompt hands back the CryptoObject it was given. */
    public static void confirm() {
        BiometricPrompt.AuthenticationCallback shown = shown();
        // The constructor is hidden from apps but present in the host's framework.
        BiometricPrompt.AuthenticationResult result =
            new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        executor.execute(() -> shown.onAuthenticationSucceeded(result));
    }

    /** The person presses Cancel. */
    public static void cancel() {
        BiometricPrompt.AuthenticationCallback shown = shown();
        executor.execute(() -> shown.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled"));
    }

    private static BiometricPrompt.AuthenticationCallback shown() {
        if (callback == null) throw new IllegalStateException("No prompt is shown.");
        // A prompt ends once, as on a device.
        BiometricPrompt.AuthenticationCallback shown = callback;
        callback = null;
        return shown;
    }

    static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
