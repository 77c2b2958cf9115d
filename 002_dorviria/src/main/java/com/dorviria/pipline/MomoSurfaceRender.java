package com.dorviria.pipline;

import android.opengl.EGLContext;
import android.os.SystemClock;

import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;
import project.android.imageprocessing.output.GLTextureInputRenderer;

/**
 * The render of one source input. On the render thread it pulls a frame from its input at the
 * render frame rate; each frame it gets is handed to its targets and, at the codec frame rate, to
 * every running codec attached to it (newTextureReady with the render's texture, or with the
 * merge's output while it feeds the merge as its main picture). Once a second the codecs that are
 * OnFPSRateListeners hear how it keeps up.
 */
public class MomoSurfaceRender extends BasicFilter {

    private final ISourceInput mInput;
    private final MomoProcessingPipeline mProcessingPipeline;
    private final Integer mRenderKey;
    private final List<MomoCodec> mCodecs = new CopyOnWriteArrayList<>();
    private final Map<MomoCodec, Boolean> mRunning = new ConcurrentHashMap<>();
    private final int mRenderFps;
    private volatile int mCodecFps;
    private volatile boolean mFinished;
    private volatile MergeManagerFilter mMerge;
    private int mCodecCredit;
    private long mSecondStart;
    private int mFramesInSecond;
    private int mCodecFramesInSecond;
    private long mRenderCostInSecond;
    private long mCodecCostInSecond;

    public MomoSurfaceRender(ISourceInput input, MomoProcessingPipeline processingPipeline, int renderKey,
                             int renderFps, int codecFps) {
        mInput = input;
        mProcessingPipeline = processingPipeline;
        mRenderKey = renderKey;
        mRenderFps = renderFps;
        mCodecFps = codecFps;
    }

    public ISourceInput getInput() {
        return mInput;
    }

    /**
     * The key its work is queued under with MomoProcessingPipeline.runOnDraw.
     */
    public Object getRenderKey() {
        return mRenderKey;
    }

    public EGLContext getEGLContext() {
        return mProcessingPipeline.getEGLContext();
    }

    public int getRenderFps() {
        return mRenderFps;
    }

    /**
     * The codecs get fps frames a second (of the render's frames); 0 or less gives them every
     * frame.
     */
    public void setCodecFps(int fps) {
        mCodecFps = fps;
        mCodecCredit = 0;
    }

    /**
     * The merge this render feeds as its main picture; its codecs are then handed the merge's output.
     */
    public void setMerge(MergeManagerFilter merge) {
        mMerge = merge;
    }

    public void addCodec(MomoCodec codec) {
        if (codec != null && !mCodecs.contains(codec)) {
            mCodecs.add(codec);
        }
    }

    public void removeCodec(MomoCodec codec) {
        if (codec != null) {
            mCodecs.remove(codec);
            mRunning.remove(codec);
        }
    }

    /**
     * Running codecs get the frames.
     */
    public void setCodecRunning(MomoCodec codec, boolean running) {
        if (codec == null || !mCodecs.contains(codec)) {
            return;
        }
        if (running) {
            mRunning.put(codec, Boolean.TRUE);
        } else {
            mRunning.remove(codec);
        }
    }

    public boolean isCodecRunning(MomoCodec codec) {
        return codec != null && mRunning.containsKey(codec);
    }

    /**
     * Binds the codec again after it was reset: it gets the next frame at once.
     */
    public void resetCodec(MomoCodec codec) {
        if (codec == null) {
            return;
        }
        boolean running = isCodecRunning(codec);
        removeCodec(codec);
        addCodec(codec);
        if (running) {
            setCodecRunning(codec, true);
        }
        mCodecCredit = 0;
    }

    /**
     * Drops the frame it holds; the next one comes from its input.
     */
    public void releaseFrame() {
        texture_in = 0;
        reInitialize();
    }

    /**
     * Pulls a frame from its input. Runs on the render thread.
     */
    public void renderFrame() {
        if (mFinished) {
            return;
        }
        if (mInput instanceof GLTextureOutputRenderer) {
            ((GLTextureOutputRenderer) mInput).onDrawFrame();
        }
    }

    @Override
    public void onDrawFrame() {
        if (mFinished) {
            return;
        }
        long start = SystemClock.uptimeMillis();
        super.onDrawFrame();
        long rendered = SystemClock.uptimeMillis();
        // The codecs get codecFps of every renderFps frames, spread evenly.
        boolean toCodecs = false;
        int codecFps = mCodecFps;
        int renderFps = mRenderFps;
        if (codecFps <= 0 || renderFps <= 0 || codecFps >= renderFps) {
            toCodecs = true;
        } else {
            mCodecCredit += codecFps;
            if (mCodecCredit >= renderFps) {
                mCodecCredit -= renderFps;
                toCodecs = true;
            }
        }
        if (toCodecs && texture_in != 0) {
            MergeManagerFilter merge = mMerge;
            for (MomoCodec codec : mCodecs) {
                if (mRunning.containsKey(codec) && codec instanceof GLTextureInputRenderer) {
                    ((GLTextureInputRenderer) codec).newTextureReady(
                            merge != null ? merge.getTexture() : texture_out, merge != null ? merge : this, true);
                }
            }
            mCodecFramesInSecond++;
        }
        long end = SystemClock.uptimeMillis();
        countFrame(start, rendered, end);
    }

    private void countFrame(long start, long rendered, long end) {
        if (mSecondStart == 0) {
            mSecondStart = start;
        }
        mFramesInSecond++;
        mRenderCostInSecond += rendered - start;
        mCodecCostInSecond += end - rendered;
        if (end - mSecondStart >= 1000) {
            int frames = mFramesInSecond;
            int renderUse = (int) (mRenderCostInSecond / frames);
            int codecUse = (int) (mCodecCostInSecond / frames);
            int codecFrames = mCodecFramesInSecond;
            mSecondStart = end;
            mFramesInSecond = 0;
            mCodecFramesInSecond = 0;
            mRenderCostInSecond = 0;
            mCodecCostInSecond = 0;
            for (MomoCodec codec : mCodecs) {
                if (mRunning.containsKey(codec) && codec instanceof MomoProcessingPipeline.OnFPSRateListener) {
                    ((MomoProcessingPipeline.OnFPSRateListener) codec).onFpsInfoChange(this, frames, renderUse,
                            codecUse, codecFrames);
                }
            }
        }
    }

    public boolean isFinished() {
        return mFinished;
    }

    /**
     * Ends the render: it pulls no more frames and its queued work is dropped.
     */
    public void finishRender() {
        mFinished = true;
        mRunning.clear();
        mProcessingPipeline.removeDrawTasks(mRenderKey);
        if (mInput instanceof GLTextureOutputRenderer) {
            ((GLTextureOutputRenderer) mInput).removeTarget(this);
        }
    }
}
