/*
 * Plays the activity's video file on a TextureView. Once the texture surface exists, a MediaPlayer
 * is created and stored on the activity, then bound to that surface and given the video path. It
 * is then prepared, with a video size listener and a prepared listener of kind 0 attached.
 */
package com.e1c.mobile;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public final class VideoSurfaceListener
    implements TextureView.SurfaceTextureListener {
    public final CaptureActivity activity;
    public final VideoPreview host;

    public VideoSurfaceListener(final CaptureActivity activity, final VideoPreview host) {
        this.activity = activity;
        this.host = host;
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        try {
            final MediaPlayer mediaPlayer = new MediaPlayer();
            this.activity.mediaPlayer = mediaPlayer;
            mediaPlayer.setSurface(new Surface(surface));
            this.activity.mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeChangedListener(this));
            mediaPlayer.setDataSource(this.activity.videoPath);
            mediaPlayer.setOnPreparedListener(new MediaPreparedListener(0, this));
            // prepare() blocks until the player is ready. On an IOException the error is only
            // printed, and the unprepared player stays on the activity.
            mediaPlayer.prepare();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        // Returning false leaves releasing the SurfaceTexture to the caller, under the TextureView
        // contract.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
    }
}
