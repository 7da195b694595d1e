// Stands in for the native engine: receives the results of the NFC scans it starts (records read,
// cancellation) and keeps them for a run or a test to read.
package com.e1c.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NfcNdefTagManager.class)
public class ShadowNfcNdefTagManager {
    /** One entry per tag read: "handle tagId [record, ...]". */
    public static final List<String> tagsRead = new ArrayList<>();
    public static final List<Long> cancelled = new ArrayList<>();

    public static void reset() {
        tagsRead.clear();
        cancelled.clear();
    }

    @Implementation
    protected static void NativeOnTagRead(long handle, String tagId, String[] records) {
        tagsRead.add(handle + " " + tagId + " " + Arrays.toString(records));
    }

    @Implementation
    protected static void NativeOnScanCancelled(long handle) {
        cancelled.add(handle);
    }
}
