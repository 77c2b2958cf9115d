package com.dorviria.pipline;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.immomo.baseutil.SavedFrames;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.logger.PiplineDifinition;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import project.android.imageprocessing.GLRenderer;

/**
 * The pipeline's render thread and its GL context. Every render runs here: each one pulls a frame
 * from its input at the render frame rate and hands it to its targets and codecs. Work that must
 * run on the render thread is queued with runOnDraw under a key (a render key), so a finished
 * render's work can be dropped. Captured sound passes through onAudioFrameAvailable to the
 * running codecs.
 */
public class MomoProcessingPipeline {

    /**
     * Told once the pipeline's GL context exists, on the render thread.
     */
    public interface EglCreateListener {
        void onEglCreated(EGLContext eglContext);
    }

    /**
     * Told about the camera's settings.
     */
    public interface OnCameraSetListener {
    }

    /**
     * Told once a second, on the render thread, how a render and its codecs keep up: the frames
     * rendered in the last second, the mean time (ms) a frame took to render and to hand to the
     * codecs, and the frames the codecs got.
     */
    public interface OnFPSRateListener {
        void onFpsInfoChange(MomoSurfaceRender render, int fps, int renderUse, int codecUse, int codecFps);
    }

    private static final String TAG = PiplineDifinition.PIPELINE_TAG;
    private static final Object DEFAULT_KEY = new Object();

    private final HandlerThread mThread;
    private final Handler mHandler;
    private final List<MomoCodec> mAudioTargets;
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private volatile EglCreateListener mEglCreateListener;
    private volatile boolean mReleased;
    private final List<GLRenderer> mFiltersToDestroy = new CopyOnWriteArrayList<>();

    /**
     * @param audioTargets the running codecs; each captured frame goes to all of them.
     */
    public MomoProcessingPipeline(List<MomoCodec> audioTargets) {
        mAudioTargets = audioTargets;
        mThread = new HandlerThread("MomoProcessingPipeline");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                createEgl();
            }
        });
    }

    private void createEgl() {
        try {
            mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);
            int[] attribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            EGL14.eglChooseConfig(mEglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0);
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    contextAttribs, 0);
            int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
            mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, configs[0], surfaceAttribs, 0);
            EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, context);
            synchronized (this) {
                mEglContext = context;
                notifyAll();
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            PipelineLog.getInstance().e(TAG, "EGL context not created: " + e);
        }
    }

    /**
     * The GL context the renders run in; waits up to a second for the render thread to make it.
     */
    public EGLContext getEGLContext() {
        synchronized (this) {
            long end = System.nanoTime() + 1000000000L;
            while (mEglContext == null && !mReleased && Looper.myLooper() != mThread.getLooper()) {
                long left = (end - System.nanoTime()) / 1000000L;
                if (left <= 0) {
                    break;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return mEglContext;
        }
    }

    /**
     * Told on the render thread once the context exists (the context is made before anything
     * queued here runs).
     */
    public void setEglCreateListener(final EglCreateListener listener) {
        mEglCreateListener = listener;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                EGLContext context = mEglContext;
                if (listener != null && context != null && mEglCreateListener == listener) {
                    listener.onEglCreated(context);
                }
            }
        }, DEFAULT_KEY);
    }

    public Looper getLooper() {
        return mThread.getLooper();
    }

    /**
     * Queues the task on the render thread under the key; tasks run in the order queued.
     */
    public void runOnDraw(Runnable runnable, Object key) {
        if (runnable == null || mReleased) {
            return;
        }
        mHandler.postAtTime(runnable, key != null ? key : DEFAULT_KEY, SystemClock.uptimeMillis());
    }

    /**
     * Drops the queued tasks of the key.
     */
    public void removeDrawTasks(Object key) {
        if (key != null) {
            mHandler.removeCallbacksAndMessages(key);
        }
    }

    /**
     * Starts pulling frames through the render at its frame rate, timed by SystemClock.uptimeMillis
     * (under Robolectric: advance the clock, then idle this pipeline's looper).
     */
    public void startRender(final MomoSurfaceRender render) {
        runOnDraw(new Runnable() {
            private long mNext;

            @Override
            public void run() {
                if (mReleased || render.isFinished()) {
                    return;
                }
                long now = SystemClock.uptimeMillis();
                render.renderFrame();
                int fps = render.getRenderFps();
                long period = fps > 0 ? 1000 / fps : 50;
                // Frames keep their rate: a late frame is followed by the ones missed, but never
                // more than a second of them.
                mNext = mNext == 0 || now - mNext > 1000 ? now + period : mNext + period;
                mHandler.postAtTime(this, render.getRenderKey(), mNext);
            }
        }, render.getRenderKey());
    }

    /**
     * Hands a captured sound frame to every running codec and returns it.
     */
    public SavedFrames onAudioFrameAvailable(SavedFrames frames) {
        if (frames == null) {
            return null;
        }
        for (MomoCodec codec : mAudioTargets) {
            codec.writeAudioSample(frames);
        }
        return frames;
    }

    /**
     * The filter is destroyed on the render thread at release, while the GL context is current.
     */
    public void addFilterToDestroy(GLRenderer filter) {
        if (filter != null) {
            mFiltersToDestroy.add(filter);
        }
    }

    /**
     * Ends the render thread once the queued work has run: destroys the filters given to
     * addFilterToDestroy and drops the GL context.
     */
    public void release() {
        if (mReleased) {
            return;
        }
        mReleased = true;
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GLRenderer filter : mFiltersToDestroy) {
                    filter.destroy();
                }
                try {
                    if (mEglDisplay != null) {
                        EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                                EGL14.EGL_NO_CONTEXT);
                    }
                } catch (RuntimeException ignored) {
                }
            }
        });
        mThread.quitSafely();
        synchronized (this) {
            notifyAll();
        }
    }
}
