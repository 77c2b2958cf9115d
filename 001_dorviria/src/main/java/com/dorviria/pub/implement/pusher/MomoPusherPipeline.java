/*
 * Sends the pipeline's output through a push filter. The setters for audio-only, av flag, business
 * type and output type and path store their values in fields and, where a filter exists, pass them
 * on at once. startRecord creates a new filter, attaches the shared audio wrapper, applies every
 * stored setting and then calls the base start. stopRecord stops the codec on the pipeline, saves
 * the filter's duration and size, and drops the filter. The music controls go to the base class's
 * audio wrapper. getCurNetState estimates the upload rate from how many bytes the filter sent
 * between calls.
 */
package com.dorviria.pub.implement.pusher;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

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

public class MomoPusherPipeline extends BasePusherPipline implements IMomoPusherPipeline {
    MomoPushFilter pushFilter;
    IAudioCodecInput audioCodecInput;
    boolean isAudio = false;

    /**
     * The output type and path reach the filter only inside startRecord, so setStreamerType
     * affects the next start, not the running one.
     */
    private int mOutFileType = 10;
    private String mOutputFilePath = null;

    /**
     * Kept so that startRecord and pushSingle can apply it to a new filter.
     */
    private int mAvFlag = 2;

    public MomoPusherPipeline(@NonNull Context context , @NonNull MomoPipelineExt pipeline, @NonNull ISourceInput input, @NonNull MRRecordParameters parameters,  @NonNull ISurroundMusicExt musicExt) {
        super(context,pipeline,input,parameters,musicExt);
    }

    @Override
    public void setAudioOnly(boolean isAudio) {
        super.setAudioOnly(isAudio);
        this.isAudio = isAudio;
    }

    @Override
    public void setStreamerType(int type, String path){
        mOutFileType = type;
        mOutputFilePath = path;
    }

    @Override
    public void setAvFlag(int avFlag){
        // Stored for the next filter and applied to the current one at once if it exists.
        mAvFlag = avFlag;
        if (pushFilter != null) {
            pushFilter.setAvFlag(mAvFlag);
        }
    }

    //当前文件的业务类型
    @Override
    public void setBusinessType(int businessType){
        super.setBusinessType(businessType);
        this.mBusinessType = businessType;
        if (pushFilter != null) {
            pushFilter.setBusinessType(businessType);
        }
    }

    @Override
    public void setRunOnSimulators(boolean sim){
        if (pushFilter != null) {
            pushFilter.setRunOnSimulators(sim);
        }
    }

    @Override
    public int setMomoParms(int tagId, String arg){
        // Always returns 0, whether or not a filter exists.
        if (pushFilter != null) {
            pushFilter.setMomoParms(tagId,arg);
        }
        return 0;
    }

    @Override
    public void updateRtmpUrl(String url) {
    }

    @Override
    public void enableWebSdkInteroperability(boolean bEnable) {
    }

    @Override
    public String getOptByString(String key){
        // Only two keys are recognised. "v3.imWatch" returns the filter's IM watch log, and
        // "hashCode" returns the filter's hash code as text. Every other key, and every key when
        // there is no filter, gives null.
        if ("v3.imWatch".equals(key)){
            return pushFilter != null ? pushFilter.logGetIMWatch() : null;
        }
        else if ("hashCode".equals(key) && pushFilter != null){
            return String.valueOf(pushFilter.hashCode());
        }
        return null;
    }

    @Override
    public void startRecord() {
        // Every call makes a new filter and replaces the previous momoCodec and pushFilter.
        momoCodec = MomoPipelineFactory.createMomoPushFilter(getContext(),mPipeline,mPipeline.getPostEvent());

        // The cast assumes the factory returns a MomoPushFilter; any other type throws
        // ClassCastException.
        pushFilter = (MomoPushFilter) momoCodec;
        // The new filter counts its bytes from 0, so getCurNetState takes new baselines.
        mPreTime = 0;

        // The channel count is set on the wrapper before it is attached to the codec.
        mWrapper.setChannelNum(mParameters.audioRecoderChannelConfig);
        momoCodec.addExtAudio(mWrapper);

        pushFilter.setAudioOnly(isAudio);
        pushFilter.setAvFlag(mAvFlag);
        pushFilter.setBusinessType(mBusinessType);
        pushFilter.setStreamerInOutAndType(mOutFileType, null, mOutputFilePath);
        if (mWrapper != null) {
            ((ExtAudioWrapper) mWrapper).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig, "Momo");
        }

        // The base start runs only after the filter has every stored setting.
        super.startRecord();
    }

    @Override
    public boolean startSurroundMusic(String path){
        return super.startSurroundMusic(path);
    }

    public void setAudioInput(IAudioCodecInput input){
        audioCodecInput = input;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void setVideoEncodeingBitRate(int bitrate){
        super.setVideoEncodeingBitRate(bitrate);
        // The codec gets the new rate only when it is a MediaCodecFilter; otherwise only the base
        // class receives it.
        if ( momoCodec instanceof MediaCodecFilter){
            ((MediaCodecFilter)momoCodec).setVideoEncodeingBitRate(bitrate);
        }
    }

    @Override
    public void setRecordPcmDataCallback(pcmDataAvailableCallback callback) {
    }

    @Override
    public void muteLocalAudioStream(boolean mute){
        super.muteLocalAudioStream(mute);
    }

    /**
     * Saved in stopRecord so the getters still work after the filter is dropped. They read 0 until
     * the first stop and keep their values until the next stop replaces them.
     */
    private int mRecordDuration = 0;
    private int mRecordWidth = 0;
    private int mRecordHeight = 0;

    @Override
    public void stopRecord() {
        PipelineLog.getInstance().d("Pipeline_Flow_pip->MOMO", this.getClass().getSimpleName() + " stopRecord");
        if (mPipeline != null) {
            // The codec is stopped on the pipeline before the duration and size are read from the
            // filter.
            mPipeline.stopRecord(momoCodec);
            if (pushFilter != null) {
                mRecordDuration = pushFilter.getRecordDuration();
                mRecordWidth = pushFilter.getRecordWidth();
                mRecordHeight = pushFilter.getRecordHeight();
            }
            // With no filter, the forwarding methods do nothing and getCurNetState returns 0.
            pushFilter = null;
        }

        super.stopRecord();
    }

    @Override
    public void pushSingle(){
        // Attaches the wrapper to the current codec again and reapplies the stored settings
        // without creating a new filter. Nothing happens if there is no codec or no wrapper.
        if (momoCodec != null && mWrapper != null) {
            momoCodec.addExtAudio(mWrapper);
            mWrapper.setChannelNum(mParameters.audioRecoderChannelConfig);
            momoCodec.addExtAudio(mWrapper);
            if (null != pushFilter) {
                pushFilter.setAudioOnly(isAudio);
                pushFilter.setAvFlag(mAvFlag);
                pushFilter.setBusinessType(mBusinessType);
            }
            if (mWrapper != null) {
                ((ExtAudioWrapper) mWrapper).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig, "Momo");
            }
        }
    }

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
    public void setReplaceStream(boolean bReplace){
        if (null != pushFilter) {
            pushFilter.setReplaceStream(bReplace);
            PipelineLog.getInstance().d("Pipeline_Flow_pip->MOMO", this.getClass().getSimpleName() + " replace setReplaceStream:" + bReplace);
        }
    }

    @Override
    public void setDynamicScaling(boolean bEnable){
        if (null != pushFilter) {
            pushFilter.setDynamicScaling(bEnable);
            PipelineLog.getInstance().d("Pipeline_Flow_pip->MOMO", this.getClass().getSimpleName() + " setDynamicScaling:" + bEnable);
        }
    }

    @Override
    public void resetDynamicScaling(){
        if (null != pushFilter) {
            pushFilter.resetDynamicScaling();
            PipelineLog.getInstance().d("Pipeline_Flow_pip->MOMO", this.getClass().getSimpleName() + " resetDynamicScaling:");
        }
    }

    private String mSurroundMusicURL = "";
    @Override
    public void setMusicPath(String local,String net){
        mSurroundMusicURL = local;
        super.setMusicPath(local,net);
        if (mWrapper != null){
            mWrapper.setMusicPath(local, net);
        }
    }

    @Override
    public void startPlayMusic(long seek) {
        if (mWrapper != null){
            mWrapper.startPlayMusic(seek);
        }
    }

    @Override
    public void startPlayMusic(long seek,boolean useAEC){
        if (mWrapper != null){
            mWrapper.startPlayMusic(seek,useAEC);
        }
    }

    @Override
    public void seekMusic(long time){
        if (mWrapper != null){
            mWrapper.seekMusic(time);
        }
    }

    @Override
    public long getCurrentPos(){
        if (mWrapper != null){
            return mWrapper.getCurrentPos();
        }else{
            return 0;
        }
    }

    @Override
    public long getMusicDuration(){
        if (mWrapper != null){
           return mWrapper.getMusicDuration();
        }else {
            return 0;
        }
    }

        @Override
    public void pasePlayMusic(){
        if (mWrapper != null){
            mWrapper.pasePlayMusic();
        }

    }

    @Override
    public void resumePlayMusic(){
        if (mWrapper != null){
            mWrapper.resumePlayMusic();
        }
    }

    @Override
    public void setMusicPitch(int pitch) {
        if (mWrapper != null) {
            mWrapper.setMusicPitch(pitch);
        }
    }

    @Override
    public void setMusicVolume(float volume){
        if (mWrapper != null){
            mWrapper.setMusicVolume(volume);
        }
    }

    @Override
    public float getMusicVolume(){
        // Returns 1 when there is no wrapper.
        float volume = 1;
        if (mWrapper != null) {
            volume = mWrapper.getMusicVolume();
        }
        return volume;
    }

    @Override
    public void stopPlayMusic(){
        if (mWrapper != null){
            mWrapper.stopPlayMusic();
        }
    }

    @Override
    public void releasePlayMusic(){
        if (mWrapper != null){
            mWrapper.releasePlayMusic();
        }
    }

    @Override
    public void pauseScreenPusher() {
        if (pushFilter != null) {
            pushFilter.pausePusher();
        }
    }

    @Override
    public void resumeScreenPusher() {
        if (pushFilter != null) {
            pushFilter.resumePusher();
        }
    }

    @Override
    public int getCurNetState(){
        // The first call during a recording has mPreTime at 0; it only takes the baselines and
        // returns 0.
        if (mPreTime == 0 && null != pushFilter) {
            // The first call during a recording only takes the baselines.
            mPreTime = System.currentTimeMillis();
            mPreRtmpSize = pushFilter.getRtmpSendSize();
            return 0;
        }

        int speed = 0;
        if (null != pushFilter) {
            // bytes sent since the last call, converted to kbit/s
            speed = (int) (pushFilter.getRtmpSendSize() - mPreRtmpSize);
            if (speed > 0) {
                // Worked example: 256000 bytes over 2000 ms gives 128 bytes per ms, times 1000 is
                // 128000 B/s, times 8 is 1024000 bit/s, divided by 1024 is 1000. The int cast
                // comes before the division by 1024, which is integer division. A zero or negative
                // difference is returned unscaled.
                speed = (int) (((speed * 1.0f) / (System.currentTimeMillis() - mPreTime)) * 1000 * 8) / (1024);
            }

            // Both baselines are reset so that the next call measures only the interval that
            // follows.
            mPreRtmpSize = pushFilter.getRtmpSendSize();
            mPreTime = System.currentTimeMillis();
        }

        return speed;
    }

    @Override
    public void LeaveRoom() {

    }
}
