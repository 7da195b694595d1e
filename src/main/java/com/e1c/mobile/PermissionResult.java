package com.e1c.mobile;

/**
 * A permission answer that waits for the user to come back from a settings screen: kind 1 is
 * all-files access (result 9500), kind 0 the photo and video library (result 9501).
 */
public final class PermissionResult {
    /**
     * The engine request answered when the user returns; kind selects which access is checked.
     */
    public final long requestId;
    public final int kind;

    public PermissionResult(long requestId, int kind) {
        this.requestId = requestId;
        this.kind = kind;
    }
}
