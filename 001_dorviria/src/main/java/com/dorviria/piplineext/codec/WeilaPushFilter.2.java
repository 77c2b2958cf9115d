package com.dorviria.piplineext.codec;
import android.media.MediaFormat;
import android.util.Log;
import androidx.annotation.RequiresApi;
import androidx.collection.LongSparseArray;

import com.core.glcore.video.VideoChannelListener;
import com.immomo.mediacore.audio.AudioVolumeWeight;
import com.immomo.mediacore.coninf.MRtcAudioHandlerEx;
import com.immomo.mediacore.coninf.MRtcClientRoleChangedHandler;
import com.immomo.mediacore.coninf.MRtcPusherHandler;
import com.immomo.mediacore.coninf.MRtcSurroundMusicHander;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.MuxerWrapper;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.piplineext.MLocalRtcStats;
import com.dorviria.piplineext.MRemoteRtcStats;
import com.dorviria.piplineext.MRtcAnchorStatusHander;
import com.dorviria.piplineext.MRtcLocalRemoteUpdataHandle;
import com.dorviria.piplineext.MRtcVideoLoss;
import com.dorviria.piplineext.MRtcVideoLossUpdataHandle;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.wushuangtech.api.EnterConfApi;
import com.wushuangtech.api.EnterConfApiCallback;
import com.wushuangtech.api.ExternalVideoModuleCallback;
import com.wushuangtech.audiocore.AudioFileMixCallback;
import com.wushuangtech.audiocore.ExternalAudioProcessCallback;
import com.wushuangtech.audiocore.MyAudioApi;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class WeilaPushFilter extends MediaCodecFilter implements
        AudioFileMixCallback, MuxerWrapper, EnterConfApiCallback, ExternalAudioProcessCallback, ExternalVideoModuleCallback,
        IAudioCodecInput, IMediaLogger,
        MomoProcessingPipeline.OnFPSRateListener {
    private LinkMicParameters mParameters;
    private MomoEventHandler.IMomoPostEvent mPostEvent;
    private boolean mEnableVideo = true, mEnableAudio = true;
    private int mAudioProfile = 0;
    private PipelineConcurrentHashMap mDeviceInfoMap = new PipelineConcurrentHashMap();
    public VideoChannelListener mVideoChannellistener = null;
    private MRtcAudioHandlerEx mRtcAudioHandlerEx;
    private MRtcClientRoleChangedHandler mMRtcClientRoleChangedHandler;
    private MRtcSurroundMusicHander mRtcSurroundMusicHander = null;
    private MRtcPusherHandler mRtcPusherHandler;
    private int mVideoMixerBitratekbps = 750;
    private boolean mIsAttachedMode = false;

    private MRemoteRtcStats mMRemoteRtcStats = new MRemoteRtcStats();
    private MLocalRtcStats mMLocalRtcStats = new MLocalRtcStats();
    private MRtcLocalRemoteUpdataHandle mRtcLRemoteStatsUpdataHandle;
    private MRtcVideoLossUpdataHandle mRtcLVideoLossUpdataHandle;

    public boolean playEffect(int id, String path, int count, double pitch, double gain, boolean loopback) {
        // A count of -1 is passed through unchanged. Any other count is raised by one before it
        // reaches the audio API, so a count of 2 is sent as 3.
        return MyAudioApi.getInstance(getContext()).playEffect(id,path,count==-1?count:count+1, pitch, gain, loopback);
    }

    public void forwardDownlinkAudio(long uid,boolean enable) {

    }

    public void stopEffect(int id) {
        MyAudioApi.getInstance(getContext()).stopEffect(id);
    }

    public void resumeEffect(int id) {
        MyAudioApi.getInstance(getContext()).resumeEffect(id);
    }

    public void pauseEffect(int id) {
        MyAudioApi.getInstance(getContext()).pauseEffect(id);
    }

    public void resumeAllEffects() {
        MyAudioApi.getInstance(getContext()).resumeAllEffect();
    }

    public void pauseAllEffects() {
        MyAudioApi.getInstance(getContext()).pauseAllEffect();
    }

    public void stopAllEffects() {
        MyAudioApi.getInstance(getContext()).stopAllEffect();
    }

    public void setVolumeOfEffects(int id, double volume) {
        MyAudioApi.getInstance(getContext()).setVolumeOfEffect(id, volume);
    }

    public double getVolumeOfEffects(int id) {
        return MyAudioApi.getInstance(getContext()).getVolumeOfEffect(id);
    }

    public void setEffectsVolume(double volume) {
        MyAudioApi.getInstance(getContext()).setEffectsVolume(volume);
    }

    public double getEffectsVolume() {
        return MyAudioApi.getInstance(getContext()).getEffectsVolume();
    }
    /**
     * Both fields are volatile so values written by the report callbacks are visible to reads on
     * other threads.
     */
    private volatile int mMuxFileLen =0,mMuxFilepos = 0;
    public void OnReportFileDuration(int duration) {
        mMuxFileLen = duration;
    }

    public void OnReportPlayoutSeconds(int seconds) {
        mMuxFilepos = seconds;
    }

    public void OnReportPlayoutError() {
        if (mRtcSurroundMusicHander != null) {
            mRtcSurroundMusicHander.OnReportPlayoutError(0);
        }
    }

    public void OnBufferingBegin() {
        if (mRtcSurroundMusicHander!= null) {
            mRtcSurroundMusicHander.OnBufferingBegin();
        }
    }

    public void OnBufferingEnd() {
        if (mRtcSurroundMusicHander != null) {
            mRtcSurroundMusicHander.OnBufferingEnd();
        }
    }


    private boolean enableVideoUseRtpRtcp = false,enableAudioUseRtpRtcp= false;
    public void reportMediaServerIp(final String serverId, final String ip){
        mediaLogsReporters.mediaLogs2(new Object[]{"reportMediaServerIp",mediaLogsValOfPush.clientRole,
                mediaLogsValOfPush.onEnterRoomSucced});
        if (ip != null) {
            mediaLogsValOfPush.serverIp = ip;
        }

        // Push logging starts only for client role 1 after room entry succeeded. A null ip keeps
        // the previously recorded server ip.
        if ((mediaLogsValOfPush.clientRole == 1) && mediaLogsValOfPush.onEnterRoomSucced) {
            pushStart_v3();
        }

    }

    public void reportUseRtpRtcp(boolean audioUseRtpRtcp, boolean videoUseRtpRtcp) {
        enableAudioUseRtpRtcp = audioUseRtpRtcp;
        enableVideoUseRtpRtcp = videoUseRtpRtcp ;
    }

    public void onReportAudioLevelAll(LongSparseArray<EnterConfApi.AudioLevel> audioLevels){
        if (audioLevels == null)
            return;

        if (mRtcAudioHandlerEx != null) {
            // Each reported level is scaled by 1/9, so level 9 gives 1.0 and level 3 gives about
            // 0.333. While muted, the entry whose uid equals mParameters.mUid is forced to 0 so
            // the local speaker shows silence.
            AudioVolumeWeight[] info = new AudioVolumeWeight[audioLevels.size()];
            for (int i = 0; i < audioLevels.size(); i++) {
                long user = audioLevels.keyAt(i);
                EnterConfApi.AudioLevel audioLevel = audioLevels.valueAt(i);
                AudioVolumeWeight tmp = new AudioVolumeWeight();
                // The long uid is narrowed to int, so uids above Integer.MAX_VALUE wrap.
                tmp.uid = (int) user;
                if (getMuteStatus()) {
                    if (user == mParameters.mUid) {
                        tmp.volume = 0;
                    }
                    else
                        tmp.volume = audioLevel.audioLevel * 1.0f / 9.0f;
                }
                else
                    tmp.volume = audioLevel.audioLevel * 1.0f / 9.0f;
                info[i] = tmp;
            }
            mRtcAudioHandlerEx.onAudioVolumeIndication(info,1);
        }
    }

    public void OnVideoMixerCreate(String deviceID) {

    }
    public void firstAudioFrameDecoded(long userId) {
        mediaLogsReporters.mediaLogs2(new Object[]{"firstAudioFrameDecoded",userId,mediaLogsValOfPush.clientRole});
        // The first-audio time is measured from innerStartTime, in milliseconds.
        mediaLogsValOfPush.audioRenderTime = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime;
        // Only non-broadcaster roles start pull logging here. Role 1 starts push logging from
        // reportMediaServerIp instead.
        if (mediaLogsValOfPush.clientRole != 1) {
            pullStart_v3();
        }
    }

    public void setVideoMixerBitrate(int bitrate, int fps, int width, int height) {
        // The bitrate arrives in bits per second and is stored in kbps by integer division. For
        // example 750000 becomes 750, and anything below 1000 becomes 0.
        mVideoMixerBitratekbps = bitrate / 1000;
        EnterConfApi.getInstance().setVideoMixerParams(mVideoMixerBitratekbps, fps, width, height);
    }

    public void enableVideo(boolean enable) {

        // The flag is inverted for the API, so enable=false mutes local video.
        mEnableVideo = enable;
        EnterConfApi.getInstance().muteLocalVideo(!enable);
    }

    public void enableAudio(boolean enable) {
        mEnableAudio = enable;
        EnterConfApi.getInstance().enableAudio(enable);
    }

    private boolean mRoom24hMode = false;
    public void setRoom24hMode(boolean mode){
        mRoom24hMode = mode;
    }
    private int mRoomMode = 0;
    public void setRoomMode(int mode){
        // Modes outside 0..3 are ignored, because mode is used as an index into RoomMode.values().
        if (mode < 0 || mode > 3)
            return;
        Log.e("weila","setRoomMode: mode="+mode);
        mRoomMode = mode;
        EnterConfApi.getInstance().setRoomMode(EnterConfApi.RoomMode.values()[mRoomMode]);
    }
    MRtcAnchorStatusHander mAnchorStatusHanderhandler = null;
    public void addMRtcAnchorStatusHandle(MRtcAnchorStatusHander handle) {
        mAnchorStatusHanderhandler = handle;
    }
    /**
     * This overload has no range check. mode must be a valid RoomMode ordinal, or values()[mode]
     * throws ArrayIndexOutOfBoundsException.
     */
    public void setRoomMode(int mode,boolean audioMix){
        Log.e("weila","setRoomMode: mode="+mode+";useServerAudioMixer="+audioMix);
        mRoomMode = mode;
        EnterConfApi.getInstance().setRoomMode(EnterConfApi.RoomMode.values()[mRoomMode],audioMix);
    }
    public void setVideoChannellistener(VideoChannelListener mVideoChannellistener) {
        this.mVideoChannellistener = mVideoChannellistener;
    }
    @Override
    public void setSoftCodec(boolean soft) {
        super.setSoftCodec(soft);
    }

    /**
     * This filter is its own muxer, and added tracks are handled by processMediaTrack.
     */
    public MuxerWrapper generateMuxerWrapper() {
        return this;
    }

    @RequiresApi(api = 16)
    public int addMediaTrack(MediaFormat mediaFormat, int trackIndex) {
        return processMediaTrack(mediaFormat, trackIndex);
    }

    public boolean isStarting() {
        return mIsRunning;
    }

    public void prepared(int numberTracks) {
    }

    @Override
    public void writeSoftEncodeData(ByteBuffer mediaBuffer) {
        // Soft-encoded data goes to the parent filter only when running on a simulator or when not
        // in attached mode.
        if (mParameters.isRunSimulators || !mIsAttachedMode) {
            super.writeSoftEncodeData(mediaBuffer);
        }
    }

    private void notifyPublished() {
        // onIsPublishing of 0 means not yet published. Storing the current time here makes later
        // calls skip, so the event is posted at most once until the field is reset.
        if (mediaLogsValOfPush.onIsPublishing == 0) {
            mPostEvent.postEventFromNativeMomoCodec(
                    8196,
                    0, 0, WeilaPushFilter.this);
            mediaLogsValOfPush.onIsPublishing = System.currentTimeMillis();
        }
    }
    private int mUserRole = 1;
    private int mClientRole = 1,mOldClientRole = 1;
    public void setRole(int clientRole) {
        mClientRole = clientRole;
        mediaLogsReporters.mediaLogs2(new Object[]{"setRole",clientRole});

    }
    public int changeRole(final int clientRole) {
        mediaLogsReporters.mediaLogs2(new Object[]{"changeRole",clientRole});
        // A call with the current role changes nothing and still returns 0.
        if (mClientRole != clientRole) {
            // Client role 1 maps to user role 1 for a host and 2 otherwise. Every other client
            // role maps to user role 3.
            if (clientRole == 1) {
                if (mParameters.isHost) {
                    mUserRole = 1;
                } else {
                    mUserRole = 2;
                }
            } else {
                mUserRole = 3;
            }
            EnterConfApi.getInstance().changeUserRole(mUserRole);
            // The previous role is saved before mClientRole is overwritten, because
            // onUserRoleChanged reports mOldClientRole as the old role.
            mOldClientRole = mClientRole;
            mClientRole = clientRole;
            mediaLogsValOfPush.clientRole =clientRole;
            // Only client role 2 switches to pulling. Any other role stops pulling and starts
            // pushing. In both cases the active direction is stopped before the other is started.
            if(mediaLogsValOfPush.clientRole == 2){//变成观众先停推流
                pushStop_v3();
                mediaLogsValOfPush.publishType = "confAudience";
                pullStart_v3();
            }else{
                pullStop_v3();
                mediaLogsValOfPush.publishType = "M".equals(getIsHost())?"confMaster":"confSlaver";
                pushStart_v3();

            }

            return 0;
        }
        return 0;
    }
    public void onUserRoleChanged(long userId, int userRole) {
        // User role 3 loses speak permission. Every other user role is granted it.
        if (userRole == 3) {//观众
            EnterConfApi.getInstance().applySpeakPermission(false);
        } else {//主播
            EnterConfApi.getInstance().applySpeakPermission(true);
        }
        if(mMRtcClientRoleChangedHandler!= null){
            mMRtcClientRoleChangedHandler.onClientRoleChanged(mOldClientRole,userRole);
        }
    }

    public void onReportLocalVideoStats(EnterConfApiCallback.GSVideoStats stats) {
        if (mRtcLRemoteStatsUpdataHandle == null || stats == null)
            return;

        PipelineLog.getInstance().v("WeilaPushFilter","onReportLocalVideoStats: bitrate="+stats.bitrate+";fps="+stats.fps);
        mMLocalRtcStats.sentBitrate = stats.bitrate;
        mMLocalRtcStats.sentFrameRate = stats.fps;
        mRtcLRemoteStatsUpdataHandle.onLocalRtcStats(mMLocalRtcStats);
    }

    public void onReportLocalVideoLossRate(float lossRate){
        if (mRtcLVideoLossUpdataHandle == null)
            return;
        MRtcVideoLoss tmp = new MRtcVideoLoss();
        tmp.lossrate = lossRate;
        // Local loss is reported under mParameters.mMid, not mUid.
        tmp.userId = mParameters.mMid;
        mRtcLVideoLossUpdataHandle.onLocalRtcLoss(tmp);
    }

    public void onReportRemoteVideoStats(ArrayList<EnterConfApiCallback.GSVideoStats> statsList){
        // The one mMRemoteRtcStats instance is overwritten and re-sent for every entry. A handler
        // that keeps the object past its callback will see later entries' values. An empty or null
        // list, or no handler, sends nothing.
        if (statsList != null && statsList.size() > 0 &&mRtcLRemoteStatsUpdataHandle != null) {
            for(int i = 0; i < statsList.size();i++) {
                mMRemoteRtcStats.delay = 0;
                mMRemoteRtcStats.height = 0;
                mMRemoteRtcStats.delay = 0;
                mMRemoteRtcStats.receivedBitrate = statsList.get(i).bitrate;
                mMRemoteRtcStats.receivedFrameRate = statsList.get(i).fps;
                mMRemoteRtcStats.rxStreamType = 0;
                mMRemoteRtcStats.uid = (int)statsList.get(i).userId;
                mMRemoteRtcStats.width = 0;
                PipelineLog.getInstance().v("WeilaPushFilter","onReportRemoteVideoStats: var1.size()="+statsList.size()+"/"+i+";bitrate="+statsList.get(i).bitrate+";fps="+statsList.get(i).fps+ ";userId="+statsList.get(i).userId);
                mRtcLRemoteStatsUpdataHandle.onRemoteRtcStats(mMRemoteRtcStats);
            }

        }
    }
    public void subscribeOhterRoom(long sessionId){
        mediaLogsReporters.mediaLogs2(new Object[]{"subscribeOhterRoom",sessionId});
        EnterConfApi.getInstance().subscribeOhterRoom(sessionId);
    }

    public void unSubscribeOtherRoom(long roomId){
        mediaLogsReporters.mediaLogs2(new Object[]{"unSubscribeOtherRoom",roomId});
        EnterConfApi.getInstance().unSubscribeOtherRoom(roomId);
    }

    public void linkOtherAnchor( long roomId, final long anchor_uid) {
        mediaLogsReporters.mediaLogs2(new Object[]{"linkOtherAnchor",roomId,anchor_uid});
        EnterConfApi.getInstance().linkOtherAnchor(roomId,anchor_uid);
    }

    public void unlinkOtherAnchor( long roomId, long anchor_uid ) {
        mediaLogsReporters.mediaLogs2(new Object[]{"unlinkOtherAnchor",roomId,anchor_uid});
        // The anchor uid is passed both as a number and as its decimal string.
        EnterConfApi.getInstance().unlinkOtherAnchor(roomId,anchor_uid,anchor_uid+"");
    }


    //----------------------- 开关扩展流 -----------------------
    private boolean mEnableExternStreamMode=false;
    public void enableDualStreamMode(boolean enable) {
        mEnableExternStreamMode = enable;
    }
    public void requestExpectStream(int expectStreamNum, int streamType) {
        String DevID = expectStreamNum+"";
        // The device id defaults to the stream number as text. A matching entry in mDeviceInfoMap
        // replaces it.
        if(mDeviceInfoMap!= null && mDeviceInfoMap.containsKey(expectStreamNum+"")){
            DevID = (String)mDeviceInfoMap.get(expectStreamNum+"");
        }
        PipelineLog.getInstance().e("WeilaPushFilter","requestExpectStream: id="+expectStreamNum+ "; index="+streamType);
        // Stream type 0 closes the dual stream before opening the device stream. Any other type
        // does the reverse, so only one of the two is open afterwards.
        if (streamType == 0) {
            EnterConfApi.getInstance().closeDualVideo(expectStreamNum);
            EnterConfApi.getInstance().openDeviceVideo(expectStreamNum, DevID);
        }
        else {
            EnterConfApi.getInstance().closeDeviceVideo(expectStreamNum, DevID);
            EnterConfApi.getInstance().openDualVideo(expectStreamNum);
        }
    }
    //------------------------------------------------------

    public void setVideoMixerBackgroundImgUrl(String url) {
        EnterConfApi.getInstance().setVideoMixerBackgroundImgUrl(url);
    }
    public void setAudioProfile(int profile, int scenario) {
        mAudioProfile = profile;
        mediaLogsValOfPush.audioBitrateSetByUser = getAudioBitrate(mAudioProfile);
        PipelineLog.getInstance().e("newAudio","setAudioProfile:mAudioProfile="+mAudioProfile);
        EnterConfApi.getInstance().setAudioQualityProfile(mAudioProfile);
    }

    /**
     * Profiles 0 and 1 give 32000, 2 and 3 give 48000, 4 gives 96000 and 5 gives 192000. Any other
     * profile falls back to mParameters.audioBitrate, so for example profile 4 is recorded as
     * 96000.
     */
    private int getAudioBitrate(int profile) {
        int rst;
        switch (profile) {
            case 0:
            case 1:    //32k
                rst = 32000;
                break;
            case 2:
            case 3:     //48k
                rst = 48000;
                break;
            case 4:     //96k
                rst = 96000;
                break;
            case 5:         //192k
                rst = 192000;
                break;
            default:
                rst = mParameters.audioBitrate;
                break;
        }
        return rst;
    }

    private long pre_aSendSize = 0,pre_vSendSize = 0;

    /**
     * Audio alone gives 1, video alone 2, both 3 and neither 0. The checks run in this order so
     * that the last matching one wins.
     */
    private int getTransOpt(){
        int transOpt = 0;
        if(enableAudioUseRtpRtcp)
            transOpt = 1;
        if(enableVideoUseRtpRtcp)
            transOpt = 2;
        if(enableAudioUseRtpRtcp && enableVideoUseRtpRtcp)
            transOpt = 3;
        return transOpt;

    }

    public long getIntValByOption(int type, int msgId, Object object){
        return 0;
    }

    @Override
    public String getStrValByOption(int key, int ext, Object object){
        return getSomethingByType(key, ext);
    }

    public void updateRtmpUrl(String rtmpUrl) {
        mediaLogsReporters.mediaLogs2(new Object[]{"updateRtmpUrl",rtmpUrl});
        // A null url is ignored entirely. Otherwise the restart is reported with both the new url
        // and the previous pushUrl.
        if(rtmpUrl!= null) {
            EnterConfApi.getInstance().updateRtmpUrl(rtmpUrl);
            this.mediaLogsValOfPush.newUrl=rtmpUrl;
            mediaLogsReporters.pushRestart(rtmpUrl, this.mediaLogsValOfPush.pushUrl);
            //通知推流地址变更
            if(mRtcPusherHandler!= null) {
                mRtcPusherHandler.onPushChangeStreamUrl(rtmpUrl);
            }
            if(mPostEvent != null) {
                mPostEvent.postEventFromNative(12308, 0, 0, WeilaPushFilter.this);
            }
        }
    }

    public void setReconnectTimeoutSeconds(int seconds) {
        EnterConfApi.getInstance().setReconnectTimeoutSeconds(seconds);
    }
}
