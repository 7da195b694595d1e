/*
 * Turns raw orientation sensor angles into quarter-turn device angles and applies a change only
 * once it has held for more than 150 ms. The constructor picks one of two capture screens. Mode 0
 * keeps pending and committed angles in CaptureActivity statics and hands each commit to
 * applyRotation. Mode 1 locks a recognition CaptureActivity to its current screen orientation and
 * follows the system auto-rotate setting. On each commit it rebuilds control layouts and rotates
 * controls, layers, thumbnails and any dialog by the angle relative to the display.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.e1c.mobile.recogn.Gallery$Item;
import com.e1c.mobile.recogn.GalleryAdapter;
import com.e1c.mobile.recogn.GalleryItemViewHolder;

import java.util.Iterator;

public final class RotationListener extends OrientationEventListener {
	public final Activity activity;
	/**
	 * lastOrientation is the last quarter-turn angle seen; lastChangeMillis is when it last
	 * changed, with 0 meaning no change is waiting.
	 */
	public int lastOrientation;
	public long lastChangeMillis;
	public final int mode;

	public RotationListener(CaptureActivity activity, Context context) {
		super(context, SensorManager.SENSOR_DELAY_UI);
		mode = 0;
		this.activity = activity;
		lastChangeMillis = 0;
		// Starting from the committed angle means no change is timed until the sensor reports a
		// different quarter turn.
		lastOrientation = CaptureActivity.committedOrientation;
	}

	public RotationListener(com.e1c.mobile.recogn.CaptureActivity activity, Activity context) {
		super(context);
		mode = 1;
		this.activity = activity;
		lastChangeMillis = 0;
		lastOrientation = activity.orientation;

		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		Point size = new Point();
		Display display = activity.getWindowManager().getDefaultDisplay();
		try {
			// getRealSize is called by reflection. If that fails, size stays 0x0, which passes
			// both tests below, so the device counts as natural portrait.
			Display.class.getMethod("getRealSize", Point.class).invoke(display, size);
		} catch (Throwable ignored) {}

		// The natural orientation is portrait when the display is upright or upside down and not
		// wider than tall, or is turned a quarter and not taller than wide. A 2560x1600 display at
		// rotation 0 counts as natural landscape.
		boolean naturalPortrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				&& size.x <= size.y || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
				&& size.x >= size.y;
		activity.naturalPortrait = naturalPortrait;
		if (!naturalPortrait)
			activity.orientation = 270;

		activity.deviceRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		activity.displayRotation = activity.deviceRotation;
		// Both angles start at the display rotation in degrees, so ROTATION_90 gives 90.
		activity.orientation = activity.deviceOrientation = activity.deviceRotation * 90;

		// Maps the display rotation to the ActivityInfo screen orientation constant for the same
		// physical position, shifted a quarter turn for natural landscape devices, so the screen
		// stays locked and the controls are rotated instead. Natural portrait at rotation 1 gives
		// 0, landscape.
		int requestedOrientation;
		if (activity.naturalPortrait) {
			if (activity.displayRotation == 0) {
				requestedOrientation = 1;
			} else if (activity.displayRotation == 1) {
				requestedOrientation = 0;
			} else if (activity.displayRotation == 2) {
				requestedOrientation = 9;
			} else if (activity.displayRotation == 3) {
				requestedOrientation = 8;
			} else {
				requestedOrientation = -1;
			}
		} else if (activity.displayRotation == 0) {
			requestedOrientation = 0;
		} else if (activity.displayRotation == 1) {
			requestedOrientation = 9;
		} else if (activity.displayRotation == 2) {
			requestedOrientation = 8;
		} else if (activity.displayRotation == 3) {
			requestedOrientation = 1;
		} else {
			requestedOrientation = -1;
		}
		activity.setRequestedOrientation(requestedOrientation);

		// autoRotateOff is true when system auto-rotate is off. The observer keeps watching that
		// setting.
		activity.autoRotateOff = android.provider.Settings.System.getInt(
				activity.getContentResolver(),
				android.provider.Settings.System.ACCELEROMETER_ROTATION, 0
		) == 0;
		activity.getContentResolver().registerContentObserver(
				android.provider.Settings.System.getUriFor(android.provider.Settings.System.ACCELEROMETER_ROTATION),
				true, activity.rotationObserver
		);
		// With auto-rotate off, sensor updates stop and enable below refuses to restart them.
		if (activity.autoRotateOff) {
			disable();
		}
	}

	@Override
	public void enable() {
		// Mode 1 only starts listening while system auto-rotate is on; mode 0 always starts.
		if (mode == 1) {
			if (!((com.e1c.mobile.recogn.CaptureActivity) activity).autoRotateOff)
				super.enable();
		} else
			super.enable();
	}

	@Override
	public final void onOrientationChanged(int orientation) {
		if (mode == 0) {
			CaptureActivity camera = (CaptureActivity) activity;
			if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
				// Quantizes the clockwise sensor angle to a counter-clockwise quarter turn: 0 to
				// 45 and 316 to 359 give 0, 46 to 135 give 270, 136 to 225 give 180, and 226 to
				// 315 give 90. The value reaches at most 360, so the loop subtracts once and
				// yields 0.
				int rotation = (405 - orientation) / 90 * 90;
				while (rotation >= 360) {
					rotation -= 360;
				}
				CaptureActivity.pendingOrientation = rotation;
				if (lastOrientation != CaptureActivity.pendingOrientation) {
					lastChangeMillis = System.currentTimeMillis();
					lastOrientation = CaptureActivity.pendingOrientation;
				}
			}
			// In both modes the commit check runs on every event, including unknown ones, so a new
			// angle is applied on the first event more than 150 ms after it last changed.
			// Resetting the time keeps it from applying twice.
			if (lastChangeMillis != 0 && System.currentTimeMillis() - lastChangeMillis > 150) {
				lastChangeMillis = 0;
				if (CaptureActivity.committedOrientation != CaptureActivity.pendingOrientation) {
					// applyRotation receives the old committed angle before the static is updated.
					camera.applyRotation(CaptureActivity.committedOrientation, CaptureActivity.pendingOrientation);
					CaptureActivity.committedOrientation = CaptureActivity.pendingOrientation;
				}
			}
		} else {
			final com.e1c.mobile.recogn.CaptureActivity camera = (com.e1c.mobile.recogn.CaptureActivity) activity;
			if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
				int rotation = (405 - orientation) / 90 * 90;
				while (rotation >= 360) {
					rotation -= 360;
				}
				camera.deviceOrientation = rotation;
				// deviceRotation is set to the quarter-turn index from 0 to 3 of the device angle.
				camera.deviceRotation = camera.deviceOrientation / 90;
				if (lastOrientation != camera.deviceOrientation) {
					lastChangeMillis = System.currentTimeMillis();
					lastOrientation = camera.deviceOrientation;
				}
			}
			if (lastChangeMillis != 0 && System.currentTimeMillis() - lastChangeMillis > 150) {
				lastChangeMillis = 0;
				// orientation holds the last applied device angle. It takes the new angle once both
				// angles below are taken, so the layout builders read the angle being applied.
				if (camera.orientation != camera.deviceOrientation) {
					// Screen angles are device angles relative to the locked display; display
					// rotation 1 with device angle 0 passes -90 to normalizeAngle.
					int oldScreenAngle = camera.normalizeAngle(camera.orientation - camera.displayRotation * 90);
					int newScreenAngle = camera.normalizeAngle(camera.deviceOrientation - camera.displayRotation * 90);
					camera.orientation = camera.deviceOrientation;
					if (camera.captureButton != null) {
						camera.captureButton.setLayoutParams(camera.captureButtonParams());
					}
					if (camera.autoCaptureButton != null) {
						camera.autoCaptureButton.setLayoutParams(camera.autoCaptureButtonParams());
					}
					if (camera.lightButton != null) {
						camera.lightButton.setLayoutParams(camera.lightButtonParams());
					}
					if (camera.toolbarLayout != null) {
						camera.toolbarLayout.setLayoutParams(camera.toolbarParams());
					}
					if (camera.filterPanel != null) {
						camera.filterPanel.setLayoutParams(camera.filterPanelParams());
					}
					// The thumbnail list runs reversed for the listed pairs of display rotation
					// and device angle, for example display rotation 1 with any device angle
					// except 180.
					if (camera.thumbnailList != null) {
						((LinearLayoutManager) camera.thumbnailList.getLayoutManager()).setReverseLayout((camera.displayRotation == 0
								&& camera.deviceOrientation == 180) || (camera.displayRotation == 1
								&& camera.deviceOrientation != 180) || (camera.displayRotation == 2
								&& camera.deviceOrientation == 0) || (camera.displayRotation == 3
								&& camera.deviceOrientation == 180));
						camera.updateThumbnailPadding();
						camera.thumbnailList.setLayoutParams(camera.thumbnailListParams());
						// In mode 3 the list scrolls to the last item and then to the current
						// page's index.
						if (camera.mode == 3) {
							camera.thumbnailList.scrollToPosition(camera.pages.items.size() - 1);
							GalleryAdapter galleryAdapter = camera.pages;
							Gallery$Item bindItem = camera.currentPage;
							camera.thumbnailList.scrollToPosition(galleryAdapter.items.indexOf(bindItem));
						}
					}
					if (camera.badgeLayout != null) {
						camera.badgeLayout.setLayoutParams(camera.badgeParams());
					}
					if (camera.hintText != null) {
						camera.hintText.setLayoutParams(camera.hintParams());
					}
					if (camera.statusText != null) {
						camera.statusText.setLayoutParams(camera.statusParams());
					}
					if (camera.completePanel != null) {
						// CreateButton is shown only at device angles 0 and 180 and is removed
						// from layout at 90 and 270.
						boolean showIcon = camera.deviceOrientation == 0
								|| camera.deviceOrientation == 180;
						camera.completePanel.findViewById(R.id.CreateButton).setVisibility(
								showIcon ? View.VISIBLE : View.GONE
						);
						camera.completePanel.setLayoutParams(camera.completePanelParams());
					}
					// Each control turns from the old to the new screen angle; filter items below
					// follow only when the filter panel exists.
					com.e1c.mobile.recogn.CaptureActivity.rotateView(camera.captureButton,
							oldScreenAngle, newScreenAngle);
					com.e1c.mobile.recogn.CaptureActivity.rotateView(camera.lightButton,
							oldScreenAngle, newScreenAngle);
					com.e1c.mobile.recogn.CaptureActivity.rotateView(camera.autoCaptureButton,
							oldScreenAngle, newScreenAngle);
					com.e1c.mobile.recogn.CaptureActivity.rotateView(camera.rotateLayout,
							oldScreenAngle, newScreenAngle);
					com.e1c.mobile.recogn.CaptureActivity.rotateView(camera.cropLayout,
							oldScreenAngle, newScreenAngle);
					com.e1c.mobile.recogn.CaptureActivity.rotateView(camera.filtersLayout,
							oldScreenAngle, newScreenAngle);
					com.e1c.mobile.recogn.CaptureActivity.rotateView(camera.badgeLayout,
							oldScreenAngle, newScreenAngle);
					if (camera.filterPanel != null) {
						Iterator<FrameLayout> it = camera.filterItems.iterator();
						while (it.hasNext()) {
							com.e1c.mobile.recogn.CaptureActivity.rotateView(it.next(),
									oldScreenAngle, newScreenAngle);
						}
					}
					if (camera.contentLayer != null) {
						// Layers store the new angle and request a layout.
						camera.contentLayer.rotation = newScreenAngle;
						camera.contentLayer.requestLayout();
					}
					if (camera.overlayLayer != null) {
						camera.overlayLayer.rotation = newScreenAngle;
						camera.overlayLayer.requestLayout();
					}
					if (camera.thumbnailList != null) {
						// Currently bound gallery holders are turned directly, and the angle is
						// also kept on the adapter.
						Iterator<GalleryItemViewHolder> it =
								camera.pages.boundHolders.iterator();
						while (it.hasNext()) {
							GalleryItemViewHolder holder = it.next();
							holder.itemView.setRotation(newScreenAngle);
						}
						camera.pages.rotation = newScreenAngle;
					}
					AlertDialog activityDialog = camera.dialog;
					if (activityDialog != null) {
						// An open dialog is laid out again at the new angle, after which the
						// preview image layout is refreshed.
						camera.layoutDialog(activityDialog, newScreenAngle, false);
					}
					camera.updatePreviewImageLayout();
				}
			}
		}
	}
}
