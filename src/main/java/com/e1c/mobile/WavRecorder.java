/*
 * Records 16-bit PCM audio from the microphone on a thread of its own. With an output stream it
 * writes a WAV file: first a header with zero sizes, then the samples, then the real sizes patched
 * in once recording ends. Without a stream, it hands each buffer to native code through the
 * owner's handle. The constructor blocks until the thread reports whether recording began. The
 * loop then runs until recording is cleared, and paused only suspends reading. When recording did
 * start, the thread ends by notifying native code with the owner's handle.
 */
package com.e1c.mobile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class WavRecorder
    implements Runnable {
    public final AudioRecord audioRecord;
    public final OutputStream outputStream;
    public final int sampleRate;
    public final int channelMask;
    public final int bufferSize;
    /**
     * Set once by the recording thread at start; the read loop ends when it becomes false.
     */
    public boolean recording;
    public boolean paused;
    public final Object lock;
    public final MultimediaToolsImpl owner;

    public WavRecorder(final MultimediaToolsImpl owner, final OutputStream outputStream, final int sampleRate, final int channelMask, final int bufferSize) {
        this.lock = new Object();
        this.owner = owner;
        this.outputStream = outputStream;
        this.sampleRate = sampleRate;
        this.channelMask = channelMask;
        this.bufferSize = bufferSize;
        // The recorder's internal buffer is four times the size that each read takes.
        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 4);
        // Waits until the recording thread reports whether it started; the constructor throws if
        // it did not. The thread starts under the lock, so its report cannot come before the wait.
        synchronized (this.lock) {
            new Thread(this).start();
            try {
                this.lock.wait();
            }
            catch (InterruptedException ex) {}
        }
        if (!this.recording) {
            throw new IllegalStateException("microphone is busy.");
        }
    }

    // Writes the RIFF and data chunk sizes into the header once the file size is known
    public static void finalizeWavHeader(final OutputStream outputStream) {
        if (!(outputStream instanceof NativeFileOutputStream)) {
            return;
        }
        final NativeFileOutputStream nativeFileOutputStream = (NativeFileOutputStream)outputStream;
        final long fileSize = NativeFileOutputStream.NativeGetFileSize(nativeFileOutputStream.fileHandle);
        // The buffer holds fileSize - 8 and fileSize - 44 as little-endian ints; a 1044-byte file
        // gives 1036 and 1000. The first is written at offset 4, the RIFF size placeholder; offset
        // 40 is the data size placeholder and is written natively from the same array.
        final byte[] array = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt((int)(fileSize - 8L)).putInt((int)(fileSize - 44L)).array();
        NativeFileOutputStream.NativeJump(nativeFileOutputStream.fileHandle, 4L);
        nativeFileOutputStream.write(array, 0, 4);
        NativeFileOutputStream.NativeJump(nativeFileOutputStream.fileHandle, 40L);
        NativeFileOutputStream.NativeWrite(nativeFileOutputStream.fileHandle, array, array.length, 4, 4);
        nativeFileOutputStream.flush();
    }

    // Writes a 44-byte 16-bit PCM WAV header with zero sizes; 12 is a stereo, 16 a mono channel mask
    public static void writeWavHeader(final OutputStream outputStream, final int sampleRate, final int channelMask) throws IOException {
        short channelCount;
        if (channelMask != AudioFormat.CHANNEL_IN_STEREO) {
            if (channelMask != AudioFormat.CHANNEL_IN_MONO) {
                // Any other mask is rejected before anything is written.
                throw new IllegalArgumentException("Unacceptable channel mask");
            }
            channelCount = 1;
        }
        else {
            channelCount = 2;
        }
        // The 14 bytes are channel count, sample rate, byte rate, block align and bits per sample.
        // For example, 44100 Hz stereo gives a byte rate of 176400 and a block align of 4.
        final byte[] array = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).putShort(channelCount).putInt(sampleRate).putInt(channelCount * sampleRate * 2).putShort((short)(channelCount * 2)).putShort((short)16).array();
        // The two four-byte zero fields at offsets 4 and 40 are the sizes that finalizeWavHeader
        // fills in later.
        outputStream.write(new byte[] { 82, 73, 70, 70, 0, 0, 0, 0, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, array[0], array[1], array[2], array[3], array[4], array[5], array[6], array[7], array[8], array[9], array[10], array[11], array[12], array[13], 100, 97, 116, 97, 0, 0, 0, 0 });
    }

    @Override
    public void run() {
        try {
            this.audioRecord.startRecording();
            // Success is judged by the recording state afterwards, not by startRecording
            // returning.
            this.recording = (this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
            if (!this.recording) {
                // Returning here skips the native stop notification at the end, so only a
                // recording that started sends it.
                return;
            }
            final int bufferSizeInBytes = this.bufferSize;
            final ByteBuffer buffer = ByteBuffer.allocate(bufferSizeInBytes).order(ByteOrder.LITTLE_ENDIAN);
            final OutputStream outputStream = this.outputStream;
            if (outputStream != null) {
                writeWavHeader(outputStream, this.sampleRate, this.channelMask);
            }
            long written = 0L;
            // A failed read or write ends recording as a negative read does, so the microphone is
            // still stopped and released and the sizes written below.
            try {
                while (this.recording) {
                    if (this.paused) {
                        // While paused, the thread polls every 100 ms and reads nothing, so
                        // nothing is written until paused is cleared.
                        Thread.sleep(100L);
                        continue;
                    }
                    final int read = this.audioRecord.read(buffer.array(), 0, bufferSizeInBytes);
                    if (read < 0) {
                        break;
                    }
                    // WAV sizes are 32-bit, so recording stops at 4 GB
                    final long total = read + written;
                    // written counts sample bytes only, not the 44-byte header. With 4294967000
                    // written and a 400-byte read, the total exceeds the limit, so only 295 bytes
                    // are written and the loop ends.
                    if (total <= 4294967295L) {
                        if (this.outputStream != null) {
                            this.outputStream.write(buffer.array(), 0, read);
                        }
                        else {
                            MultimediaToolsImpl.NativeWriteAudioBuffer(this.owner.nativeHandle, buffer.array(), read);
                        }
                        written = total;
                        continue;
                    }
                    final int remaining = (int)(4294967295L - written);
                    if (this.outputStream != null) {
                        this.outputStream.write(buffer.array(), 0, remaining);
                    }
                    else {
                        MultimediaToolsImpl.NativeWriteAudioBuffer(this.owner.nativeHandle, buffer.array(), remaining);
                    }
                    break;
                }
            }
            catch (Exception ignored) {}
            try {
                // stop is called only while the recorder is still recording. An
                // IllegalStateException from it is printed, and release still follows.
                if (this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    this.audioRecord.stop();
                }
            }
            catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
            if (this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                this.audioRecord.release();
            }
            if (this.outputStream != null) {
                // The stream is flushed first so that the size finalizeWavHeader reads back covers
                // the written samples.
                this.outputStream.flush();
                finalizeWavHeader(this.outputStream);
            }
        }
        catch (Exception ignored) {}
        this.owner.toString();
        MultimediaToolsImpl.NativeOnStopAudioRecording(this.owner.nativeHandle);
    }
}
