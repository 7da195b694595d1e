/*
 * Watches the system auto-rotate setting and keeps a capture activity's orientation listener in
 * step with it, disabling the listener while auto-rotate is off and enabling it when auto-rotate
 * comes back on. The mode chosen at construction decides which activity class the stored activity
 * is cast to, so it must match the activity actually passed in.
 */
package com.e1c.mobile.recogn;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.e1c.mobile.OrientationListener;
import com.e1c.mobile.RotationListener;

// Отключает слушатель ориентации, когда автоповорот экрана выключен, и включает его обратно
public final class AutoRotationObserver extends ContentObserver
{
	public final int mode;
	public final Activity activity;

	public AutoRotationObserver(Activity a, Handler h, int mode)
	{
		super(h);
		this.mode = mode;
		this.activity = a;
	}

	@Override
	public void onChange(boolean selfChange)
	{
		switch (mode)
		{
		case 0:
		{
			super.onChange(selfChange);
			CaptureActivity activity = (CaptureActivity) this.activity;
			if (activity.orientationListener != null)
			{
				ContentResolver resolver = activity.getContentResolver();
				// A missing setting reads as 0 and so counts as auto-rotate off; the flag is true
				// when rotation is off.
				boolean flag = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
				// Acting only when the cached flag changes keeps repeated notifications from
				// toggling the listener again.
				if (activity.autoRotateOff != flag)
				{
					activity.autoRotateOff = flag;
					RotationListener rotationListener = activity.orientationListener;
					if (flag)
						rotationListener.disable();
					else
						rotationListener.enable();
				}
			}
			break;
		}
		default:
		{
			// Any mode other than 0 casts to the zxing capture activity and repeats the same read,
			// compare and toggle steps on its fields.
			super.onChange(selfChange);
			com.google.zxing.client.android.CaptureActivity activity = (com.google.zxing.client.android.CaptureActivity) this.activity;
			if (activity.t != null)
			{
				ContentResolver resolver = activity.getContentResolver();
				boolean flag = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
				if (activity.u != flag)
				{
					activity.u = flag;
					OrientationListener rotationListener = activity.t;
					if (flag)
						rotationListener.disable();
					else
						rotationListener.enable();
				}
			}
			break;
		}
		}
	}
}
