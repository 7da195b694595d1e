/*
 * Switches the flash torch through the camera2 CameraManager, always using the first camera id the
 * manager lists.
 */
package com.e1c.mobile;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public final class CameraTorch implements TorchController
{

	@Override
	public void setTorch(boolean on)
	{
		CameraManager manager = (CameraManager) App.sActivity.getSystemService(App.CAMERA_SERVICE );

  		if (manager == null)
   			return;

  		try {
			// An empty id list throws here and is caught, so the torch is left unchanged.
			String cameraId = manager.getCameraIdList()[0];
			manager.setTorchMode(cameraId, on);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

	@Override
	public boolean isAvailable()
	{
		try
		{
	  		CameraManager manager = (CameraManager) App.sActivity.getSystemService(App.CAMERA_SERVICE);
  			if (manager == null)
  				return false;
    		CameraCharacteristics camCharacteristics = manager.getCameraCharacteristics(manager.getCameraIdList()[0]);
    		// A missing FLASH_INFO_AVAILABLE value throws on booleanValue and is caught, so the
    		// result is false.
    		return camCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE).booleanValue();
    	}
    	catch (Exception e)
    	{
			e.printStackTrace();
    		return false;
    	}
	}
}
