package com.dorviria.piplinemomoext.input.audio;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The voice processing of the audio wrapper, applied to the captured voice before the music is
 * mixed in, in this order: noise gate (ans), parametric EQ bands (peak, shelving, high/low pass),
 * the EQ preset, the voice pitch (tune), and the reverb (the aef preset or the reverb setting).
 * Everything starts off (flat). Not thread-safe: the wrapper serialises the calls.
 */
class VoiceEffects {
    /** EQ presets of adjustEQ: {kind, frequency, gain dB}; 0 is flat. */
    private static final float[][] EQ_PRESETS = {
            null,
            {Filter.LOW_SHELF, 150, 6},
            {Filter.HIGH_SHELF, 6000, 6},
            {Filter.PEAK, 2500, 4},
            {Filter.PEAK, 1000, -4},
    };
    /** Reverb presets of adjustAef: {room size, wet level}; 0 is off. */
    private static final float[][] REVERB_PRESETS = {
            null,
            {0.2f, 0.15f},
            {0.5f, 0.25f},
            {0.8f, 0.35f},
            {1.0f, 0.5f},
    };

    private final Map<Integer, Filter> mBands = new TreeMap<>();
    private Filter mEqPreset;
    private float mAns;
    private int mTune;
    private Pitch mPitch;
    private float mRoom;
    private float mWet;
    private Reverb mReverb;
    /** The classes and tags sabineEffectSet set. */
    private final Set<Long> mParams = new HashSet<>();

    /** adjustEQ: preset mode (1 bass, 2 treble, 3 presence, 4 warm; others flat). */
    void setEqPreset(int mode, boolean enable) {
        float[] preset = enable && mode > 0 && mode < EQ_PRESETS.length ? EQ_PRESETS[mode] : null;
        mEqPreset = preset == null ? null : new Filter((int) preset[0], preset[1], 0.707f, preset[2]);
    }

    /** adjustAef: reverb preset (1 room ... 4 hall; others off). */
    void setReverbPreset(int classification, boolean enable) {
        float[] preset = enable && classification > 0 && classification < REVERB_PRESETS.length
                ? REVERB_PRESETS[classification] : null;
        setReverb(preset == null ? 0 : preset[0], preset == null ? 0 : preset[1]);
    }

    /** adjustTune: the voice pitch in semitones. */
    void setTune(int semitones, boolean enable) {
        mTune = enable ? semitones : 0;
        if (mTune == 0) {
            mPitch = null;
        } else if (mPitch == null) {
            mPitch = new Pitch();
        }
    }

    /** adjustEf: mode 0 reverb wet level, 1 noise suppression, 2 voice pitch; value in percent (pitch: semitones). */
    void setEffectValue(int mode, int value) {
        if (mode == 0) {
            setReverb(mRoom > 0 ? mRoom : 0.5f, clamp(value / 100f));
        } else if (mode == 1) {
            mAns = clamp(value / 100f);
        } else if (mode == 2) {
            setTune(value, true);
        }
    }

    /**
     * sabineEffectSet: class 0 EQ band tag (peak at the band's octave frequency, value in dB),
     * class 1 reverb (tag 0 room size, tag 1 wet level), class 2 noise suppression (value 0..1),
     * class 3 voice pitch (semitones).
     */
    void set(int effectClass, int tag, float value) {
        mParams.add(((long) effectClass << 32) | (tag & 0xffffffffL));
        if (effectClass == 0) {
            float frequency = (float) (31.25 * Math.pow(2, Math.max(0, Math.min(tag, 9))));
            mBands.put(tag, new Filter(Filter.PEAK, frequency, 1.0f, value));
        } else if (effectClass == 1) {
            if (tag == 0) {
                setReverb(clamp(value), mWet);
            } else {
                setReverb(mRoom, clamp(value));
            }
        } else if (effectClass == 2) {
            mAns = clamp(value);
        } else if (effectClass == 3) {
            setTune(Math.round(value), true);
        }
    }

    /** sabineEffectReset: drops what sabineEffectSet set. */
    void reset() {
        for (Long key : mParams) {
            int effectClass = (int) (key >> 32);
            int tag = (int) (long) key;
            if (effectClass == 0) {
                mBands.remove(tag);
            } else if (effectClass == 1) {
                setReverb(0, 0);
            } else if (effectClass == 2) {
                mAns = 0;
            } else if (effectClass == 3) {
                setTune(0, false);
            }
        }
        mParams.clear();
    }

    /** SabineEffectReset_ex: everything flat. */
    void resetAll() {
        mParams.clear();
        mBands.clear();
        mEqPreset = null;
        mAns = 0;
        setTune(0, false);
        setReverb(0, 0);
    }

    void setAns(float level) {
        mAns = clamp(level);
    }

    void setPeak(int band, float frequency, float q, float gain) {
        mBands.put(band, new Filter(Filter.PEAK, frequency, q > 0 ? q : 1.0f, gain));
    }

    /** Low shelf below 1 kHz, high shelf from 1 kHz on. */
    void setShelving(int band, float frequency, float gain) {
        mBands.put(band, new Filter(frequency < 1000 ? Filter.LOW_SHELF : Filter.HIGH_SHELF, frequency, 0.707f, gain));
    }

    /** High pass (low cut) below 1 kHz, low pass (high cut) from 1 kHz on; onOff 0 removes it. */
    void setFilter(int band, float frequency, int onOff) {
        if (onOff == 0) {
            mBands.remove(band);
        } else {
            mBands.put(band, new Filter(frequency < 1000 ? Filter.HIGH_PASS : Filter.LOW_PASS, frequency, 0.707f, 0));
        }
    }

    /** type 0 off, 1..4 room sizes; gain the wet level (0..1). */
    void setReverbType(int type, float gain) {
        float room = type <= 0 ? 0 : Math.min(1f, type / 4f);
        setReverb(room, type <= 0 ? 0 : clamp(gain));
    }

    boolean isFlat() {
        return mAns == 0 && mBands.isEmpty() && mEqPreset == null && mPitch == null && mReverb == null;
    }

    /**
     * Processes the voice in place (interleaved, channels 1 or 2, at rate).
     */
    void process(float[] pcm, int channels, int rate) {
        if (isFlat() || pcm.length == 0) {
            return;
        }
        if (mAns > 0) {
            gate(pcm);
        }
        for (Filter filter : mBands.values()) {
            filter.process(pcm, channels, rate);
        }
        if (mEqPreset != null) {
            mEqPreset.process(pcm, channels, rate);
        }
        if (mPitch != null) {
            mPitch.process(pcm, channels, Math.pow(2, mTune / 12.0));
        }
        if (mReverb != null) {
            mReverb.process(pcm, channels, rate, mRoom, mWet);
        }
    }

    private void setReverb(float room, float wet) {
        mRoom = room;
        mWet = wet;
        if (room <= 0 || wet <= 0) {
            mReverb = null;
        } else if (mReverb == null) {
            mReverb = new Reverb();
        }
    }

    /**
     * A frame quieter than the threshold of the level is attenuated by the level.
     */
    private void gate(float[] pcm) {
        double sum = 0;
        for (float v : pcm) {
            sum += v * v;
        }
        double rms = Math.sqrt(sum / pcm.length);
        if (rms < 100 + 1900 * mAns) {
            float gain = 1 - mAns;
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] *= gain;
            }
        }
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * A biquad (RBJ cookbook), coefficients made for the rate it runs at.
     */
    private static final class Filter {
        static final int PEAK = 0;
        static final int LOW_SHELF = 1;
        static final int HIGH_SHELF = 2;
        static final int HIGH_PASS = 3;
        static final int LOW_PASS = 4;

        final int kind;
        final float frequency;
        final float q;
        final float gain;
        private int mRate;
        private double b0, b1, b2, a1, a2;
        private final double[] x1 = new double[2];
        private final double[] x2 = new double[2];
        private final double[] y1 = new double[2];
        private final double[] y2 = new double[2];

        Filter(int kind, float frequency, float q, float gain) {
            this.kind = kind;
            this.frequency = frequency;
            this.q = q;
            this.gain = gain;
        }

        private void design(int rate) {
            mRate = rate;
            double f = Math.min(frequency, rate * 0.45);
            double w = 2 * Math.PI * f / rate;
            double cos = Math.cos(w);
            double alpha = Math.sin(w) / (2 * q);
            double a = Math.pow(10, gain / 40.0);
            double n0, n1, n2, d0, d1, d2;
            if (kind == PEAK) {
                n0 = 1 + alpha * a;
                n1 = -2 * cos;
                n2 = 1 - alpha * a;
                d0 = 1 + alpha / a;
                d1 = -2 * cos;
                d2 = 1 - alpha / a;
            } else if (kind == LOW_SHELF || kind == HIGH_SHELF) {
                double s = 2 * Math.sqrt(a) * alpha;
                double sign = kind == LOW_SHELF ? 1 : -1;
                n0 = a * ((a + 1) - sign * (a - 1) * cos + s);
                n1 = sign * 2 * a * ((a - 1) - sign * (a + 1) * cos);
                n2 = a * ((a + 1) - sign * (a - 1) * cos - s);
                d0 = (a + 1) + sign * (a - 1) * cos + s;
                d1 = -sign * 2 * ((a - 1) + sign * (a + 1) * cos);
                d2 = (a + 1) + sign * (a - 1) * cos - s;
            } else if (kind == HIGH_PASS) {
                n0 = (1 + cos) / 2;
                n1 = -(1 + cos);
                n2 = (1 + cos) / 2;
                d0 = 1 + alpha;
                d1 = -2 * cos;
                d2 = 1 - alpha;
            } else {
                n0 = (1 - cos) / 2;
                n1 = 1 - cos;
                n2 = (1 - cos) / 2;
                d0 = 1 + alpha;
                d1 = -2 * cos;
                d2 = 1 - alpha;
            }
            b0 = n0 / d0;
            b1 = n1 / d0;
            b2 = n2 / d0;
            a1 = d1 / d0;
            a2 = d2 / d0;
        }

        void process(float[] pcm, int channels, int rate) {
            if (rate != mRate) {
                design(rate);
            }
            for (int i = 0; i < pcm.length; i++) {
                int c = i % channels;
                double x = pcm[i];
                double y = b0 * x + b1 * x1[c] + b2 * x2[c] - a1 * y1[c] - a2 * y2[c];
                x2[c] = x1[c];
                x1[c] = x;
                y2[c] = y1[c];
                y1[c] = y;
                pcm[i] = (float) y;
            }
        }
    }

    /**
     * Pitch shift by two read heads sweeping a delay line, cross-faded.
     */
    private static final class Pitch {
        private static final int WINDOW = 2048;
        private final float[][] mDelay = new float[2][WINDOW];
        private final double[] mOffset = new double[2];
        private int mWrite;

        void process(float[] pcm, int channels, double ratio) {
            int frames = pcm.length / channels;
            for (int f = 0; f < frames; f++) {
                for (int c = 0; c < channels && c < 2; c++) {
                    float[] line = mDelay[c];
                    line[mWrite] = pcm[f * channels + c];
                    double d1 = mOffset[c];
                    double d2 = (d1 + WINDOW / 2.0) % WINDOW;
                    float s1 = tap(line, mWrite - d1);
                    float s2 = tap(line, mWrite - d2);
                    double w1 = 1 - Math.abs(d1 - WINDOW / 2.0) / (WINDOW / 2.0);
                    pcm[f * channels + c] = (float) (s1 * w1 + s2 * (1 - w1));
                    double next = d1 + (1 - ratio);
                    mOffset[c] = ((next % WINDOW) + WINDOW) % WINDOW;
                }
                mWrite = (mWrite + 1) % WINDOW;
            }
        }

        private static float tap(float[] line, double at) {
            double p = ((at % WINDOW) + WINDOW) % WINDOW;
            int i = (int) p;
            double t = p - i;
            return (float) (line[i] * (1 - t) + line[(i + 1) % WINDOW] * t);
        }
    }

    /**
     * Schroeder reverb: four parallel combs and two allpasses per channel.
     */
    private static final class Reverb {
        private static final float[] COMB_MS = {29.7f, 37.1f, 41.1f, 43.7f};
        private static final float[] ALLPASS_MS = {5.0f, 1.7f};
        private int mRate;
        private float[][][] mComb;
        private float[][][] mAllpass;
        private int[][] mCombAt;
        private int[][] mAllpassAt;

        private void make(int rate) {
            mRate = rate;
            mComb = new float[2][COMB_MS.length][];
            mAllpass = new float[2][ALLPASS_MS.length][];
            mCombAt = new int[2][COMB_MS.length];
            mAllpassAt = new int[2][ALLPASS_MS.length];
            for (int c = 0; c < 2; c++) {
                for (int i = 0; i < COMB_MS.length; i++) {
                    mComb[c][i] = new float[Math.max(1, (int) (COMB_MS[i] * rate / 1000) + c * 23)];
                }
                for (int i = 0; i < ALLPASS_MS.length; i++) {
                    mAllpass[c][i] = new float[Math.max(1, (int) (ALLPASS_MS[i] * rate / 1000))];
                }
            }
        }

        void process(float[] pcm, int channels, int rate, float room, float wet) {
            if (rate != mRate) {
                make(rate);
            }
            float feedback = 0.7f + 0.28f * room;
            for (int i = 0; i < pcm.length; i++) {
                int c = Math.min(i % channels, 1);
                float x = pcm[i];
                float sum = 0;
                for (int k = 0; k < COMB_MS.length; k++) {
                    float[] line = mComb[c][k];
                    int at = mCombAt[c][k];
                    float y = line[at];
                    line[at] = x + y * feedback;
                    mCombAt[c][k] = (at + 1) % line.length;
                    sum += y;
                }
                float y = sum / COMB_MS.length;
                for (int k = 0; k < ALLPASS_MS.length; k++) {
                    float[] line = mAllpass[c][k];
                    int at = mAllpassAt[c][k];
                    float delayed = line[at];
                    float out = -0.7f * y + delayed;
                    line[at] = y + 0.7f * out;
                    mAllpassAt[c][k] = (at + 1) % line.length;
                    y = out;
                }
                pcm[i] = x * (1 - wet) + y * wet;
            }
        }
    }
}
