package com.dorviria.piplineext.codec;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.immomo.baseutil.SavedFrames;
import com.immomo.mediacore.audio.pcmDataAvailableCallback;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.codec.MediaEncoderWrapperExt;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.AudioQueueThread;
import com.dorviria.pipline.meidautil.MediaEncoderWrapper;
import com.dorviria.pipline.meidautil.MuxerWrapper;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.dorviria.piplinemomoext.input.audio.MixAudioWrap;
import com.wushuangtech.api.EnterConfApi;
import com.wushuangtech.api.EnterConfApiCallback;
import com.wushuangtech.api.ExternalAudioModule;
import com.wushuangtech.api.ExternalVideoModule;
import com.wushuangtech.api.ExternalVideoModuleCallback;
import com.wushuangtech.audiocore.AudioFileMixCallback;
import com.wushuangtech.audiocore.ExternalAudioProcessCallback;
import com.wushuangtech.audiocore.MyAudioApi;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.Map;

import tv.danmaku.ijk.media.player.IjkConfMediaPlayer;

public class WeilaPushFilter extends MediaCodecFilter implements
        AudioFileMixCallback, MuxerWrapper, EnterConfApiCallback,
        ExternalAudioProcessCallback, ExternalVideoModuleCallback,
        IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {

	private AudioQueueThread mAudioQueue;

	private boolean mMuteLocalAudio = false;
	private String mChannelKey = "";

	private LinkMicParameters mParameters;
	Runnable mPauseMonitorR = null;

	private MRtcEventHandler mRtcHandler;
	private boolean mStartCapture;
	private Object mMixAudioWrapLock = new Object();
	private boolean isMixed = false;
	private boolean mEnablePcmCallback = true;
	private int pcmFrame = 0;
	private boolean mIsAttachedMode = false;
	private boolean mIsStreamReplace = false;
	private float mMasterAudioLevel = 1.0f;
	private float mSlaveAudioLevel = 1.0f;
	private volatile boolean mIsStartMusic = false;
	public int mSampleRate = 44100;

	private MomoEventHandler.IMomoPostEvent mPostEvent;
	private int mClientRole = 1;
	private boolean mMuteSingerAudio = false;
	private String mAppId = null;
	private boolean mRoom24hMode = false;

	private boolean mMixingKTV = false;

	private boolean isLeaveRoom = false;

	private IAudioCodecInput.AudioFrameAvailabelCallback mCallback;
	public void enablePcmDataCallBack(boolean enable) {
		// In stream-replace mode the callback cannot be disabled: any call forces it on and
		// restarts mixing.
		if (mIsStreamReplace){ // 替换流模式下，不开放 FALSE 功能
			mEnablePcmCallback = true;
			startMix();
			return;
		}
		mEnablePcmCallback = enable;
		if (!mEnablePcmCallback) {
			stopMix();
			PipelineLog.getInstance().e("WeilaPushFilter", "stopMix() enablePcmDataCallBack: "+enable);
		} else {
			startMix();
			PipelineLog.getInstance().e("WeilaPushFilter", "startMix() enablePcmDataCallBack: "+enable);
		}
	}

	private int mAudioFrameIndex = 0 ;

	private pcmDataAvailableCallback mRecordPcmDataCallback;

	private long logTick = System.currentTimeMillis() ;

	/**
	 * Captured frames are copied before use, and the mixed result is written back into up at
	 * dataOffset, so the caller's buffer ends up holding the mixed audio. Synchronized, so frames
	 * are handled one at a time.
	 */
	public synchronized void onRecordPCMData(byte[] up,int dataOffset,int sizeInBytes,int samplingFreq,boolean isStereo) {
		PipelineLog.getInstance().v("WeilaPushFilter", getClass().getSimpleName()+"onRecordPCMData");

		SavedFrames mixdate = null;
		SavedFrames mixOutdate = null;

		SavedFrames newData = null;
		pcmFrame++;
		byte[] data = new byte[sizeInBytes];

		// When the singer is muted, data stays zero-filled, so silence of the same length still
		// flows through the record callback, the mix and the frame callback.
		if(!mMuteSingerAudio) {
			System.arraycopy(up, dataOffset, data, 0, sizeInBytes);
		}

		if (mRecordPcmDataCallback != null) {
			// The record callback is always given 44100, whatever samplingFreq is.
			mRecordPcmDataCallback.onPcmDateCallback(getUserID(),data,44100,isStereo);
		}

		synchronized (mMixAudioWrapLock) {
			if (mMixAudioWrap != null) {
				mMixAudioWrap.setSlaveAudioLevel(mSlaveAudioLevel);
				((ExtAudioWrapper) mMixAudioWrap).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, isStereo?2:1,"Weila");
				mixdate = ((ExtAudioWrapper) mMixAudioWrap).onAudioFrameAvailable(new SavedFrames(data, mSampleRate, isStereo?2:1));

				if(mixdate!=null && mixdate.frameByteBuffer!=null){
					// Reads exactly sizeInBytes bytes. The mixed buffer must have at least that
					// many remaining or ByteBuffer.get throws BufferUnderflowException.
					mixdate.frameByteBuffer.get(up,dataOffset,sizeInBytes);
				}
			}

			if (mCallback != null) {
				if (mMixAudioWrap != null) {
					if (mAudioQueue != null) {
						mAudioQueue.setMasterAudioLevel(1.0f);
						// Surround data is the remote playback audio that onPlaybackPCMData queues
						// when the client role is not 2.
						mixOutdate = mAudioQueue.getSurroundData();
					}

					if (mixOutdate != null) {
						ByteBuffer temp = null;
						// Remote audio is mixed onto the already mixed local frame when there is
						// one, otherwise onto the raw captured copy.
						if(mixdate != null) {
							temp = mAudioQueue.normalize_mix(mixdate.getFrameBytesData(),
									mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());
						} else {
							temp = mAudioQueue.normalize_mix(data,
									mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());
						}

						if (temp != null)mixOutdate = new SavedFrames(temp.array(), mixOutdate.getTimeStamp(),2);
					}
				}
				// Frames handed to mCallback are always two-channel; mono input is upmixed first.
				if (mixOutdate != null) {
                    byte[] aa = null;
                    if(isStereo) {
                        aa = mixOutdate.getFrameBytesData();
                    } else {
                        aa = MixAudioWrap.monoToStereo(mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());
                    }
					newData = new SavedFrames(aa, mSampleRate, 2);
					newData.setAudioWrapper(false);
					mCallback.onAudioFrameAvailable(newData);
					//抽样打印
					long dwTick = System.currentTimeMillis() ;
					// Logs at most once per second. logTick is shared with the unmixed branch
					// below.
					if(dwTick - logTick >= 1000){
						PipelineLog.getInstance().e("WeilaPushFilter", "微辣音频数据 MixData 发送给回调应用 ");
						logTick = dwTick ;
						PipelineLog.getInstance().e(this.getClass().getName(), "=======replace====== weila audio pcm send to IJK");
					}
				} else {

					// In role 2 the remote playback audio goes straight to mCallback from
					// onPlaybackPCMData, so local capture without mix output is not forwarded
					// here.
					if(mClientRole != 2){
						byte[] tempData = null ;
						if(isStereo){
							tempData = data ;
						}else{
							tempData = MixAudioWrap.monoToStereo(data, data.length);
						}
						newData = new SavedFrames(tempData, mSampleRate, 2);
						newData.setAudioWrapper(false);
						mCallback.onAudioFrameAvailable(newData);
						//抽样打印
						long dwTick = System.currentTimeMillis() ;
						if(dwTick - logTick >= 1000){
							PipelineLog.getInstance().e("WeilaPushFilter", "微辣音频数据 not Mix 发送给回调应用 ");
							logTick = dwTick ;
						}
					}

				}


			}
		}

	}

	/**
	 * Role 2 forwards remote playback directly to mCallback. Other roles queue it for mixing in
	 * onRecordPCMData. Nothing happens unless both the queue and the callback are set, and any
	 * exception drops the frame silently.
	 */
	public void onPlaybackPCMData(byte[] down,int dataOffset,int sizeInBytes,int samplingFreq,boolean isStereo) {
		PipelineLog.getInstance().v("WeilaPushFilter", getClass().getSimpleName()+" onPlaybackPCMData");
		try {
			if (mAudioQueue != null && mCallback != null) {
				byte[] downData = new byte[sizeInBytes];
				System.arraycopy(down, dataOffset, downData, 0, sizeInBytes);
				if(mClientRole == 2){
					// 构建 SavedFrames 中的相关成员
                    byte[] aa = null;
                    // Upmixes only when the configured channel setting is not 1 and the input is
                    // mono. Otherwise the bytes pass through unchanged.
                    if(mParameters.audioRecoderChannelConfig != 1 && !isStereo){
                        aa = MixAudioWrap.monoToStereo(downData, sizeInBytes);
                    } else {
                        aa = downData;
                    }
					SavedFrames savedFrames = new SavedFrames(aa, System.currentTimeMillis(), isStereo?2:1);
					mCallback.onAudioFrameAvailable(savedFrames);
				}else{
					mAudioQueue.putSurroundData(new SavedFrames(downData, System.currentTimeMillis(),isStereo?2:1));
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A second start without a stop is ignored. The callback is cleared before being set to this.
	 */
	public void startSurroundMusic(String Surround) {
		PipelineLog.getInstance().e("WeilaPushFilter", "startSurroundMusic");
		if (mIsStartMusic) {
			return;
		}
		MyAudioApi.getInstance(getContext()).setAudioFileMixCallback(null);
		MyAudioApi.getInstance(getContext()).setAudioFileMixCallback(this);
		MyAudioApi.getInstance(getContext()).startAudioFileMixing(Surround, false, 1);
		mIsStartMusic = true;
		setSurroundMusicStatus(null, 1, 0);
	}

	public void stopSurroundMusic() {
		PipelineLog.getInstance().e("WeilaPushFilter", "stopSurroundMusic:");
		MyAudioApi.getInstance(getContext()).stopAudioFileMixing();
		mIsStartMusic = false;
	}

	/**
	 * Same effect as stopSurroundMusic, without the log line.
	 */
	public void stopSurroundMusic_NoDelay() {
		MyAudioApi.getInstance(getContext()).stopAudioFileMixing();
		mIsStartMusic = false;
	}

	@Override
	public void addExtAudio(@NonNull ISurroundMusic wrap) {
		super.addExtAudio(wrap);
		// Only ExtAudioWrapper is accepted; the casts on mMixAudioWrap below depend on it.
		if (!(wrap instanceof ExtAudioWrapper)) {
			throw new InvalidParameterException("ISurroundMusic must implement by ExtAudioWrapper");
		}
		synchronized (mMixAudioWrapLock) {
			if (mMixAudioWrap != null) {
				((ExtAudioWrapper) mMixAudioWrap).setAudioWrapperListener(new ExtAudioWrapper.PushFilterAudioWrapperListener() {
					public void OnStartSurroundMusic(String surround) {
					}

					public void OnStopSurroundMusic() {
					}

					public int getStreamerType() {
						return 1;
					}

					public void setHeadSet(boolean flag) {
						MyAudioApi.getInstance(getContext()).setHeadsetStatus(flag);
					}
				});
				((ExtAudioWrapper) mMixAudioWrap).setChannelNum(1);
				MyAudioApi.getInstance(getContext()).setHeadsetStatus(((ExtAudioWrapper) mMixAudioWrap).getIsWiredHeadset());
			}
		}
	}

	private void registerListener(Context context) {
	}

	private void unregisterListener() {
	}

	/**
	 * Arms a 30 s watchdog on the main looper. Any earlier one is removed first, so only one is
	 * pending, and resumeRecording cancels it.
	 */
	public synchronized void pauseRecording() {
		mediaLogsReporters.mediaLogs2("pauseRecording");
		mStartCapture = false;
		mStartPlay = false;
		MyAudioApi.getInstance(getContext()).pauseAudio();
		unregisterListener();
		if (mPauseMonitorR != null) {
			mUIHandler.removeCallbacks(mPauseMonitorR);
		}
		// 暂停超过 30 秒后按 201 错误退出
		mPauseMonitorR = new Runnable() {
			@Override
			public void run() {
				mediaLogsValOfPush.errcode = 201L;
				// In 24h room mode the room is not exited and, for members, no member-exit event
				// is raised.
				if (!mRoom24hMode) {
					EnterConfApi.getInstance().exitRoom(true, 201);
				}
				// A host reports error 8449 with code 201. A member is reported offline with code
				// 201 instead.
				if (mParameters.isHost) {
					mPostEvent.postEventFromNativeMomoCodec(8449, 201, 0, WeilaPushFilter.this);
					onPusherError(8449, 201);
				} else {
					if (!mRoom24hMode) {
						onMemberExit(mParameters.mWeilaSessionId, mParameters.mUid, 201);
					}
					if (mRtcHandler != null) {
						mRtcHandler.onUserOffline(getUserID(), 201);
					}
				}
			}
		};
		mUIHandler.postDelayed(mPauseMonitorR, 30000L);
	}

	public void setVoicebackwardsEnable(boolean enable) {
		if (enable) {
			MyAudioApi.getInstance(getContext()).startRecordMix(2048, mSampleRate, 2);
			isMixed = true;
		} else if (mCallback == null && !mMixingKTV) {
			MyAudioApi.getInstance(getContext()).stopRecordMix();
			isMixed = false;
		}
	}

	public synchronized void resumeRecording() {
		mediaLogsReporters.mediaLogs2("resumeRecording");
		mStartCapture = true;
		mStartPlay = true;
		if (mPlayerMap != null) {
			// On resume, each player is asked to restart from an I-frame.
			Iterator entries = mPlayerMap.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry entry = (Map.Entry) entries.next();
				Long value = (Long) entry.getKey();
				IjkConfMediaPlayer play = (IjkConfMediaPlayer) mPlayerMap.get(value);
				play.checkIFrameStart();
			}
		}
		MyAudioApi.getInstance(getContext()).resumeAudio();
		registerListener(getContext());
		if (mUIHandler != null) {
			mUIHandler.removeCallbacks(mPauseMonitorR);
		}
	}

	private PipelineConcurrentHashMap mPlayerMap = new PipelineConcurrentHashMap();

	private Handler mUIHandler = new Handler(Looper.getMainLooper());

	public void writeAudioSample(SavedFrames savedFrames) {

	}


	public MediaEncoderWrapper getEncoderWrapper() {
		return new MediaEncoderWrapperExt(mPostEvent);
	}

	@Override
	public MediaBaseCodecFilter getFilter() {
		return this;
	}

	@Override
	public MomoCodec.MomoCodecState getPlayState() {
		return state;
	}

	private boolean isStart = false;
	@Override
	public void startAudioRecord() {
		isStart = true;
	}

	@Override
	public void stopAudioRecord() {
		isStart = false;
	}



	private boolean mStartPlay = false;
	private int fps = 0;
	private int renderUse = 0;
	private int codecUse = 0;
	@Override
	public synchronized void setOnFrameAvailabelCallback(IAudioCodecInput.AudioFrameAvailabelCallback l) {
		mCallback = l;
	}

	@Override
	public boolean getIsStart() {
		return isStart;
	}

	public void onFpsInfoChange(MomoSurfaceRender render, int renderFramerate, int renderUse, int codecUse, int codecFps) {
		this.fps = codecFps;
		this.renderUse = renderUse;
		this.codecUse = codecUse;
	}

	public boolean isCameraCodec() {
		return mIsAttachedMode;
	}

	public float getMasterAudioLevel() {
		return mMasterAudioLevel;
	}

	public void setMasterAudioLevel(float level) {
		// Negative levels clamp to 0. There is no upper bound.
		if (level <= 0.0f) {
			level = 0.0f;
		}
		mMasterAudioLevel = level;
		mediaLogsValOfPush.masterAudioLevel = level;
		MyAudioApi.getInstance(getContext()).adjustAudioSoloVolumeScale(mMasterAudioLevel);
	}

	public float getSlaveAudioLevel() {
		return mSlaveAudioLevel;
	}

	public void setSlaveAudioLevel(float level) {
		if (level <= 0.0f) {
			level = 0.0f;
		}
		// The stored level is the input times 0.7, for example 1.0 becomes 0.7. Because
		// getSlaveAudioLevel returns the scaled value, setSlaveAudioLevel(getSlaveAudioLevel())
		// shrinks it again, to 0.49.
		mSlaveAudioLevel = level * 0.7f;
		MyAudioApi.getInstance(getContext()).adjustAudioFileVolumeScale(mSlaveAudioLevel);
	}

	public boolean getIsMusic() {
		return mIsStartMusic;
	}

	private boolean enableVideoUseRtpRtcp = false;
	private boolean enableAudioUseRtpRtcp = false;

	public void logPushStart(){

	}

	public void logPushStop() {
		// clientRole 1 reports as a push, any other role as a pull.
		if (mediaLogsValOfPush.clientRole == 1) {
			pushStop_v3();
		} else {
			pullStop_v3();
		}
	}

	public void pushOrpullWatch () {
		// No watch reports are sent after leaving the room.
		if (isLeaveRoom){
			return;
		}
		mediaLogsValOfPush.businessType = mLocalBusinessType ;
		if (mediaLogsValOfPush.clientRole == 1) {
			pushWatch_v3();
		} else {
			pullWatch_v3();
		}
	}

	private volatile  boolean startAlreadySend = false ;

	private volatile long mLocalBusinessType = 0L ;

	@Override
	protected void pushStart_v3() {
		mediaLogsReporters.mediaLogs2("pushStart_v3");
		// The flag is shared by push and pull start, so only the first start report goes out until
		// a push or pull stop clears it.
		if(startAlreadySend)return;
		startAlreadySend = true ;
		// 1 when no app id is set but a channel key is, otherwise 0.
		mediaLogsValOfPush.isDynamicChannelKey = TextUtils.isEmpty(mAppId) &&  !TextUtils.isEmpty(mChannelKey)?1:0;
		mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
		mediaLogsValOfPush.videoWidth = getVideoWidth();
		mediaLogsValOfPush.videoHeight = getVideoHight();
		mediaLogsValOfPush.cdnVideoWidth = getMergeCanvasWidth();
		mediaLogsValOfPush.cdnVideoHeight = getMergeCanvasHight();
		mediaLogsValOfPush.businessType = mLocalBusinessType ;
		super.pushStart_v3();
	}

	@Override
	protected void pushStop_v3() {
		startAlreadySend = false ;
		mediaLogsReporters.mediaLogs2("pushStop_v3");
		// Duration is recorded only after a successful room entry; otherwise innerStartTime may be
		// unset.
		if(mediaLogsValOfPush.onEnterRoomSucced){
			mediaLogsValOfPush.duration = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime ;
		}
		super.pushStop_v3();
	}

	protected void pushWatch_v3() {
		mediaLogsValOfPush.aCaptureSize = getAudioFrameCapture();
		mediaLogsValOfPush.aEncodeSize = getAudioEncoderSize();
		mediaLogsValOfPush.vEncodeSize = getVideoEncoderSize();
		mediaLogsValOfPush.sendsize = getWriteByte();
		mediaLogsValOfPush.conferenceType = getIsHost();
		mediaLogsValOfPush.audioBitrate = getAudioBitRate();
		mediaLogsValOfPush.videoBitrate = getVideoBitRate();
		mediaLogsValOfPush.videoFramerate = getVideoFrameRate();
		mediaLogsValOfPush.videoWidth = getVideoWidth();
		mediaLogsValOfPush.videoHeight = getVideoHight();
		mediaLogsValOfPush.receiveSize = getReceiveSize();
		mediaLogsValOfPush.vReceiveSize = getVReceiveSize();
		mediaLogsValOfPush.aReceiveSize = getAReceiveSize();
		mediaLogsValOfPush.pullDetailData = getAudioVideoStatics();
		mediaLogsValOfPush.capWidth = getParameters().targetWidth;
		mediaLogsValOfPush.capHeight = getParameters().targetHeight;
		mediaLogsValOfPush.videoMute = isVideoMute();
		mediaLogsValOfPush.audioMute = mMuteLocalAudio ? 1:0;
		mediaLogsValOfPush.aSendSize = ExternalAudioModule.getInstance().getTotalSendBytes();
		mediaLogsValOfPush.vSendSize = ExternalVideoModule.getInstance().getTotalSendBytes();
		mediaLogsValOfPush.transOpt = getTransOpt();
		// Divided by 1000, for example 64000 becomes 64.
		mediaLogsValOfPush.audioDynamicBitrate = MyAudioApi.getInstance(getContext()).getDynamicBitrate()/1000;
		mediaLogsValOfPush.videoBitrateSetByuser = mrCoreParameters.videoBitrate;
		mediaLogsReporters.pushWatch_v3();
	}

	@Override
	protected void pullStart_v3() {
		mediaLogsReporters.mediaLogs2("pullStartV3",startAlreadySend);
		if(startAlreadySend){
			return;
		}
		startAlreadySend = true ;
		mediaLogsValOfPush.isDynamicChannelKey = TextUtils.isEmpty(mAppId) &&  !TextUtils.isEmpty(mChannelKey)?1:0;
		mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
		mediaLogsValOfPush.businessType = mLocalBusinessType ;
		super.pullStart_v3();
	}

	@Override
	protected void pullStop_v3() {
		mediaLogsReporters.mediaLogs2("pullStop_v3");
		startAlreadySend = false ;
		if(mediaLogsValOfPush.onEnterRoomSucced){
			mediaLogsValOfPush.duration = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime;
		}
		updateAvData();
		super.pullStop_v3();
	}

}
