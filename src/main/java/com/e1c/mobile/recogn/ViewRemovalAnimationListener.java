/*
 * At the end of a view animation, it posts a RemoveViewRunnable at step 0 to the root layout so
 * the image overlay gets removed; start and repeat are ignored.
 */
package com.e1c.mobile.recogn;

import android.view.animation.Animation;

public final class ViewRemovalAnimationListener implements Animation.AnimationListener
{
	public final CaptureActivity activity;

	public ViewRemovalAnimationListener(CaptureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		activity.rootLayout.post(new RemoveViewRunnable(this, 0));
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}
}
