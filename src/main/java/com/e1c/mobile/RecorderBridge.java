/*
 * Contract between CaptureActivity and a video recorder implementation. init takes the preview and
 * video sizes, bitrate, audio flag, rotation, format and camera choice, after which recording is
 * started, stopped and queried through it, and MediaRecorder instances are attached and detached.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.widget.FrameLayout;

public interface RecorderBridge {

    void onResume();

    void onPause();

    void init(CaptureActivity activity,
              FrameLayout preview,
              int previewW, int previewH,
              int videoW,   int videoH,
              int bitrate,  boolean audio,
              int rotation, String format,
              boolean frontCamera);

    void startRecording();

    void stopRecording();

    String encodeFrame(Bitmap bitmap, FrameEncoder encoder, byte[] jpeg);

    boolean isRecording();

    boolean isPaused();

    void setRotation(int degrees);

    void reset();

    void attachRecorder(MediaRecorder recorder);

    void detachRecorder(MediaRecorder recorder);
}
