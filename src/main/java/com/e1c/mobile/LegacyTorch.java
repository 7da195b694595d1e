/*
 * Controls the flash torch through the older android.hardware.Camera API. Turning it on holds the
 * camera open with torch flash mode and a running preview, and turning it off stops the preview
 * and releases the camera.
 */
package com.e1c.mobile;

import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import java.io.IOException;

public final class LegacyTorch implements TorchController
{

	@Override
	public void setTorch(boolean on)
	{
		if (on)
		{
			// An on call while the camera is already held does nothing.
			if (this.camera != null)
			{
				return;
			}
			this.camera = Camera.open();
			Camera.Parameters parameters = ((Camera) this.camera).getParameters();
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			((Camera) this.camera).setParameters(parameters);
			try
			{
				((Camera) this.camera).setPreviewTexture(new SurfaceTexture(0));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			((Camera) this.camera).startPreview();

			// When the manufacturer string contains either spelling shown, an autofocus pass with
			// a callback that ignores its result is also started.
			if (Build.MANUFACTURER.contains("samsung")
					|| Build.MANUFACTURER.contains("Samsung"))
			{
				((Camera) this.camera)
						.autoFocus(new NoOpAutoFocusCallback());
			}
		}
		else if (this.camera != null)
		{
			((Camera) this.camera).stopPreview();
			((Camera) this.camera).release();
			// Clearing the reference lets the next on call open the camera again.
			this.camera = null;
		}
	}

	@Override
	public boolean isAvailable() {
		return 
			App.sActivity
			.getPackageManager()
			.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	public String getItem(int position) {
		Object[] arr = (Object[])camera;

		return (String)arr[position];
	}
	
	public Object camera;
}
