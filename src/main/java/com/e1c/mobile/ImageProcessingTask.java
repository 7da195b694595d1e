package com.e1c.mobile;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Writes the taken still through the bridge off the UI thread, then marks the review controls
 * ready with the file's path as the screen's result.
 */
public final class ImageProcessingTask extends AsyncTask<Void, Void, String> {
    public final CaptureActivity activity;
    public final RecorderBridge bridge;
    public final Bitmap bitmap;
    public final FrameEncoder encoder;
    public final byte[] jpeg;

    public ImageProcessingTask(CaptureActivity activity, RecorderBridge bridge, Bitmap bitmap, FrameEncoder encoder, byte[] jpeg) {
        this.activity = activity;
        this.bridge = bridge;
        this.bitmap = bitmap;
        this.encoder = encoder;
        this.jpeg = jpeg;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Runs on a worker thread, so no views are touched here; a null result means the still was
        // not written.
        return bridge.encodeFrame(bitmap, encoder, jpeg);
    }

    @Override
    protected void onPostExecute(String path) {
        // onPostExecute runs on the UI thread; the controls are told whether the write succeeded.
        activity.resultPath = path;
        activity.updateControls(activity.overlayContainer, path != null);
    }
}
