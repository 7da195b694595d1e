/*
 * Removes the activity's image overlay from its host view in two steps: step 0 re-dispatches a
 * step-1 instance through runOnUiThread, and any other step does the removal.
 */
package com.e1c.mobile.recogn;

import android.widget.ImageView;

public final class RemoveViewRunnable implements Runnable
{
	public final int step;
	public final ViewRemovalAnimationListener owner;

	public RemoveViewRunnable(ViewRemovalAnimationListener owner, int step)
	{
		this.step = step;
		this.owner = owner;
	}

	@Override
	public void run()
	{
		ViewRemovalAnimationListener owner = this.owner;
		int step = this.step;
		switch (step)
		{
		case 0:
		{
			owner.activity.runOnUiThread(new RemoveViewRunnable(owner, 1));
			break;
		}
		default:
		{
			CaptureActivity activity = owner.activity;
			ImageView imageOverlay = activity.imageOverlay;
			// The null check, together with clearing the field, makes a second run do nothing.
			if (imageOverlay != null)
			{
				activity.overlayHost.removeView(imageOverlay);
				activity.imageOverlay = null;
			}
			break;
		}
		}
	}
}
