package com.dorviria.piplineext.codec;
import android.os.Handler;
import android.util.LongSparseArray;
import com.immomo.baseutil.DebugLog;
import com.immomo.mediacore.audio.AudioVolumeWeight;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.immomo.mediacore.coninf.MRtcAudioHandlerEx;
import com.immomo.medialog.MediaStatisticModel;
import com.immomo.medialog.MemberStatistics;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoInterface.logger.IMomoPipelineWatcher;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.MuxerWrapper;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.wushuangtech.api.EnterConfApi;
import com.wushuangtech.api.EnterConfApiCallback;
import com.wushuangtech.api.ExternalAudioModule;
import com.wushuangtech.api.ExternalVideoModule;
import com.wushuangtech.api.ExternalVideoModuleCallback;
import com.wushuangtech.audiocore.AudioFileMixCallback;
import com.wushuangtech.audiocore.ExternalAudioProcessCallback;
import com.wushuangtech.audiocore.MyAudioApi;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Push filter that feeds audio and video into a conference session and reports its traffic, volume
 * and per-member statistics to the media logs.
 */
public class WeilaPushFilter extends MediaCodecFilter implements AudioFileMixCallback, MuxerWrapper, EnterConfApiCallback
        , ExternalAudioProcessCallback, ExternalVideoModuleCallback, IAudioCodecInput, IMediaLogger,
        MomoProcessingPipeline.OnFPSRateListener
{
    private int mSendTotalByte;


    private int fps = 0;
    private int renderUse = 0;
    private int codecUse = 0;



    private boolean mMuteStatus;

    private Object object = new Object();
    private Handler mMonitorHandler = null;
    @Override
    public long getPacketCacheDuration() {
        return 0;
    }

    @Override
    public long getVideoCacheDuration() {
        return  0;
    }

    protected void pullWatch_v3() {
        // Detail data is filled in before reporting, and collecting it also updates the receive
        // totals in mediaLogsValOfPush.
        mediaLogsValOfPush.pullDetailData = getAudioVideoStatics();
        mediaLogsReporters.pullWatch_v3();
    }

    private void logPushLevelChange(int level) {
        // Level 1 is logged as "down" and every other level as "up".
        String startOrUpDown = level == 1 ? "down" : "up";
        int w = getParameters().encodeWidth;
        int h = getParameters().encodeHeight;
        int r = getParameters().videoBitrate;
        // The cast binds to videoBitrate alone, so any fraction is dropped before multiplying by
        // 1000.
        int real = (int) mediaLogsValOfPush.videoBitrate * 1000;
        int old = mOldBitrateParms;
        int frm = getParameters().mCodecRate;
        mediaLogsReporters.pushLevelChange(true, 0, 0, 0, 0, startOrUpDown, w, h, r, real, old, frm);
    }

    public void setWatcher(IMomoPipelineWatcher watcher) {
        this.mWatcher = watcher;
    }

    public String getPushPath() {
        if (mediaLogsValOfPush.pushUrl != null) {
            return mediaLogsValOfPush.pushUrl;
        }
        return "";
    }

    public int setEnableSpeakerphone(boolean enabled) {
        EnterConfApi.getInstance().setSpeakerphoneOn(enabled);
        return 0;
    }

    /**
     * Unlike muteLocalAudioStream, this leaves mMuteStatus unchanged, so getMuteStatus() keeps its
     * previous value.
     */
    public void muteLocalAudioStreamEx(boolean enabled)
    {
        mMuteLocalAudio = enabled;
        EnterConfApi.getInstance().muteLocalAudio(enabled);
    }

    public void muteLocalAudioStream(boolean mute) {
        mMuteLocalAudio = mute;
        EnterConfApi.getInstance().muteLocalAudio(mute);
        setMuteStatus(mute);
    }

    public void muteSingerAudioStream(boolean mute)
    {
        DebugLog.e("dev_a","--ktv,muteSingerAudioStream:"+mMuteSingerAudio+"-->"+mute);
        mMuteSingerAudio = mute;
    }
    public boolean getMuteStatus() {
        return mMuteStatus;
    }

    public void setMuteStatus(boolean status) {
        mMuteStatus = status;
    }

    public void muteRemoteAudioStream(long uid, boolean mute) {
        EnterConfApi.getInstance().muteRemoteAudio(uid, mute);
    }

    public void muteAllRemoteAudioStream(boolean mute) {
        EnterConfApi.getInstance().muteAllRemoteAudio(mute);
    }

    public void muteLocalVideoStream(boolean mute) {
        mEnableVideo = !mute;
        EnterConfApi.getInstance().muteLocalVideo(mute);
        // When muting, pending monitor callbacks are dropped under the same lock that guards
        // mMonitorHandler.
        if(mute)
        {
            synchronized (object) {
                if(mMonitorHandler != null)
                    mMonitorHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    public void muteRemoteVideoStream(long uid, boolean mute) {
        PipelineLog.getInstance().e("WeilaPushFilter","muteRemoteVideoStream: uid=" + uid + "; mute=" + mute);
        // The device id defaults to the uid as text unless mDeviceInfoMap holds a mapped id.
        String DevID = uid + "";
        if(mDeviceInfoMap != null && mDeviceInfoMap.containsKey(uid + "")) {
            DevID = (String)mDeviceInfoMap.get(uid + "");
        }
        if(mute) {
            EnterConfApi.getInstance().closeDeviceVideo(uid, DevID);
        } else {
            EnterConfApi.getInstance().openDeviceVideo(uid, DevID);
        }
    }

    public void muteAllRemoteVideoStream(boolean mute) {
        EnterConfApi.getInstance().muteAllRemoteVideo(mute);
    }

    public void adjustPlaybackSignalVolume(int volume) {
        // The input is a percentage. 50 gives 0.5, and anything above 100 is clamped to 1.0.
        // Values below 0 pass through unchanged.
        float fVolume = volume * 1.0f / 100;
        if (fVolume > 1.0f)
        {
            fVolume = 1.0f;
        }
        EnterConfApi.getInstance().adjustSpeakerVolumeScale(fVolume);
    }

    public long getAVDiff() {
        return 0;
    }

    public long getConnectTime() {
        return 0;
    }

    public long getFirstSendPacketTime() {
        return 0;
    }

    public String getServerIpAddr() {
        return mediaLogsValOfPush.serverIp;
    }

    public long getWriteByte() {
        return getTxbytes();
    }

    public long getAcodecSendSize() {
        return ExternalAudioModule.getInstance().getTotalSendBytes();
    }

    public long getVcodecSendSize() {
        return getVideoTxbytes();
    }

    public long getRtmpSendSize() {
        return getVideoTxbytes();
    }

    public long getAverageSendBitRateB() {
        return 0;
    }

    public long getVideoPacketCache() {
        return 0;
    }

    public long getVideoCacheSize() {
        return 0;
    }

    public long getAudioCacheSize() {
        return 0;
    }

    public long getVideoPts() {
        return 0;
    }

    public long getVideoTxbytes() {
        return ExternalVideoModule.getInstance().getTotalSendBytes();
    }

    @Override
    public long getTxbytes() {
        // Totals come from the external audio and video modules rather than from this filter's own
        // counters.
        long ret = ExternalAudioModule.getInstance().getTotalSendBytes() + ExternalVideoModule.getInstance().getTotalSendBytes();
        return ret;
    }

    @Override
    public long getRxbytes() {
        long ret = ExternalAudioModule.getInstance().getTotalRecvBytes() + ExternalVideoModule.getInstance().getTotalRecvBytes();
        return ret;
    }

    private long lastAudioBitrateCalcTimeMs = 0;
    private long lastVideoBitrateCalcTimeMs = 0;
    private long pre_audioTotalSendBytes = 0;
    private long pre_videoTotalSendBytes = 0;

    @Override
    public int getVideoBitRate() {
        long b = 0;
        long temp1 = ExternalVideoModule.getInstance().getTotalSendBytes();
        // The baseline is reset on every call, so each call measures only the interval since the
        // previous call. If the counter did not grow, the result is 0.
        if (temp1 > pre_videoTotalSendBytes
                && System.currentTimeMillis() > lastVideoBitrateCalcTimeMs) {
            long millisDiff = System.currentTimeMillis()
                    - lastVideoBitrateCalcTimeMs;
            if (millisDiff != 0) {
                // Bytes times 8 over milliseconds gives kilobits per second. For example, 250000
                // bytes over 2000 ms gives 2000000 / 2000 = 1000.
                b = (temp1 - pre_videoTotalSendBytes) * 8 / millisDiff; // videoBitrateKb
            }
        }
        pre_videoTotalSendBytes = temp1;
        lastVideoBitrateCalcTimeMs = System.currentTimeMillis();
        return (int) b;
    }

    @Override
    public int getAudioBitRate() {

        long b = 0;
        long temp1 = ExternalAudioModule.getInstance().getTotalSendBytes();
        if (temp1 > pre_audioTotalSendBytes
                && System.currentTimeMillis() > lastAudioBitrateCalcTimeMs) {
            long millisDiff = System.currentTimeMillis()
                    - lastAudioBitrateCalcTimeMs;
            if (millisDiff != 0) {
                // Same units as the video rate. 4000 bytes over 1000 ms gives 32000 / 1000 = 32.
                b = (temp1 - pre_audioTotalSendBytes) * 8 / millisDiff; // audioBitrateKb
            }
        }
        pre_audioTotalSendBytes = temp1;
        lastAudioBitrateCalcTimeMs = System.currentTimeMillis();
        return (int) b;
    }
    public long getVideoEncoderSize() {
        return mSendTotalByte;
    }

    public long getVideoEncoderPackets() {
        return 0;
    }

    public long getAudioEncoderSize() {

        return ExternalAudioModule.getInstance().getEncodeDataSize();
    }


    public long getFirstAuidoPacketTime() {
        return 0;
    }

    public long getFirstVideoPacketTime() {
        return 0;
    }

    @Override
    public long getAudioFrameCache() {
        return 0;
    }

    @Override
    public long getAudioPacketCache() {
        return 0;
    }

    public int getReConnectTimes() {
        return reConnectTimes;
    }

    public long getVideoFrameCapture() {
        return MediaStatisticModel.getInstance().getCaptureFrame();
    }

    public long getAudioFrameCapture() {
        return MyAudioApi.getInstance(getContext()).getCaptureDataSize();
    }

    public int getRenderToDisplayCost() {
        return renderUse;
    }

    public int getRenderToCodecSurfaceCost() {
        return codecUse;
    }

    public int getVideoFrameRate() {
        return fps;
    }
    public int getVideoFreezeCount() {
        return 0;
    }

    public int getVideoWidth() {
        // Reports 0 for audio-only sessions or when mIsAgnoreSET is set.
        if(!isAudioOnly && !mIsAgnoreSET)
            return mrCoreParameters.encodeWidth;
        return 0;
    }


    public int getVideoHight() {
        if(!isAudioOnly && !mIsAgnoreSET)
            return mrCoreParameters.encodeHeight;
        return 0;
    }

    public int getMergeCanvasWidth() {

        if(mParameters.mergeCanvaWidth > 0)
            return mParameters.mergeCanvaWidth;
        return mParameters.videoWidth;
    }

    public int getMergeCanvasHight() {
        // The width field decides for both sides. A positive merge width selects both merge
        // dimensions, otherwise the video size is used.
        if(mParameters.mergeCanvaWidth > 0)
            return mParameters.mergeCanvaHeight;
        return mParameters.videoHeight;
    }

    public void setRoomType(int RoomType) {
        mRoomType = RoomType;
    }

    public void setAvFlag(int AvFlag) {
        mediaLogsValOfPush.avFlag = AvFlag;
    }

    public int getAvFlag() {
        return (int) mediaLogsValOfPush.avFlag;
    }

    public int getRoomType() {
        return mRoomType;
    }

    public int getReceiveSize() {
        // The audio and video byte counts are summed as int.
        return ExternalAudioModule.getInstance().getTotalRecvBytes() + ExternalVideoModule.getInstance().getTotalRecvBytes();
    }

    public int getVReceiveSize() {
        return ExternalVideoModule.getInstance().getTotalRecvBytes();
    }

    public int getAReceiveSize() {
        return ExternalAudioModule.getInstance().getTotalRecvBytes();
    }

    private void updateAvData() {
        long vRecv = 0;
        long aRecv = 0;
        boolean jitterbuffer = true;
        boolean hasMembers = false;
        LongSparseArray<ExternalAudioModule.AudioStatistics> audioStatisticsList = ExternalAudioModule.getInstance().getAudioStatistics();
        if(audioStatisticsList != null && audioStatisticsList.size() > 0)
            for (int i = 0; i < audioStatisticsList.size(); i ++)
            {
                long userId = audioStatisticsList.keyAt(i);
                // Negative user ids are skipped in both the audio and video statistics.
                if (userId < 0 )
                {
                    continue;
                }
                // This is set before the null checks, so ids missing from memberStatisticsMap
                // still count as members for the jitterbuffer test below.
                hasMembers = true;
                MemberStatistics av = memberStatisticsMap.get(userId);
                ExternalAudioModule.AudioStatistics audio = audioStatisticsList.valueAt(i);
                if(audio == null || av == null)
                    continue;
                av.audioDelay = audio.bufferDuration;
                // fractionLost is scaled to a percentage over 256. A value of 64 gives 64 * 100 /
                // 256 = 25. It reports 0 unless RTP/RTCP audio is enabled.
                av.audioLost = (int)(enableAudioUseRtpRtcp ? (audio.fractionLost*100)/256.0f : 0);
                av.audioPlayLag = enableAudioUseRtpRtcp ? audio.cartonCount : 0;
                av.aReceiveSize = audio.recvLength;
                av.expandCount = audio.expandCount;
                av.expandCartonCount = audio.expandCartonCount;
                aRecv += audio.recvLength;
                if(av.audioPlayLag == 0)
                    jitterbuffer = false;
            }
        LongSparseArray<ExternalVideoModule.VideoStatistics> videoStatisticsList = ExternalVideoModule.getInstance().getVideoStatistics();
        if(videoStatisticsList != null && videoStatisticsList.size() > 0) {
            for (int i = 0; i < videoStatisticsList.size(); ++i) {
                long userId = videoStatisticsList.keyAt(i);
                if (userId < 0) {
                    continue;
                }
                MemberStatistics av = memberStatisticsMap.get(userId);
                ExternalVideoModule.VideoStatistics video = videoStatisticsList.valueAt(i);
                if (video == null || av == null)
                    continue;
                av.videoDelay = video.bufferDuration;
                // Video loss is scaled over 255, so 51 gives 51 * 100 / 255 = 20.
                av.videoLost = (int) (enableVideoUseRtpRtcp ? (video.fractionLost * 100)
                        / 255.0f : 0);
                av.video_delayEx = video.delayMS;
                av.vReceiveSize = video.recvSize;
                av.videoFramerate = video.recvFramerate;
                vRecv += video.recvSize;
            }
        }
        // The counter grows only when at least one non-negative id was seen and no matched member
        // reported a zero carton count.
        if(hasMembers && jitterbuffer)
            mediaLogsValOfPush.audioPlayLag += 1;
        mediaLogsValOfPush.aReceiveSize = aRecv;
        mediaLogsValOfPush.vReceiveSize = vRecv;
        mediaLogsValOfPush.receiveSize = aRecv + vRecv;
    }

    /**
     * This refreshes member stats first. Its output is "[a,b,...]", or "[(0)]" when there are no
     * members. receiveSize is recomputed from the audio and video parts before each getInfo.
     */
    private String getAudioVideoStatics(){
        updateAvData();
        int mMemberCount = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator iter = memberStatisticsMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            MemberStatistics av = (MemberStatistics)entry.getValue();
            av.receiveSize = av.aReceiveSize + av.vReceiveSize;
            if( mMemberCount != 0)
                sb.append(",");
            sb.append(av.getInfo());
            mMemberCount += 1;
        }
        if(mMemberCount == 0)
            sb.append("(0)");
        sb.append("]");
        DebugLog.d("dev_b", "getAudioVideoStatics " + sb.toString());
        return sb.toString();
    }
    @Override
    public String getIsHost() {
        // "M" means host and "S" means guest. Without parameters, it reports "M".
        if (mParameters != null)
            return mParameters.isHost ? "M" : "S";
        return "M";
    }



    public void setBusinessType(int businessType)
    {
        mediaLogsReporters.mediaLogs2(new Object[]{"setBusinessType", businessType});
        mLocalBusinessType = businessType;
        // The logged business type is set only once, while it is still 0. mLocalBusinessType
        // follows every call.
        if(mediaLogsValOfPush.businessType == 0)
            mediaLogsValOfPush.businessType = mLocalBusinessType;
    }


    /**
     * Accepts any key and returns 0.
     */
    public int setMomoParms(int key, String val) {
        switch (key) {
            default:
                return 0;
        }
    }

    private LinkMicParameters mParameters;
    private boolean mIsAgnoreSET = false;
    private boolean mEnableVideo = true;
    private boolean mMuteLocalAudio = false;
    private boolean mMuteSingerAudio = false;
    private PipelineConcurrentHashMap mDeviceInfoMap = new PipelineConcurrentHashMap();
    private PipelineConcurrentHashMap<Long, MemberStatistics> memberStatisticsMap = new PipelineConcurrentHashMap();

    private ConcurrentHashMap mUserValumeMap = new ConcurrentHashMap();
    private Object objectUserValumeMap = new Object();

    private MRtcAudioHandler mRtcAudioHandler;
    private MRtcAudioHandlerEx mRtcAudioHandlerEx;
    /**
     * mParameters must be set before the first report. The local user's level is forced to 0 while
     * local or singer audio is muted. Other users keep only their latest level.
     */
    public void onAudioLevelReport(long userId, int audioLevel, int audioLevelFullRange)
    {

        synchronized (objectUserValumeMap) {
            if(userId == mParameters.mMid)
            {
                if(mMuteLocalAudio || mMuteSingerAudio)
                    audioLevel = 0;
                notifyVolumeIndication(audioLevel);
            }
            else
            {
                if (!mUserValumeMap.containsKey(userId)) {
                    mUserValumeMap.put(userId, audioLevel);
                }else {
                    mUserValumeMap.remove(userId);
                    mUserValumeMap.put(userId,audioLevel);
                }
            }
        }
    }

    /**
     * 通知音量
     */
    private void notifyVolumeIndicationEx( int audioLevel, long userId) {
        if (null == mRtcAudioHandlerEx) {
            return;
        }
        AudioVolumeWeight[] info = new AudioVolumeWeight[1];
        AudioVolumeWeight item = new AudioVolumeWeight();
        // The uid is narrowed to int, so ids above the int range wrap.
        item.uid = (int) userId;
        if(getMuteStatus() && userId == mParameters.mUid)
            item.volume = 0;
        else
            item.volume = (audioLevel * 1.0f / 9);

        info[0] = item;
        if (null != mRtcAudioHandlerEx)
            mRtcAudioHandlerEx.onAudioVolumeIndication(info, 1);
    }


    /**
     * 通知音量
     */
    private void notifyVolumeIndication( int totalVolume) {
        int num = mUserValumeMap.size() + 1;
        if (null == mRtcAudioHandler) {
            return;
        }
        // Slot 0 holds the local user and the remote entries fill slots 1..n. This relies on the
        // map size staying fixed until the loop ends. onAudioLevelReport writes the map and calls
        // this method under the same lock.
        AudioVolumeWeight[] info = new AudioVolumeWeight[num];
        AudioVolumeWeight item = new AudioVolumeWeight();
        // The local entry is reported under mUid, while onAudioLevelReport matches the local user
        // by mMid.
        item.uid =  mParameters.mUid;
        if(getMuteStatus())
            item.volume = 0;
        else
            item.volume = (totalVolume * 1.0f / 9);

        info[0] = item;
        int i = 0;
        Iterator iter = mUserValumeMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            AudioVolumeWeight itemtemp = new AudioVolumeWeight();
            // Keys are long user ids parsed as int. An id outside the int range makes parseInt
            // throw NumberFormatException.
            itemtemp.uid =  Integer.parseInt(entry.getKey().toString());
            itemtemp.volume = Integer.parseInt(entry.getValue().toString())*1.0f/9;
            info[i+1] = itemtemp;
            i++;
        }
        for(AudioVolumeWeight audioVolumeWeight:info)
        PipelineLog.getInstance().e("WeilaPushFilter","asdfgh:"+getMuteStatus()+"<>"+audioVolumeWeight.uid+"<>"+audioVolumeWeight.volume);

        if  ( null != mRtcAudioHandler) {
            mRtcAudioHandler.onAudioVolumeIndication(info, 1);
        }
    }


    private volatile long mLocalBusinessType = 0;
    private int mOldBitrateParms = 0;

    private boolean enableVideoUseRtpRtcp = false;
    private boolean enableAudioUseRtpRtcp = false;
    private int mAudioBitRate = -1;
    private int mAudioSample = 32000;


}
