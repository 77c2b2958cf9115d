/*
 * One background decode runs at a time, coordinated through static state guarded by the class
 * lock. decodeMusicFile first joins any running decode through releaseDecoder, then starts a
 * thread that pulls PCM from MusicTrack and writes it after a placeholder WAV header. The thread
 * checks a volatile cancel flag between reads. A finished decode gets its header rewritten with
 * the real data length; a cancelled decode has its partial file deleted.
 */
package com.dorviria.piplinemomoext.input.audio;

import com.dorviria.pipline.logger.PipelineLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The KTV music decoder, shared by all pushers: decodeMusicFile decodes an accompaniment to a
 * 16-bit PCM WAV file (at the music's own rate and channels) on its own background thread, one
 * file at a time; releaseDecoder stops it. The pusher type (1 plain, 2 Weila, 3 Agora, 4 Tx) and
 * the media errors reported by the pushers go to the log with it.
 */
public class KtvPlayer {
    private static final String TAG = "KtvPlayer";
    /**
     * Frames requested per read; each read fills up to 4096 times channels samples.
     */
    private static final int FRAMES_PER_READ = 4096;

    private static int sPusherType = 1;
    private static Thread sDecodeThread;
    /**
     * Volatile because the decode thread reads it without the class lock.
     */
    private static volatile boolean sCancel;

    public static synchronized void setPusherType(int type) {
        sPusherType = type;
    }

    /**
     * Decodes path to outPath: a WAV file, or, when outPath is a directory, the file named after
     * the music with ".wav" in it. A decode still running is stopped first.
     */
    public static synchronized void decodeMusicFile(final String path, String outPath) {
        // This runs while holding the class lock, so the join in releaseDecoder blocks other
        // callers until the old thread exits.
        releaseDecoder();
        if (path == null || outPath == null) {
            return;
        }
        File out = new File(outPath);
        // A path ending in the separator counts as a directory even before it exists. For example,
        // /x/song.mp3 with /out/ gives /out/song.wav; a name with no dot, or only a leading dot,
        // is kept whole.
        if (out.isDirectory() || outPath.endsWith(File.separator)) {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            out = new File(out, (dot > 0 ? name.substring(0, dot) : name) + ".wav");
        }
        final File target = out;
        // The type is captured now, so a later setPusherType does not change this decode's log
        // line.
        final int pusherType = sPusherType;
        // The flag is reset only after releaseDecoder has joined the old thread, so the old thread
        // cannot see it cleared.
        sCancel = false;
        sDecodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decode(path, target, pusherType);
            }
        }, "KtvPlayer-decode");
        sDecodeThread.start();
    }

    public static synchronized void releaseDecoder() {
        Thread thread = sDecodeThread;
        // The field is cleared first, so a second call finds nothing to stop.
        sDecodeThread = null;
        if (thread == null) {
            return;
        }
        // The loop sees the flag only between reads, so the join waits for the current read and
        // write to finish.
        sCancel = true;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * type: 30 plain push, 31 Agora, 32 Weila; error: the push's error code.
     */
    public static void reportMediaError(int type, int error) {
        int pusherType;
        // The value is read under the class lock because setPusherType writes it under that lock.
        synchronized (KtvPlayer.class) {
            pusherType = sPusherType;
        }
        PipelineLog.getInstance().e(TAG, "media error type " + type + " error " + error + " pusher " + pusherType);
    }

    private static void decode(String path, File target, int pusherType) {
        MusicTrack track = new MusicTrack(path);
        if (!track.open()) {
            PipelineLog.getInstance().e(TAG, "not decoded: " + track.getError());
            return;
        }
        // The output keeps the source's own rate and channels, so read is asked for no conversion.
        int rate = track.getSampleRate();
        int channels = track.getChannels();
        long bytes = 0;
        boolean done = false;
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            FileOutputStream out = new FileOutputStream(target);
            try {
                // A zero-length placeholder header is written now and rewritten once the data
                // length is known.
                out.write(wavHeader(rate, channels, 0));
                short[] pcm = new short[FRAMES_PER_READ * channels];
                byte[] buffer = new byte[pcm.length * 2];
                while (!sCancel) {
                    int read = track.read(pcm, FRAMES_PER_READ, rate, channels);
                    int n = read * channels;
                    for (int i = 0; i < n; i++) {
                        // Samples are written little-endian, low byte first; for example, 0x1234
                        // becomes 0x34 then 0x12.
                        buffer[2 * i] = (byte) pcm[i];
                        buffer[2 * i + 1] = (byte) (pcm[i] >> 8);
                    }
                    out.write(buffer, 0, n * 2);
                    bytes += n * 2L;
                    // This is the same end rule as in the wrapper: a short read counts as the end
                    // only when isEnd is true.
                    if (read < FRAMES_PER_READ && track.isEnd()) {
                        done = true;
                        break;
                    }
                }
            } finally {
                out.close();
            }
            // Only a complete decode gets its real header. For example, 10 s of 44100 Hz stereo
            // gives 1,764,000 data bytes and a RIFF size of 1,764,036.
            if (done) {
                RandomAccessFile file = new RandomAccessFile(target, "rw");
                try {
                    file.write(wavHeader(rate, channels, bytes));
                } finally {
                    file.close();
                }
                PipelineLog.getInstance().d(TAG, "decoded " + path + " to " + target + " (" + bytes
                        + " bytes) for pusher " + pusherType);
            } else if (!target.delete()) {
                PipelineLog.getInstance().e(TAG, "partial file left: " + target);
            }
        } catch (IOException e) {
            PipelineLog.getInstance().e(TAG, "not decoded: " + e);
        } finally {
            // The track is released on every path once it has been opened.
            track.release();
        }
    }

    /**
     * Builds a 44-byte PCM WAV header with every field little-endian: fmt size 16, format 1, and
     * 16 bits per sample. Byte rate is rate × channels × 2 and block align is channels × 2; for
     * example, 44100 Hz stereo gives 176400 and 4.
     */
    private static byte[] wavHeader(int rate, int channels, long dataBytes) {
        byte[] h = new byte[44];
        long riff = 36 + dataBytes;
        int byteRate = rate * channels * 2;
        putAscii(h, 0, "RIFF");
        putInt(h, 4, (int) riff);
        putAscii(h, 8, "WAVE");
        putAscii(h, 12, "fmt ");
        putInt(h, 16, 16);
        putShort(h, 20, 1);
        putShort(h, 22, channels);
        putInt(h, 24, rate);
        putInt(h, 28, byteRate);
        putShort(h, 32, channels * 2);
        putShort(h, 34, 16);
        putAscii(h, 36, "data");
        putInt(h, 40, (int) dataBytes);
        return h;
    }

    private static void putAscii(byte[] to, int at, String text) {
        // Writes one byte per character, for the four-letter chunk tags.
        for (int i = 0; i < text.length(); i++) {
            to[at + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] to, int at, int value) {
        to[at] = (byte) value;
        to[at + 1] = (byte) (value >> 8);
        to[at + 2] = (byte) (value >> 16);
        to[at + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] to, int at, int value) {
        to[at] = (byte) value;
        to[at + 1] = (byte) (value >> 8);
    }
}
