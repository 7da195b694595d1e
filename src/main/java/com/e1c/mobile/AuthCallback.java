package com.e1c.mobile;

import javax.crypto.Cipher;

/**
 * Result of a biometric authentication: code 1 succeeded, 2 cancelled by the user, 0 not done or
 * failed; cipher is the unlocked cipher after a success with one, otherwise null.
 */
public interface AuthCallback {
    /**
     * May come before any prompt appears, for example when the key cannot be loaded.
     */
    void onResult(int code, Cipher cipher);
}
