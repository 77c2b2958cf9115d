package com.dorviria.piplineext.codec;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.core.glcore.video.VideoChannelListener;
import com.immomo.baseutil.DebugLog;
import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.medialog.MediaConfigsForIJK;
import com.immomo.medialog.MemberInfomations;
import com.immomo.medialog.MemberStatistics;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.MuxerWrapper;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.piplineext.MRtcAnchorStatusHander;
import com.dorviria.piplineext.VideoChannelListenerEx;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.wushuangtech.api.EnterConfApi;
import com.wushuangtech.api.EnterConfApiCallback;
import com.wushuangtech.api.ExternalVideoModuleCallback;
import com.wushuangtech.audiocore.AudioFileMixCallback;
import com.wushuangtech.audiocore.ExternalAudioProcessCallback;
import com.wushuangtech.videocore.MyVideoApi;
import com.wushuangtech.videocore.RemoteSurfaceView;
import java.util.concurrent.ConcurrentHashMap;

import tv.danmaku.ijk.media.player.IjkConfMediaPlayer;

/**
 * Bridges EnterConfApi conference callbacks to the pipeline's listeners and RTC handlers. It keeps
 * per-member state in maps keyed by user id: Long keys for stats, info and players, and the String
 * form userid + "" for device ids.
 */
public class WeilaPushFilter extends MediaCodecFilter implements AudioFileMixCallback, MuxerWrapper, EnterConfApiCallback, ExternalAudioProcessCallback, ExternalVideoModuleCallback, IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {
    private PipelineConcurrentHashMap<Long, MemberStatistics> memberStatisticsMap = new PipelineConcurrentHashMap();
    private PipelineConcurrentHashMap<Long, MemberInfomations> memberInfoMap = new PipelineConcurrentHashMap();
    public VideoChannelListener mVideoChannellistener = null;
    private VideoChannelListenerEx mVideoChannelListenerEx = null;
    private VideoTextureListener mVideoTextureListener = null;
    private PipelineConcurrentHashMap mViewMap = new PipelineConcurrentHashMap();
    private PipelineConcurrentHashMap mDeviceInfoMap = new PipelineConcurrentHashMap();
    private PipelineConcurrentHashMap mPlayerMap = new PipelineConcurrentHashMap();


    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    private boolean mStartPlay = false;
    private LinkMicParameters mParameters;
    private MRtcEventHandler mRtcHandler;

    private MRtcChannelHandler mRtcChannelHandler;

    private MomoEventHandler.IMomoPostEvent mPostEvent;

    private String mMergeSei = null;


    public void onSetSubVideoPosRation(long operUserId, long userId, String devId, double x, double y, double width, double height) {

    }


    private ConcurrentHashMap mSpsPPSMap = new ConcurrentHashMap();


    public void onSetAudioCodecParams(int samplerate, int bitrate) {
        mAudioBitRate = bitrate;
        mAudioSample = samplerate;
    }


    @Override
    public void clearSei() {
        mMergeSei = null;
    }

    public void onSetSei(long userId, String sei) {

    }


    /**
     * Synchronized with onMemberExit, so the map updates for one member's enter and exit never
     * interleave. onKickedOut is not synchronized.
     */
    public synchronized void onMemberEnter(final long sessionId, final long userid, String deviceInfo, final int userRole, int speakStatus) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onMemberEnter", sessionId, userid, deviceInfo, userRole, speakStatus});

        // A zero sessionId returns before any map entry is made, so a later exit for this user
        // finds nothing to clean up.
        if (sessionId == 0) {
            return;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRtcHandler != null) {
                    mRtcHandler.onJoinChannelSuccess(Long.toString(sessionId), userid, 0);
                }
                // When vila decoding is off, the runnable stops after onJoinChannelSuccess. Remote
                // video then goes through the IjkConfMediaPlayer created further down.
                if (!MediaConfigsForIJK.getInstance().getUseVilaDecode()) return;
                if (mVideoChannellistener != null) {
                    PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + "----onVideoChannelAdded: userID=" + userid);
                    // The view is created inside the posted runnable so that it is built on the
                    // main thread.
                    SurfaceView Videoview = new RemoteSurfaceView(getContext());
                    Videoview.setZOrderOnTop(true);
                    Videoview.setZOrderMediaOverlay(true);
                    MyVideoApi.getInstance().setupRemoteVideo(getContext(), (RemoteSurfaceView) Videoview, userid + "");
                    mVideoChannellistener.onVideoChannelAdded(userid, Videoview, width, height);

                } else if (mVideoTextureListener != null) {
                    mVideoTextureListener.onVideoChannelAdded(userid, new VideoTextureListener.SurfaceTextureReadyListener() {
                        @Override
                        public void onTextureReady(SurfaceTexture surfaceTexture) {
                            // width and height are read when the texture arrives, not when the
                            // runnable was posted.
                            surfaceTexture.setDefaultBufferSize(width, height);
                            MyVideoApi.getInstance().setupRemoteVideo(getContext(), surfaceTexture, userid + "");
                        }
                    }, width, height);

                }

            }
        });
        final AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Exceptions from audio routing are swallowed so that member registration still completes.
        // A headset turns the speakerphone off; otherwise it is turned on.
        try {
            if (isHeadsetOn(getContext())) {
                PipelineLog.getInstance().d("WeilaPushFilter", "onMemberEnter:##### setSpeakerphoneOn(false)");
                if (am != null) {
                    am.setSpeakerphoneOn(false);
                }
            } else {
                PipelineLog.getInstance().d("WeilaPushFilter", "onMemberEnter:##### setSpeakerphoneOn(true)");
                if (am != null) {
                    am.setSpeakerphoneOn(true);
                }
            }
        } catch (Exception e) {
        }
        // mParameters must already be set, because it is dereferenced here and again in the host
        // check below.
        DebugLog.e("WeilaPushFilter", "onMemberEnter: call onVideoChannelAdded()" + userid + " " + mParameters.mUid);
        MemberInfomations mm;
        DebugLog.e("WeilaPushFilter", "onMemberEnter: call onVideoChannelAdded()" + isAudioOnly + " " + mIsAgnoreSET);
        // This device id is stored in mDeviceInfoMap below, so onMemberExit closes the same device
        // it opened.
        final String defaultDevId = parseDeviceID(userid + "", deviceInfo);
        if (!isAudioOnly && !mIsAgnoreSET) {

            EnterConfApi.getInstance().openDeviceVideo(userid, defaultDevId);
        }
        mm = new MemberInfomations(userid, userRole);
        // A member counts as audio-only if either isAudioOnly or mIsAgnoreSET is set, matching the
        // video gate above.
        mm.setAudioOnly(isAudioOnly || mIsAgnoreSET);
        memberInfoMap.put(userid, mm);
        // A repeat enter replaces the statistics entry. Its receiveSize is what onMemberExit
        // reports.
        memberStatisticsMap.put(userid, new MemberStatistics(userid, 257L));
        if (mediaLogsValOfPush.clientRole == 1) {
            mediaLogsReporters.conferenceStart(true, mm.getUserRole(), userid);
        }
        DebugLog.d("zhengjijian", "onMemberEnter userid "
                + userid + " /deviceInfo " + defaultDevId + " /userRole " + userRole);

        if (!isAudioOnly && !mIsAgnoreSET) {
            if (mParameters.isHost) {
                EnterConfApi.VideoPosRation vp = new EnterConfApi.VideoPosRation();
                vp.x = 0;
                vp.y = 0;
                vp.w = 0.0005f;
                vp.h = 0.0005f;
                if (!mIsAgnoreSET && !isAudioOnly) {
                    EnterConfApi.getInstance().mixAndSetSubVideoPos(userid, userid + "", true, vp);
                }
            }

            // Keyed by the String form of userid, while mPlayerMap uses the Long form. Lookups in
            // onMemberExit must keep the same key types.
            mDeviceInfoMap.put(userid + "", defaultDevId);
            // Only one player is kept per user, so a repeat enter keeps the existing player.
            if (!mPlayerMap.containsKey(userid)) {
                // Returning here also skips setting mStartPlay.
                if (MediaConfigsForIJK.getInstance().getUseVilaDecode()) return;

                IjkConfMediaPlayer play = new IjkConfMediaPlayer(getContext());
                if (mPlayerMap.size() > 3) {
                    play.setMediaCodecEnabled(false);
                } else {
                    play.setMediaCodecEnabled(false);

                }
                mPlayerMap.put(userid, play);
            }
            mStartPlay = true;
        } else {
            mm.setFirstVideoData(true);
            if (mediaLogsValOfPush.clientRole == 1) {
                mediaLogsReporters.confRenderStart(true, mm.getUserRole(), userid);
            }
            // The (int) cast keeps only the low 32 bits of userid.
            mPostEvent.postEventFromNative(8198, (int) userid, 0, this);
            // postAtFrontOfQueue can run this before the onJoinChannelSuccess runnable posted
            // earlier, if that one has not run yet.
            mUIHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    SurfaceView surfaceV = new SurfaceView(getContext());
                    if (mVideoChannellistener != null) {
                        PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + "----onVideoChannelAdded Audio: userID=" + userid);
                        mVideoChannellistener.onVideoChannelAdded((int) userid, surfaceV, 176, 176);
                    }

                }
            });


        }


    }


    public synchronized void onMemberExit(final long sessionId, final long userid, final int ret) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onMemberExit", sessionId, userid, ret});

        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "onMemberExit ");
        PipelineLog.getInstance().d("WeilaPushFilter", "onMemberExit :userid"
                + userid + ";sessionId" + sessionId + ";reason:" + ret);
        long recv = 0;

        // mUserValumeMap is changed only while holding objectUserValumeMap.
        synchronized (objectUserValumeMap) {
            if (mUserValumeMap != null) {
                mUserValumeMap.remove(userid);
            }
        }

        if (mSpsPPSMap != null) {
            if (mSpsPPSMap.containsKey(userid)) {
                mSpsPPSMap.remove(userid);
            }
        }
        // Defaults to the user id string. It is replaced by the id stored at enter when one
        // exists.
        String DevID = userid + "";
        EnterConfApi.VideoPosRation vp = new EnterConfApi.VideoPosRation();
        vp.x = 0;
        vp.y = 0;
        vp.w = 0.0001f;
        vp.h = 0.0001f;
        // Runs for every exit, even for users that were never mixed or were audio-only.
        EnterConfApi.getInstance().mixAndSetSubVideoPos(userid, userid + "", false, vp);

        if (mDeviceInfoMap != null) {
            if (mDeviceInfoMap.containsKey(userid + "")) {
                DevID = (String) mDeviceInfoMap.get(userid + "");
            }
        }
        EnterConfApi.getInstance().closeDeviceVideo(userid, DevID);

        if (mPlayerMap != null) {
            if (mPlayerMap.containsKey(userid)) {
                IjkConfMediaPlayer play = (IjkConfMediaPlayer) mPlayerMap.get(userid);
                // The player is removed from the map before release, so no later lookup returns a
                // released player.
                mPlayerMap.remove(userid);
                play.release();

            }
        }
        if (mDeviceInfoMap != null) {
            if (mDeviceInfoMap.containsKey(userid + "")) {
                mDeviceInfoMap.remove(userid + "");
            }
        }

        MemberStatistics av;
        MemberInfomations mm;

        if (memberStatisticsMap != null) {
            if (memberStatisticsMap.containsKey(userid)) {
                av = memberStatisticsMap.get(userid);
                if (av != null) {
                    // receiveSize is captured before the entry is removed, because conferenceStop
                    // reports it below.
                    recv = av.receiveSize;
                    av = null;
                }
                memberStatisticsMap.remove(userid);
            }
        }

        if (memberInfoMap != null) {
            if (memberInfoMap.containsKey(userid)) {
                DebugLog.d("zhengjijian", "onMemberExit userid "
                        + userid + " reason " + ret);
                mm = memberInfoMap.get(userid);
                if (mm != null) {
                    mm.setErrorCode(ret);
                    if (mediaLogsValOfPush.clientRole == 1) {
                        int role = mm.getUserRole();
                        mediaLogsReporters.confRenderStop(true, role, userid, ret);
                        mediaLogsReporters.conferenceStop(
                                true, memberInfoMap.get(userid).getUserRole(), recv, 0, userid, ret);
                    }
                }
                // Posted for any known member, even when its info entry is null.
                mPostEvent.postEventFromNative(8199, (int) userid, 0, this);
            }
        }

        if (mViewMap != null) {
            // The local user (mParameters.mUid) is always notified but never removed from
            // mViewMap. The Ex listener takes priority over the texture listener.
            if (mViewMap.containsKey(userid) || userid == this.mParameters.mUid) {
                if (userid != this.mParameters.mUid) {
                    mViewMap.remove(userid);
                }

                if (this.mVideoChannelListenerEx != null) {
                    PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + "----onVideoChannelRemoveExt userID=" + userid);
                    this.mVideoChannelListenerEx.onVideoChannelRemove(userid, ret);
                } else if (this.mVideoTextureListener != null) {
                    this.mVideoTextureListener.onVideoChannelRemove(userid, ret);
                }
            }
        }

        // onUserOffline runs on the main thread, while onVideoChannelRemove below runs on the
        // calling thread.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRtcHandler != null) {
                    PipelineLog.getInstance().d("WeilaPushFilter", "----onMemberExit-onUserOffline: userid=" + userid);
                    mRtcHandler.onUserOffline(userid, ret);
                }
            }
        });
        if (mVideoChannellistener != null) {
            // In attached mode with video, removal is reported only through the mViewMap block
            // above.
            if (!mIsAttachedMode || isAudioOnly || mIsAgnoreSET) {
                PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + "----onVideoChannelRemove userID=" + userid);
                mVideoChannellistener.onVideoChannelRemove(userid, ret);

            }
        }
    }


    private boolean mIsAttachedMode = false;
    private boolean mIsAgnoreSET = false;

    private ConcurrentHashMap mUserValumeMap = new ConcurrentHashMap<>();
    private Object objectUserValumeMap = new Object();


    /**
     * Stays -1 until onSetAudioCodecParams runs.
     */
    private int mAudioBitRate = -1;
    private int mAudioSample = 32000;


    public void onKickedOut(long sessionId, long operUserId, final long userId, final int reason) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onKickedOut", sessionId, operUserId, userId, reason});

        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "onKickedOut ");
        if (memberInfoMap != null) {
            if (memberInfoMap.containsKey(userId)) {
                DebugLog.d("zhengjijian", "onKickedOut "
                        + userId + " / reason " + reason);
                MemberInfomations mm = memberInfoMap.get(userId);
                if (mm != null) {
                    mm.setErrorCode(reason);
                }
                mPostEvent.postEventFromNative(8199, (int) userId, 0, this);
            }
        }
        DebugLog.e(this.getClass().getSimpleName(), "sessionId:" + sessionId + "operUserId:" + operUserId + "userId:" + userId + "reason:" + reason);
        mPostEvent.postEventFromNativeMomoCodec(8448,
                reason, 0, this);
        // Reason 0 leaves errcode 0; any other reason is offset by 900, so reason 3 gives 903.
        if (reason == 0) {
            mediaLogsValOfPush.errcode = 0;
        } else {
            mediaLogsValOfPush.errcode = 900 + reason;
        }
        onPusherError(8448, reason);
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRtcHandler != null) {
                    PipelineLog.getInstance().e("WeilaPushFilter", "----onKickedOut-onUserOffline: userid=" + getUserID());
                    // Reports the local getUserID(), not the kicked userId.
                    mRtcHandler.onUserOffline(getUserID(), reason);
                }
            }
        });
        if (mVideoChannellistener != null) {
            // Not attached: channel removal goes to mVideoChannellistener whether or not userId is
            // in mViewMap.
            if (mIsAttachedMode == false) {
                PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + " onKickedOut----onVideoChannelRemove userID=" + userId);
                mVideoChannellistener.onVideoChannelRemove(userId, reason);
            }
        }

        if (mViewMap != null) {
            if (mViewMap.containsKey(userId)) {
                mViewMap.remove(userId);
                // The Ex or texture listener is called only when userId was present in mViewMap.
                if (mIsAttachedMode) {
                    if (this.mVideoChannelListenerEx != null) {
                        PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + " onKickedOut----onVideoChannelRemoveExt userID=" + userId);
                        this.mVideoChannelListenerEx.onVideoChannelRemove(userId, reason);
                    }
                } else {
                    if (this.mVideoTextureListener != null) {
                        this.mVideoTextureListener.onVideoChannelRemove(userId, reason);
                    }
                }


            }
        }

    }


    public void onDisconnected(String errNo, int uuid) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onDisconnected", errNo, uuid});

        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "onDisconnectedUUID" + ":String " + errNo + ";" + "uuid:" + uuid);
        if (mRtcHandler != null) {
            // Reports connection loss only; unlike onDisconnected_ex, it changes no state and
            // raises no error.
            mRtcHandler.onConnectionLost();
        }
    }

    public void onDisconnected_ex() {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onDisconnected_ex"});

        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "onDisconnected ");
        // The state is set to WAIT before the event and error are reported, so handlers already
        // see WAIT.
        state = MomoCodec.MomoCodecState.WAIT;
        mPostEvent.postEventFromNativeMomoCodec(8449,
                10, 0, this);
        if (mRtcHandler != null) {
            mRtcHandler.onConnectionLost();
        }
        // errcode 10 matches the argument posted with event 8449.
        mediaLogsValOfPush.errcode = 10L;
        onPusherError(8449, 10);


    }

    public void onAudioMuted(boolean audioMuted, long userid) {
        MemberStatistics av = memberStatisticsMap.get(userid);
        if (av != null) {
            av.onUserMuteAudio(audioMuted);
        }
        if (mRtcHandler != null)
            mRtcHandler.onUserMuteAudio((int) userid, audioMuted);
    }

    public void onVideoMuted(boolean videoMuted, long userId) {
        MemberStatistics av = memberStatisticsMap.get(userId);
        if (av != null) {
            av.onUserMuteVideo(videoMuted);
        }
        if (mRtcHandler != null)
            mRtcHandler.onUserMuteVideo((int) userId, videoMuted);

    }


    public void onRecvCustomizedAudioMsg(String msg) {
        if (mRtcChannelHandler != null) {
            // The message is encoded with the platform default charset, which is UTF-8 on Android.
            // A null msg throws.
            mRtcChannelHandler.onStreamMessage(0, 0, msg.getBytes());
        }
    }

    public void onRecvCustomizedVideoMsg(String msg) {

    }

    public void onRecvCustomizedMsg(long userId, String msg) {

    }


    public void onUpdateRtmpStatus(long sessionId, String rtmpUrl, boolean isUpdate) {
    }

    // **********************************聊天室主播连麦回调************************//

    MRtcAnchorStatusHander mAnchorStatusHanderhandler = null;

    public void onAnchorEnter(long sessionId, long userid, String deviveInfo, int reason) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onAnchorEnter", sessionId, userid, deviveInfo, reason});

        DebugLog.e(this.getClass().getName(), "######onAnchorEnter sessionId :" + sessionId + "userId : " + userid + "error:" + reason);
        if (mAnchorStatusHanderhandler != null) {
            mAnchorStatusHanderhandler.onAnchorEnter(sessionId, userid, deviveInfo, reason);
        }

    }

    public void onAnchorExit(long sessionId, long userid) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onAnchorExit", sessionId, userid});

        DebugLog.e(this.getClass().getName(), "######onAnchorExit sessionId :" + sessionId + "userId : " + userid);
        if (mAnchorStatusHanderhandler != null) {
            mAnchorStatusHanderhandler.onAnchorExit(sessionId, userid);
        }
    }

    public void onAnchorLinkResponse(long sessionId, long userid) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onAnchorLinkResponse", sessionId, userid});

        DebugLog.e(this.getClass().getName(), "######onAnchorLinkResponse sessionId :" + sessionId + "userId : " + userid);
        if (mAnchorStatusHanderhandler != null) {
            mAnchorStatusHanderhandler.onAnchorLinkResponse(sessionId, userid);
        }

    }

    public void onAnchorUnlinkResponse(long sessionId, long userid, int reason) {
        // Forwards exactly like the two-argument overload; only the log tag tells them apart.
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onAnchorUnlinkResponse1", sessionId, userid});

        DebugLog.e(this.getClass().getName(), "######onAnchorUnlinkResponse sessionId :" + sessionId + "userId : " + userid);
        if (mAnchorStatusHanderhandler != null) {
            mAnchorStatusHanderhandler.onAnchorUnlinkResponse(sessionId, userid);
        }
    }

    public void onAnchorUnlinkResponse(long sessionId, long userid) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onAnchorUnlinkResponse2", sessionId, userid});

        DebugLog.e(this.getClass().getName(), "######onAnchorUnlinkResponse sessionId :" + sessionId + "userId : " + userid);
        if (mAnchorStatusHanderhandler != null) {
            mAnchorStatusHanderhandler.onAnchorUnlinkResponse(sessionId, userid);
        }
    }
}
