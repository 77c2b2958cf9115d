package com.dorviria.pub;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.core.glcore.config.MRConfig;
import com.core.glcore.cv.FaceDetectInterface;
import com.immomo.baseutil.SimpleMediaLogsUpload;
import com.immomo.medialog.MediaCfgParams;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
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
 * 通过register模式统一管理pipeline中的input和pusher等
 * <p/>
 * 用于注册各种Input输入以及Pusher输出
 */

public interface MomoPipelineModuleRegister {

    /**
     * Picks the link-mic backend when a pusher is registered through registerLinkMicPusher.
     */
    public enum LinkType{
        AGORALINK,//agora lianmai
        WEILALINK,//weila lianmai
        TXLINK,
        MOMORTCLINK
    }

    /**
     * The pusher argument tells apart the pushers, since several can be registered on one
     * register.
     */
    public interface OnInfoListener {
		/**
		 * Called to indicate an info event.
		 *
		 * @param what  The type of info event.
		 * @param extra an extra code, specific to the info.
		 * @param pusher the pusher object
		 */
		void onInfo(int what, int extra, IPusherPipeline pusher);
	}

    /**
     * onConnectError is separate from onError, so connection failures can be handled on their own
     * path.
     * Connect and QUIC failures get their own callbacks, apart from generic errors.
     */
    public interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param what  The type of error that has occurred.
         * @param extra an extra code, specific to the error.
         * @param pusher the pusher object
         */
        void onError(int what, int extra, IPusherPipeline pusher);

        /**
         * Called to indicate a connection error.
         *
         * @param what  The type of error that has occurred.
         * @param extra an extra code, specific to the error.
         * @param pusher the pusher object
         */
        void onConnectError(int what, int extra, IPusherPipeline pusher);

        void onQuicError(int what, int extra, IPusherPipeline pusher);
    }

    /**
     * Record state is reported per pusher, with the same pusher object passed to both callbacks.
     */
    public interface OnRecordStateListener{
        void onRecordPrepared(IPusherPipeline pusher);
        void onRecordStop(IPusherPipeline pusher);
    }

    void setParameters(LinkMicParameters parameters);
    void setNeedDropNum(int needDropNum);
    LinkMicParameters getParameters();
    ClientLogger registerClientLogger(IClientLogger listener);
    void setMergeFilterRenderSize(int renderWidth, int renderHeight, int pushWidth, int pushHeight);
    /**
     * Same as the four-size overload, with an added rebuild flag.
     */
    void setMergeFilterRenderSize(int renderWidth, int renderHeight, int pushWidth, int pushHeight, boolean rebuild);
    void setVisualSize(int visualWidth, int visualHeight);

    void setCameraCutSize(int outWidth,int outHeight);

    void setFaceDetectInterFace(FaceDetectInterface detect);
    void setLogStringInterface(MomoPipelineWatcherBase.LogStringCallback log);

    void setSimpleMediaLogsUpload(int fps, int interval, SimpleMediaLogsUpload simpleMediaLogsUpload);
    void setLocalLogInterface(LogListener logInterface);
    void startMergeFilter();
    void resetMergeSize();
    void startRegister();
    void startConfRegister();

    /**
     * 反向注册可以控制音频文件
     * 获取基础音频
     *
     * @return
     */
    ISurroundMusicExt registerAudioControl();


    /**
     * 注册一个音频源输入，mic
     */
    IAudioInputPipeline registerAudioInput();


	void registerAudioInputSabine(Context context);

    /**
     * 注册一个不需要进行连麦的推流通道
     */
    IMomoPusherPipeline registerMomoPusher(MediaCfgParams cfgParams);
    IMomoPusherPipeline registerMomoPusher();

    /**
     * 注册一个可以连麦的推流通道
     */
    ILinkMicPusherPipeline registerLinkMicPusher(LinkType type, String pushUrl, MediaCfgParams cfgParams);
    /**
     * Overload without a push URL, for link types that do not take one at registration.
     */
    ILinkMicPusherPipeline registerLinkMicPusher(LinkType type, MediaCfgParams cfgParams);
    ILinkMicPusherPipeline registerLinkMicPusher(LinkType linkType, String url);
    /**
     * Same as the overload above, but without a url.
     */
    ILinkMicPusherPipeline registerLinkMicPusher(LinkType linkType);

    /**
     * Pass the object a registerXxxPusher call returned.
     */
    void unregisterPusher(IPusherPipeline pusher);
	void unregisterPusherEx(IPusherPipeline pusher);

    /**
     * 注册一个Camera，Camera也是Input的一种，但是逻辑特殊提前了出来
     */
    ICameraInputPipline registerCameraInput(MRConfig config,BasicFilter connectFilter);

	/**
	 * Overloads differ in how preview orientation is given: an Activity here, a Degree value
	 * below.
	 */
	ICameraInputPipline registerCameraInput(MRConfig config, BasicFilter filter, Activity activity);

	ICameraInputPipline registerCameraInput(MRConfig config, BasicFilter connectFilter, int Degree);

	IScreenInputPipline registerScreenInput();

	/**
	 * mediaformat chooses the decode format of the ijk input. The overloads add media config or
	 * looping.
	 */
	IIjkInputPipline registerIjkInput(int mediaformat);

	IIjkInputPipline registerIjkInput(int mediaformat,MediaCfgParams cfgParams);

	IIjkInputPipline registerIjkInput(int mediaformat,boolean playLoop);

	/**
	 * initCallback builds the input itself from the pipeline's parameters, the pipeline and the
	 * afd. See IjkInputPipelineCallback.
	 */
	IIjkInputPipline registerMediaInput(AssetFileDescriptor afd, IjkInputPipelineCallback initCallback);

	IImageInputPipline registerImageInput(Context context);

	IEmptyInputPipline registerEmptyInput();

    /**
     * Counterpart of every register*Input call. It takes the object the register call returned.
     */
    void unregisterInput(IInputPipline input);


    //======================================================EVENT START===================================================================
	void setEglCreateListener(MomoProcessingPipeline.EglCreateListener eglCreateListener);

	void setOnInfoListener(OnInfoListener onInfoListener);

    void setOnErrorListener(OnErrorListener onErrorListener);

	void setRecordStateListener(OnRecordStateListener recordStateListener);
    //======================================================EVENT END===================================================================

    //=========================================================推流 变清晰比====================================================================
	void setLandMode(boolean landMode);
    void changeBgWindowInput(final String imagePath);
    void changeRenderSizePushSize(LinkMicParameters parameters);
    void changeRenderSizeEx(final LinkMicParameters parameters);

    void changePushSize(LinkMicParameters parameters);
	void changeCameraPushSize(final LinkMicParameters parameters,int pushWidth,int pushHeight);

    //普通推流
	void changeMomoPushSize(MRRecordParameters parameters);
	void changeMomoPushSizeEx(MRRecordParameters parameters);

	/**
	 * 推流分辨率改变之后会通过该回调暴露给业务层
	 * The callback type is declared on the implementation class, so this interface depends on
	 * MomoPipelineModuleRegisterImpl.
	 * @param listener
     */
	void setOnPushSizeChanged(MomoPipelineModuleRegisterImpl.OnPushSizeChanged listener);

    /**
     * Places an input into the merge filter at a named position. The longer overload also fixes
     * its size, zOrder and a top offset.
     */
    void mergeInput(IInputPipline input, String poistion);
    void mergeInput(IInputPipline input, String poistion, int filterWidth, int filterHeight, int zOrder, int topOffSet);
    void removeMerge(IInputPipline input);

	/**
	 * 修改其他推流区域
	 *
	 * Positions are floats here, unlike the int sizes of mergeInput. The second overload adds crop
	 * offsets in ints.
	 *
	 * @param input
	 */
	void setMergePosition(IInputPipline input, String ratio, float centerX, float centerY, float filterWidth, float filterHeight, float scale, int relativeDegree);
    void setMergePosition(IInputPipline input, String ratio, float centerX, float centerY, float filterWidth, float filterHeight, float scale, int relativeDegree,int cropOffsetX,int cropOffsetY);
    void stopRegister();
    
    void addFilterToDestroy(GLRenderer filter,String name);
	
    void setAudioRecordListener(IAudioCodecInput.AudioFrameAvailabelCallback callback);

	 /**
	  * attatchAudioInput and getAudioAudioInput set and read the same audio codec input.
	  */
	 void attatchAudioInput(IAudioCodecInput audioInput);

	 IAudioCodecInput getAudioAudioInput();

	/**
	 * 媒体输入流代理接口
	 * Factory used by registerMediaInput, so callers can supply their own ijk input
	 * implementation.
	 */
	public interface IjkInputPipelineCallback {

        /**
         * 实现此方法，返回一个初始化的IIjkInputPipline
         */
		IIjkInputPipline initInput(MRRecordParameters parameters, MomoPipeline pipeline, AssetFileDescriptor afd);
	}
}
