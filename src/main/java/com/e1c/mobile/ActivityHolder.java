package com.e1c.mobile;

import android.app.Activity;

/**
 * Carries an activity to a dialog button; running it finishes the activity.
 */
public final class ActivityHolder implements Runnable {
    public final Activity activity;

    /**
     * activity must not be null: run() calls finish() on it with no check.
     */
    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
