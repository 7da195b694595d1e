package com.e1c.mobile;

import android.media.MediaPlayer;

/**
 * Passes the video size the player reports to the preview that shows it.
 */
public final class VideoSizeChangedListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final VideoSurfaceListener owner;

    public VideoSizeChangedListener(VideoSurfaceListener owner) {
        this.owner = owner;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Each report relayouts the preview, and a 0 by 0 size makes it fill its space again.
        owner.host.setVideoSize(width, height);
    }
}
