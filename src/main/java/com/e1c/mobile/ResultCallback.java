package com.e1c.mobile;

import android.webkit.ValueCallback;

/**
 * Receives a Boolean from WebView; the value is not used.
 */
public final class ResultCallback implements ValueCallback<Boolean> {
    @Override
    public void onReceiveValue(Boolean value) {
    }
}
