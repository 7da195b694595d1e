/*
 * Plays PCM data through AudioTrackImpl under Robolectric and captures every byte written to any
 * AudioTrack into an in-memory speaker buffer through ShadowAudioTrack's data listener. The tests
 * cover playback until stop, a rejected sample rate, pause and resume with a notification, and
 * foreground-service mode. Playback runs on an audio thread, so results are waited for with await
 * instead of being read at once.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackImplTest {
    private ActivityController<App> app;
    private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    /**
     * The listener runs on the audio thread while the test thread reads the size, so both lock the
     * buffer.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speakerListener =
            (track, data, format) -> { synchronized (speaker) { speaker.write(data, 0, data.length); } };

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 seconds), and then asserts, so a condition
     * that never holds fails the test instead of hanging it.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() {
        ShadowAudioTrackImpl.reset();
        // The listener is static in ShadowAudioTrack, so tearDown removes it; otherwise it would
        // keep collecting bytes during later tests.
        ShadowAudioTrack.addAudioDataListener(speakerListener);
        app = Robolectric.buildActivity(App.class).setup();
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speakerListener);
    }

    private int speakerSize() {
        synchronized (speaker) { return speaker.size(); }
    }

    @Test
    public void playsEngineDataUntilStop() throws Exception {
        AudioTrackImpl player = new AudioTrackImpl(42, 8000, 2, false);
        assertTrue(player.start());
        assertTrue(player.isPlaying()); // no data yet
        // i * 7 wraps past 127, so the bytes vary across the whole range and any reordering or
        // loss shows in the array comparison.
        byte[] pcm = new byte[5000];
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (byte) (i * 7);
        ShadowAudioTrackImpl.supply(pcm);
        await(() -> speakerSize() == pcm.length);
        assertArrayEquals(pcm, speaker.toByteArray());
        assertEquals(42, ShadowAudioTrackImpl.lastHandle);
        // After all supplied data has been written, the player no longer reports itself as
        // playing.
        assertFalse(player.isPlaying()); // drained
        player.stop();
        await(() -> player.track == null);
    }

    @Test
    public void badSampleRateIsAFailedStartWithError() {
        // A sample rate of 1 fails at start, and the failure is kept as an error.
        AudioTrackImpl player = new AudioTrackImpl(42, 1, 2, false);
        assertFalse(player.start());
        assertNotNull(player.getError());
    }

    @Test
    public void pauseNotifiesAndResumePlaysOn() throws Exception {
        AudioTrackImpl player = new AudioTrackImpl(42, 8000, 1, false);
        assertTrue(player.start());
        NotificationManager nm = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        app.pause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, player.track.getPlayState());
        // While the app is paused, the paused notification is shown under id 1895825408; resuming
        // cancels it.
        assertEquals("Multimediatools audioplaying paused", shadowOf(nm).getNotification(1895825408)
                .extras.getString("android.title"));
        app.resume();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, player.track.getPlayState());
        assertNull(shadowOf(nm).getNotification(1895825408));
        // Closing App while the track plays ends it; the audio thread's own release must not crash.
        app.pause().stop().destroy();
        // The track is cleared on the audio thread, so the test waits for it and then sleeps so
        // that the thread's release runs before the test ends.
        await(() -> player.track == null);
        Thread.sleep(200); // the audio thread's loop ends and releases in turn
    }

    @Test
    public void foregroundModeBindsTheServiceAndMovesItToForegroundWhilePaused() throws Exception {
        // The binding is registered through the shadow so that bindService hands the player this
        // service; idling the main looper then delivers the connection.
        AudioForegroundService service = Robolectric.buildService(AudioForegroundService.class).create().get();
        shadowOf(app.get().getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app.get(), AudioForegroundService.class), service.onBind(new Intent()));
        AudioTrackImpl player = new AudioTrackImpl(42, 8000, 2, true);
        assertTrue(player.start());
        ShadowLooper.idleMainLooper();
        assertSame(service, player.foregroundService);
        app.pause();
        ShadowService shadowService = shadowOf(service);
        assertEquals("Multimediatools audioplaying in progress", shadowService.getLastForegroundNotification()
                .extras.getString("android.title"));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, player.track.getPlayState());
        app.resume();
        assertTrue(shadowService.isForegroundStopped());
        // Stopping must unbind the player's own service connection.
        player.stop();
        assertTrue(shadowOf(app.get().getApplication()).getUnboundServiceConnections()
                .contains(player.serviceConnection));
        await(() -> player.track == null);
    }
}
