package com.e1c.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Multimedia entry points for native code: microphone recording (WavRecorder), audio-file playback
 * and text playback, each holding audio focus while it plays (AudioFocusHandler), and the playback
 * notifications.
 */
public class MultimediaToolsImpl implements MediaPlayer.OnCompletionListener, TextToSpeech.OnInitListener {

    public static native void NativeOnStopAudioRecording(long handle);
    public static native void NativeWriteAudioBuffer(long handle, byte[] buffer, int length);
    // Reports the end of audio-file playback with the position reached, in seconds.
    public static native void NativePlayAudioComplete(long handle, int positionSeconds);

    public static final String NOTIFICATION_CHANNEL = "multimedia";

    public final long nativeHandle;

    public WavRecorder recorder;

    public MediaPlayer audioPlayer;
    public File tempAudioFile;
    public AudioFocusHandler audioFocusHandler;

    public TextToSpeech textToSpeech;
    public boolean textReady;
    public String pendingText;
    public AudioFocusHandler textFocusHandler;

    public MultimediaToolsImpl(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    static AudioManager audioManager() {
        // App.sActivity must be set. The manager is looked up on every call.
        return (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);
    }

    // Records 16-bit PCM from the microphone into the native file as WAV, or hands the buffers to
    // native code when stream is null. channelMask is 16 for mono, 12 for stereo.
    public void startAudioRecording(NativeFileOutputStream stream, int sampleRate, int channelMask, int bufferSize) {
        recorder = new WavRecorder(this, stream, sampleRate, channelMask, bufferSize);
    }

    // The recorder thread tells native code when it has stopped; with no recorder running the
    // notice is posted to the UI thread, so every stop is answered.
    public void stopAudioRecording() {
        if (recorder == null) {
            new Handler(Looper.getMainLooper()).post(new DispatchRunnable(1, this));
            return;
        }
        // The recorder thread sees the cleared flag and ends on its own. The field is cleared at
        // once, so a second stop takes the UI-thread path.
        recorder.recording = false;
        recorder = null;
    }

    // Plays audio file data from a temporary copy while holding audio focus. The end of playback
    // is reported with NativePlayAudioComplete.
    public boolean playAudio(byte[] data) throws IOException {
        // Ends any earlier playback first, which reports its position and deletes its copy before
        // the fields are reused.
        stopAudioPlayback();
        tempAudioFile = File.createTempFile("audio", null, App.sActivity.getCacheDir());
        FileOutputStream out = new FileOutputStream(tempAudioFile);
        out.write(data);
        out.close();
        MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(tempAudioFile.getPath());
            player.prepare();
        }
        catch (IOException e) {
            // On a failed prepare the player and the copy are dropped before the exception reaches
            // the caller, and audioPlayer stays null.
            player.release();
            tempAudioFile.delete();
            tempAudioFile = null;
            throw e;
        }
        // Set before the focus request, so that stopAudioPlayback on a refusal releases this
        // player, deletes the copy and reports position 0.
        audioPlayer = player;
        audioFocusHandler = new AudioFocusHandler(this, player);
        if (audioManager().requestAudioFocus(audioFocusHandler, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            stopAudioPlayback();
            return false;
        }
        player.start();
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Completion of a player that has already been replaced is ignored.
        if (player == audioPlayer)
            stopAudioPlayback();
    }

    // Stops and releases the current player, gives up its audio focus, deletes the temporary file
    // and reports the position reached.
    public void stopAudioPlayback() {
        MediaPlayer player = audioPlayer;
        if (player == null)
            return;
        // Cleared first, so a second stop or a late completion finds nothing to do.
        audioPlayer = null;
        // Milliseconds to whole seconds, rounded down: 2999 ms is reported as 2.
        int position = player.getCurrentPosition() / 1000;
        player.stop();
        player.release();
        audioManager().abandonAudioFocus(audioFocusHandler);
        if (tempAudioFile != null) {
            tempAudioFile.delete();
            tempAudioFile = null;
        }
        // Reported on every stop, whether playback ended, was replaced or was refused focus.
        NativePlayAudioComplete(nativeHandle, position);
    }

    // Speaks text while holding audio focus; the speech engine is created on first use and speaks
    // once it has initialised.
    public void playText(String text) {
        // New text cancels the current speech and any text still waiting for the engine.
        stopTextPlayback();
        pendingText = text;
        // Until onInit succeeds, only the latest text is kept. If initialisation fails, textReady
        // stays false and later calls only replace pendingText.
        if (textToSpeech == null)
            textToSpeech = new TextToSpeech(App.sActivity, this);
        else if (textReady)
            speakPendingText();
    }

    @Override
    public void onInit(int status) {
        textReady = (status == TextToSpeech.SUCCESS);
        if (textReady)
            speakPendingText();
    }

    void speakPendingText() {
        if (pendingText == null)
            return;
        textFocusHandler = new AudioFocusHandler(this);
        // Transient focus, so other players may resume once stopTextPlayback abandons it.
        audioManager().requestAudioFocus(textFocusHandler, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // QUEUE_FLUSH drops anything still queued; "text" is the utterance id.
        textToSpeech.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null, "text");
        pendingText = null;
    }

    public void stopTextPlayback() {
        pendingText = null;
        if (textToSpeech != null)
            textToSpeech.stop();
        if (textFocusHandler != null) {
            audioManager().abandonAudioFocus(textFocusHandler);
            textFocusHandler = null;
        }
    }

    // Builds a playback notification that brings the application back when tapped.
    public static Notification createNotification(Context context, String title) {
        // Request code 0 with the same intent gives every notification the same PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                new Intent(context, App.class), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        // Notification channels exist from Android 8. Creating the channel again on later calls
        // keeps the one already made. IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    context.getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
        }
        else
            builder = new Notification.Builder(context);
        return builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentIntent(intent)
                .build();
    }
}
