package com.e1c.mobile;

import android.media.MediaPlayer;

/**
 * Mode 0: once the recorded video is prepared, sets the progress bar to its duration, shows
 * 0:00, and starts the ProgressUpdater loop on the activity's handler.
 */
public final class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    public final int mode;
    public final VideoSurfaceListener owner;

    public MediaPreparedListener(int mode, VideoSurfaceListener owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Other modes do nothing here.
        if (mode == 0) {
            CaptureActivity activity = owner.activity;
            // The bar's scale is the video duration in milliseconds.
            activity.progressBar.setMax(mp.getDuration());
            activity.progressBar.setProgress(0);
            activity.playbackPosition = 0;
            activity.positionText.setText(activity.formatTime(0));
            activity.lastUpdateTime = System.currentTimeMillis();
            // The old updater is removed before a new one is posted, so preparing again leaves
            // only one progress loop running.
            activity.handler.removeCallbacks(activity.progressUpdater);
            activity.progressUpdater = new ProgressUpdater(activity, 0);
            activity.handler.post(activity.progressUpdater);
        }
    }
}
