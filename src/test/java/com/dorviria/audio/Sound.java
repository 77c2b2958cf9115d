package com.dorviria.audio;

import android.media.MediaFormat;

import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.immomo.baseutil.SavedFrames;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sound for the audio tests: music files (a WAV of one steady sample value, which the framework's
 * extractor and player under Robolectric are told about) and a microphone the test speaks into.
 */
final class Sound {
    static final int RATE = 44100;
    /** Samples of one captured frame (2048 bytes of 16-bit mono). */
    static final int FRAME = 1024;

    private Sound() {
    }

    /** A mono 44.1 kHz WAV file of the given length whose every sample is value. */
    static String musicFile(File dir, String name, int millis, short value) throws IOException {
        int samples = RATE * millis / 1000;
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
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

    static short sample(byte[] pcm, int index) {
        return (short) ((pcm[2 * index] & 0xff) | (pcm[2 * index + 1] << 8));
    }

    /** A microphone the test speaks into: each say() is one captured frame. */
    static final class Mic implements IAudioCodecInput {
        private AudioFrameAvailabelCallback mCallback;
        private boolean mStarted;

        /** One frame of the steady value, handed on as the capture thread would. */
        SavedFrames say(short value) {
            byte[] pcm = new byte[FRAME * 2];
            for (int i = 0; i < FRAME; i++) {
                pcm[2 * i] = (byte) value;
                pcm[2 * i + 1] = (byte) (value >> 8);
            }
            return mCallback == null ? null : mCallback.onAudioFrameAvailable(new SavedFrames(pcm, 0, 1));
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
