package com.dorviria.pipline.input;

/**
 * Lets a source hand on at most fps frames a second (15 until set; 0 or less: every frame) of
 * the frames its render pulls. Used on the render thread.
 */
public class FrameRateGate {
    private volatile int mFps = 15;
    private long mNextFrame;

    public void setFps(int fps) {
        mFps = fps;
    }

    /**
     * Whether a frame may go at now (SystemClock.uptimeMillis).
     */
    public boolean pass(long now) {
        if (now < mNextFrame) {
            return false;
        }
        int fps = mFps;
        // Counted from when the frame was due, so ticks that come a little late keep the rate.
        mNextFrame = Math.max(mNextFrame + (fps > 0 ? 1000 / fps : 0), now);
        return true;
    }
}
