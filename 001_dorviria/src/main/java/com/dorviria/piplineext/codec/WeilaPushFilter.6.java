package com.dorviria.piplineext.codec;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.core.glcore.video.VideoChannelListener;
import com.immomo.baseutil.DebugLog;
import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.immomo.mediacore.coninf.MRtcClientRoleChangedHandler;
import com.immomo.mediacore.coninf.MRtcConnectHandler;
import com.immomo.mediacore.coninf.MRtcTokenWillExpireHander;
import com.immomo.medialog.MediaConfigsForIJK;
import com.immomo.medialog.MemAndCpuStatistics;
import com.immomo.medialog.MemberInfomations;
import com.immomo.medialog.MemberStatistics;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.AudioQueueThread;
import com.dorviria.pipline.meidautil.MuxerWrapper;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.piplineext.VideoChannelListenerEx;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplineext.input.TextureInput;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.wushuangtech.api.EnterConfApi;
import com.wushuangtech.api.EnterConfApiCallback;
import com.wushuangtech.api.ExternalAudioModule;
import com.wushuangtech.api.ExternalVideoModule;
import com.wushuangtech.api.ExternalVideoModuleCallback;
import com.wushuangtech.api.VideoSender;
import com.wushuangtech.audiocore.AudioFileMixCallback;
import com.wushuangtech.audiocore.ExternalAudioProcessCallback;
import com.wushuangtech.audiocore.MyAudioApi;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import tv.danmaku.ijk.media.player.IjkConfMediaPlayer;

/**
 * Conference push filter. Remote video frames go into per-user players and views, with a no-video
 * watchdog, and room exit, engine teardown and token events are handled here.
 */
public class WeilaPushFilter extends MediaCodecFilter implements AudioFileMixCallback,
        MuxerWrapper, EnterConfApiCallback, ExternalAudioProcessCallback, ExternalVideoModuleCallback,
        IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {

    private LinkMicParameters mParameters;
    private MomoEventHandler.IMomoPostEvent mPostEvent;
    /**
     * This holds the user ids whose view setup has already been posted to the UI thread.
     */
    private PipelineConcurrentHashMap mViewMap = new PipelineConcurrentHashMap();
    private boolean mEnableVideo = true;
    private String mChannelKey = "";

    private PipelineConcurrentHashMap mDeviceInfoMap = new PipelineConcurrentHashMap();
    //key是主播id
    private PipelineConcurrentHashMap mPlayerMap = new PipelineConcurrentHashMap();
    private PipelineConcurrentHashMap<Long, MemberStatistics> memberStatisticsMap = new PipelineConcurrentHashMap<Long, MemberStatistics>();
    private PipelineConcurrentHashMap<Long, MemberInfomations> memberInfoMap = new PipelineConcurrentHashMap<Long, MemberInfomations>();//保存互动过的userid
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    private boolean mStartPlay = false;
    public VideoChannelListener mVideoChannellistener = null;
    private VideoChannelListenerEx mVideoChannelListenerEx = null;
    private VideoTextureListener mVideoTextureListener = null;

    private int mDecoderTextureNub;

    private long mReceiveTotalByte;
    /**
     * When true, the texture-input listener path is skipped for new users.
     */
    private boolean mIsAgnoreSET = false;
    private boolean mAgnoreMonitor = false;
    private HandlerThread mMonitorTread = null;
    /**
     * This guards the monitor and audio-indicator handlers against being torn down while a
     * watchdog is posted.
     */
    private Object object = new Object();
    private Object mMixAudioWrapLock = new Object();
    private Handler mMonitorHandler = null;

    /**
     * This holds the latest SPS/PPS bytes per user id, kept as an independent copy of the received
     * array and prepended to that user's IDR frames.
     */
    private ConcurrentHashMap mSpsPPSMap = new ConcurrentHashMap();

    private HandlerThread mAudioIndicatorTh = null;
    private Handler mAudioIndicatorHT = null;

    private MRtcConnectHandler mMRtcConnectHandler;
    private MRtcChannelHandler mRtcChannelHandler;
    private MRtcTokenWillExpireHander mRtcTokenWillExpireHander;
    private MRtcClientRoleChangedHandler mMRtcClientRoleChangedHandler;

    private boolean mIsAttachedMode = false;
    private boolean mIsStreamReplace = false;

    //24h模式下，收不到视频流时不退出房间
    private boolean mRoom24hMode = false;

    private AudioQueueThread mAudioQueue;

    public void onApplySpeakPermission(long userId) {
        EnterConfApi.getInstance().grantSpeakPermission(userId);
    }

    public void onGrantPermissionCallback(long userId, int type, int status) {
        PipelineLog.getInstance().e(this.getClass().getName(), "######onGrantPermissionCallback " + userId + " " + status);
    }

    public void onConfChairmanChanged(long oldChairmanId, long newChairmanId) {

    }

    public void setChannelkey(String channelkey) {
        mChannelKey = channelkey;
    }

    public void setEncryptionSecret(String encryptionSecret) {
    }

    public void setEncryptionMode(String encryptionMode) {

    }

    public void onRequestChannelKey() {
        mediaLogsReporters.mediaLogs2("onRequestChannelKey");
        if (mRtcChannelHandler != null) {
            mRtcChannelHandler.onRequestChannelKey();
        }
        // The token handler is given the key stored by setChannelkey or updateChannelkey, not a
        // newly requested one.
        if (mRtcTokenWillExpireHander != null) {
            mRtcTokenWillExpireHander.onTokenPrivilegeWillExpire(mChannelKey);
        }
    }

    public void onTokenPrivilegeWillExpire(String token) {
        mediaLogsReporters.mediaLogs2("onTokenPrivilegeWillExpire");
        if (mRtcTokenWillExpireHander != null) {
            mRtcTokenWillExpireHander.onTokenPrivilegeWillExpire(token);
        }
    }

    public void onMediaSending() {

    }

    public void onRenewChannelKeyResult(int code) {
        mediaLogsReporters.mediaLogs2("onRenewChannelKeyResult", code);

        // Only a negative code counts as failure: an error event is posted and the push error code
        // is recorded.
        if (code < 0) {
            mPostEvent.postEventFromNativeMomoCodec(8448, 110, 0, this);
            onPusherError(8448, 110);
            mediaLogsValOfPush.errcode = 1301;
        }
    }

    public void updateChannelkey(String channelkey) {
        mediaLogsReporters.mediaLogs2("updateChannelkey");
        // The key is stored before renewing, so a later onRequestChannelKey reports this key.
        mChannelKey = channelkey;
        EnterConfApi.getInstance().renewChannelKey(mChannelKey);
    }

    public void stopCodec() {
        mediaLogsReporters.mediaLogs2("stopCodec");
        PipelineLog.getInstance().e("WeilaPushFilter", "stopCodec=======>");
        super.stopRecord();
    }

    public void stopConf() {
        mediaLogsReporters.mediaLogs2("stopConf");
        MyAudioApi.getInstance(getContext()).adjustAudioSoloVolumeScale(1.0f);
        // The sent byte total is read before the room is exited and the engine torn down below.
        mediaLogsValOfPush.sendsize = ExternalAudioModule.getInstance().getTotalSendBytes() + ExternalVideoModule.getInstance().getTotalSendBytes();
        stopMix();
        MyAudioApi.getInstance(getContext()).enableEarsBack(false);
        MyAudioApi.getInstance(getContext()).removeAudioSender(null);

        ExternalVideoModule.getInstance().setExternalVideoDecoderPlugin(null);
        ExternalVideoModule.getInstance().setExternalVideoModuleCallback(null);

        MyAudioApi.getInstance(getContext()).setExternalAudioProcessCallback(null);
        MyAudioApi.getInstance(getContext()).removeAudioSender(null);

        stopSurroundMusic();
        // The wrapper is reset and detached under its lock, then dropped. The buffer size is set
        // back to 2048 with the recorder's sample rate and channel config before the listeners are
        // cleared.
        synchronized (mMixAudioWrapLock) {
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
        // The room is exited first, then the callback is cleared, the UI notified and the engine
        // torn down.
        EnterConfApi.getInstance().exitRoom();
        EnterConfApi.getInstance().setEnterConfApiCallback(null);
        notifyUI();
        EnterConfApi.getInstance().teardown();

        super.stopMediaLogsUpload();
        MemAndCpuStatistics.getInstance().stop();
        if (mAudioQueue != null) {
            mAudioQueue.clearSurroundFrames();
        }
        unregisterListener();
            try {
            // This is the same lock receiveVideoData holds while re-arming the watchdog, so no
            // timeout can be posted onto a handler being quit. Once the handler is null,
            // receiveVideoData skips the watchdog.
            synchronized (object) {
            if (mMonitorHandler != null) {
                mMonitorHandler.removeCallbacksAndMessages(null);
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
        } catch (Exception exception) {

        }
        // Member maps are cleared so the next session starts without old first-frame flags or
        // statistics.
        if (memberInfoMap != null && !memberInfoMap.isEmpty()) {
            DebugLog.d("zhengjijian", "stopConf memberInfoMap " + memberInfoMap.size());
            memberInfoMap.clear();
        }

        if (memberStatisticsMap != null && !memberStatisticsMap.isEmpty()) {
            memberStatisticsMap.clear();
        }
    }

    @Override
    public void stopRecord() {
        mediaLogsReporters.mediaLogs2("stopRecord");
        PipelineLog.getInstance().e("WeilaPushFilter", "stopRecord=======>");
        // The codec is stopped before the conference is torn down.
        stopCodec();
        stopConf();
    }

    public void onVideoaDualStreamEnabled(boolean enabled, long userId) {

    }

    public void onReconnectTimeout() {
        mediaLogsReporters.mediaLogs2("onReconnectTimeout");
        DebugLog.e("WeilaPushFilter", "onReconnectTimeout");
        // The local disconnect is handled before the connect handler is told.
        onDisconnected_ex();
        if (mMRtcConnectHandler != null) {
            mMRtcConnectHandler.onReconnectTimeout();
        }
    }

    public void addMRtcMRtcClientRoleChangedHandler(MRtcClientRoleChangedHandler handler) {
        mMRtcClientRoleChangedHandler = handler;
    }


    //////////////////////////////////////视频数据捕捉回调接口///////////////////////////////////////
    public boolean startDualCapture() {
        DebugLog.e("WeilaPushFilter", "stopCapture");
        return true;
    }

    public boolean startCapture() {
        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "startCapture ");
        return true;
    }

    public boolean stopCapture() {
        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "stopCapture ");
        return true;
    }

    public boolean stopDualCapture() {
        DebugLog.e("WeilaPushFilter", "stopCapture");
        return true;
    }

    public void addVideoSender(VideoSender videoSender) {//视频外采料数据代码
        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "addVideoSender ");
    }

    public void removeVideoSender(VideoSender videoSender) {//视频外采料数据代码
        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "removeVideoSender ");
    }
    //////////////////////////////////////视频数据捕捉回调接口///////////////////////////////////////

    //接收远端视频数据，送入对应的播放器解码
    public synchronized void receiveVideoData(byte[] ydata, String userID, long pts, final int width,
                                 final int height, VideoFrameType frametype) {
        DebugLog.e("WeilaPushFilter", "receiveVideoData: id" + ydata + ";ID:" + userID + ";pts:"
                + pts + ";mStartPlay:" + mStartPlay + ";width:" + width + ";height:" + height +
                ";mPlayerMap" + mPlayerMap + ";mIsAttachedMode=" + mIsAttachedMode);

        //使用Vila解码时不执行以下逻辑
        if (MediaConfigsForIJK.getInstance().getUseVilaDecode()) {
            // With Vila decoding on, nothing is counted, cached or played here.
            return;
        }

        // This counts every frame past the Vila check, including frames dropped by the checks
        // below.
        mDecoderTextureNub++;
        // The device id is the part before the first ':', so "1234:1" gives "1234". Split only
        // returns an empty array when userID is nothing but colons, and then the whole string is
        // used.
        String[] User = userID.split(":");
        String UserItem = "";
        if (User.length == 0) {
            UserItem = userID;
        } else {
            UserItem = User[0];
        }


        if (!mDeviceInfoMap.containsKey(UserItem)) {
            PipelineLog.getInstance().d("WeilaPushFilter", "receiveVideoData: no find devID=" + userID);
            return;
        }
        // Reached only for ids present in mDeviceInfoMap, so what gets parsed depends on the keys
        // that map holds.
        final long userid = Long.parseLong(UserItem);

        final MemberInfomations mm = memberInfoMap.get(userid);
        if (mm != null && !mm.isAlreadyGetFirstVideoData()) {
            if (frametype == VideoFrameType.FRAMETYPE_I) {
                DebugLog.d("zhengjijian", "get first idr");
                mm.setFirstVideoData(true);
                if (mediaLogsValOfPush.clientRole == 1) {
                    mediaLogsReporters.confRenderStart(true, mm.getUserRole(), userid);
                }
                mPostEvent.postEventFromNative(8198, (int) userid, 0, this);
            }
        }
        // Only frames arriving while playback is started and the room is not audio-only reach the
        // cache, watchdog, view setup and players. Everything else is dropped here.
        if ((!isAudioOnly) && mStartPlay && (mPlayerMap != null)) {

            if (frametype == VideoFrameType.FRAMETYPE_SPS_PPS) {
                byte[] spspps = new byte[ydata.length];
                if (spspps != null) {
                    System.arraycopy(ydata, 0, spspps, 0, ydata.length);
                    PipelineLog.getInstance().d("WeilaPushFilter", "@@@@receiveVideoData5: new add sps:" + userid + "; length=" + ydata.length + "; spspps=" + spspps);
                }
                // A repeated SPS/PPS for a user only replaces the cached copy and returns early.
                // So the extradata write and prepareAsync below run only for the first SPS/PPS a
                // user sends. Later ones take effect only as the prefix of the next IDR.
                if (mSpsPPSMap.containsKey(userid)) {
                    if (spspps != null) {
                        mSpsPPSMap.remove(userid);
                        mSpsPPSMap.put(userid, spspps);
                    }
                    return;
                }

                mSpsPPSMap.put(userid, spspps);
            }
            // The watchdog is shared by all users. Every accepted frame from any user cancels
            // every pending message on this handler and re-arms one 35 s task, so it fires only
            // after 35 s with no frame from anyone. The userid it names is whoever sent the last
            // frame. The `object` lock is the one stopConf holds while it quits this handler.
            synchronized (object) {
                if (mMonitorHandler != null) {
                    mMonitorHandler.removeCallbacksAndMessages(null);
                    mMonitorHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //如果不是语音聊天，超过35秒没有收到视频流，抛出异常通知
                            if (isAudioOnly || (!mEnableVideo) || mAgnoreMonitor || mPlayerMap.isEmpty()) {
                                return;
                            }
                            if (mPostEvent != null) {
                                mPostEvent.postEventFromNativeMomoCodec(8449, 202, 0, WeilaPushFilter.this);
                            }
                            onPusherError(8449, 202);
                            mediaLogsValOfPush.errcode = 202;

                            PipelineLog.getInstance().e("WeilaPushFilter", "----receiveVideoData-onUserOffline: userID=" + userid);
                            //超过35秒没有收到流，退出房间并移出该成员
                            if (!mRoom24hMode) {
                                EnterConfApi.getInstance().exitRoom(true, 202);
                                onMemberExit(mParameters.mWeilaSessionId, userid, 202);
                            }
                        }
                    }, 35 * 1000);
                }
            }
            // The user is marked before the UI runnable runs, so view setup is posted once per
            // user. Later frames only refresh the player size. postAtFrontOfQueue runs the setup
            // ahead of other pending UI work.
            if (!mViewMap.containsKey(userid)) {
                mViewMap.put(userid, userid);
                mUIHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        IjkConfMediaPlayer play = null;
                        play = (IjkConfMediaPlayer) mPlayerMap.get(userid);

                        // The texture-input path is tried first, then the texture-listener path. A
                        // missing player, or a player neither listener accepts, falls through to
                        // the SurfaceView path below.
                        if (play != null) {
                            if (mVideoChannelListenerEx != null && !isAudioOnly && !mIsAgnoreSET) {
                                PipelineLog.getInstance().e("WeilaPushFilter", getClass().getSimpleName() + "----onVideoChannelAddedExt: userID=" + userid);
                                play.start();
                                TextureInput TextureInput = new TextureInput((long) userid,
                                        width, height, play);
                                mVideoChannelListenerEx.onVideoChannelAdded(userid, TextureInput, width, height);
                                return;
                            } else {
                                if (mVideoTextureListener != null) {
                                    final IjkConfMediaPlayer finalPlay = play;
                                    mVideoTextureListener.onVideoChannelAdded(userid, new VideoTextureListener.SurfaceTextureReadyListener() {
                                        @Override
                                        public void onTextureReady(SurfaceTexture surfaceTexture) {
                                            // SurfaceTexture.setDefaultBufferSize exists only from
                                            // API 15. On older devices the texture keeps its
                                            // default size.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                                surfaceTexture.setDefaultBufferSize(width, height);
                                            }
                                            Surface surface = new Surface(surfaceTexture);
                                            finalPlay.setSurfaceH(surface);
                                        }
                                    }, width, height);
                                    return;
                                }
                            }
                        }

                        final SurfaceView surfaceV = new SurfaceView(getContext());
                        surfaceV.getHolder().addCallback(new SurfaceHolder.Callback() {
                            @Override
                            public void surfaceCreated(SurfaceHolder holder) {
                                PipelineLog.getInstance().e("WeilaPushFilter", "surfaceCreated" + userid);
                                if (mPlayerMap == null) {
                                    return;
                                }

                                IjkConfMediaPlayer play = null;
                                play = (IjkConfMediaPlayer) mPlayerMap.get(userid);

                                if (play != null) {
                                    play.setDisplay(holder.getSurface());
                                    play.start();
                                }
                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder holder, int format, int surfaceWidth, int surfaceHeight) {
                                PipelineLog.getInstance().e("WeilaPushFilter", "surfaceChanged" +  userid);
                                if (mPlayerMap == null) {
                                    return;
                                }

                                IjkConfMediaPlayer play = null;
                                play = (IjkConfMediaPlayer) mPlayerMap.get(userid);
                                if (play != null) {
                                    // This uses the first frame's width and height captured by the
                                    // closure, not the new surface size.
                                    play.updateScreenRec(width, height);
                                    play.setDisplay(holder.getSurface());
                                    play.start();
                                }
                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder holder) {
                                PipelineLog.getInstance().e("WeilaPushFilter", "surfaceDestroyed" + userid);
                            }
                        });
                        // In attached mode the SurfaceView is reported only when stream
                        // replacement is on.
                        if (mVideoChannellistener != null && (!mIsAttachedMode || mIsStreamReplace)) {
                            PipelineLog.getInstance().e("WeilaPushFilter", getClass().getSimpleName() + "----onVideoChannelAdded: userID=" + userid);
                            mVideoChannellistener.onVideoChannelAdded((int) userid, surfaceV, width, height);
                            if (mIsStreamReplace) {
                                PipelineLog.getInstance().e("WeilaPushFilter", "流替换模式下 报告：有连麦成员加入");
                            }
                        }
                    }
                });
            } else {
                // For a known user, each frame pushes its size to the player.
                IjkConfMediaPlayer play = (IjkConfMediaPlayer) mPlayerMap.get(userid);
                if (play != null) {
                    play.updateScreenRec(width, height);
                }
            }

            IjkConfMediaPlayer play = (IjkConfMediaPlayer) mPlayerMap.get(userid);

            // Only frames past the playback gate count toward the received total.
            mReceiveTotalByte += ydata.length;

            MemberStatistics av = memberStatisticsMap.get(userid);
            if (av != null) {
                av.videoWidth = width;
                av.videoHeight = height;
            }

            int type;

            if (frametype == VideoFrameType.FRAMETYPE_I) {
                type = 2;
            } else if (frametype == VideoFrameType.FRAMETYPE_P) {
                type = 3;
            } else if (frametype == VideoFrameType.FRAMETYPE_SPS_PPS) {
                type = 1;
            } else {
                type = 0;
            }
            if (play != null) {
                play.checkIFrame(type == 2);
                // Extradata is written and the player prepared once per user, because repeated
                // SPS/PPS returned earlier.
                if (type == 1) {
                    play._writeVideoExtradata(ByteBuffer.wrap(ydata), ydata.length, width, height);
                    play.prepareAsync();
                } else if (type == 2) {
                    // Each IDR is sent with the user's latest cached SPS/PPS in front of it. For
                    // example, a 40-byte SPS/PPS and a 5000-byte IDR go out as one 5040-byte
                    // packet. Any exception while building or writing it drops just this frame.
                    int len = ydata.length;
                    byte[] spspps = (byte[]) mSpsPPSMap.get(userid);
                    if (spspps != null) {
                        len += spspps.length;
                    }
                    try {
                        ByteBuffer IDRData = ByteBuffer.allocate(len);
                        if (spspps != null) {
                            IDRData.put(spspps);
                        }
                        IDRData.put(ydata);
                        play.writeVideoPacket(pts, IDRData, len, type);
                    } catch (Exception ss) {

                    }
                } else {
                    play.writeVideoPacket(pts, ByteBuffer.wrap(ydata), ydata.length, type);
                }
            }
            return;
        }

    }
}
