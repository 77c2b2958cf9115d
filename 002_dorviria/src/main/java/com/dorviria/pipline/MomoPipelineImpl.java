/*
 * Keeps the pipeline's bookkeeping: the render of each source, the codecs and where they stand,
 * the sound source, and the merge filter fed by the root render, with GL work handed to
 * MomoProcessingPipeline. A codec moves through lists: attach puts it in the attached and pending
 * lists, startCodec moves it to running and posts RECORD_PREPARED, stopCodec takes it out of
 * running and posts RECORD_STOP, and detach clears it from every list, map and its render. Calls
 * that change this state are synchronized on the instance and the collections are concurrent, so
 * lookups such as getRootRender need no lock. After release, adding sources or codecs and starting
 * codecs return early.
 */
package com.dorviria.pipline;

import android.graphics.Bitmap;

import com.immomo.baseutil.SavedFrames;
import com.immomo.baseutil.SimpleMediaLogsUpload;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.MomoInterface.logger.IMomoPipelineWatcher;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.MomoPipelineWatcherBase;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.logger.PiplineDifinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import project.android.imageprocessing.GLRenderer;
import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

/**
 * The pipeline. Each source input added gets its own render; the first one is the main input and
 * its render the root render, which also feeds the merge filter. Codecs are attached to the
 * render of an input and, once started, get its frames (those of the root render the merged
 * picture) and the captured sound. Codec events come
 * back through the event handler to the info, error and record-state listeners (and the
 * watchers) on the main thread; starting and stopping a codec is reported as record-state events.
 * Each codec has a watcher, made by createWatcher.
 */
public class MomoPipelineImpl implements MomoPipeline {
    private static final String TAG = PiplineDifinition.PIPELINE_TAG;

    protected MRRecordParameters mRecordParameters;
    protected MomoProcessingPipeline mProcessingPipeline;
    protected IAudioCodecInput mAudioInput;
    /**
     * Every attached codec, whether pending, running or stopped, until detach. JoinRoom,
     * LeaveRoom, release and setSimpleMediaLogsUpload walk this list.
     */
    protected final List<MomoCodec> mCodecFilterList = new CopyOnWriteArrayList<>();
    /**
     * Keyed by watcherId of the codec, so codecs that are equal by equals still get separate
     * watchers.
     */
    protected final Map<String, IMomoPipelineWatcher> mWatcherMap = new ConcurrentHashMap<>();
    protected MergeManagerFilter mergeManagerFilter;

    /**
     * Its listeners run on the main looper. startCodec and stopCodec post the record-state events
     * through it as well.
     */
    private final MomoEventHandler mEventHandler = new MomoEventHandler();
    /**
     * One render per source input. A finished render stays in the map until addSourceRenderer
     * replaces it.
     */
    private final Map<ISourceInput, MomoSurfaceRender> mRenders = new ConcurrentHashMap<>();
    /** Codecs that run: they get the frames of their render and the sound. */
    private final List<MomoCodec> mRunningCodecs = new CopyOnWriteArrayList<>();
    /** Attached codecs waiting for the next start of their input. */
    private final List<MomoCodec> mPendingCodecs = new CopyOnWriteArrayList<>();
    /**
     * The parameters each codec is started with; attach stores mRecordParameters when given none.
     */
    private final Map<MomoCodec, MRRecordParameters> mCodecParameters = new ConcurrentHashMap<>();
    /**
     * The render each codec is attached to. startPendingCodecs uses it to pick the pending codecs
     * that belong to the input being started.
     */
    private final Map<MomoCodec, MomoSurfaceRender> mCodecRenders = new ConcurrentHashMap<>();
    /**
     * The main input; the root render is looked up through it. It changes only when
     * addSourceRenderer finds no live root render.
     */
    private volatile ISourceInput mRootInput;
    private volatile BasicFilter mSelectFilter;
    private volatile boolean mIsStart;
    private volatile boolean mReleased;
    /**
     * Starts at 1 and grows with each render made under the instance lock. The key is what
     * runOnDraw calls pass to reach that render's drawing.
     */
    private int mNextRenderKey = 1;
    private int mWatchTime = MomoPipelineWatcherBase.DEFAULT_WATCH_TIME;
    private int mWatchCount;
    /**
     * Stored with the two fields below so codecs attached later get the same log upload settings
     * in attach.
     */
    private int mLogPeriod;
    private int mLogSpecific;
    private SimpleMediaLogsUpload mSimpleMediaLogsUpload;
    private IAudioCodecInput.AudioFrameAvailabelCallback mAudioRecordListener;

    /**
     * The processing pipeline is given the running-codec list itself, so codecs added to it or
     * removed from it are seen there without another call. The merge filter is sized to the visual
     * size of the initial parameters; resetMergeFilter can resize it later.
     */
    public MomoPipelineImpl(MRRecordParameters parameters) {
        mRecordParameters = parameters;
        mProcessingPipeline = new MomoProcessingPipeline(mRunningCodecs);
        mergeManagerFilter = new MergeManagerFilter();
        mergeManagerFilter.setRenderSize(parameters.visualWidth, parameters.visualHeight);
    }

    /**
     * Makes the watcher of a codec; the id names the codec.
     */
    protected IMomoPipelineWatcher createWatcher(String id) {
        // The watcher is registered as error, record-state and info listener on the event handler,
        // so it hears the events of every codec; detach takes it off again after the events
        // already queued.
        MomoPipelineWatcherBase watcher = new MomoPipelineWatcherBase(id);
        addOnErrorListener(watcher);
        addRecordStateListener(watcher);
        addOnInfoListener(watcher);
        return watcher;
    }

    private static String watcherId(MomoCodec codec) {
        // Uses the identity hash, so the id does not depend on the codec's equals or hashCode.
        return String.valueOf(System.identityHashCode(codec));
    }

    private IMomoPipelineWatcher watcherOf(MomoCodec codec) {
        String id = watcherId(codec);
        IMomoPipelineWatcher watcher = mWatcherMap.get(id);
        // Made on first use with the current watch time and count, so values set before the codec
        // was attached still reach it.
        if (watcher == null) {
            watcher = createWatcher(id);
            watcher.setWatchTime(mWatchTime);
            watcher.setWatchCount(mWatchCount);
            mWatcherMap.put(id, watcher);
        }
        return watcher;
    }

    /**
     * An input whose render was finished gets a new one; while the main input's render is
     * finished, the next input added becomes the main input.
     */
    @Override
    public synchronized void addSourceRenderer(ISourceInput input) {
        if (input == null || mReleased) {
            return;
        }
        MomoSurfaceRender existing = mRenders.get(input);
        // A live render is kept, so adding the same input twice does nothing.
        if (existing != null && !existing.isFinished()) {
            return;
        }
        // Render and codec rates come from the pipeline's initial parameters, not from any
        // codec's.
        MomoSurfaceRender render = new MomoSurfaceRender(input, mProcessingPipeline, mNextRenderKey++,
                mRecordParameters.mRenderRate, mRecordParameters.mCodecRate);
        // Read before the new render is stored, so when the main input is re-added after its
        // render finished, root is still that finished render and is unwired below.
        MomoSurfaceRender root = getRootRender();
        mRenders.put(input, render);
        // Example: the first input A gets key 1 and becomes the main input because root is null; a
        // second input B gets key 2 and stays a plain render while A's render lives.
        if (root == null || root.isFinished()) {
            if (root != null) {
                // The finished root stops feeding the merge filter and the select filter stops
                // feeding it, so only the new root is wired.
                root.removeTarget(mergeManagerFilter);
                if (mSelectFilter != null) {
                    mSelectFilter.removeTarget(root);
                }
            }
            mRootInput = input;
            // Only the root render feeds the merge filter, and it is handed the filter through
            // setMerge as well.
            render.addTarget(mergeManagerFilter);
            render.setMerge(mergeManagerFilter);
            if (mSelectFilter != null) {
                mSelectFilter.addTarget(render);
            }
        }
        // Only sources that are GL renderers are wired here; any other input gets a render that
        // this method connects to nothing.
        if (input instanceof GLTextureOutputRenderer) {
            GLTextureOutputRenderer source = (GLTextureOutputRenderer) input;
            // The main input goes through the select filter when one is set, and that filter feeds
            // the root render; every other input feeds its own render directly.
            if (input == mRootInput && mSelectFilter != null) {
                source.addTarget(mSelectFilter);
            } else {
                source.addTarget(render);
            }
        }
        PipelineLog.getInstance().d(TAG, "addSourceRenderer " + input.getClass().getSimpleName()
                + " key " + render.getRenderKey());
    }

    @Override
    public void prepare(ISourceInput input) {
        MomoSurfaceRender render = getRenderByInput(input);
        // A finished render is not restarted; addSourceRenderer must make a new one first.
        if (render != null && !render.isFinished()) {
            mProcessingPipeline.startRender(render);
        }
    }

    @Override
    public MomoSurfaceRender getRenderByInput(ISourceInput input) {
        return input == null ? null : mRenders.get(input);
    }

    @Override
    public MomoSurfaceRender getRootRender() {
        // Read once into a local so the null check and the lookup see the same input.
        ISourceInput root = mRootInput;
        return root == null ? null : mRenders.get(root);
    }

    private void attach(ISourceInput input, MomoCodec codec, MRRecordParameters parameters) {
        MomoSurfaceRender render = getRenderByInput(input);
        if (render == null && input != null) {
            // An input nobody added (e.g. the empty input of an audio-only push) gets its render
            // here.
            addSourceRenderer(input);
            prepare(input);
            render = getRenderByInput(input);
        }
        // A null input, or one addSourceRenderer did not add, puts the codec on the root render;
        // with no root render either, the codec is attached to no render.
        if (render == null) {
            render = getRootRender();
        }
        MomoSurfaceRender old = mCodecRenders.get(codec);
        // Moving a codec to another render takes it off the old one first, so it is not fed by
        // both.
        if (old != null && old != render) {
            old.removeCodec(codec);
        }
        if (render != null) {
            render.addCodec(codec);
            mCodecRenders.put(codec, render);
        }
        // Null parameters store the pipeline's own; a later attach overwrites what was stored.
        mCodecParameters.put(codec, parameters != null ? parameters : mRecordParameters);
        if (!mCodecFilterList.contains(codec)) {
            mCodecFilterList.add(codec);
        }
        // A running codec stays running instead of being queued again, and a pending one is not
        // queued twice.
        if (!mPendingCodecs.contains(codec) && !mRunningCodecs.contains(codec)) {
            mPendingCodecs.add(codec);
        }
        codec.setWatcher(watcherOf(codec));
        if (codec instanceof MediaBaseCodecFilter) {
            ((MediaBaseCodecFilter) codec).setManager(this);
        }
        // Codecs attached after setSimpleMediaLogsUpload get the stored settings here.
        if (mSimpleMediaLogsUpload != null) {
            codec.setSimpleMediaLogsUpload(mLogPeriod, mLogSpecific, mSimpleMediaLogsUpload);
        }
    }

    private void detach(MomoCodec codec) {
        // Undoes what attach and startCodec recorded for the codec but does not stop it;
        // stopRecord and release call stopCodec first.
        MomoSurfaceRender render = mCodecRenders.remove(codec);
        if (render != null) {
            render.removeCodec(codec);
        }
        mCodecFilterList.remove(codec);
        mPendingCodecs.remove(codec);
        mRunningCodecs.remove(codec);
        mCodecParameters.remove(codec);
        // Once removed, a later watcherOf for this codec makes a fresh watcher.
        final IMomoPipelineWatcher watcher = mWatcherMap.remove(watcherId(codec));
        if (watcher != null) {
            watcher.stopWatch();
            // After the events already posted, so the watcher still hears them.
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventHandler.removeListeners(watcher);
                }
            });
        }
    }

    @Override
    public synchronized void addMediaCodecFilter(ISourceInput input, MomoCodec codec, MRRecordParameters parameters) {
        if (codec == null || mReleased) {
            return;
        }
        // Unlike appendCodecFilter, the codec only waits in the pending list until startRecord or
        // startRecordWithNotJoinRoom for its input.
        attach(input, codec, parameters);
    }

    @Override
    public void appendCodecFilter(MomoCodec codec, MRRecordParameters parameters) {
        // Targets the main input; with no main input yet the codec ends up attached to no render.
        appendCodecFilter(mRootInput, codec, parameters);
    }

    @Override
    public synchronized void appendCodecFilter(ISourceInput input, MomoCodec codec, MRRecordParameters parameters) {
        if (codec == null || mReleased) {
            return;
        }
        attach(input, codec, parameters);
        // Once the pipeline has started, an appended codec starts at once and joins its room.
        if (mIsStart) {
            startCodec(codec, false);
        }
    }

    @Override
    public void resetCodec(final MomoCodec codec, final MRRecordParameters parameters) {
        final MomoSurfaceRender render = mCodecRenders.get(codec);
        // Only codecs attached to a render can be reset.
        if (codec == null || render == null) {
            return;
        }
        // Stored now so a later start uses them. The reset itself runs on the render's draw queue,
        // the codec first and then the render.
        if (parameters != null) {
            mCodecParameters.put(codec, parameters);
        }
        mProcessingPipeline.runOnDraw(new Runnable() {
            @Override
            public void run() {
                codec.resetCodec(render, parameters);
                render.resetCodec(codec);
            }
        }, render.getRenderKey());
    }

    /**
     * Starts a pending codec; it gets frames and sound from now on.
     */
    private void startCodec(MomoCodec codec, boolean notJoinRoom) {
        // Only pending codecs start, so a running or detached codec is ignored and repeated starts
        // do nothing.
        if (!mPendingCodecs.remove(codec)) {
            return;
        }
        MRRecordParameters parameters = mCodecParameters.get(codec);
        if (parameters == null) {
            parameters = mRecordParameters;
        }
        MomoSurfaceRender render = mCodecRenders.get(codec);
        PipelineLog.getInstance().d(TAG, "start codec " + codec.getClass().getSimpleName()
                + (notJoinRoom ? " without joining" : ""));
        if (notJoinRoom) {
            // Both start calls get the processing pipeline's EGL context.
            codec.startRecordWithNotJoinRoom(parameters, mProcessingPipeline.getEGLContext());
        } else {
            codec.startRecord(parameters, mProcessingPipeline.getEGLContext());
        }
        // Added to the running list only after the start call returns.
        mRunningCodecs.add(codec);
        if (render != null) {
            render.setCodecRunning(codec, true);
        }
        // Watching starts even for a codec left in WAIT.
        watcherOf(codec).startWatch(codec);
        // A codec whose start failed has reported its error and waits; it is not prepared.
        if (codec.getPlayState() != MomoCodec.MomoCodecState.WAIT) {
            mEventHandler.getPostEvent().postEventFromNative(MomoEventHandler.RECORD_PREPARED, 0, 0, codec);
        }
    }

    /**
     * Stops a running codec; it gets no more frames or sound.
     */
    private boolean stopCodec(MomoCodec codec, boolean notLeaveRoom) {
        // False for a codec that is not running; stopRecord uses that to decide whether to stop
        // the codec itself.
        if (!mRunningCodecs.remove(codec)) {
            return false;
        }
        MomoSurfaceRender render = mCodecRenders.get(codec);
        if (render != null) {
            // Out of the running list and marked not running on its render before the codec's own
            // stop call.
            render.setCodecRunning(codec, false);
        }
        PipelineLog.getInstance().d(TAG, "stop codec " + codec.getClass().getSimpleName()
                + (notLeaveRoom ? " staying in the room" : ""));
        if (notLeaveRoom) {
            codec.stopRecordWithNotLeaveRoom();
        } else {
            codec.stopRecord();
        }
        // Uses get rather than watcherOf so stopping makes no watcher; the watcher stays in the
        // map until detach.
        IMomoPipelineWatcher watcher = mWatcherMap.get(watcherId(codec));
        if (watcher != null) {
            watcher.stopWatch();
        }
        // Posted for both kinds of stop, including one that stays in the room.
        mEventHandler.getPostEvent().postEventFromNative(MomoEventHandler.RECORD_STOP, 0, 0, codec);
        return true;
    }

    /**
     * Starts the pending codecs of the input's render (the root render when it has none).
     */
    private void startPendingCodecs(ISourceInput input, boolean notJoinRoom) {
        if (mReleased) {
            return;
        }
        // Set even when nothing was pending, so codecs appended afterwards start at once.
        mIsStart = true;
        MomoSurfaceRender render = getRenderByInput(input);
        if (render == null) {
            render = getRootRender();
        }
        for (MomoCodec codec : mPendingCodecs) {
            // Example: codec X on B's render stays pending for startRecord(A); a codec with no
            // render starts with whichever input is started.
            if (mCodecRenders.get(codec) == render || !mCodecRenders.containsKey(codec)) {
                startCodec(codec, notJoinRoom);
            }
        }
    }

    @Override
    public synchronized void startRecord(ISourceInput input) {
        startPendingCodecs(input, false);
    }

    @Override
    public synchronized void startRecordWithNotJoinRoom(ISourceInput input) {
        startPendingCodecs(input, true);
    }

    /**
     * A codec that was stopped without leaving its room leaves it now.
     */
    @Override
    public synchronized void stopRecord(MomoCodec codec) {
        if (codec == null) {
            return;
        }
        // A codec stopped earlier with stopRecordWithNotLeaveRoom is attached, not pending and not
        // running, so it gets a full stopRecord here to leave its room; a codec that never started
        // gets no stop call.
        if (!stopCodec(codec, false) && mCodecFilterList.contains(codec) && !mPendingCodecs.contains(codec)) {
            codec.stopRecord();
        }
        // Detached in every case, so the codec must be attached again to start anew.
        detach(codec);
    }

    @Override
    public synchronized void stopRecordWithNotLeaveRoom(MomoCodec codec) {
        if (codec != null) {
            // The codec stays attached but is neither pending nor running, so startRecord does not
            // restart it until it is attached again.
            stopCodec(codec, true);
        }
    }

    @Override
    public synchronized void JoinRoom(String channel, int uid) {
        // Every attached codec joins, whether pending, running or stopped.
        for (MomoCodec codec : mCodecFilterList) {
            codec.JoinRoom(channel, uid);
        }
    }

    /**
     * Every attached codec leaves its room; the ones already stopped are detached.
     */
    @Override
    public synchronized void LeaveRoom() {
        for (MomoCodec codec : mCodecFilterList) {
            codec.LeaveRoom();
            // The copy-on-write list iterates over a snapshot, so detach can remove codecs during
            // the loop.
            if (!mRunningCodecs.contains(codec) && !mPendingCodecs.contains(codec)) {
                detach(codec);
            }
        }
    }

    @Override
    public boolean getIsStart() {
        return mIsStart;
    }

    @Override
    public synchronized void setSourceSound(IAudioCodecInput input) {
        // Setting the same source again does nothing; a replaced source is stopped and unhooked
        // first.
        if (input == mAudioInput) {
            return;
        }
        boolean wasRunning = false;
        if (mAudioInput != null) {
            // Whether the old source was capturing decides whether the new one is started; with no
            // old source the new one is not started here.
            wasRunning = mAudioInput.getIsStart();
            mAudioInput.stopAudioRecord();
            mAudioInput.setOnFrameAvailabelCallback(null);
        }
        mAudioInput = input;
        if (input == null) {
            return;
        }
        input.setOnFrameAvailabelCallback(new IAudioCodecInput.AudioFrameAvailabelCallback() {
            @Override
            public SavedFrames onAudioFrameAvailable(SavedFrames frames) {
                // Read once per frame. The listener only sees the frame, since its return value is
                // dropped and the processing pipeline's result goes back to the source.
                IAudioCodecInput.AudioFrameAvailabelCallback listener = mAudioRecordListener;
                if (listener != null) {
                    listener.onAudioFrameAvailable(frames);
                }
                return mProcessingPipeline.onAudioFrameAvailable(frames);
            }
        });
        if (wasRunning) {
            input.startAudioRecord();
        }
    }

    @Override
    public void setAudioRecordListener(IAudioCodecInput.AudioFrameAvailabelCallback callback) {
        mAudioRecordListener = callback;
    }

    @Override
    public void resetMergeFilter(final MRRecordParameters parameters) {
        if (parameters == null || mergeManagerFilter == null) {
            return;
        }
        MomoSurfaceRender root = getRootRender();
        Runnable reset = new Runnable() {
            @Override
            public void run() {
                mergeManagerFilter.setRenderSize(parameters.visualWidth, parameters.visualHeight);
                mergeManagerFilter.reInitialize();
            }
        };
        // Without a root render the reset runs on the calling thread; otherwise it is queued on
        // the draw of the root render, which feeds the merge filter.
        if (root == null) {
            reset.run();
        } else {
            mProcessingPipeline.runOnDraw(reset, root.getRenderKey());
        }
    }

    @Override
    public void mergeInput(ISourceInput input, String position, int width, int height, int zOrder, int topOffset) {
        MomoSurfaceRender render = getRenderByInput(input);
        // Only non-root renders are merged, since the main input's render is the base picture; an
        // unknown input does nothing.
        if (render != null && render != getRootRender()) {
            mergeManagerFilter.merge(render, position, width, height, zOrder, topOffset);
        }
    }

    @Override
    public void setMergePosition(ISourceInput input, String ratio, float centerX, float centerY, float width,
                                 float height, float scale, int degree, int cropOffsetX, int cropOffsetY) {
        // An unmerged or unknown input has no layer and is ignored. Width and height here replace
        // the values given at merge.
        MergeManagerFilter.Layer layer = mergeManagerFilter.getLayer(getRenderByInput(input));
        if (layer != null) {
            layer.ratio = ratio;
            layer.centerX = centerX;
            layer.centerY = centerY;
            layer.width = width;
            layer.height = height;
            layer.scale = scale;
            layer.degree = degree;
            layer.cropOffsetX = cropOffsetX;
            layer.cropOffsetY = cropOffsetY;
        }
    }

    @Override
    public void removeMerge(ISourceInput input) {
        MomoSurfaceRender render = getRenderByInput(input);
        if (render != null) {
            // The merge filter takes itself off the render's targets, so its frames stop reaching
            // the picture.
            mergeManagerFilter.remove(render);
        }
    }

    @Override
    public void setMergeBackground(Bitmap background) {
        mergeManagerFilter.setBackground(background);
    }

    @Override
    public void addFilterToDestroy(GLRenderer filter, String name) {
        // The name is only logged; the filter is handed to the processing pipeline to be destroyed
        // at release.
        mProcessingPipeline.addFilterToDestroy(filter);
        PipelineLog.getInstance().d(TAG, "destroyed at release: " + name);
    }

    /**
     * Puts the filter between the main input and the root render, replacing the one set before;
     * null takes it out again.
     */
    @Override
    public synchronized void setSelectFilter(BasicFilter filter) {
        BasicFilter old = mSelectFilter;
        // Setting the same filter again, or null twice, does nothing.
        if (old == filter) {
            return;
        }
        mSelectFilter = filter;
        MomoSurfaceRender root = getRootRender();
        // With no root render, or a main input that is not a GL renderer, the filter is only
        // stored; addSourceRenderer wires it when a root is made.
        if (root == null || !(mRootInput instanceof GLTextureOutputRenderer)) {
            return;
        }
        GLTextureOutputRenderer source = (GLTextureOutputRenderer) mRootInput;
        // Example: switching from filter F to G unwires source to F and F to root, then wires G to
        // root before source to G.
        if (old != null) {
            source.removeTarget(old);
            old.removeTarget(root);
        } else {
            // Without an old filter the source fed the root directly, so that edge is removed.
            source.removeTarget(root);
        }
        if (filter != null) {
            filter.addTarget(root);
            source.addTarget(filter);
        } else {
            source.addTarget(root);
        }
    }

    @Override
    public void releaseCameraFrame(ISourceInput input) {
        final MomoSurfaceRender render = getRenderByInput(input);
        if (render == null) {
            return;
        }
        // Queued on that render's own draw by its render key.
        mProcessingPipeline.runOnDraw(new Runnable() {
            @Override
            public void run() {
                render.releaseFrame();
            }
        }, render.getRenderKey());
    }

    @Override
    public MomoEventHandler.IMomoPostEvent getPostEvent() {
        return mEventHandler.getPostEvent();
    }

    public void addOnInfoListener(MomoEventHandler.OnInfoListener listener) {
        mEventHandler.addOnInfoListener(listener);
    }

    public void addOnErrorListener(MomoEventHandler.OnErrorListener listener) {
        mEventHandler.addOnErrorListener(listener);
    }

    public void addRecordStateListener(MomoEventHandler.OnRecordStateListener listener) {
        mEventHandler.addRecordStateListener(listener);
    }

    @Override
    public void setEglCreateListener(MomoProcessingPipeline.EglCreateListener listener) {
        mProcessingPipeline.setEglCreateListener(listener);
    }

    @Override
    public void setLogStringInterface(MomoPipelineWatcherBase.LogStringCallback callback, MomoCodec codec) {
        if (codec != null) {
            // Makes the codec's watcher if needed, so the callback can be set before the codec is
            // attached; attach then reuses that watcher.
            watcherOf(codec).setLogStringCallback(callback);
        }
    }

    @Override
    public synchronized void setSimpleMediaLogsUpload(int period, int specific, SimpleMediaLogsUpload upload) {
        mLogPeriod = period;
        mLogSpecific = specific;
        mSimpleMediaLogsUpload = upload;
        // Applies to every attached codec now; attach applies the stored values to codecs attached
        // later.
        for (MomoCodec codec : mCodecFilterList) {
            codec.setSimpleMediaLogsUpload(period, specific, upload);
        }
    }

    @Override
    public synchronized void setWatchTime(int time) {
        mWatchTime = time;
        // Updates existing watchers; watcherOf gives new ones the stored value.
        for (IMomoPipelineWatcher watcher : mWatcherMap.values()) {
            watcher.setWatchTime(time);
        }
    }

    @Override
    public synchronized void setWatchCount(int count) {
        mWatchCount = count;
        for (IMomoPipelineWatcher watcher : mWatcherMap.values()) {
            watcher.setWatchCount(count);
        }
    }

    @Override
    public long getWatchTime() {
        return mWatchTime;
    }

    /**
     * Stops every running codec, ends the renders and the render thread and lets the sound source
     * go. Events already posted still reach the listeners.
     */
    @Override
    public synchronized void release() {
        if (mReleased) {
            return;
        }
        // Running codecs are stopped with RECORD_STOP and then detached; a codec stopped earlier
        // without leaving its room is only detached, with no stopRecord call.
        for (MomoCodec codec : mCodecFilterList) {
            stopCodec(codec, false);
            detach(codec);
        }
        // Renders are finished but stay in the map; once mReleased is set, addSourceRenderer
        // accepts no more inputs.
        for (MomoSurfaceRender render : mRenders.values()) {
            render.finishRender();
        }
        if (mAudioInput != null) {
            mAudioInput.stopAudioRecord();
            mAudioInput.setOnFrameAvailabelCallback(null);
            mAudioInput = null;
        }
        // Set after the teardown while holding the lock, so no other synchronized call sees a
        // half-released pipeline.
        mReleased = true;
        mIsStart = false;
        mProcessingPipeline.release();
        PipelineLog.getInstance().d(TAG, "pipeline released");
    }
}
