/*
 * Runs a biometric request chosen by mode. Mode 2 authenticates with the given cipher and key
 * name, and mode 3 authenticates with the key name alone. Any other mode reports result 0 with
 * null to the callback at once, without authenticating.
 */
package com.e1c.mobile;

import javax.crypto.Cipher;

public final class BiometricTask implements Runnable {
    public final int mode;
    public final Cipher cipher;
    public final String keyName;
    public final AuthCallback callback;

    public BiometricTask(int mode, Cipher cipher, String keyName, AuthCallbackAdapter callback) {
        this.mode = mode;
        this.cipher = cipher;
        this.keyName = keyName;
        this.callback = callback;
    }

    @Override
    public void run() {
        String keyName = this.keyName;
        AuthCallback callback = this.callback;
        if (mode == 2) {
            Biometrics.authenticateWithCipher(cipher, keyName, callback);
            return;
        }
        if (mode == 3) {
            Biometrics.authenticateWithKey(keyName, callback);
            return;
        }
        callback.onResult(0, null);
    }
}
