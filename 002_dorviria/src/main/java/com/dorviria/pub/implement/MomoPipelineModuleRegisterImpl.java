package com.dorviria.pub.implement;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.core.glcore.config.MRConfig;
import com.core.glcore.cv.FaceDetectInterface;
import com.immomo.baseutil.SimpleMediaLogsUpload;
import com.immomo.medialog.MediaCfg;
import com.immomo.medialog.MediaCfgParams;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.MomoInterface.logger.IClientLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.input.CameraInputFilter;
import com.dorviria.pipline.logger.LogListener;
import com.dorviria.pipline.logger.MomoPipelineWatcherBase;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.piplineext.MomoPipelineExt;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplineext.logger.ClientLogger;
import com.dorviria.piplinemomoext.MomoPipelineFactory;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.dorviria.piplinemomoext.input.audio.ISurroundMusicExt;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.implement.input.AudioInputPipeline;
import com.dorviria.pub.implement.input.CameraInputPipline;
import com.dorviria.pub.implement.input.EmptyInputPipline;
import com.dorviria.pub.implement.input.IjkInputPipline;
import com.dorviria.pub.implement.input.ImageInputPipline;
import com.dorviria.pub.implement.input.ScreenInputPipline;
import com.dorviria.pub.implement.pusher.AgoraPusherPipeline;
import com.dorviria.pub.implement.pusher.BasePusherPipline;
import com.dorviria.pub.implement.pusher.MoMoRtcPusherPipeline;
import com.dorviria.pub.implement.pusher.MomoPusherPipeline;
import com.dorviria.pub.implement.pusher.TxPusherPipeline;
import com.dorviria.pub.implement.pusher.WeilaPusherPipeline;
import com.dorviria.pub.momoInterface.input.IAudioInputPipeline;
import com.dorviria.pub.momoInterface.input.ICameraInputPipline;
import com.dorviria.pub.momoInterface.input.IEmptyInputPipline;
import com.dorviria.pub.momoInterface.input.IIjkInputPipline;
import com.dorviria.pub.momoInterface.input.IImageInputPipline;
import com.dorviria.pub.momoInterface.input.IInputPipline;
import com.dorviria.pub.momoInterface.input.IScreenInputPipline;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IMomoPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IPusherPipeline;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import project.android.imageprocessing.GLRenderer;
import project.android.imageprocessing.filter.BasicFilter;

/**
 * The register an app starts the library with. It holds the shared LinkMicParameters, one
 * MomoPipelineExt, one ExtAudioWrapper, the registered inputs and pushers and the app's
 * listeners.
 * <p/>
 * The pipeline is made from the parameters at the first call that needs it (startRegister or a
 * register call), so setParameters comes first; parameters set later go to the inputs and pushers
 * registered from then on. stopRegister releases the pipeline, and the next start makes a new one.
 * <p/>
 * The first input registered is the main source; every pusher pushes it. When it is unregistered,
 * the next registered input takes its place.
 * <p/>
 * The codecs' events reach the app's listeners on the main thread, with the pusher whose codec
 * posted them (null when no pusher owns the source, e.g. an event posted by an SDK handler); the
 * record-state events of a codec no pusher owns (a pusher's local recording) are not passed on.
 */
public class MomoPipelineModuleRegisterImpl implements MomoPipelineModuleRegister {

    private static final String TAG = "Pipeline_Normal_pip->REGISTER";

    /**
     * Hears the push size (the encoded width and height) after every change of it.
     */
    public interface OnPushSizeChanged {
        void onPushSizeChanged(int pushWidth, int pushHeight);
    }

    private final Context mContext;
    /**
     * Null when the register was made with a Context only; camera inputs then start at degree 0.
     */
    private final Activity mActivity;
    private LinkMicParameters mParameters = new LinkMicParameters();
    private volatile MomoPipelineExt mPipeline;
    private final ExtAudioWrapper mAudioWrapper;
    private ISourceInput mMainSource;
    private IAudioCodecInput mAudioInput;

    private final List<IInputPipline> mInputs = new CopyOnWriteArrayList<>();
    private final List<BasePusherPipline> mPushers = new CopyOnWriteArrayList<>();
    /**
     * Codecs of the pushers that were unregistered or stopped with the register, so the events
     * they post afterwards (stop, left room) still name their pusher.
     */
    private final Map<Object, IPusherPipeline> mCodecOwners = new ConcurrentHashMap<>();
    /**
     * Codecs whose pushers were unregistered without leaving their rooms; stopRegister makes them
     * leave.
     */
    private final List<MomoCodec> mRoomKeptCodecs = new CopyOnWriteArrayList<>();

    private volatile OnInfoListener mOnInfoListener;
    private volatile OnErrorListener mOnErrorListener;
    private volatile OnRecordStateListener mRecordStateListener;
    private volatile OnPushSizeChanged mOnPushSizeChanged;
    private MomoProcessingPipeline.EglCreateListener mEglCreateListener;
    private MomoPipelineWatcherBase.LogStringCallback mLogStringCallback;

    public MomoPipelineModuleRegisterImpl(Activity activity) {
        mContext = activity;
        mActivity = activity;
        mAudioWrapper = new ExtAudioWrapper(activity);
    }

    public MomoPipelineModuleRegisterImpl(Context context) {
        mContext = context;
        mActivity = null;
        mAudioWrapper = new ExtAudioWrapper(context);
    }

    /**
     * The pipeline's events, handed to the app's listeners with the pusher that owns the source.
     */
    private final PipelineEvents mPipelineEvents = new PipelineEvents();

    private final class PipelineEvents implements MomoEventHandler.OnInfoListener,
            MomoEventHandler.OnErrorListener, MomoEventHandler.OnRecordStateListener {

        @Override
        public void onInfo(int what, int extra, Object source) {
            OnInfoListener listener = mOnInfoListener;
            if (listener != null) {
                listener.onInfo(what, extra, pusherOf(source));
            }
        }

        @Override
        public void onError(int what, int extra, Object source) {
            OnErrorListener listener = mOnErrorListener;
            if (listener != null) {
                listener.onError(what, extra, pusherOf(source));
            }
        }

        @Override
        public void onConnectError(int what, int extra, Object source) {
            OnErrorListener listener = mOnErrorListener;
            if (listener != null) {
                listener.onConnectError(what, extra, pusherOf(source));
            }
        }

        @Override
        public void onQuicError(int what, int extra, Object source) {
            OnErrorListener listener = mOnErrorListener;
            if (listener != null) {
                listener.onQuicError(what, extra, pusherOf(source));
            }
        }

        @Override
        public void onRecordPrepared(Object source) {
            OnRecordStateListener listener = mRecordStateListener;
            IPusherPipeline pusher = pusherOf(source);
            if (listener != null && pusher != null) {
                listener.onRecordPrepared(pusher);
            }
        }

        @Override
        public void onRecordStop(Object source) {
            OnRecordStateListener listener = mRecordStateListener;
            IPusherPipeline pusher = pusherOf(source);
            if (listener != null && pusher != null) {
                listener.onRecordStop(pusher);
            }
        }
    }

    /**
     * The pusher whose codec is the source, or null.
     */
    private IPusherPipeline pusherOf(Object source) {
        if (source == null) {
            return null;
        }
        for (BasePusherPipline pusher : mPushers) {
            if (pusher.getCodec() == source) {
                return pusher;
            }
        }
        return mCodecOwners.get(source);
    }

    private void rememberCodec(IPusherPipeline pusher) {
        if (pusher instanceof BasePusherPipline && ((BasePusherPipline) pusher).getCodec() != null) {
            mCodecOwners.put(((BasePusherPipline) pusher).getCodec(), pusher);
        }
    }

    private synchronized MomoPipelineExt getPipeline() {
        if (mPipeline == null) {
            MomoPipelineExt pipeline = MomoPipelineExtFactory.createMomoPipeline(mParameters);
            pipeline.addOnInfoListener(mPipelineEvents);
            pipeline.addOnErrorListener(mPipelineEvents);
            pipeline.addRecordStateListener(mPipelineEvents);
            if (mEglCreateListener != null) {
                pipeline.setEglCreateListener(mEglCreateListener);
            }
            mPipeline = pipeline;
        }
        return mPipeline;
    }

    /**
     * Every pusher pushes the main source.
     */
    private void setMainSource(ISourceInput source) {
        mMainSource = source;
        for (BasePusherPipline pusher : mPushers) {
            pusher.changeInput(source);
        }
    }

    private <T extends IInputPipline> T addInput(T input) {
        if (input != null) {
            mInputs.add(input);
            if (mMainSource == null && input.getSourceInput() != null) {
                setMainSource(input.getSourceInput());
            }
        }
        return input;
    }

    private <T extends BasePusherPipline> T addPusher(T pusher) {
        if (mLogStringCallback != null) {
            pusher.setLogStringInterface(mLogStringCallback);
        }
        mPushers.add(pusher);
        PipelineLog.getInstance().d(TAG, "register " + pusher.getClass().getSimpleName());
        return pusher;
    }

    private void notifyPushSize(int pushWidth, int pushHeight) {
        OnPushSizeChanged listener = mOnPushSizeChanged;
        if (listener != null) {
            listener.onPushSizeChanged(pushWidth, pushHeight);
        }
    }

    @Override
    public void setParameters(LinkMicParameters parameters) {
        mParameters = parameters;
    }

    /**
     * No part of the pipeline drops frames by count, so the number has nowhere to go.
     */
    @Override
    public void setNeedDropNum(int needDropNum) {
    }

    @Override
    public LinkMicParameters getParameters() {
        return mParameters;
    }

    @Override
    public ClientLogger registerClientLogger(IClientLogger listener) {
        return new ClientLogger(getPipeline());
    }

    @Override
    public void setMergeFilterRenderSize(int renderWidth, int renderHeight, int pushWidth, int pushHeight) {
        setMergeFilterRenderSize(renderWidth, renderHeight, pushWidth, pushHeight, false);
    }

    /**
     * The render size is the visual size the merge filter works at, the push size the encoded
     * one. With rebuild, running codecs are reset to the new push size at once.
     */
    @Override
    public synchronized void setMergeFilterRenderSize(int renderWidth, int renderHeight, int pushWidth, int pushHeight, boolean rebuild) {
        mParameters.visualWidth = renderWidth;
        mParameters.visualHeight = renderHeight;
        mParameters.encodeWidth = pushWidth;
        mParameters.encodeHeight = pushHeight;
        if (mPipeline != null) {
            mPipeline.resetMergeFilter(mParameters);
            if (rebuild) {
                changeMomoPushSize(mParameters);
            }
        }
    }

    @Override
    public synchronized void setVisualSize(int visualWidth, int visualHeight) {
        mParameters.visualWidth = visualWidth;
        mParameters.visualHeight = visualHeight;
        if (mPipeline != null) {
            mPipeline.resetMergeFilter(mParameters);
        }
    }

    /**
     * The registered cameras' pictures take the cut size.
     */
    @Override
    public void setCameraCutSize(int outWidth, int outHeight) {
        mParameters.targetWidth = outWidth;
        mParameters.targetHeight = outHeight;
        for (IInputPipline input : mInputs) {
            if (input.getSourceInput() instanceof CameraInputFilter) {
                ((CameraInputFilter) input.getSourceInput()).setRenderSize(outWidth, outHeight);
            }
        }
    }

    /**
     * FaceDetectInterface declares nothing and no part of the pipeline takes it; the camera's own
     * detection reports through ICameraInputPipline.setOnMomocvDetect.
     */
    @Override
    public void setFaceDetectInterFace(FaceDetectInterface detect) {
    }

    @Override
    public void setLogStringInterface(MomoPipelineWatcherBase.LogStringCallback log) {
        mLogStringCallback = log;
        for (BasePusherPipline pusher : mPushers) {
            pusher.setLogStringInterface(log);
        }
    }

    @Override
    public void setSimpleMediaLogsUpload(int fps, int interval, SimpleMediaLogsUpload simpleMediaLogsUpload) {
        getPipeline().setSimpleMediaLogsUpload(fps, interval, simpleMediaLogsUpload);
    }

    @Override
    public void setLocalLogInterface(LogListener logInterface) {
        PipelineLog.getInstance().setLogListener(logInterface);
    }

    @Override
    public synchronized void startMergeFilter() {
        getPipeline().resetMergeFilter(mParameters);
    }

    @Override
    public synchronized void resetMergeSize() {
        if (mPipeline != null) {
            mPipeline.resetMergeFilter(mParameters);
        }
    }

    /**
     * Makes the pipeline and readies the audio wrapper and the merge filter. A conference's
     * link-mic pushers set the audio up for their SDK when they start, so both modes start alike.
     */
    private synchronized void start() {
        MomoPipelineExt pipeline = getPipeline();
        mAudioWrapper.registerHeadsetPlugReceiver(mParameters.manualInputHeadset);
        mAudioWrapper.setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig, "Momo");
        pipeline.resetMergeFilter(mParameters);
    }

    @Override
    public void startRegister() {
        start();
    }

    @Override
    public void startConfRegister() {
        start();
    }

    @Override
    public ISurroundMusicExt registerAudioControl() {
        return mAudioWrapper;
    }

    @Override
    public IAudioInputPipeline registerAudioInput() {
        return new AudioInputPipeline(getPipeline());
    }

    /**
     * The microphone becomes the pipeline's sound; the voice effects set on the pushers act on it
     * through the audio wrapper. getAudioAudioInput returns it, e.g. to start it.
     */
    @Override
    public void registerAudioInputSabine(Context context) {
        MomoPipelineExt pipeline = getPipeline();
        attatchAudioInput(MomoPipelineFactory.createAndroidAudioInput(mParameters, pipeline.getPostEvent()));
    }

    /**
     * cfgParams, when given, becomes the media config, as when the register was made.
     */
    @Override
    public IMomoPusherPipeline registerMomoPusher(MediaCfgParams cfgParams) {
        if (cfgParams != null) {
            MediaCfg.getInstance().initConfig(cfgParams);
        }
        return registerMomoPusher();
    }

    @Override
    public synchronized IMomoPusherPipeline registerMomoPusher() {
        return addPusher(new MomoPusherPipeline(mContext, getPipeline(), mMainSource, mParameters, mAudioWrapper));
    }

    @Override
    public ILinkMicPusherPipeline registerLinkMicPusher(LinkType type, String pushUrl, MediaCfgParams cfgParams) {
        if (cfgParams != null) {
            MediaCfg.getInstance().initConfig(cfgParams);
        }
        return registerLinkMicPusher(type, pushUrl);
    }

    @Override
    public ILinkMicPusherPipeline registerLinkMicPusher(LinkType type, MediaCfgParams cfgParams) {
        return registerLinkMicPusher(type, null, cfgParams);
    }

    /**
     * A push URL given here is where the link-mic push relays its stream (the parameters'
     * mRtmpPath); without one the path already set stays.
     */
    @Override
    public synchronized ILinkMicPusherPipeline registerLinkMicPusher(LinkType linkType, String pushUrl) {
        if (!TextUtils.isEmpty(pushUrl)) {
            mParameters.mRtmpPath = pushUrl;
        }
        MomoPipelineExt pipeline = getPipeline();
        switch (linkType) {
            case AGORALINK:
                return addPusher(new AgoraPusherPipeline(mContext, pipeline, mMainSource, mParameters, mAudioWrapper));
            case WEILALINK:
                return addPusher(new WeilaPusherPipeline(mContext, pipeline, mMainSource, mParameters, mAudioWrapper));
            case TXLINK:
                return addPusher(new TxPusherPipeline(mContext, pipeline, mMainSource, mParameters, mAudioWrapper));
            case MOMORTCLINK:
                return addPusher(new MoMoRtcPusherPipeline(mContext, pipeline, mMainSource, mParameters, mAudioWrapper));
            default:
                return null;
        }
    }

    @Override
    public ILinkMicPusherPipeline registerLinkMicPusher(LinkType linkType) {
        return registerLinkMicPusher(linkType, (String) null);
    }

    /**
     * Stops the push (leaving its room) and releases the pusher.
     */
    @Override
    public synchronized void unregisterPusher(IPusherPipeline pusher) {
        if (pusher == null) {
            return;
        }
        mPushers.remove(pusher);
        rememberCodec(pusher);
        pusher.stopRecord();
        pusher.release();
    }

    /**
     * Stops the push but stays in the room, and releases the pusher; the room is left at
     * stopRegister.
     */
    @Override
    public synchronized void unregisterPusherEx(IPusherPipeline pusher) {
        if (pusher == null) {
            return;
        }
        mPushers.remove(pusher);
        rememberCodec(pusher);
        if (pusher instanceof BasePusherPipline && ((BasePusherPipline) pusher).getCodec() != null) {
            mRoomKeptCodecs.add(((BasePusherPipline) pusher).getCodec());
        }
        pusher.stopRecordWithNotLeaveRoom();
        pusher.release();
    }

    @Override
    public ICameraInputPipline registerCameraInput(MRConfig config, BasicFilter connectFilter) {
        if (mActivity != null) {
            return registerCameraInput(config, connectFilter, mActivity);
        }
        return registerCameraInput(config, connectFilter, 0);
    }

    @Override
    public synchronized ICameraInputPipline registerCameraInput(MRConfig config, BasicFilter filter, Activity activity) {
        return addInput(new CameraInputPipline(mParameters, getPipeline(), config, activity, filter));
    }

    @Override
    public synchronized ICameraInputPipline registerCameraInput(MRConfig config, BasicFilter connectFilter, int degree) {
        return addInput(new CameraInputPipline(mParameters, getPipeline(), config, degree, connectFilter));
    }

    @Override
    public synchronized IScreenInputPipline registerScreenInput() {
        return addInput(new ScreenInputPipline(mParameters, getPipeline()));
    }

    /**
     * The input plays mParameters.mPlayUrlExt.
     */
    @Override
    public synchronized IIjkInputPipline registerIjkInput(int mediaformat) {
        return addInput(new IjkInputPipline(mParameters, getPipeline(), mContext, mediaformat));
    }

    @Override
    public synchronized IIjkInputPipline registerIjkInput(int mediaformat, MediaCfgParams cfgParams) {
        return addInput(new IjkInputPipline(mParameters, getPipeline(), mContext, mediaformat, true, cfgParams));
    }

    /**
     * The flag goes to the input pipeline's only flag, onlyVideo.
     */
    @Override
    public synchronized IIjkInputPipline registerIjkInput(int mediaformat, boolean onlyVideo) {
        return addInput(new IjkInputPipline(mParameters, getPipeline(), mContext, mediaformat, onlyVideo));
    }

    @Override
    public synchronized IIjkInputPipline registerMediaInput(AssetFileDescriptor afd, IjkInputPipelineCallback initCallback) {
        return addInput(initCallback.initInput(mParameters, getPipeline(), afd));
    }

    @Override
    public synchronized IImageInputPipline registerImageInput(Context context) {
        return addInput(new ImageInputPipline(getPipeline(), mParameters, context));
    }

    @Override
    public synchronized IEmptyInputPipline registerEmptyInput() {
        return addInput(new EmptyInputPipline(mParameters, getPipeline()));
    }

    /**
     * Stops the input, ends its render and takes it out of the merge. When it was the main
     * source, the next registered input becomes the main source of the pushers.
     */
    @Override
    public synchronized void unregisterInput(IInputPipline input) {
        if (input == null) {
            return;
        }
        ISourceInput source = input.getSourceInput();
        mInputs.remove(input);
        removeMerge(input);
        input.stopRenderer();
        MomoSurfaceRender render = mPipeline != null ? mPipeline.getRenderByInput(source) : null;
        if (render != null) {
            // The render the pipeline made for an input that has none of its own (the empty
            // input of a push) ends too, so no frame of it reaches a push any more.
            render.finishRender();
        }
        if (source != null && source == mMainSource) {
            ISourceInput next = null;
            for (IInputPipline other : mInputs) {
                if (other.getSourceInput() != null) {
                    next = other.getSourceInput();
                    break;
                }
            }
            setMainSource(next);
        }
    }

    /**
     * Told for the pipeline's GL context, and for the new one after a stopRegister.
     */
    @Override
    public synchronized void setEglCreateListener(MomoProcessingPipeline.EglCreateListener eglCreateListener) {
        mEglCreateListener = eglCreateListener;
        if (mPipeline != null) {
            mPipeline.setEglCreateListener(eglCreateListener);
        }
    }

    @Override
    public void setOnInfoListener(OnInfoListener onInfoListener) {
        mOnInfoListener = onInfoListener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    @Override
    public void setRecordStateListener(OnRecordStateListener recordStateListener) {
        mRecordStateListener = recordStateListener;
    }

    /**
     * Link-mic filters encode with width and height swapped in landscape mode.
     */
    @Override
    public void setLandMode(boolean landMode) {
        mParameters.isLandMode = landMode;
    }

    /**
     * The image at the path becomes the merge's background; one that can't be decoded changes
     * nothing.
     */
    @Override
    public synchronized void changeBgWindowInput(final String imagePath) {
        Bitmap background = BitmapFactory.decodeFile(imagePath);
        if (background == null) {
            PipelineLog.getInstance().e(TAG, "background image not decoded: " + imagePath);
            return;
        }
        getPipeline().setMergeBackground(background);
    }

    /**
     * The shown (visual) size: the cameras and the merge filter take it.
     */
    private void applyRenderSize(int renderWidth, int renderHeight) {
        mParameters.visualWidth = renderWidth;
        mParameters.visualHeight = renderHeight;
        for (IInputPipline input : mInputs) {
            if (input instanceof ICameraInputPipline) {
                ((ICameraInputPipline) input).updateVisualSize(renderWidth, renderHeight);
            }
        }
        if (mPipeline != null) {
            mPipeline.resetMergeFilter(mParameters);
        }
    }

    /**
     * The encoded size: every running pusher's codec is reset to it, and the link-mic SDKs are
     * told the new encoder size.
     */
    private void applyPushSize(int pushWidth, int pushHeight) {
        mParameters.encodeWidth = pushWidth;
        mParameters.encodeHeight = pushHeight;
        for (BasePusherPipline pusher : mPushers) {
            if (pusher.getIsRunning()) {
                pusher.resetCodec(mParameters);
                if (pusher instanceof ILinkMicPusherPipeline) {
                    ((ILinkMicPusherPipeline) pusher).changeVideoEncodeSize();
                }
            }
        }
        notifyPushSize(pushWidth, pushHeight);
    }

    @Override
    public synchronized void changeRenderSizePushSize(LinkMicParameters parameters) {
        applyRenderSize(parameters.visualWidth, parameters.visualHeight);
        applyPushSize(parameters.encodeWidth, parameters.encodeHeight);
    }

    /**
     * Only the render size; the push size stays.
     */
    @Override
    public synchronized void changeRenderSizeEx(final LinkMicParameters parameters) {
        applyRenderSize(parameters.visualWidth, parameters.visualHeight);
    }

    @Override
    public synchronized void changePushSize(LinkMicParameters parameters) {
        applyPushSize(parameters.encodeWidth, parameters.encodeHeight);
    }

    /**
     * The cameras take the parameters' visual size, the pushers the given push size.
     */
    @Override
    public synchronized void changeCameraPushSize(final LinkMicParameters parameters, int pushWidth, int pushHeight) {
        applyRenderSize(parameters.visualWidth, parameters.visualHeight);
        applyPushSize(pushWidth, pushHeight);
    }

    /**
     * The plain push codecs are re-created at the encode size (and the merge filter at the visual
     * size) on the render thread; nothing changes while the pipeline has no main render.
     */
    @Override
    public synchronized void changeMomoPushSize(MRRecordParameters parameters) {
        if (mPipeline == null || mPipeline.getRootRender() == null) {
            return;
        }
        mPipeline.changeMomoPushSize(parameters);
        notifyPushSize(parameters.encodeWidth, parameters.encodeHeight);
    }

    /**
     * As changeMomoPushSize, but the visual size stays and the codec frame rate is applied.
     */
    @Override
    public synchronized void changeMomoPushSizeEx(MRRecordParameters parameters) {
        if (mPipeline == null || mPipeline.getRootRender() == null) {
            return;
        }
        mPipeline.changeMomoPushSizeEx(parameters);
        notifyPushSize(parameters.encodeWidth, parameters.encodeHeight);
    }

    @Override
    public void setOnPushSizeChanged(OnPushSizeChanged listener) {
        mOnPushSizeChanged = listener;
    }

    /**
     * The input is drawn at its own size, above the inputs merged before.
     */
    @Override
    public void mergeInput(IInputPipline input, String position) {
        mergeInput(input, position, 0, 0, 0, 0);
    }

    @Override
    public synchronized void mergeInput(IInputPipline input, String position, int filterWidth, int filterHeight, int zOrder, int topOffSet) {
        if (input != null) {
            getPipeline().mergeInput(input.getSourceInput(), position, filterWidth, filterHeight, zOrder, topOffSet);
        }
    }

    @Override
    public synchronized void removeMerge(IInputPipline input) {
        if (input != null && mPipeline != null) {
            mPipeline.removeMerge(input.getSourceInput());
        }
    }

    @Override
    public void setMergePosition(IInputPipline input, String ratio, float centerX, float centerY, float filterWidth, float filterHeight, float scale, int relativeDegree) {
        setMergePosition(input, ratio, centerX, centerY, filterWidth, filterHeight, scale, relativeDegree, 0, 0);
    }

    @Override
    public synchronized void setMergePosition(IInputPipline input, String ratio, float centerX, float centerY, float filterWidth, float filterHeight, float scale, int relativeDegree, int cropOffsetX, int cropOffsetY) {
        if (input != null && mPipeline != null) {
            mPipeline.setMergePosition(input.getSourceInput(), ratio, centerX, centerY, filterWidth, filterHeight, scale, relativeDegree, cropOffsetX, cropOffsetY);
        }
    }

    /**
     * Stops and releases every pusher (leaving their rooms) and every input and releases the
     * pipeline, which destroys the filters given to addFilterToDestroy on its render thread.
     * Events already posted still reach the listeners.
     */
    @Override
    public synchronized void stopRegister() {
        for (BasePusherPipline pusher : mPushers) {
            rememberCodec(pusher);
            pusher.stopRecord();
            pusher.release();
        }
        mPushers.clear();
        MomoPipelineExt pipeline = mPipeline;
        if (pipeline != null) {
            for (MomoCodec codec : mRoomKeptCodecs) {
                pipeline.stopRecord(codec);
            }
        }
        mRoomKeptCodecs.clear();
        for (IInputPipline input : mInputs) {
            input.stopRenderer();
        }
        mInputs.clear();
        mMainSource = null;
        mAudioInput = null;
        mAudioWrapper.stopSurroundMusic();
        mAudioWrapper.releasePlayMusic();
        // Headset set by hand: the wrapper stops listening for plugs until the next start.
        mAudioWrapper.registerHeadsetPlugReceiver(true);
        if (pipeline != null) {
            pipeline.release();
            mPipeline = null;
        }
        PipelineLog.getInstance().d(TAG, "stopRegister");
    }

    @Override
    public synchronized void addFilterToDestroy(GLRenderer filter, String name) {
        getPipeline().addFilterToDestroy(filter, name);
    }

    @Override
    public void setAudioRecordListener(IAudioCodecInput.AudioFrameAvailabelCallback callback) {
        getPipeline().setAudioRecordListener(callback);
    }

    /**
     * The input becomes the pipeline's sound source.
     */
    @Override
    public synchronized void attatchAudioInput(IAudioCodecInput audioInput) {
        mAudioInput = audioInput;
        getPipeline().setSourceSound(audioInput);
    }

    @Override
    public IAudioCodecInput getAudioAudioInput() {
        return mAudioInput;
    }
}
