// Stands in for the native engine: keeps what MultimediaToolsImpl reports (recorded PCM handed to
// the engine, recording stops, audio-file playback completions).
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(MultimediaToolsImpl.class)
public class ShadowMultimediaToolsImpl {
    /** PCM from NativeWriteAudioBuffer, per the order it came. */
    public static final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    /** Handles of the NativeOnStopAudioRecording calls. */
    public static final List<Long> recordingStops = Collections.synchronizedList(new ArrayList<Long>());
    /** "handle:seconds" of the NativePlayAudioComplete calls. */
    public static final List<String> playbackCompletions = Collections.synchronizedList(new ArrayList<String>());

    public static synchronized void reset() {
        recorded.reset();
        recordingStops.clear();
        playbackCompletions.clear();
    }

    @Implementation
    protected static synchronized void NativeWriteAudioBuffer(long handle, byte[] buffer, int length) {
        recorded.write(buffer, 0, length);
    }

    @Implementation
    protected static void NativeOnStopAudioRecording(long handle) {
        recordingStops.add(handle);
    }

    @Implementation
    protected static void NativePlayAudioComplete(long handle, int positionSeconds) {
        playbackCompletions.add(handle + ":" + positionSeconds);
    }
}
