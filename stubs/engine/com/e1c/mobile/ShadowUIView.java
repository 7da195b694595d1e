// Stands in for the native engine: keeps each animation end that UIView reports, in order.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;

@Implements(UIView.class)
public class ShadowUIView extends ShadowViewGroup {
    /** Ended animation handles, with whether each end was a cancel, in the order reported. */
    public static final List<Long> endedHandles = new ArrayList<>();
    public static final List<Boolean> endedCancelled = new ArrayList<>();

    @Implementation
    protected static void NativeOnAnimationEnd(long handle, boolean cancelled) {
        endedHandles.add(handle);
        endedCancelled.add(cancelled);
    }

    public static void reset() {
        endedHandles.clear();
        endedCancelled.clear();
    }
}
