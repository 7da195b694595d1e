/*
 * Autofocus callback that ignores the result; LegacyTorch passes it to autoFocus.
 */
package com.e1c.mobile;

import android.hardware.Camera;

public final class NoOpAutoFocusCallback implements Camera.AutoFocusCallback {
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
	}
}
