/*
 * Runs a two-step UI action for OverlayAnimatorListener: step 0 hands a new step-1 instance to the
 * activity's UI thread, and any other step hides the activity's message.
 */
package com.e1c.mobile.recogn;

public final class ActionRunnable implements Runnable
{
	public final int step;
	public final OverlayAnimatorListener owner;

	public ActionRunnable(OverlayAnimatorListener owner, int step)
	{
		this.step = step;
		this.owner = owner;
	}

	@Override
	public void run()
	{
		OverlayAnimatorListener owner = this.owner;
		int step = this.step;
		switch (step)
		{
		case 0:
		{
			owner.activity.runOnUiThread(new ActionRunnable(owner, 1));
			break;
		}
		default:
		{
			owner.activity.hideMessage();
			break;
		}
		}
	}
}
