package com.dorviria.piplineext.codec;
import android.content.Context;
import android.media.AudioManager;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.immomo.baseutil.DebugLog;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcExitRoomHandler;
import com.immomo.medialog.MediaConfigsForIJK;
import com.immomo.medialog.MemAndCpuStatistics;
import com.immomo.medialog.MemberInfomations;
import com.immomo.medialog.MemberStatistics;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.input.audio.AudioInput;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.AudioQueueThread;
import com.dorviria.pipline.meidautil.MuxerWrapper;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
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

public class WeilaPushFilter extends MediaCodecFilter implements AudioFileMixCallback, MuxerWrapper, EnterConfApiCallback, ExternalAudioProcessCallback, ExternalVideoModuleCallback, IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {

	private AudioQueueThread mAudioQueue;

	/**
	 * 编码尺寸。
	 */
	private int[] encoderSize = new int[2];

	/**
	 * The delegate to post system event to app.
	 */
	private MomoEventHandler.IMomoPostEvent mPostEvent;

	private String mChannelKey = "";

	private int mAudioProfile = 0;

	private PipelineConcurrentHashMap<Long, MemberStatistics> memberStatisticsMap = new PipelineConcurrentHashMap<>();
	private PipelineConcurrentHashMap<Long, MemberInfomations> memberInfoMap = new PipelineConcurrentHashMap<>();

	private Handler mUIHandler = new Handler(Looper.getMainLooper());

	private int maxFps = 15;
	private int maxBitrate = 500000;

	private LinkMicParameters mParameters;

	private boolean mPhoneOffHook = false;//电话通信了么

	private MRtcEventHandler mRtcHandler;

	private HandlerThread mMonitorTread = null;
	private Object object = new Object();
	private Object mMixAudioWrapLock = new Object();
	private Handler mMonitorHandler = null;

	private HandlerThread mAudioIndicatorTh = null;
	private Handler mAudioIndicatorHT = null;

	private boolean isMixed = false;
	// 退出房间的回调接口
	private MRtcExitRoomHandler mRtcExitRoomHandler;
	// 是主持人还是参会者 1 主持人 2Slave 3 Audience
	private int mUserRole = 1;

	public int mSampleRate = 44100;
	// 是主持人还是参会者 1 主持人 2参会者
	private int mClientRole = 1;
	// 是否加入扩展屏模式,默认是false
	private boolean mEnableExternStreamMode = false;

	private RtcEventHandlerAdapter mRtcHandlerAdapter;

	/**
	 * Extradata is accepted and dropped, and this always returns true.
	 */
	public boolean writeAudioExtradata(ByteBuffer adata, long size) {
		return true;
	}

	public boolean writeVideoExtradata(ByteBuffer adata, long size) {
		return true;
	}

	/***********************************************************    电话监听 **Begin************************************************/

	class OnePhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			PipelineLog.getInstance().e("WeilaPushFilter", "onCallStateChanged:电话号码:" + incomingNumber + ";" + mPhoneOffHook);
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE://不通话
					PipelineLog.getInstance().d("WeilaPushFilter", "onCallStateChanged:电话挂断:" + incomingNumber + ";" + mPhoneOffHook);
					// The speaker route is changed only after a call was seen ringing or off hook.
					// An idle event with no earlier call leaves audio routing alone.
					if (mPhoneOffHook) {
						//如果通过耳机  那么就关闭免提
						AudioManager audioManager = (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
						boolean isBluA2dp = audioManager.isBluetoothA2dpOn();
						boolean isBluSoc = audioManager.isBluetoothScoOn();
						boolean isEireedHead = audioManager.isWiredHeadsetOn();
						PipelineLog.getInstance().d("WeilaPushFilter", "onCallStateChanged:isBluA2dp" + isBluA2dp + ";isBluSoc:" + isBluSoc + ";isEireedHead:" + isEireedHead);
						// After a call ends, the speakerphone stays off when a headset is present
						// and is switched on otherwise.
						if (isHeadsetOn(getContext())) {
							audioManager.setSpeakerphoneOn(false);
						} else {
							PipelineLog.getInstance().d("WeilaPushFilter", "onCallStateChanged:#####;" + mPhoneOffHook);
							audioManager.setSpeakerphoneOn(true);
						}
						mPhoneOffHook = false;
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING://等待接电话
					mPhoneOffHook = true;
					PipelineLog.getInstance().d("WeilaPushFilter", "onCallStateChanged:等待接电话:" + incomingNumber);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK://通话时
					mPhoneOffHook = true;
					PipelineLog.getInstance().d("WeilaPushFilter", "onCallStateChanged:通话中:" + incomingNumber + ";" + mPhoneOffHook);
					break;

				default:
					break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}

	/***********************************************************    电话监听 **End************************************************/
	// ================================================ SurroundMusic ================================================
	private void setSurroundMusicStatus(Object o, int what, int extra) {
		// The cast expects the mix wrapper to be an ExtAudioWrapper. The lock keeps this read in
		// step with the teardown that nulls the wrapper.
		synchronized (mMixAudioWrapLock) {
			if (mMixAudioWrap != null) {
				AudioInput.OnSurroundMusicStatusListener listener = ((ExtAudioWrapper) mMixAudioWrap).getOnSurroundMusicStatusListener();
				if (listener != null)
					listener.OnSurroundMusicStatus(o, what, extra);
			}
		}
	}

	private boolean mMixingKTV = false;

	/**
	 * 开始混音
	 */
	public void startMix_KTV() {
		mMixingKTV = true;
		// When isMixed is set, no record mix is started here. mMixingKTV is still set to true.
		if (!isMixed) {
			//缓冲区大小2048, 双声道
			MyAudioApi.getInstance(getContext()).startRecordMix(2048, mSampleRate, 2);
		}
	}

	/**
	 * 结束混音
	 */
	public void stopMix_KTV() {
		// The record mix is stopped only when isMixed is false, matching startMix_KTV.
		if (!isMixed) {
			MyAudioApi.getInstance(getContext()).stopRecordMix();
		}
		mMixingKTV = false;
	}

	public void startRecordWithNotJoinRoom(MRRecordParameters CoreParameters, EGLContext eglContext) {
		// Calls made while the filter is already running are ignored, so the parameters of a
		// running session never change.
		if (mIsRunning) {
			return;
		}
		// Only LinkMicParameters are accepted, because the cast a few lines down depends on it.
		if (!(CoreParameters instanceof LinkMicParameters)) {
			throw new InvalidParameterException("Parameters error");
		}
		MemAndCpuStatistics.getInstance().start();
		mediaLogsValOfPush.clientRole = mClientRole;
		// Client role 1 is logged as master when getIsHost() returns "M" and as slaver otherwise.
		// Any other role is logged as audience.
		if (mediaLogsValOfPush.clientRole == 1L) {
			if ("M".equals(getIsHost())) {
				mediaLogsValOfPush.publishType = "confMaster";
			} else {
				mediaLogsValOfPush.publishType = "confSlaver";
			}
		} else {
			mediaLogsValOfPush.publishType = "confAudience";
		}
		mediaLogsValOfPush.isUdpLink = mrCoreParameters.isUdpLink();
		mediaLogsValOfPush.isSimulators = mrCoreParameters.isRunSimulators ? 1L : 0L;
		mediaLogsValOfPush.pushUrl = mrCoreParameters.mRtmpPath;
		mediaLogsValOfPush.videoBitrateSetByuser = mrCoreParameters.videoBitrate;
		mediaLogsValOfPush.sdkVersion = EnterConfApi.getInstance().getVersion();
		mediaLogsValOfPush.userid = mParameters.mUid;
		mediaLogsValOfPush.channelID = mParameters.mChannel;
		mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
		mParameters = (LinkMicParameters) CoreParameters;
		mrCoreParameters = CoreParameters;

		PipelineLog.getInstance().e("WeilaPushFilter", "WeilaPushFilter startRecord");
		PipelineLog.getInstance().e("WeilaPushFilter",
				"mid" + mParameters.mMid + "WeilaSessionId" + mParameters.mWeilaSessionId +
						"isHost" + mParameters.isHost + "rtmp" + mParameters.mRtmpPath +
						"videoWidth:" + mrCoreParameters.videoWidth + ",videoHeight:" + mrCoreParameters.videoHeight +
						",visualWidth:" + mrCoreParameters.visualWidth + ",visualHeight:" + mrCoreParameters.visualHeight +
						",encodeWidth:" + mrCoreParameters.encodeWidth + ",encodeHeight:" + mrCoreParameters.encodeHeight +
						",videoBitrate:" + mrCoreParameters.videoBitrate + ",audioBitrate:" + mrCoreParameters.audioBitrate +
						",videoFPS:" + mrCoreParameters.videoFPS + ",codecFPS:" + mrCoreParameters.mCodecRate + ",isHard:" + mrCoreParameters.mType);
		// The room role passed to enterRoom is 1 for a host, 2 for a non-host with client role 1,
		// and 3 for every other client role.
		if (mClientRole == 1) {
			if (mParameters.isHost) {
				mUserRole = 1;
			} else {
				mUserRole = 2;
			}
		} else {
			mUserRole = 3;
		}
		Log.e(" weila startRecord", "weila_sdk_ver :" + EnterConfApi.getInstance().getVersion() +
				"," + MediaConfigsForIJK.getInstance().getEnableWeilaAudioMediaHeadSet());

		// Index 0 holds the encode width and index 1 the encode height.
		encoderSize[0] = mParameters.encodeWidth;
		encoderSize[1] = mParameters.encodeHeight;

		EnterConfApi.getInstance().enableDualVideoStream(mEnableExternStreamMode);

		if (true == MediaConfigsForIJK.getInstance().getEnableWeilaAudioMediaHeadSet()) {
			MyAudioApi.getInstance(getContext()).useHighQualityAudio(true);
		} else {
			MyAudioApi.getInstance(getContext()).useHighQualityAudio(false);
		}

		// This runs on a separate thread, so the start call returns before the mixer parameters
		// are set. It also sets innerStartTime again, which replaces the value stored above.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mParameters.isHost) {
					// Only the host sets mixer parameters. Audio profile 4 or higher passes 192
					// instead of 128. Both use 44100 Hz and 2 channels.
					if (mAudioProfile >= 4) {
						EnterConfApi.getInstance().setAudioMixerParams(192, 44100, 2);
					} else {
						EnterConfApi.getInstance().setAudioMixerParams(128, 44100, 2);
					}
				}
				if (1 == MediaConfigsForIJK.getInstance().getEnableAudioHighQuality() || MediaConfigsForIJK.getInstance().getEnableWeilaAudioMediaHeadSet()) {
					setAudioHighQualityParameters(true);
				}
				mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
			}
		}, this.getClass().getName() + "live-media-EnterRoomThread").start();

		// The codec is skipped only when running on a simulator in audio-only mode. Every other
		// combination starts it.
		if (!mParameters.isRunSimulators || (mParameters.isRunSimulators && !isAudioOnly)) {

			super.startRecord(mrCoreParameters, eglContext);
		}
		// These replace the defaults of 15 and 500000 only after the codec start above.
		maxFps = mrCoreParameters.mCodecRate;
		maxBitrate = mrCoreParameters.videoBitrate;
		mediaLogsReporters.mediaLogs2(new Object[]{"startRecordWithNotJoinRoom"});
	}

	private boolean isLeaveRoom = false;

	/**
	 * 加入房间
	 *
	 * @param channleid
	 * @param uid
	 */
	public void JoinRoom(String channleid, int uid) {
		mediaLogsReporters.mediaLogs2(new Object[]{"JoinRoom", channleid, uid});
		long mChannel = 0;
		try {
			// A channel id that is not numeric, such as "abc", returns without entering the room
			// or changing isLeaveRoom.
			mChannel = Long.parseLong(channleid);
		} catch (NumberFormatException e) {
			return;
		}
		boolean ret = EnterConfApi.getInstance().enterRoom(mChannelKey, mParameters.mMid, mChannel, mUserRole, mParameters.mRtmpPath);
		if (!ret) {
			// The 8448 error event and onPusherError are only raised when a post-event delegate is
			// set. Otherwise a failed enterRoom passes silently.
			if (mPostEvent != null) {
				mediaLogsReporters.mediaLogs2(new Object[]{"JoinRoom", "error,-1"});
				mPostEvent.postEventFromNativeMomoCodec(8448, -1, 0, this);
				this.onPusherError(8448, -1);
			}
		}
		// This is reset even when enterRoom failed, so a later LeaveRoom logs the push stop again.
		isLeaveRoom = false;
	}

	private void stopConfWithNotLeaveRoom() {

		//混音要把声音设置回来

		MyAudioApi.getInstance(getContext()).adjustAudioSoloVolumeScale(1.0f);
		// Send totals are read here, before teardown further down.
		mediaLogsValOfPush.sendsize = ExternalAudioModule.getInstance().getTotalSendBytes() + ExternalVideoModule.getInstance().getTotalSendBytes();
		stopMix();
		//关闭本地耳返
		MyAudioApi.getInstance(getContext()).enableEarsBack(false);

		MyAudioApi.getInstance(getContext()).removeAudioSender(null);
		stopSurroundMusic();

		// Nulling the wrapper under this lock keeps setSurroundMusicStatus from using it halfway
		// through teardown.
		synchronized (mMixAudioWrapLock) {
			// The recorder buffer is set back to 2048 with the recorder's own rate and channel
			// config, while the wrapper is still attached.
			if (mMixAudioWrap != null) {
				((ExtAudioWrapper) mMixAudioWrap).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig, "Momo");
			}
			if (mMixAudioWrap != null) {
				mMixAudioWrap.setOnSurroundMusicStatusListener(null);
				mMixAudioWrap.setOnWiredHeadsetStatusListener(null);
				mMixAudioWrap.setOnFrameAvailabelCallback(null);
				mMixAudioWrap = null;
			}
		}

		adjustPlaybackSignalVolume(100);

		EnterConfApi.getInstance().setForceChangeAudioRouter(false, false);
		// The callback is cleared before teardown, and the UI is notified before teardown.
		EnterConfApi.getInstance().setEnterConfApiCallback(null);
		notifyUIWithoutLeaveRoom();
		EnterConfApi.getInstance().teardown();

		//停止上传日志
		super.stopMediaLogsUpload();
		MemAndCpuStatistics.getInstance().stop();

		if (mAudioQueue != null) {
			mAudioQueue.clearSurroundFrames();
		}

		unregisterListener();

		try {

			// Both handler threads are quit under the same lock. Any exception here is ignored, so
			// the member maps below are still cleared.
			synchronized (object) {
				if (mMonitorHandler != null) {

					mMonitorHandler.removeCallbacksAndMessages(null);

					// The monitor thread is treated as present whenever its handler is set.
					mMonitorTread.quit();
					mMonitorTread = null;
					mMonitorHandler = null;
				}

				if (mAudioIndicatorHT != null) {
					mAudioIndicatorHT.removeCallbacksAndMessages(null);
					if (mAudioIndicatorTh != null) {
						mAudioIndicatorTh.quit();
					}
					mAudioIndicatorHT = null;
					mAudioIndicatorTh = null;
				}
			}
		} catch (Exception e) {

		}

		if (memberInfoMap != null && !memberInfoMap.isEmpty()) {
			DebugLog.d("zhengjijian", "stopConf memberInfoMap " + memberInfoMap.size());
			memberInfoMap.clear();
		}

		if (memberStatisticsMap != null && !memberStatisticsMap.isEmpty()) {
			memberStatisticsMap.clear();
		}
	}

	@Override
	public void stopRecordWithNotLeaveRoom() {
		mediaLogsReporters.mediaLogs2(new Object[]{"stopRecordWithNotLeaveRoom"});
		PipelineLog.getInstance().e("WeilaPushFilter", "stopRecord=======>");
		// The codec is stopped before the conference state is torn down.
		stopCodec();
		stopConfWithNotLeaveRoom();

	}

	public void LeaveRoom() {
		mediaLogsReporters.mediaLogs2(new Object[]{"leaveRoom"});
		// The send size and the push-stop log are recorded once per join. exitRoom is still called
		// on every invocation.
		if (isLeaveRoom == false) {
			mediaLogsValOfPush.sendsize = ExternalAudioModule.getInstance().getTotalSendBytes() + ExternalVideoModule.getInstance().getTotalSendBytes();
			isLeaveRoom = true;
			logPushStop();
		}
		stopSurroundMusic();
		EnterConfApi.getInstance().exitRoom();
	}

	private void notifyUIWithoutLeaveRoom() {
		// The state becomes STOP right away. The offline notice runs on the main thread, and event
		// 8193 follows 500 ms later.
		state = MomoCodec.MomoCodecState.STOP;
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mRtcHandler != null) {
					PipelineLog.getInstance().d("WeilaPushFilter", "----onExitRoom-onUserOffline: userid=" + getUserID());
					mRtcHandler.onUserOffline(getUserID(), 0);
				}
			}
		});
		mPostEvent.postEventFromNativeMomoCodecDelay(8193, 0, 0, WeilaPushFilter.this, 500L);
		PipelineLog.getInstance().d("WeilaPushFilter", this.getClass().getSimpleName() + " onExitRoom ");
		clearPlayer();

	}

	public void addExitRoomHandler(MRtcExitRoomHandler handler) {
		mRtcExitRoomHandler = handler;
	}

	public void setRtcHandlerAdapter(RtcEventHandlerAdapter handlerAdapter) {
		mRtcHandlerAdapter = handlerAdapter;
	}

}
