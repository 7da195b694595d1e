/*
 * Drives MultimediaToolsImpl under Robolectric: recording from a shadowed microphone into a WAV
 * stream or straight to the engine, and playing an audio buffer or text under audio focus. Engine
 * callbacks land in static lists on ShadowMultimediaToolsImpl, and written bytes land in
 * ShadowNativeFileOutputStream keyed by stream handle, so setUp clears both before each test.
 * Recording results show up only after a delay, so the tests poll with await until the expected
 * bytes or stop reports appear instead of asserting at once.
 */
package com.e1c.mobile;

import static com.e1c.mobile.AudioTrackImplTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class MultimediaToolsImplTest {
    /**
     * The 7 passed here comes back in every stop and completion the shadow records, as in the
     * expected "[7]" and "7:12".
     */
    private final MultimediaToolsImpl tools = new MultimediaToolsImpl(7);
    /**
     * Filled with i * 3 cut to a byte, so values wrap and the sequence is easy to tell apart, e.g.
     * index 100 gives (byte) 300 = 44.
     */
    private final byte[] samples = new byte[1000];
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        // Both shadows keep static state that would otherwise carry over from the previous test.
        ShadowMultimediaToolsImpl.reset();
        ShadowNativeFileOutputStream.reset();
        // The AudioManager comes from a live App activity, so its shadow records the focus
        // requests and abandons made by the tools.
        audio = (AudioManager) Robolectric.buildActivity(App.class).setup().get()
                .getSystemService(Context.AUDIO_SERVICE);
        for (int i = 0; i < samples.length; i++)
            samples[i] = (byte) (i * 3);
        // The microphone hands over the samples once, then has nothing more to give.
        int[] pos = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                // Serves at most what is left, and pos is a one-element array so the anonymous
                // class can advance it.
                int n = Math.min(len, samples.length - pos[0]);
                System.arraycopy(samples, pos[0], buf, off, n);
                pos[0] += n;
                // Once the samples are used up, a 2 ms park keeps the reading loop from spinning
                // at full speed until the test stops it.
                if (n == 0)
                    LockSupport.parkNanos(2_000_000);
                return n;
            }
        });
    }

    /**
     * Records to stream handle 5 at 8000 Hz with a 256-byte buffer, waits for the 44-byte WAV
     * header plus all 1000 samples, then stops and waits for the single stop report before
     * returning the file.
     */
    private byte[] recordToFile(int channelMask) throws Exception {
        tools.startAudioRecording(new NativeFileOutputStream(5), 8000, channelMask, 256);
        // Waiting for every sample before stopping keeps the data length fixed at 1000, so the
        // header checks have exact values.
        await(() -> size(5) >= 44 + samples.length);
        tools.stopAudioRecording();
        await(() -> ShadowMultimediaToolsImpl.recordingStops.size() == 1);
        return ShadowNativeFileOutputStream.contents(5);
    }

    /**
     * Returns -1 when the shadow throws for the handle, so await conditions just stay false
     * instead of failing the test.
     */
    private static int size(long handle) {
        try { return ShadowNativeFileOutputStream.contents(handle).length; } catch (Exception e) { return -1; }
    }

    @Test
    public void recordsWavFileWithPatchedSizes() throws Exception {
        // 12 is the value of AudioFormat.CHANNEL_IN_STEREO, hence the 2 channels expected at
        // offset 22.
        byte[] wav = recordToFile(12);
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size counts everything after its own 8 bytes: 44 + 1000 - 8 = 1036.
        assertEquals(36 + samples.length, h.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(2, h.getShort(22));
        assertEquals(8000, h.getInt(24));
        // Byte rate = 8000 Hz * 2 channels * 2 bytes per sample = 32000, and block align at offset
        // 32 = 2 * 2 = 4.
        assertEquals(32000, h.getInt(28));
        assertEquals(4, h.getShort(32));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(samples.length, h.getInt(40));
        assertArrayEquals(samples, Arrays.copyOfRange(wav, 44, wav.length));
        assertEquals(Arrays.asList(7L), ShadowMultimediaToolsImpl.recordingStops);
    }

    @Test
    public void readFailureEndsRecordingWithMicrophoneReleasedAndSizesPatched() throws Exception {
        // The first read claims a full buffer without copying anything, and every later read
        // throws.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            boolean given;
            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                if (given)
                    throw new IllegalStateException("microphone gone");
                given = true;
                return len;
            }
        });
        tools.startAudioRecording(new NativeFileOutputStream(5), 8000, 16, 256);
        // Taken right after the start so the released recorder can still be checked after the
        // reading ends.
        AudioRecord record = tools.recorder.audioRecord;
        await(() -> ShadowMultimediaToolsImpl.recordingStops.size() == 1);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        // Only the one successful 256-byte read was written, and the data-size field still ends up
        // holding that count after the exception.
        assertEquals(256, ByteBuffer.wrap(ShadowNativeFileOutputStream.contents(5)).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
    }

    @Test
    public void monoMaskGivesOneChannelAndOtherMasksAreRefused() throws Exception {
        // 16 is AudioFormat.CHANNEL_IN_MONO, so the header reports one channel.
        assertEquals(1, ByteBuffer.wrap(recordToFile(16)).order(ByteOrder.LITTLE_ENDIAN).getShort(22));
        // recordToFile already logged a stop and wrote handle 5, so both shadows are cleared
        // before the refused case.
        ShadowMultimediaToolsImpl.reset();
        ShadowNativeFileOutputStream.reset();
        tools.startAudioRecording(new NativeFileOutputStream(5), 8000, 1, 256);
        await(() -> ShadowMultimediaToolsImpl.recordingStops.size() == 1);
        // A refused mask still reports a stop, but the stream holds no bytes, not even a header.
        assertEquals(0, size(5));
    }

    @Test
    public void recordsToEngineWithoutStream() throws Exception {
        // With no stream, samples go to the engine, collected in
        // ShadowMultimediaToolsImpl.recorded.
        tools.startAudioRecording(null, 8000, 16, 256);
        await(() -> ShadowMultimediaToolsImpl.recorded.size() == samples.length);
        // An exhausted microphone does not end the recording; only the explicit stop does.
        assertTrue(ShadowMultimediaToolsImpl.recordingStops.isEmpty());
        tools.stopAudioRecording();
        await(() -> ShadowMultimediaToolsImpl.recordingStops.size() == 1);
        assertArrayEquals(samples, ShadowMultimediaToolsImpl.recorded.toByteArray());
    }

    @Test
    public void stopWithoutRecorderIsAnsweredOnTheUiThread() {
        // With no recorder started, the stop reply is posted to the main looper instead of being
        // given during the call.
        tools.stopAudioRecording();
        assertTrue(ShadowMultimediaToolsImpl.recordingStops.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(7L), ShadowMultimediaToolsImpl.recordingStops);
    }

    @Test
    public void audioFilePlaybackFollowsAudioFocus() throws Exception {
        // The shadowed player reports a 20000 ms duration for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        assertTrue(tools.playAudio(samples));
        MediaPlayer player = tools.audioPlayer;
        File temp = tools.tempAudioFile;
        assertTrue(player.isPlaying());
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Ducking drops the volume to 0.2 instead of pausing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0);
        shadowOf(player).setCurrentPosition(12500);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        // The 12500 ms position is reported in whole seconds, truncated to 12.
        assertEquals(Arrays.asList("7:12"), ShadowMultimediaToolsImpl.playbackCompletions);
        assertFalse(temp.exists());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
        // Permanent loss releases the player to END, clears the field and abandons focus with the
        // same listener that was requested.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(tools.audioPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void playbackToTheEndReportsDurationAndDeletesTempFile() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        tools.playAudio(samples);
        File temp = tools.tempAudioFile;
        assertArrayEquals(samples, java.nio.file.Files.readAllBytes(temp.toPath()));
        // Advancing the main looper by the 3000 ms duration lets the shadow player complete.
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("7:3"), ShadowMultimediaToolsImpl.playbackCompletions);
        assertFalse(temp.exists());
        assertNull(tools.audioPlayer);
    }

    @Test
    public void focusLossStopsTextPlayback() {
        tools.playText("Hello");
        TextToSpeech tts = tools.textToSpeech;
        // Speech starts only after the engine reports a successful init.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hello", shadowOf(tts).getLastSpokenText());
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(shadowOf(tts).isStopped());
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
