package com.dorviria;

import android.media.MediaFormat;

import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.immomo.baseutil.SavedFrames;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Sound for the tests: 16-bit PCM of one steady sample value, as music files (a WAV, which the
 * framework's extractor and player under Robolectric are told about), as what Android's microphone
 * hears, and from a microphone the test speaks into.
 */
public final class Sound {
    public static final int RATE = 44100;
    /** Samples of one captured frame (2048 bytes of 16-bit mono). */
    public static final int FRAME = 1024;

    private Sound() {
    }

    /** bytes of 16-bit PCM whose every sample is value. */
    public static byte[] pcm(int bytes, short value) {
        byte[] pcm = new byte[bytes];
        fill(pcm, 0, bytes, value);
        return pcm;
    }

    private static void fill(byte[] data, int offset, int size, short value) {
        for (int i = offset; i + 1 < offset + size; i += 2) {
            data[i] = (byte) value;
            data[i + 1] = (byte) (value >> 8);
        }
    }

    /** Android's microphone (AudioRecord) hears a steady value. */
    public static void microphone(final short value) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                fill(data, offset, size, value);
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, value);
                return size;
            }
        });
    }

    /** A mono 44.1 kHz WAV file of the given length whose every sample is value. */
    public static String musicFile(File dir, String name, int millis, short value) throws IOException {
        byte[] pcm = pcm(RATE * millis / 1000 * 2, value);
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(wavHeader(pcm.length));
            out.write(pcm);
        } finally {
            out.close();
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", RATE, 1);
        format.setLong(MediaFormat.KEY_DURATION, millis * 1000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return file.getPath();
    }

    private static byte[] wavHeader(int dataBytes) {
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        return h.array();
    }

    public static short sample(byte[] pcm, int index) {
        return (short) ((pcm[2 * index] & 0xff) | (pcm[2 * index + 1] << 8));
    }

    /** A microphone the test speaks into (an app's own IAudioCodecInput): each say() is one captured frame. */
    public static final class Mic implements IAudioCodecInput {
        private AudioFrameAvailabelCallback mCallback;
        private boolean mStarted;

        /** One frame of the steady value, handed on as the capture thread would. */
        public SavedFrames say(short value) {
            return mCallback == null ? null : mCallback.onAudioFrameAvailable(new SavedFrames(pcm(FRAME * 2, value), 0, 1));
        }

        @Override
        public void startAudioRecord() {
            mStarted = true;
        }

        @Override
        public void stopAudioRecord() {
            mStarted = false;
        }

        @Override
        public void setOnFrameAvailabelCallback(AudioFrameAvailabelCallback callback) {
            mCallback = callback;
        }

        @Override
        public boolean getIsStart() {
            return mStarted;
        }
    }
}
