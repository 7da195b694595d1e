/*
 * RecorderBridge on camera2. init picks the camera by lens facing, reads its sensor orientation
 * and output sizes, adds a CameraPreviewView to the container, creates a JPEG reader in photo mode
 * and opens the camera. startSession rebuilds the capture session on the preview texture plus
 * either the reader or a recorder surface. A still goes from takePicture through onImageAvailable
 * and onPictureTaken to a DeferredUiTask on the UI thread. Pausing closes the camera and resuming
 * reopens it, and the paused flag discards a camera that finishes opening after a pause.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * RecorderBridge on camera2. The preview goes to a CameraPreviewView, stills (photo mode) to a
 * JPEG ImageReader, and video to an attached MediaRecorder's surface. Camera callbacks run on the
 * main thread's handler.
 */
public final class CameraNewImpl implements RecorderBridge, ImageReader.OnImageAvailableListener {
    public CameraDevice cameraDevice;
    public CameraPreviewView previewView;
    public CaptureRequest.Builder previewRequestBuilder;
    public ImageReader imageReader;
    public CameraCaptureSession captureSession;
    /**
     * Camera state, session and image-reader callbacks are all delivered on the main looper.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public CaptureActivity activity;
    public CameraManager manager;
    public String cameraId;
    public boolean frontCamera;
    /**
     * Kept at 90 when no camera is found or the characteristics report no sensor orientation.
     */
    public int sensorOrientation = 90;
    /**
     * Content rotation in degrees, set by init and setRotation and read by getOrientationHint.
     */
    public int rotation;
    public int videoWidth;
    public int videoHeight;
    public int bitrate;
    public boolean audio;
    public String format;
    public MediaRecorder recorder;
    public boolean recording;
    /**
     * Set before closeCamera in onPause and read in onOpened.
     */
    public boolean paused;

    @Override
    public void init(CaptureActivity activity, FrameLayout preview, int previewW, int previewH, int videoW, int videoH,
                     int bitrate, boolean audio, int rotation, String format, boolean frontCamera) {
        this.activity = activity;
        this.videoWidth = videoW;
        this.videoHeight = videoH;
        this.bitrate = bitrate;
        this.audio = audio;
        this.rotation = rotation;
        this.format = format;
        // The front camera's stills are shown mirrored.
        this.frontCamera = frontCamera;
        manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        Size[] sizes = null;
        Size[] jpegSizes = null;
        try {
            String[] ids = manager.getCameraIdList();
            // Example: with frontCamera true the first camera with a front lens is used. If none
            // matches, the first id is kept, and with no cameras at all cameraId stays null and
            // openCamera does nothing.
            int facing = frontCamera ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            cameraId = ids.length > 0 ? ids[0] : null;
            for (String id : ids) {
                Integer lens = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lens != null && lens == facing) {
                    cameraId = id;
                    break;
                }
            }
            if (cameraId != null) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                if (sensor != null)
                    sensorOrientation = sensor;
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    // Preview sizes come from SurfaceTexture outputs and still sizes from JPEG
                    // outputs.
                    sizes = map.getOutputSizes(SurfaceTexture.class);
                    jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Without a configuration map the requested preview size is the only one offered.
        if (sizes == null || sizes.length == 0)
            sizes = new Size[] { new Size(previewW, previewH) };
        previewView = new CameraPreviewView(activity);
        previewView.camera = this;
        previewView.setSizes(sizes);
        preview.addView(previewView, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        if (!activity.video) {
            // Uses the largest JPEG size under SizeComparator, or the first preview size when none
            // are listed. The reader holds at most 2 images.
            Size jpeg = jpegSizes != null && jpegSizes.length > 0
                    ? Collections.max(Arrays.asList(jpegSizes), new CameraPreviewView.SizeComparator())
                    : sizes[0];
            imageReader = ImageReader.newInstance(jpeg.getWidth(), jpeg.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(this, handler);
        }
        // The camera is opened last, so the preview view and reader already exist when onOpened
        // runs.
        openCamera();
    }

    public void openCamera() {
        if (cameraId == null)
            return;
        try {
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // Paused while the camera was opening: it is not needed any more.
                    if (paused) {
                        camera.close();
                        return;
                    }
                    cameraDevice = camera;
                    // A surface that came first was sized without a session; the session is
                    // created now by sizing it again.
                    if (previewView.isAvailable() && previewView.getPreviewSize() != null) {
                        previewView.viewSize = null;
                        previewView.configureSurface(previewView.desiredWidth, previewView.desiredHeight);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // On disconnect or error the device is released and the field cleared, so the
                    // next onResume opens it again.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    System.out.println("Camera error " + error);
                    camera.close();
                    cameraDevice = null;
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    /** Closes the session and the camera; the preview view and the reader stay for a reopen. */
    public void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    @Override
    public void onResume() {
        paused = false;
        // onPause cleared cameraDevice, so this reopens the camera. A camera that is still open is
        // left alone.
        if (cameraDevice == null)
            openCamera();
    }

    @Override
    public void onPause() {
        paused = true;
        closeCamera();
    }

    /** Takes a still into the image reader with the JPEG orientation of the current rotation. */
    public void takePicture() {
        // A no-op before a session exists, and in video mode, where there is no reader.
        if (cameraDevice == null || captureSession == null || imageReader == null)
            return;
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The saved JPEG carries the same rotation the recorder gets.
            builder.set(CaptureRequest.JPEG_ORIENTATION, getOrientationHint());
            captureSession.capture(builder.build(), null, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // acquireLatestImage drops older frames and returns null when none is ready.
        Image image = reader.acquireLatestImage();
        if (image == null)
            return;
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] jpeg = new byte[buffer.remaining()];
        // The bytes are copied before close, because the plane buffer is not usable after the
        // image is closed.
        buffer.get(jpeg);
        image.close();
        onPictureTaken(jpeg);
    }

    /** Hands the still to the screen: the review shows it and processing writes it. */
    public void onPictureTaken(byte[] jpeg) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        FrameEncoder encoder = new FrameEncoder();
        encoder.previewSize = previewView.getPreviewSize();
        // Taken from the decoded bitmap. Example: a 4000x3000 still gives 1.333.
        encoder.aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        encoder.mirrored = frontCamera;
        encoder.path = activity.outputPath;
        encoder.format = format;
        // The review and the file writing run on the UI thread through DeferredUiTask mode 0.
        activity.runOnUiThread(new DeferredUiTask(activity, bitmap, encoder, jpeg, 0));
    }

    @Override
    public String encodeFrame(Bitmap bitmap, FrameEncoder encoder, byte[] jpeg) {
        return encoder.write(bitmap, jpeg);
    }

    /** Degrees the saved picture or video must be turned: sensor angle and content rotation. */
    public int getOrientationHint() {
        // Example: back camera, sensor 90, rotation 90 gives 180. Front camera, sensor 270,
        // rotation 90 gives (270-90+360)%360 = 180. Adding 360 keeps the front result from going
        // negative, as with sensor 90 and rotation 270.
        return frontCamera ? (sensorOrientation - rotation + 360) % 360 : (sensorOrientation + rotation) % 360;
    }

    @Override
    public void attachRecorder(MediaRecorder recorder) {
        this.recorder = recorder;
        // MediaRecorder needs its sources set before the output format, and the format before the
        // file, size and encoders. prepare comes last.
        if (audio)
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        // webm uses VP8 video and Vorbis audio. Any other format gives MPEG-4 with H.264 and AAC.
        boolean webm = "webm".equalsIgnoreCase(format);
        recorder.setOutputFormat(webm ? MediaRecorder.OutputFormat.WEBM : MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(activity.outputPath);
        recorder.setVideoEncodingBitRate(bitrate);
        recorder.setVideoFrameRate(30);
        recorder.setVideoSize(videoWidth, videoHeight);
        recorder.setVideoEncoder(webm ? MediaRecorder.VideoEncoder.VP8 : MediaRecorder.VideoEncoder.H264);
        if (audio)
            recorder.setAudioEncoder(webm ? MediaRecorder.AudioEncoder.VORBIS : MediaRecorder.AudioEncoder.AAC);
        recorder.setOrientationHint(getOrientationHint());
        try {
            // If prepare fails, the method returns and the current session is left as it was.
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Mode 1 builds a TEMPLATE_RECORD session that also feeds the recorder's surface.
        startSession(recorder.getSurface(), 1);
    }

    @Override
    public void detachRecorder(MediaRecorder recorder) {
        this.recorder = null;
        // Goes back to a preview session that includes the image reader when there is one.
        startSession(null, 0);
    }

    /** Replaces the session with one on the preview and, for recording, the recorder's surface. */
    public void startSession(Surface recorderSurface, int mode) {
        // Does nothing until the camera is open and the preview texture exists.
        if (cameraDevice == null || previewView.getSurfaceTexture() == null)
            return;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        try {
            Size size = previewView.getPreviewSize();
            SurfaceTexture texture = previewView.getSurfaceTexture();
            // The texture's buffer is set to the chosen preview size, so the camera's output
            // matches it.
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface surface = new Surface(texture);
            previewRequestBuilder = cameraDevice.createCaptureRequest(mode == 1 ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            if (recorderSurface != null) {
                previewRequestBuilder.addTarget(recorderSurface);
                // A recording session contains only the preview and recorder surfaces, not the
                // image reader.
                cameraDevice.createCaptureSession(Arrays.asList(surface, recorderSurface), new CameraSessionCallback(this, mode), handler);
            } else {
                cameraDevice.createCaptureSession(imageReader != null ? Arrays.asList(surface, imageReader.getSurface())
                        : Arrays.asList(surface), new CameraSessionCallback(this, mode), handler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startRecording() {
        // Needs a recorder from a successful attachRecorder, or recorder is null.
        recorder.start();
        recording = true;
    }

    @Override
    public void stopRecording() {
        // Cleared before stop, so isRecording reads false even if stop throws.
        recording = false;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop right after start leaves no valid file; the error is only logged.
            e.printStackTrace();
        }
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setRotation(int degrees) {
        rotation = degrees;
    }

    /** Releases everything: session, camera and image reader. */
    @Override
    public void reset() {
        closeCamera();
        // After reset there is no reader, so stills need init again.
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }
}
