package com.e1c.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;

/**
 * Biometric authentication for the engine. The engine's request runs on the UI thread as a
 * BiometricTask; BiometricPrompt asks the user on API 28+, FingerprintManager with a "touch the sensor"
 * dialog on API 23-27. The result goes back through AuthCallback (1 succeeded, 2 cancelled, 0 not done
 * or failed), with the unlocked cipher after a success.
 */
public final class Biometrics {

    static final String KEY_STORE = "AndroidKeyStore";
    static final String KEY_TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * Engine entry: mode 2 authenticates with the given cipher, mode 3 with the key named keyName.
     */
    public static void authenticate(long handle, int mode, Cipher cipher, String keyName) {
        // Runs on the UI thread, where the prompt or dialog is built; the result reaches the
        // engine with handle.
        App.sActivity.runOnUiThread(new BiometricTask(mode, cipher, keyName, new AuthCallbackAdapter(handle)));
    }

    /**
     * Loads the named key from the Android key store, makes an encrypting cipher with it and
     * authenticates with that cipher; a missing or unusable key reports 0 at once.
     */
    public static void authenticateWithKey(String keyName, AuthCallback callback) {
        Cipher cipher;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            // The Android key store needs load(null) before keys can be read; it takes no file or
            // password.
            keyStore.load(null);
            Key key = keyStore.getKey(keyName, null);
            cipher = Cipher.getInstance(KEY_TRANSFORMATION);
            // With a key that requires user authentication, the cipher is initialized now but
            // becomes usable only after the prompt succeeds.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(0, null);
            return;
        }
        authenticateWithCipher(cipher, keyName, callback);
    }

    /**
     * Asks the user to authenticate; a non-null cipher is unlocked by the authentication. keyName is
     * the key the cipher was set up with (only mode 3 needs it, to load the key).
     */
    public static void authenticateWithCipher(Cipher cipher, String keyName, final AuthCallback callback) {
        App activity = App.sActivity;
        final CancellationSignal signal = new CancellationSignal();
        // API 28 (P) and up use BiometricPrompt; the fingerprint path below is reached only below
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                    .setTitle(activity.getString(R.string.devices_biometric_title))
                    .setNegativeButton(activity.getString(R.string.devices_cancel), activity.getMainExecutor(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The prompt's own cancel button reports 2 at once, with no
                                    // cipher.
                                    callback.onResult(2, null);
                                }
                            })
                    .build();
            if (cipher != null) {
                // With a CryptoObject, a success unlocks exactly this cipher, and PromptCallback
                // hands that cipher back.
                prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), signal, activity.getMainExecutor(),
                        new PromptCallback(cipher, callback));
            } else {
                prompt.authenticate(signal, activity.getMainExecutor(), new PromptCallback(null, callback));
            }
            return;
        }

        FingerprintManager fm = activity.getSystemService(FingerprintManager.class);
        // No manager, no sensor or no enrolled fingerprint: 0 is reported at once and no dialog is
        // shown.
        if (fm == null || !fm.isHardwareDetected() || !fm.hasEnrolledFingerprints()) {
            callback.onResult(0, null);
            return;
        }
        // Not cancelable, so the dialog closes only through its button or through
        // FingerprintAuthCallback, which holds it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.devices_fingerprint_touch)
                .setNegativeButton(R.string.devices_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The manager then reports FINGERPRINT_ERROR_CANCELED.
                        signal.cancel();
                    }
                })
                .setCancelable(false)
                .show();
        PlatformApiHelper.authenticateFingerprint(fm, cipher != null ? new FingerprintManager.CryptoObject(cipher) : null,
                signal, new FingerprintAuthCallback(callback, dialog));
    }

    /**
     * Maps BiometricPrompt outcomes to the AuthCallback codes.
     */
    static final class PromptCallback extends BiometricPrompt.AuthenticationCallback {
        final Cipher cipher;
        final AuthCallback callback;

        PromptCallback(Cipher cipher, AuthCallback callback) {
            this.cipher = cipher;
            this.callback = callback;
        }

        /** The cipher handed to the prompt is the one the authentication unlocked. */
        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            callback.onResult(1, cipher);
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            // A cancel by the system or by the user both give 2; any other error gives 0.
            callback.onResult(errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                    || errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED ? 2 : 0, null);
        }
    }
}
