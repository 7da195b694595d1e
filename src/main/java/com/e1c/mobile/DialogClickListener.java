/*
 * Handles a dialog button for a permission or activity request, choosing the action by type and
 * casting action to the matching holder class.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.function.Consumer;

public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final int type;
	public final Runnable action;

	public DialogClickListener(Runnable action, int type) {
		this.type = type;
		this.action = action;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Type 0 treats the click as a refusal. It clears the stored preference entry for each
		// permission, commits synchronously, reports denial to native code, drops the pending
		// result and passes false to any callback.
		if (type == 0) {
			PermissionRequest request = (PermissionRequest) action;
			String[] permissions = request.permissions;
			SharedPreferences.Editor editor
					= App.sActivity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE)
					.edit();
			for (String key : permissions) {
				editor.remove(key);
			}
			editor.commit();
			App.NativeOnPermission(request.requestId, false);
			App.permissionResults.remove(request.result);
			Consumer<Boolean> callback = request.callback;
			if (callback != null) {
				callback.accept(Boolean.FALSE);
			}
		} else if (type == 1) {
			App.sActivity.requestPermissions(((PermissionRequest) action).permissions, ((PermissionRequest) action).requestCode);
		} else {
			((ActivityHolder) action).activity.finish();
		}
	}
}
