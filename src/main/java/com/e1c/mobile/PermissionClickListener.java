/*
 * Handles the buttons of the permission dialogs built by PermissionDialogRunnable. Types 0 and 2
 * record a pending PermissionResult and open a system settings screen for result, while types 1
 * and 3 report denial to native code at once.
 */
package com.e1c.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class PermissionClickListener implements DialogInterface.OnClickListener {
	public final long requestId;
	public final int type;

	public PermissionClickListener(long requestId, int type) {
		this.type = type;
		this.requestId = requestId;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (type == 0) {
			PermissionResult result = new PermissionResult(requestId, 1);
			App.permissionResults.add(result);
			// Tries the per-app all-files access screen first; if launching fails, it falls back
			// to the general screen under the same request code 9500.
			try {
				Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:" + App.sActivity.getApplicationContext().getPackageName()));
				App.sActivity.startActivityForResult(intent, 9500);
			} catch (Exception e) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
				App.sActivity.startActivityForResult(intent, 9500);
			}
		} else if (type == 2) {
			long requestId = this.requestId;
			PermissionResult result = new PermissionResult(requestId, 0);
			App.permissionResults.add(result);
			try {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse("package:" + App.sActivity.getPackageName()));
				App.sActivity.startActivityForResult(intent, 9501);
			} catch (Exception e) {
				App.NativeOnPermission(requestId, false);
			}
		} else if (type == 1) {
			App.storageAccessRequested = false;
			App.NativeOnPermission(requestId, false);
		} else {
			App.NativeOnPermission(requestId, false);
		}
	}
}
