/*
 * Ends active NFC scanning whenever the attached popup window is dismissed.
 */
package com.e1c.mobile;

import android.widget.PopupWindow;

public final class PopupDismissHandler implements PopupWindow.OnDismissListener {
    @Override
    public void onDismiss() {
        NfcNdefTagManager.shutDownActiveScanning();
    }
}
