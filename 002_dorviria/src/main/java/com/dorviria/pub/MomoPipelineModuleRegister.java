package com.dorviria.pub;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.core.glcore.config.MRConfig;
import com.core.glcore.cv.FaceDetectInterface;
import com.immomo.baseutil.SimpleMediaLogsUpload;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.logger.IClientLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.LogListener;
import com.dorviria.pipline.logger.MomoPipelineWatcherBase;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplineext.logger.ClientLogger;
import com.dorviria.piplinemomoext.input.audio.ISurroundMusicExt;
import com.dorviria.pub.implement.MomoPipelineModuleRegisterImpl;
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

import project.android.imageprocessing.GLRenderer;
import project.android.imageprocessing.filter.BasicFilter;

/**
 * <p/>
 * 用于注册各种Input输入以及Pusher输出
 */
public interface MomoPipelineModuleRegister {

    /**
     * Selects which link-mic backend registerLinkMicPusher builds.
     */
    enum LinkType {
        AGORALINK,
        WEILALINK,
        TXLINK;
    }
    /**
     * configInterface
     */
    void setParameters(LinkMicParameters parameters);

    LinkMicParameters getParameters();

    public ClientLogger registerClientLogger(IClientLogger clientLogger);

    /**
     * The first overload takes an explicit position and resolution. The second takes subType, a
     * resolution status and a landscape flag instead.
     */
    void setMergeFilterRenderSize(int x, int y, int resolutionWidth, int resolutionHeight);

    void setMergeFilterRenderSize(int subType, int resolutionWidthStatus, int x, int y, boolean mIsLandRecord);

    void setCameraCutSize(int w, int h);

    void setFaceDetectInterFace(FaceDetectInterface mFaceResultHandle);

    void setLogStringInterface(MomoPipelineWatcherBase.LogStringCallback logCallback);

    void setSimpleMediaLogsUpload(int subType, int resolutionWidthStatus, SimpleMediaLogsUpload mLiveApiLogsUpload);
    void setLocalLogInterface(LogListener mListener);

    /**
     * Input
     */
    void startMergeFilter();
    void resetMergeSize();
    void startRegister();
    void startConfRegister();

    /**
     * 获取基础音频
     *
     * @return
     */
    public ISurroundMusicExt registerAudioControl();

    public IAudioInputPipeline registerAudioInput();
    public void registerAudioInputSabine(Context context);
    /**
     * Pusher
     */
    IMomoPusherPipeline registerMomoPusher();
    ILinkMicPusherPipeline registerLinkMicPusher(LinkType linkType, String url);
    /**
     * Same as the overload above, but without a url.
     */
    ILinkMicPusherPipeline registerLinkMicPusher(LinkType linkType);

    /**
     * Pass the object a registerXxxPusher call returned.
     */
    void unregisterPusher(IPusherPipeline pusher);

    public ICameraInputPipline registerCameraInput(MRConfig config, BasicFilter selectFilter);

    public ICameraInputPipline registerCameraInput(MRConfig config, BasicFilter selectFilter, Activity activity);

    public IScreenInputPipline registerScreenInput();

    public IIjkInputPipline registerIjkInput(int subType);
    /**
     * Same as the overload above, plus a landscape-record flag.
     */
    public IIjkInputPipline registerIjkInput(int subType, boolean mIsLandRecord);

    public IIjkInputPipline registerMediaInput(AssetFileDescriptor assetFileDescriptor,IjkInputPipelineCallback callback);

    public IImageInputPipline registerImageInput(Context context);

    public IEmptyInputPipline registerEmptyInput();

    /**
     * Pass the object a registerXxxInput call returned.
     */
    public void unregisterInput(IInputPipline input);

    //======================================================EVENT START===================================================================
    void setEglCreateListener(MomoProcessingPipeline.EglCreateListener eglCreateListener);

    void setOnInfoListener(OnInfoListener onInfoListener);

    void setOnErrorListener(OnErrorListener onErrorListener);

    void setRecordStateListener(OnRecordStateListener recordStateListener);
    //======================================================EVENT END===================================================================


    //=========================================================推流 变清晰比====================================================================
    void setLandMode(boolean isLand);
    void changeBgWindowInput(String nativeWindow);
    void changeRenderSizePushSize(LinkMicParameters param);
    void changeRenderSizeEx(LinkMicParameters param);
    void changePushSize(LinkMicParameters param);

    void changeCameraPushSize(LinkMicParameters param, int wrangPropartion, int highPropartion);

    //普通推流
    void changeMomoPushSize(MRRecordParameters parameters);
    void changeMomoPushSizeEx(MRRecordParameters parameters);

    /**
     * The callback type is declared on the implementation class, so this interface depends on
     * MomoPipelineModuleRegisterImpl.
     */
    void setOnPushSizeChanged(MomoPipelineModuleRegisterImpl.OnPushSizeChanged onPushSizeChanged);


    public void mergeInput(IInputPipline input, String otherName);

    void mergeInput(IInputPipline input, String otherName, int positionX, int positionY, int cropWidth, int cropHeight);

    public void removeMerge(IInputPipline input);

    /**
     * 修改其他推流区域
     *
     * @param input
     * @param otherName
     * @param positionX
     * @param positionY
     * @param scaleX
     * @param scaleY
     * @param degree
     */
    public void setMergePosition(IInputPipline input, String otherName, float positionX, float positionY, float scaleX, float scaleY, float degree, int cropWidth);

    /**
     * 修改其他推流区域
     *
     * @param input
     * @param otherName
     * @param positionX
     * @param positionY
     * @param scaleX
     * @param scaleY
     * @param degree
     * @param cropScaleX
     * @param cropScaleY
     */
    public void setMergePosition(IInputPipline input, String otherName, float positionX, float positionY, float scaleX, float scaleY, float degree, int cropScaleX, int cropScaleY, int cropWidth);


    public void stopRegister();

    public void addFilterToDestroy(GLRenderer filter, String filterKey);

    /**
     * pusher is the pipeline that raised the event, so one listener can serve several pushers.
     */
    interface OnInfoListener {
        void onInfo(int what, int extra, IPusherPipeline pusher);
    }

    /**
     * Connect and QUIC failures get their own callbacks, apart from generic errors.
     */
    interface OnErrorListener {
        void onError(int what, int extra, IPusherPipeline pusher);

        void onConnectError(int what, int extra, IPusherPipeline pusher);

        void onQuicError(int what, int extra, IPusherPipeline pusher);
    }

    interface OnRecordStateListener {
        void onRecordPrepared(IPusherPipeline pusher);
        void onRecordStop(IPusherPipeline pusher);
    }

    /**
     * 媒体输入流代理接口
     */
    public static interface IjkInputPipelineCallback {
        /**
         * 实现此方法，返回一个初始化的IIjkInputPipline
         */
        IIjkInputPipline initInput(MRRecordParameters mParam, MomoPipeline pipeline,AssetFileDescriptor assetFileDescriptor);
    }
}
