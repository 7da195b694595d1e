/*
 * When an animator finishes, it posts an ActionRunnable at step 0 to the activity's root layout,
 * which leads to the activity's message being hidden on the UI thread; start, repeat and cancel
 * are ignored.
 */
package com.e1c.mobile.recogn;

import android.animation.Animator;

public final class OverlayAnimatorListener implements Animator.AnimatorListener
{
	public final CaptureActivity activity;

	public OverlayAnimatorListener(CaptureActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onAnimationCancel(Animator animation)
	{
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		activity.rootLayout.post(new ActionRunnable(this, 0));
	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{
	}

	@Override
	public void onAnimationStart(Animator animation)
	{
	}
}
