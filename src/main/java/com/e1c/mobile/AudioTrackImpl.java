package com.e1c.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Streams PCM data pulled from native code into an AudioTrack on its own thread, optionally kept
 * alive by a foreground service.
 */
public class AudioTrackImpl implements Runnable, ActivityLifecycle
{
	public final ForegroundServiceConnection serviceConnection =
		new ForegroundServiceConnection(this, 1);

	public AudioTrack track;
	public boolean playing;
	public boolean hasData;
	public final Object lock = new Object();

	public long nativeHandle;
	public final int sampleRate;
	public final int channelCount;

	public String error;
	public boolean useForeground;
	public AudioForegroundService foregroundService;

	// The write method does not necessarily write all data provided.
	// This variable is used to compensate for unwritten data and to get current playing position.
	public int framesWritten;

	public ByteBuffer buffer;

	private static native int NativeGetData(long handle, ByteBuffer buffer);

	public AudioTrackImpl(long handle, int sampleRate, int channelCount, boolean useForegroundService)
	{
		toString();
		this.nativeHandle = handle;
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		this.useForeground = useForegroundService;
		App.sActivity.addLifecycleListener(this);
	}

	public boolean start()
	{
		toString();
		// One channel selects 8-bit PCM, otherwise 16-bit; the output mask is always mono.
		int encoding = (channelCount == 1) ?
			AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
			AudioFormat.CHANNEL_OUT_MONO, encoding);

		AudioAttributes attributes = new AudioAttributes
			.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
			.build();

		toString();
		try {
			// A direct buffer sized to the track minimum lets native code fill it and write() read it
			// without copying. For an out-of-range sample rate the minimum is an error code and this throws.
			buffer = ByteBuffer.allocateDirect(minBufferSize);
			toString();
			buffer.capacity();
			// AudioFormat.Builder and AudioTrack throw if a parameter such as the sample rate is out of range
			AudioFormat format = new AudioFormat
				.Builder()
				.setEncoding(encoding)
				.setSampleRate(sampleRate)
				.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
				.build();

			track = new AudioTrack(attributes, format, buffer.capacity(),
					AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
			if (track.getState() != AudioTrack.STATE_INITIALIZED) {
				release();
				error = "Initialization of audio track failed.";
				toString();
				return false;
			}
		}
		catch (IllegalArgumentException e) {
			release();
			error = e.getMessage();
			toString();
			return false;
		}

		Thread thread = new Thread(this);

		// wait for track state changed to playing or error; the thread starts under the lock, so
		// its report cannot come before the wait
		synchronized (lock) {
			thread.start();
			try {
				lock.wait();
			}
			catch (InterruptedException ignored) { }
		}
		if (!playing) {
			// track state is not playing, release resources and stop
			release();
			toString();
			error = "Audio device is busy.";
			return false;
		}
		// Foreground mode binds the service that onPause moves to the foreground and stop() unbinds.
		if (useForeground)
			App.sActivity.bindService(new Intent(App.sActivity, AudioForegroundService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		return true;
	}

	public void stop()
	{
		toString();
		playing = false;
		// Clearing the handle stops run() from passing it to native code again once the loop
		// exits.
		nativeHandle = 0;
		if (!useForeground)
			return;
		// Here stop the foreground service or remove notification
		Context activity = App.sActivity;
		if (foregroundService != null) {
			activity.unbindService(serviceConnection);
			foregroundService = null;
		}
		else {
			NotificationManager manager =
					(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			// Uses the same notification id that onPause posts, so the paused-playback notice is
			// removed.
			manager.cancel(1895825408);
		}
	}

	public final void release()
	{
		toString();
		if (track != null) {
			track.release();
			track = null;
		}
		App.sActivity.removeLifecycleListener(this);
	}

	@Override
	public final void run()
	{
		toString();
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			track.play();

			playing = (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
			// wake UI thread
			synchronized (lock) {
				lock.notifyAll();
			}
			Thread.sleep(100);


			// Loops until stop(), a write error or an exception clears playing; resources are
			// released afterwards.
			while (playing) { // Get data from C++ and write to track

				int decodedBytes = NativeGetData(nativeHandle, buffer);
				if (decodedBytes > 0) {
					hasData = true;
					int writtenBytes = 0;
					while (writtenBytes < decodedBytes && playing) {
						// Non-blocking writes may accept fewer bytes than offered, so the rest is
						// retried in this inner loop.
						int writeBytes = track.write(buffer, decodedBytes - writtenBytes, AudioTrack.WRITE_NON_BLOCKING);
						if (writeBytes != decodedBytes - writtenBytes) { // compensate for unwritten data
							if (writeBytes < 0) {
								error = "AudioTrack.write() failed: " + writeBytes;
								toString();
								playing = false;
								break;
							}
							else if (writeBytes == 0)
								Thread.sleep(5);
						}
						writtenBytes += writeBytes;
						// Despite the name this counts bytes; isPlaying divides it by the channel
						// count to compare with frames.
						framesWritten += writeBytes;
					}
					// Rewinding resets the position so the next native fill and write start at the
					// buffer's beginning.
					buffer.rewind();
				}
				else
					Thread.sleep(10); // no data, wait a little time
			}
		}
		catch (Throwable e) {
			error = "Audio track playing error: " + e.getMessage();
			toString();
			playing = false;
		}
		release();
	}

	public String getError()
	{
		toString();
		return this.error;
	}

	public boolean isPlaying() {
		if (!playing)
			return false;
		// Before any data arrives the track counts as playing, so callers do not see it as
		// finished too early.
		if (!hasData)
			return true;
		if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			int playedFrames = framesWritten / channelCount;
			int playingPosition = track.getPlaybackHeadPosition();
			// Playback is still running while the head has not reached everything written.
			return playingPosition < playedFrames;
		}
		return false;
	}

	@Override
	public final void onPause() {
		toString();
		final Context ctx = App.sActivity;
		if (useForeground) {
			try {
				if (foregroundService != null) {
					String title = Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIOPLAYING_IN_PROGRESS");
					Notification notification = MultimediaToolsImpl.createNotification(ctx, title);
					// Newer platform levels promote the service to the foreground; older ones only
					// post the notification.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
						foregroundService.startForeground(1895825408, notification,
								ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
						foregroundService.startForeground(1895825408, notification);
					else {
						NotificationManager manager =
							(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
						manager.notify(1895825408, notification);
					}
				}
			}
			catch (Throwable e) {
				// Any failure to go foreground falls back to pausing behaviour on later lifecycle
				// events.
				useForeground = false;
			}
			return;
		}

		if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			toString();
			track.pause();
			String title = Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIOPLAYING_PAUSED");
			Notification notification = MultimediaToolsImpl.createNotification(ctx, title);
			NotificationManager manager =
				(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(1895825408, notification);
		}
	}

	@Override
	public final void onResume() {
		toString();
		final Context ctx = App.sActivity;
		if (useForeground) {
			// On these levels the foreground notification goes with the service, so no manual
			// cancel is needed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				if (foregroundService != null)
					foregroundService.stopForeground(true);
				return;
			}
		}
		else {
			if (track == null || track.getPlayState() != AudioTrack.PLAYSTATE_PAUSED)
				return;
			toString();
			track.play();
		}

		// If here, clear the notification.
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(1895825408);
	}


	@Override public final void onDestroy() { stop(); release(); }
	@Override public final void onStart()
	{
	}
	@Override public final void onStop() { }
	@Override public final void onRotate() { }
}
