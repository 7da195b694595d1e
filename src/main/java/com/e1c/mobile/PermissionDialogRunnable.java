/*
 * Shows a non-cancelable settings prompt for a permission request and wires its buttons to
 * PermissionClickListener. Type 0 explains external storage access and uses listener types 0 and
 * 1; any other type explains photo and video library access and uses types 2 and 3.
 */
package com.e1c.mobile;

import android.app.AlertDialog;

public final class PermissionDialogRunnable implements Runnable {
	public final long requestId;
	public final int type;

	public PermissionDialogRunnable(long requestId, int type) {
		this.type = type;
		this.requestId = requestId;
	}

	@Override
	public final void run() {
		long requestId = this.requestId;
		if (type == 0) {
			String message =
					Utils.NativeLoadString("IDS_PERMISSION_REQUEST_EXTERNAL_STORAGE");
			// Back and outside taps don't dismiss these dialogs, so a button must be pressed.
			new AlertDialog.Builder(App.sActivity)
					.setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"))
					.setMessage(message)
					.setPositiveButton(
							Utils.NativeLoadString("IDS_SETTINGS"),
							new PermissionClickListener(requestId, 0))
					.setNegativeButton(
							Utils.NativeLoadString("IDS_CANCEL"),
							new PermissionClickListener(requestId, 1))
					.setCancelable(false)
					.create()
					.show();
		} else {
			String message = App.getCustomString("permission_request_image_video");
			// A custom string overrides the photo and video message when present; null falls back
			// to the loaded resource.
			if (message == null) {
				message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_PHOTO_VIDEO_LIBRARY");
			}
			new AlertDialog.Builder(App.sActivity)
					.setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"))
					.setMessage(message)
					.setPositiveButton(
							Utils.NativeLoadString("IDS_SETTINGS"),
							new PermissionClickListener(requestId, 2))
					.setNegativeButton(
							Utils.NativeLoadString("IDS_CANCEL"),
							new PermissionClickListener(requestId, 3))
					.setCancelable(false)
					.create()
					.show();
		}
	}
}
