package com.e1c.mobile;

import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;

/**
 * Fingerprint answers (API 23-27) turned into one AuthCallback result; the "touch the sensor" dialog
 * closes with it. A single non-matching finger is not a result: the sensor waits for another try.
 */
public final class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    final AuthCallback callback;
    final Dialog dialog;

    public FingerprintAuthCallback(AuthCallback callback, Dialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        dialog.dismiss();
        FingerprintManager.CryptoObject crypto = result.getCryptoObject();
        callback.onResult(1, crypto != null ? crypto.getCipher() : null);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        dialog.dismiss();
        callback.onResult(errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED ? 2 : 0, null);
    }
}
