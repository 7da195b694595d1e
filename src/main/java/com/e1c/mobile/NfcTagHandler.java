package com.e1c.mobile;

import android.nfc.Tag;
import android.os.Parcelable;

/**
 * Callback for a scanned NFC tag.
 */
public interface NfcTagHandler {
    /**
     * parcelables holds whatever messages came with the tag and may be empty.
     */
    void handleTag(Tag tag, Parcelable[] parcelables);
}
