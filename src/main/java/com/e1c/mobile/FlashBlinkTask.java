/*
 * Timer task whose run hops to the activity's UI thread, where DispatchRunnable type 0 toggles the
 * flash indicator.
 */
package com.e1c.mobile;

import java.util.TimerTask;

public final class FlashBlinkTask extends TimerTask {
	public boolean flashOn;
    public final CaptureActivity activity;

    public FlashBlinkTask(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
        activity.runOnUiThread(new DispatchRunnable(0, this));
    }
}
