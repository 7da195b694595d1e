// Stands in for the native engine: receives biometric results. It keeps the code per request handle
// and, after a success with a cipher, what that unlocked cipher makes of the handle's bytes (the
// engine's own use of the cipher), for a run or a test to read.
package com.e1c.mobile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AuthCallbackAdapter.class)
public class ShadowAuthCallbackAdapter {
    /** One entry per result: "handle code". */
    public static final List<String> results = new ArrayList<>();
    /** Each unlocked cipher, and what it made of its handle's bytes, in order. */
    public static final List<Cipher> ciphers = new ArrayList<>();
    public static final List<byte[]> cipherOutput = new ArrayList<>();

    public static void reset() {
        results.clear();
        ciphers.clear();
        cipherOutput.clear();
    }

    @Implementation
    protected static void NativeOnAuthResult(long handle, int code, Cipher cipher) throws Exception {
        results.add(handle + " " + code);
        if (cipher != null) {
            ciphers.add(cipher);
            cipherOutput.add(cipher.doFinal(Long.toString(handle).getBytes(StandardCharsets.UTF_8)));
        }
    }
}
