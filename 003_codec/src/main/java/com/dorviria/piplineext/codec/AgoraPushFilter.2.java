package com.dorviria.piplineext.codec;

import com.immomo.baseutil.MediaLogsTools;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.piplineext.MRtcAnchorStatusHander;
import com.dorviria.piplineext.config.LinkMicParameters;

import io.agora.rtc.IAudioFrameObserver;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.ChannelMediaInfo;
import io.agora.rtc.video.ChannelMediaRelayConfiguration;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Codec filter that drives an Agora RtcEngine for co-host streaming and relays this channel's
 * media into other channels.
 */
public class AgoraPushFilter extends MediaBaseCodecFilter implements IAudioFrameObserver, IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {
    private LinkMicParameters mParameters;
    private RtcEngine mRtcEngine;
    private boolean mIsPkMode = false;
    //used for co-host
    private String mChannleId;
    /**
     * The uid given to subscribeOhterRoom, kept while the relay waits for room entry.
     */
    private int mDstUid ;

    /**
     * 强制用硬件解码
     */
    private boolean mRecommendedHardwareEncoderType = true;


    /**
     * 设置Rtc Engine参数
     */
    public void setEngineParameters(final String para) {
        boolean isAutioProfileChanged = false;
        try {
            JSONObject jsonObject = new JSONObject(para);
            int audioProfile = -1;
            int audioScenario = -1;
            if(jsonObject.has("che.audio.profile"))
                isAutioProfileChanged = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        //不允许改变声音profile数据。
        if(mRtcEngine!=null && !isAutioProfileChanged)
        {
            // Any parameter string holding "che.audio.profile" is dropped whole, so the audio
            // profile cannot change here. A string that fails to parse leaves the flag false and
            // is still passed to the engine.
            mRtcEngine.setParameters(para);
        }
    }

    @Override
    public void setParameters(MRRecordParameters parameters) {
        super.setParameters(parameters);

        // The cast assumes the core parameters set by super are LinkMicParameters.
        this.mParameters = (LinkMicParameters) mrCoreParameters;
        if (mParameters != null) {
            // Hardware decoding needs all three conditions: the flag, a type not already soft, and
            // not running on simulators. Otherwise soft decoding is forced.
            if (mRecommendedHardwareEncoderType && mrCoreParameters.mType != MomoPipeline.DecodeType.SOFT_DECODE && ! ((LinkMicParameters) mrCoreParameters).isRunSimulators) {
                mrCoreParameters.mType = MomoPipeline.DecodeType.HARD_DECODE;
            } else {
                mrCoreParameters.mType = MomoPipeline.DecodeType.SOFT_DECODE;
            }
        }
    }
    /**
     * 设置安全密钥
     */
    public void setEncryptionSecret(String  Secret) {
        if(mRtcEngine!=null)
            mRtcEngine.setEncryptionSecret(Secret);
    }
    /**
     * 设置安全模式 （密文模式）
     */
    public void setEncryptionMode(String mode) {
        if(mRtcEngine!=null)
            mRtcEngine.setEncryptionMode(mode);
    }

    public void   addMRtcAnchorStatusHandle( MRtcAnchorStatusHander handler)
    {

    }


    public void subscribeOhterRoom(long channelid,int myUid) {
        // Without an engine, nothing is logged or stored for a later relay.
        if(mRtcEngine == null) {
            return;
        }
        mediaLogsReporters.mediaLogs("subscribeOhterRoom","[" + MediaLogsTools.makeLogItem(new Object[]{hashCode(), channelid, myUid}) + "]");
        if(mediaLogsValOfPush.onEnterRoomSucced && mParameters!=null)
        {
            ChannelMediaInfo sourceInfo = new ChannelMediaInfo("", "", 0);
            // The destination uid is mParameters.mMid; myUid is only logged or stored.
            ChannelMediaInfo destInfo = new ChannelMediaInfo(String.valueOf(channelid), "", mParameters.mMid);
            ChannelMediaRelayConfiguration configuration = new ChannelMediaRelayConfiguration();
            configuration.setSrcChannelInfo(sourceInfo);
            // The destination key and destInfo's channel name are the same channel id string.
            configuration.setDestChannelInfo( String.valueOf(channelid),destInfo);
            int ret = mRtcEngine.startChannelMediaRelay(configuration);
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "lqdebug startChannelMediaRelay ret " + ret+ "channelid ="+channelid +"myUid =" +myUid);
        }
        else
        {
            // relay is deferred until the room has been entered
            mIsPkMode = true;
            mChannleId = String.valueOf(channelid);
            mDstUid = myUid;
        }

        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "lqdebug startChannelMediaRelay "+"channelid ="+channelid +"dstUid =" +myUid);
    }

    public void unSubscribeOtherRoom(long sessionId) {
        // sessionId is used only in this log line.
        mediaLogsReporters.mediaLogs("unSubscribeOtherRoom","[" + this.hashCode() + "," + sessionId + "]");
        if(mRtcEngine != null) {
            mRtcEngine.stopChannelMediaRelay();
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "lqdebug stopChannelMediaRelay ");
        }
    }

    public void linkOtherAnchor(long sessionId,long userId)
    {

    }
    public void unlinkOtherAnchor(long sessionId,long userId)
    {

    }
}
