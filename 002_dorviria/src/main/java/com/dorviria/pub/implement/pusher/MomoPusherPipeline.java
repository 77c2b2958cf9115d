package com.dorviria.pub.implement.pusher;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.immomo.mediacore.audio.pcmDataAvailableCallback;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.piplineext.MomoPipelineExt;
import com.dorviria.piplinemomoext.MomoPipelineFactory;
import com.dorviria.piplinemomoext.codec.MomoPushFilter;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.dorviria.piplinemomoext.input.audio.ISurroundMusicExt;
import com.dorviria.pub.momoInterface.pusher.IMomoPusherPipeline;

/**
 * Push pipeline that creates its MomoPushFilter only in startRecord. Settings given before that
 * are kept in fields and applied to the filter on start; later calls are also forwarded to the
 * live filter.
 */
public class MomoPusherPipeline extends BasePusherPipline implements IMomoPusherPipeline {

    MomoPushFilter pushFilter;
    IAudioCodecInput audioCodecInput;
    boolean isAudio = false;

    public MomoPusherPipeline(@NonNull Context activity, @NonNull MomoPipelineExt pipline,
                              @NonNull ISourceInput source,
                              @NonNull MRRecordParameters parameters,
                              @NonNull ISurroundMusicExt wrapper) {
        super(activity, pipline, source, parameters, wrapper);
    }

    @Override
    public void setAudioOnly(boolean is) {
        super.setAudioOnly(is);
        isAudio = is;
    }

    /**
     * Default type 10 and the path are applied only in startRecord; changing them while recording
     * has no effect until the next start.
     */
    private int mOutFileType = 10;
    private String mOutputFilePath = null;

    @Override
    public void setStreamerType(int type, String outpath) {
        mOutFileType = type;
        mOutputFilePath = outpath;
    }

    /**
     * Kept so that a later startRecord or pushSingle applies it to the new filter.
     */
    private int mAvFlag = 2;

    @Override
    public void setAvFlag(int bAvFlag) {
        this.mAvFlag = bAvFlag;
        if (pushFilter != null) {
            pushFilter.setAvFlag(bAvFlag);
        }
    }

    //当前文件的业务类型
    @Override
    public void setBusinessType(int businessType) {
        mBusinessType = businessType;
        if (pushFilter != null) {
            pushFilter.setBusinessType(businessType);
        }
    }

    /**
     * Not stored in a field, so a call made before startRecord is lost.
     */
    @Override
    public void setRunOnSimulators(boolean flag) {
        if (pushFilter != null) {
            pushFilter.setRunOnSimulators(flag);
        }
    }

    /**
     * Always returns 0, whether or not a filter exists; the value is not stored, so calls made
     * before startRecord are lost.
     */
    @Override
    public int setMomoParms(int key, String value) {
        if (pushFilter != null) {
            pushFilter.setMomoParms(key, value);
        }
        return 0;
    }

    @Override
    public void updateRtmpUrl(String pushUrl) {
    }

    /**
     * Each call creates a fresh filter and replaces the previous reference. The order matters: the
     * channel count is set before the wrapper is attached, and cached settings are applied before
     * super.startRecord runs.
     */
    @Override
    public void startRecord() {
        momoCodec = MomoPipelineFactory.createMomoPushFilter(getContext(), mPipeline,
                mPipeline.getPostEvent());
        pushFilter = (MomoPushFilter) momoCodec;

        mWrapper.setChannelNum(mParameters.audioRecoderChannelConfig);
        momoCodec.addExtAudio(mWrapper);

        pushFilter.setAudioOnly(isAudio);
        pushFilter.setAvFlag(mAvFlag);
        pushFilter.setBusinessType(mBusinessType);
        pushFilter.setStreamerInOutAndType(mOutFileType, null, mOutputFilePath);

        // The wrapper must be an ExtAudioWrapper, or this cast throws ClassCastException.
        if (mWrapper != null) {
            ((ExtAudioWrapper) mWrapper).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig , "Momo");
        }

        super.startRecord();
    }

    @Override
    public boolean startSurroundMusic(String relativePath) {
        return super.startSurroundMusic(relativePath);
    }

    public void setAudioInput(IAudioCodecInput input) {
        audioCodecInput = input;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void setVideoEncodeingBitRate(int videoEncodeingBitRate) {
        super.setVideoEncodeingBitRate(videoEncodeingBitRate);
        // The bitrate reaches the codec only when it is a MediaCodecFilter; other codecs keep
        // their own rate.
        if (momoCodec instanceof MediaCodecFilter) {
            ((MediaCodecFilter) momoCodec).setVideoEncodeingBitRate(videoEncodeingBitRate);
        }
    }

    @Override
    public void muteLocalAudioStream(boolean isMute) {
        super.muteLocalAudioStream(isMute);
    }

    private int mRecordDuration = 0;
    private int mRecordWidth = 0;
    private int mRecordHeight = 0;

    @Override
    public void stopRecord() {

        PipelineLog.getInstance().d("Pipeline_Flow_pip->MOMO", getClass().getSimpleName() + " stopRecord");

        // If mPipeline is null, pushFilter is not cleared, and the last stats are not captured.
        if (mPipeline != null) {
            mPipeline.stopRecord(momoCodec);
            if (pushFilter != null) {
                // Stats are read after the pipeline stops but before the filter reference is
                // dropped, so the getters keep them after stop.
                mRecordDuration = pushFilter.getRecordDuration();
                mRecordWidth = pushFilter.getRecordWidth();
                mRecordHeight = pushFilter.getRecordHeight();
            }
            pushFilter = null;
        }

        super.stopRecord();
    }

    @Override
    public void pushSingle() {
        if (momoCodec == null || mWrapper == null) {
            return;
        }

        momoCodec.addExtAudio(mWrapper);

        mWrapper.setChannelNum(mParameters.audioRecoderChannelConfig);
        momoCodec.addExtAudio(mWrapper);
        if (pushFilter != null) {
            pushFilter.setAudioOnly(isAudio);
            pushFilter.setAvFlag(mAvFlag);
            pushFilter.setBusinessType(mBusinessType);
        }

        if (mWrapper != null) {
            ((ExtAudioWrapper) mWrapper).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig , "Momo");
        }

    }

    /**
     * Returns 0 until a stopRecord has run with a live filter.
     */
    @Override
    public int getRecordDuration() {
        return mRecordDuration;
    }

    @Override
    public int getRecordWidth() {
        return mRecordWidth;
    }

    @Override
    public int getRecordHeight() {
        return mRecordHeight;
    }

    @Override
    public void setRecordPcmDataCallback(pcmDataAvailableCallback callback) {

    }

    /**
     * Takes effect only while a filter exists; the value is not stored for a later start.
     */
    @Override
    public void setReplaceStream(boolean bReplace) {
        if (pushFilter != null) {
            pushFilter.setReplaceStream(bReplace);
            PipelineLog.getInstance().d("Pipeline_Flow_pip->MOMO", getClass().getSimpleName() + " replace setReplaceStream:" + bReplace);
        }
    }

    @Override
    public void setDynamicScaling(boolean bVon) {
        if (pushFilter != null) {
            pushFilter.setDynamicScaling(bVon);
            PipelineLog.getInstance().d("Pipeline_Flow_pip->MOMO", getClass().getSimpleName() + " setDynamicScaling:" + bVon);
        }
    }

    @Override
    public void resetDynamicScaling() {
        if (pushFilter != null) {
            pushFilter.resetDynamicScaling();
            PipelineLog.getInstance().d("Pipeline_Flow_pip->MOMO", getClass().getSimpleName() + " resetDynamicScaling:");
        }
    }

    private String mSurroundMusicURL = "";

    @Override
    public void setMusicPath(String relativePath , String tempDir) {
        mSurroundMusicURL = relativePath;
        super.setMusicPath(relativePath , tempDir);
        if (mWrapper != null) {
            mWrapper.setMusicPath(relativePath , tempDir);
        }
    }

    @Override
    public void startPlayMusic(long time) {
        if (mWrapper != null) {
            mWrapper.startPlayMusic(time);
        }
    }


    @Override
    public void seekMusic(long time) {
        if (mWrapper != null) {
            mWrapper.seekMusic(time);
        }
    }

    @Override
    public long getCurrentPos() {
        // Returns 0 when there is no wrapper.
        long time = 0;
        if (mWrapper != null) {
            time = mWrapper.getCurrentPos();
        }
        return time;
    }


    @Override
    public long getMusicDuration() {
        long time = 0;
        if (mWrapper != null) {
            time = mWrapper.getMusicDuration();
        }
        return time;
    }

    @Override
    public void pasePlayMusic() {
        if (mWrapper != null) {
            mWrapper.pasePlayMusic();
        }
    }


    @Override
    public void resumePlayMusic() {
        if (mWrapper != null) {
            mWrapper.resumePlayMusic();
        }
    }

    @Override
    public void setMusicPitch(int pit) {
        if (mWrapper != null) {
            mWrapper.setMusicPitch(pit);
        }
    }

    @Override
    public void setMusicVolume(float v) {
        if (mWrapper != null) {
            mWrapper.setMusicVolume(v);
        }
    }
    @Override
    public float getMusicVolume() {
            // Returns 1 when there is no wrapper.
            float volume = 1f;
        if (mWrapper != null) {
            volume = mWrapper.getMusicVolume();
        }
        return volume;
    }

    @Override
    public void stopPlayMusic() {
        if (mWrapper != null) {
            mWrapper.stopPlayMusic();
        }
    }

    @Override
    public void releasePlayMusic() {
        if (mWrapper != null) {
            mWrapper.releasePlayMusic();
        }
    }

}
