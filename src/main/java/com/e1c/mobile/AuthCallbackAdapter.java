package com.e1c.mobile;

import javax.crypto.Cipher;

/**
 * The engine's end of an AuthCallback: the result goes to the engine with the handle of its request.
 */
public final class AuthCallbackAdapter implements AuthCallback {
    /**
     * Opaque to this side; passed back unchanged with every result so the engine can find its
     * request.
     */
    final long handle;

    public AuthCallbackAdapter(long handle) {
        this.handle = handle;
    }

    static native void NativeOnAuthResult(long handle, int code, Cipher cipher);

    @Override
    public void onResult(int code, Cipher cipher) {
        NativeOnAuthResult(handle, code, cipher);
    }
}
