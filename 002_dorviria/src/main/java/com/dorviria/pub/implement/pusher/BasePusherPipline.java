/*
 * Base for a live push. It holds the capture input, the encoding parameters, a music and effects
 * wrapper, and a codec that a subclass supplies. It hands that codec to a media pipeline, which
 * may already be running, and the pipeline runs it. startRecord and its no-join variant first
 * configure the codec from values saved earlier (SEI, log callback, volume indication, log
 * provider), then add, start or append it in the pipeline. stopRecord drops the pipeline, input,
 * parameters and wrapper, and release drops the codec. Music, karaoke and voice-effect calls go to
 * the wrapper and do nothing once it is gone. A local recording runs as one more codec on the same
 * pipeline, and its events reach the app's listener on the main thread.
 */
package com.dorviria.pub.implement.pusher;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.immomo.baseutil.ContextHolder;
import com.immomo.baseutil.SimpleMediaLogsUpload;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.immomo.mediacore.coninf.MRtcAudioHandlerEx;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.IReconnectFilter;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.input.CameraInputFilter;
import com.dorviria.pipline.input.audio.AudioInput;
import com.dorviria.pipline.logger.MomoPipelineWatcherBase;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.piplineext.MomoPipelineExt;
import com.dorviria.piplineext.codec.AgoraPushFilter;
import com.dorviria.piplineext.codec.RtcEventHandlerAdapter;
import com.dorviria.piplineext.codec.TxPushFilter;
import com.dorviria.piplineext.codec.WeilaPushFilter;
import com.dorviria.piplinemomoext.MMRtcAudioMixingStatusHandle;
import com.dorviria.piplinemomoext.MomoPipelineFactory;
import com.dorviria.piplinemomoext.codec.MomoPushFilter;
import com.dorviria.piplinemomoext.codec.RecordFileFilter;
import com.dorviria.piplinemomoext.input.audio.ISurroundMusicExt;
import com.dorviria.piplinemomoext.input.audio.KtvPlayer;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IPusherPipeline;

import io.agora.rtc.RtcEngine;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * This class never assigns momoCodec, so a subclass must set it before startRecord. Until then the
 * codec-forwarding calls do nothing and pushState reports STOP.
 */
public abstract class BasePusherPipline implements IPusherPipeline{

    /**
     * Set by the constructor and set to null by stopRecord, which is why most calls below check it
     * before use.
     */
    protected MomoPipelineExt mPipeline;
    /**
     * Read at each start and by startRecordFile. changeInput replaces it without telling the
     * pipeline.
     */
    protected ISourceInput mInput;
    /**
     * Held weakly, so this object does not keep the Activity alive. getContext falls back to the
     * shared context once the reference is cleared or collected.
     */
    protected WeakReference<Context> mActivityRef;
    protected MRRecordParameters mParameters;
    /**
     * Becomes true only after startCodec finds a codec. Both stop paths set it back to false, and
     * startRecordFile requires it.
     */
    protected boolean isRunning;
    /**
     * Target of all music, mute and voice-effect calls. stopRecord stops its music and then drops
     * it.
     */
    protected ISurroundMusicExt mWrapper;
    protected MomoCodec momoCodec;
    /**
     * The last non-empty SEI given to setSei. It is set on the codec at every start, so an SEI
     * given before the push began still reaches it.
     */
    protected String mSei;
    /**
     * Stays -1 until setBusinessType is called.
     */
    protected int mBusinessType = -1;
    /**
     * Time (ms) and sent-byte count at the last getCurNetState call of a subclass; the next call
     * measures the upload rate since then.
     */
    protected long mPreTime = 0;
    protected long mPreRtmpSize = 0;

    /**
     * Kept so that a codec started later still gets the callback, since startCodec passes it to
     * the pipeline.
     */
    private MomoPipelineWatcherBase.LogStringCallback  mLogStringCallback;
    /**
     * ignoreWriterSEI only stores this flag. It reaches the codec at the next start, before the
     * codec enters the pipeline.
     */
    private boolean mIgnoreWriterSei = false;
    /**
     * Volume-indication interval and smoothing from setAudioOnlyModel. startCodec passes them on
     * only when both are non-zero.
     */
    int mInterval = 0;
    int mSmooth = 0;
    /**
     * Time (ms) and codec byte count at the last getRealTimePushBitRate call.
     */
    private long mBitRateTime = 0;
    private long mBitRateBytes = 0;
    /**
     * Given to the codec's media logs with the business type.
     */
    private int mProvider;
    /**
     * Null until setServiceType. applyProvider copies it to the codec as it is.
     */
    private String mServiceType;
    /**
     * The local recording while it runs, and the app's listener for it.
     */
    private RecordFileFilter mRecordFile;
    /**
     * Volatile because it is set from any thread and read inside the runnables that run on the
     * main thread.
     */
    private volatile ISurroundMusic.RecordFileListener mRecordFileListener;
    /**
     * Bound to the main looper, so everything posted through it runs on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Hands the recording's news to the app's listener on the main thread.
     */
    private final ISurroundMusic.RecordFileListener mRecordFileEvents = new ISurroundMusic.RecordFileListener() {
        @Override
        public void onRecordFileFinished(final String encodePath, final String decodePath) {
            // Posting lets the recorder's thread return at once. The listener is read when the
            // runnable runs, so a listener replaced in the meantime is the one that hears.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A local copy, so a listener set to null between the check and the call
                    // cannot make the call fail.
                    ISurroundMusic.RecordFileListener listener = mRecordFileListener;
                    if (listener != null) {
                        listener.onRecordFileFinished(encodePath, decodePath);
                    }
                }
            });
        }

        @Override
        public void onRecordFileError(final String path, final int error) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ISurroundMusic.RecordFileListener listener = mRecordFileListener;
                    if (listener != null) {
                        listener.onRecordFileError(path, error);
                    }
                }
            });
        }
    };


    /**
     * Stores the collaborators and leaves the push stopped. The codec stays null until a subclass
     * sets it.
     */
    public BasePusherPipline(@NonNull Context activity, @NonNull MomoPipelineExt momoPipline,
                             @NonNull ISourceInput input, @NonNull MRRecordParameters parameters ,
                             @NonNull ISurroundMusicExt surroundMusic){
        mPipeline = momoPipline;
        mInput = input;
        mActivityRef = new WeakReference<>(activity);
        mParameters = parameters;
        isRunning = false;
        mWrapper = surroundMusic;
    }

    /**
     * Returns the Activity while it is still reachable. After releaseContext, or once the Activity
     * has been collected, it returns ContextHolder.sContext instead.
     */
    protected Context getContext() {
        if (mActivityRef == null)
            return ContextHolder.sContext;
        else {
            return mActivityRef.get() == null ? ContextHolder.sContext : mActivityRef.get();
        }
    }

    protected void releaseContext(){
        if (mActivityRef != null)
            mActivityRef.clear();
    }

    /**
     * Does nothing here, like the other room, stream and effect methods up to getIsRunning.
     * playEffect reports true, and the effect-volume getters report 0, without any effect playing.
     */
    @Override
    public void setStreamerType(int type, String outPath) {

    }

    public void setRoom24hMode(boolean enable) {

    }

    public void setRoomMode(int mode) {

    }

    public void subscribeOhterRoom(long sessionId, int uId) {

    }

    public void unSubscribeOtherRoom(long sessionId) {

    }

    public void setRoomMode(int mode, boolean useServerAudioMixer) {

    }

    public void enableCommMode(boolean open) {

    }

    public void setParameters(String jsonParams) {

    }

    public void enableAudio(boolean enable) {

    }

    public void enableVideo(boolean enable) {

    }

    public void muteLocalAudioStreamEx(boolean mute) {

    }

    void startSurroundMusicEx(String filePath, boolean loopback, boolean replace, int cycle) {

    }

    public boolean playEffect(int effectId, String filePath, int loopCount, double pitch, double gain) {
        return true;
    }

    public void stopEffect(int soundId) {

    }

    public void resumeEffect(int id) {

    }

    public void pauseEffect(int id) {

    }

    public void resumeAllEffects() {

    }

    public void pauseAllEffects() {

    }

    public void stopAllEffects() {

    }

    public void setVolumeOfEffects(int id, double volume) {

    }

    public double getVolumeOfEffects(int id) {
        return 0;
    }

    public void setEffectsVolume(double volume) {

    }

    public double getEffectsVolume() {
        return 0;
    }

    public  boolean getIsRunning(){
        return  isRunning;
    }

    /**
     * Only stores the flag. A codec that is already running does not get it until the next start.
     */
    @Override
    public void ignoreWriterSEI(boolean ignore) {
        mIgnoreWriterSei = ignore;
    }

    @Override
    public void ignoreMonitor(boolean ignore) {

    }

    public void uploadLocalVideo(boolean isUpload) {

    }

    public void mixAndSetSubVideoPos(long userId, String devId, boolean isSub) {

    }

    /**
     * Joins the room as part of starting; startRecordWithNotJoinRoom is the variant that defers
     * joining.
     */
    @Override
    public void startRecord() {
        startCodec(true);
    }

    /**
     * Same as startRecord, but the codec starts without joining the room; JoinRoom joins it
     * later.
     */
    @Override
    public void startRecordWithNotJoinRoom() {
        startCodec(false);
    }

    /**
     * Every setting is put on the codec before the pipeline sees it, so the codec starts with
     * them. For example, a first push on an idle pipeline takes the addMediaCodecFilter and
     * startRecord branch. A second push while the pipeline runs takes the appendCodecFilter
     * branch.
     */
    private void startCodec(boolean joinRoom) {
        // Without a codec, nothing starts and isRunning stays false, so startRecordFile will
        // refuse as well.
        if(momoCodec == null) {
            return;
        }
        PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE", this.getClass().getSimpleName()+" " + momoCodec.getClass().getSimpleName()+" startRecord");

        momoCodec.ignoreWriterSEI(mIgnoreWriterSei);

        if(mLogStringCallback != null){
            mPipeline.setLogStringInterface(mLogStringCallback,momoCodec);
        }

        // For example, interval 200 with smooth 0 skips this step, and the codec gets no volume
        // indication.
        if(mInterval != 0&& mSmooth != 0){
            momoCodec.enableAudioVolumeIndication(mInterval,mSmooth);
        }

        // Provider and service type set before the codec existed land here.
        applyProvider();

        if (!joinRoom) {
            // The pipeline starts the codecs added and not yet started, so a running pipeline
            // starts just this one, and without joining.
            mPipeline.addMediaCodecFilter(mInput, momoCodec,mParameters);
            mPipeline.startRecordWithNotJoinRoom(mInput);
        } else if (!mPipeline.getIsStart()){
            mPipeline.addMediaCodecFilter(mInput, momoCodec,mParameters);
            mPipeline.startRecord(mInput);
        }else {
            mPipeline.appendCodecFilter(mInput, momoCodec,mParameters);
        }


        // The SEI is set after the codec is in the pipeline. A value given before start therefore
        // still arrives.
        if(mSei != null && momoCodec != null){
            momoCodec.setSei(mSei);
        }

        isRunning = true;

    }

    /**
     * The recording stops first, while mPipeline is still set, so stopRecordFile removes the
     * recorder through the pipeline. Afterwards every call that checks mPipeline does nothing.
     * momoCodec stays until release.
     */
    @Override
    public void stopRecord() {

        stopRecordFile();
        isRunning = false;
        mPipeline = null;
        mInput = null;
        mParameters = null;
        // The music is stopped before the wrapper is dropped; after that nothing holds a handle
        // that could stop it.
        if(mWrapper != null){
            mWrapper.stopSurroundMusic();
            mWrapper = null;
        }
    }

    /**
     * Stops the codec without leaving the room. Some subclasses stop it in the pipeline before
     * calling this; the pipeline leaves a stopped codec as it is. Unlike stopRecord, the pipeline,
     * parameters and music wrapper stay, so JoinRoom and LeaveRoom still reach the room afterwards.
     */
    @Override
    public void stopRecordWithNotLeaveRoom() {
        if (mPipeline != null && momoCodec != null) {
            mPipeline.stopRecordWithNotLeaveRoom(momoCodec);
        }
        // The recording is a filter on the same pipeline, so it ends along with the push.
        stopRecordFile();
        isRunning = false;
    }

    @Override
    public void JoinRoom(String room, int uid) {
        if (mPipeline != null) {
            mPipeline.JoinRoom(room, uid);
        }
    }

    @Override
    public void LeaveRoom() {
        if (mPipeline != null) {
            mPipeline.LeaveRoom();
        }
    }

    /**
     * Dropping the codec makes pushState report STOP and turns the codec-forwarding calls into
     * no-ops. Clearing the weak reference makes getContext use the shared context.
     */
    @Override
    public void release() {
        if(momoCodec != null) {
            PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE", this.getClass().getSimpleName() + " " + momoCodec.getClass().getSimpleName() + "release");
        }else{
            PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE", this.getClass().getSimpleName() + "momoCodec already release beforerelease");
        }
        momoCodec = null;
        releaseContext();
    }

    @Override
    public MomoCodec.MomoCodecState pushState() {
        if (momoCodec != null)
            return momoCodec.getPlayState();
        return MomoCodec.MomoCodecState.STOP;
    }
    public MomoCodec getCodec(){
        return momoCodec;
    }

    /**
     * Only the reference changes. The new input is used by later startCodec and startRecordFile
     * calls.
     */
    public void changeInput(ISourceInput input){
        mInput = input;
    }

    /**
     * Forwarded only while a codec is set. Without one the value is lost, and getNetAnchorTime
     * reports 0.
     */
    @Override
    public void setNetAnchorTime(long time) {
        if (momoCodec != null)
            momoCodec.setNetAnchorTime(time);
    }

    @Override
    public long getNetAnchorTime() {
        if (momoCodec != null)
            return momoCodec.getNetAnchorTime();
        return 0;
    }

    /**
     * Needs both a codec and a pipeline, so it does nothing after stopRecord or release.
     */
    @Override
    public void resetCodec(MRRecordParameters param) {
        if (momoCodec != null && mPipeline != null) {
            mPipeline.resetCodec(momoCodec, param);
        }
    }

    /**
     * Integer division gives quarter turns: 270 gives 3, and 45 gives 0. The filter is
     * reinitialized after the rotation is set.
     */
    @Override
    public void setPushRotate(int rotate) {
        if (momoCodec != null) {
            (momoCodec.getFilter()).rotateClockwise90Degrees(rotate / 90); //以九十度为单位顺时针旋转FBO
            momoCodec.getFilter().reInitialize();
        }
    }

    /**
     * Stored for a codec started later, and also applied at once when a codec and a pipeline are
     * both present.
     */
    @Override
    public void setLogStringInterface(MomoPipelineWatcherBase.LogStringCallback callback) {
        mLogStringCallback = callback;
        if(momoCodec != null && mPipeline != null) {
            mPipeline.setLogStringInterface(callback, momoCodec);
        }
    }

    @Override
    public void setSimpleMediaLogsUpload(int delay, int limit, SimpleMediaLogsUpload logUpload) {
        if(mPipeline != null)
            mPipeline.setSimpleMediaLogsUpload(delay, limit, logUpload);
    }

    @Override
    public void setVideoEncodeingBitRate(int bitrate) {

    }

    @Override
    public void setWatchTime(int time) {
        if(mPipeline != null)
            mPipeline.setWatchTime( time);
    }

    @Override
    public void setWatchCount(int count) {
        if(mPipeline != null)
            mPipeline.setWatchCount( count);
    }

    /**
     * Reports 0 once stopRecord has dropped the pipeline.
     */
    @Override
    public long getWatchTime() {
        if(mPipeline == null)
            return 0;
        return mPipeline.getWatchTime();
    }

    @Override
    public void setAutoReconnect(boolean reconnect) {

    }

    @Override
    public void setReconnectLisener(final IReconnectFilter.OnReconnectStatusListener listener) {

    }

    @Override
    public void setReconnectTimeOut(int timeout) {

    }

    /**
     * Only codecs that implement IReconnectFilter can be interrupted. For any other codec this
     * does nothing.
     */
    @Override
    public void interrupt() {
        if(momoCodec instanceof IReconnectFilter){
            ((IReconnectFilter)momoCodec).interrupt();
        }
    }

    @Override
    public void reStart() {
    }

    /**
     *
     * ktv部分
     *
     */

    public boolean startSurroundMusic(String path) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE", "msec " + path);
        // Reports false once stopRecord has dropped the wrapper.
        if(mWrapper == null){
            return false;
        }

        return mWrapper.startSurroundMusic(path);
    }

    public void stopSurroundMusic() {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE", "");
        if(mWrapper != null)
            mWrapper.stopSurroundMusic();
    }

    public void stopSurroundMusic_NoDelay() {

    }

    /**
     * Besides the music listener, this installs an error listener on the codec. All three error
     * kinds go to reportMediaError with their type and code, and the tag is dropped. The codec
     * must be set before this call, or no error listener is installed.
     */
    @Override
    public void setOnSurroundMusicStatusListener(final AudioInput.OnSurroundMusicStatusListener listener) {
        if (mWrapper != null)
            mWrapper.setOnSurroundMusicStatusListener(listener);
        if(momoCodec != null) {
            ((MediaBaseCodecFilter)momoCodec).setPusherErrorListener(new MomoEventHandler.OnErrorListener() {
                @Override
                public void onError(int type, int error, Object tag) {
                    reportMediaError(type,error);
                }

                @Override
                public void onConnectError(int type, int error, Object tag) {
                    reportMediaError(type,error);
                }

                @Override
                public void onQuicError(int type, int error, Object tag) {
                    reportMediaError(type,error);
                }
            });
        }
    }

    @Override
    public void setOnWiredHeadsetStatusListener(AudioInput.OnWiredHeadsetStatusListener listener) {
        if (mWrapper != null)
            mWrapper.setOnWiredHeadsetStatusListener(listener);
    }

    public AudioInput.OnSurroundMusicStatusListener getOnSurroundMusicStatusListener() {
        if (mWrapper != null)
            return mWrapper.getOnSurroundMusicStatusListener();
        return null;
    }

    /**
     * Nothing is logged or sought once the wrapper is gone.
     */
    public void seekToSurroundMusic(long msec) {
        if(mWrapper == null){
            return ;
        }
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE", "msec " + msec);
        mWrapper.seekToSurroundMusic(msec);
    }

    /**
     * Position and duration read 0 when there is no wrapper.
     */
    public long getSurroundMusicPos() {
        if(mWrapper == null){
            return 0;
        }
        return mWrapper.getSurroundMusicPos();
    }

    public long getSurroundMusicDuration() {
        if(mWrapper == null){
            return 0;
        }
        return mWrapper.getSurroundMusicDuration();
    }

    public void resumeSurroundMusic() {
        if(mWrapper == null){
            return ;
        }
        mWrapper.resumeSurroundMusic();
    }

    public void pauseSurroundMusic() {
        if(mWrapper == null){
            return ;
        }
        mWrapper.pauseSurroundMusic();
    }

    @Override
    public void setOnFrameAvailabelCallback(AudioInput.OnAudioFrameAvailabel cb) {
        if (mWrapper != null)
            mWrapper.setOnFrameAvailabelCallback(cb);
    }

    public void setMasterAudioLevel(float level) {
        if(mWrapper == null){
            return ;
        }
        mWrapper.setMasterAudioLevel(level);
    }

    @Override
    public void setSlaveAudioLevel(float level) {
        if(mWrapper == null){
            return ;
        }
        mWrapper.setSlaveAudioLevel(level);
    }

    /**
     * Levels read 0 when there is no wrapper.
     */
    public float getMasterAudioLevel() {
        if(mWrapper == null){
            return 0;
        }
        return mWrapper.getMasterAudioLevel();
    }

    public float getSlaveAudioLevel() {
        if(mWrapper == null){
            return 0;
        }
        return mWrapper.getSlaveAudioLevel();
    }

    public void setAudioMixingPitch(int pitch) {
        if(mWrapper != null)
            mWrapper.setAudioMixingPitch(pitch);
    }

    public void releaseSurroundMusic() {

    }

    /**
     * Each call makes a new audio input from the current parameters and the pipeline's event
     * poster. It reads mPipeline, so it is for use before stopRecord.
     */
    @Override
    public IAudioCodecInput getAudioInput() {
        return MomoPipelineFactory.createAndroidAudioInput(mParameters,mPipeline.getPostEvent());
    }

    public  void setVoicebackwardsEnable(boolean enable){
        if (mWrapper != null) {
            mWrapper.setVoicebackwardsEnable(enable);
        }
    }

    /**
     * There is no Agora engine at this level, so this returns null.
     */
    public RtcEngine getAgoraEngine() {
        return null;
    }

    /**
     *
     * sei部分
     */

    @Override
    public void setSei(String sei) {
        // Null or empty input is ignored, so a stored SEI cannot be cleared this way; clearSei
        // clears the codec's SEI but not mSei.
        if (!TextUtils.isEmpty(sei)) {
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE", "sei " + sei + "");
            mSei = sei;
            if (momoCodec != null) {

                momoCodec.setSei(sei);
            }
        }
    }
    /**
     * value is the SEI, ext the merge SEI; they go to the codec's two-part setSei, which takes the
     * merge SEI first. They reach only a live codec; nothing is kept for a later start.
     */
    @Override
    public void setSei(String value, String ext) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE", "sei " + value + " " + ext);
        if (momoCodec instanceof MediaBaseCodecFilter) {
            ((MediaBaseCodecFilter) momoCodec).setSei(ext, value);
        }
    }

    @Override
    public void setLocalMergeSei(String sei) {
        // Unlike setSei, the value is not stored. Only a codec that exists now gets it, and empty
        // input is ignored.
        if (!TextUtils.isEmpty(sei)) {
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE", "localMerge_sei " + sei + "");
            if (momoCodec != null) {

                momoCodec.setMergeSei(sei);
            }
        }
    }


    @Override
    public void clearSei() {
        if(momoCodec != null){
            momoCodec.clearSei();
        }
    }



    /**
     * connect音频部分
     */
    @Override
    public void setAudioOnly(boolean audioOnly) {
        // Only logs; the flag is not stored or forwarded.
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE", "is " + audioOnly + "");
    }

    /**
     * Does nothing while no pipeline is held; even the interval and smoothing are not kept then.
     * The pipeline itself enables volume indication only for a MomoPusherPipeline. The stored
     * values reach a codec started later through startCodec.
     */
    @Override
    public void setAudioOnlyModel(final MRtcAudioHandler handler, int interval, int smooth) {
        if(mPipeline != null) {
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE", "is true" + interval + smooth);
            mPipeline.addMRtcAudioHandler(handler);
            if(this instanceof MomoPusherPipeline) {
                mPipeline.enableAudioVolumeIndication(interval, smooth);
            }
            mInterval = interval;
            mSmooth = smooth;
            if (momoCodec != null) {
                momoCodec.enableAudioVolumeIndication(interval, smooth);
            }
        }
    }
    @Override
    public void addMRtcAudioHandlerEx(MRtcAudioHandlerEx handler){

    }

    /**
     * Mutes in two places: the wrapper's local audio and the pipeline's.
     */
    @Override
    public void muteLocalAudioStream(boolean mute) {

        if (mWrapper != null)
            mWrapper.muteLocalAudioStream(mute);
        if(mPipeline != null)
            mPipeline.muteLocalAudioStream(mute);
    }

    @Override
    public void muteSingerAudioStream(boolean mute) {

    }

    @Override
    public void muteAllRemoteAudioStream(boolean mute) {
        // A plain push hears no remote sound; the link-mic pushers mute it in their engines.
    }

    @Override
    public void muteRemoteAudioStream(long uid, boolean mute) {

    }

    @Override
    public void muteLocalVideoStream(boolean mute) {

    }

    @Override
    public void muteRemoteVideoStream(long uid, boolean mute) {

    }

    @Override
    public void muteAllRemoteVideoStream(boolean mute) {

    }

    @Override
    public void adjustPlaybackSignalVolume(int volume) {

    }
    /**
     * Does nothing here.
     */
    @Override
    public void setAvFlag(int flag) {
    }

    /**
     * Kept for the codec a subclass creates at start; subclasses also hand it to a live codec.
     */
    @Override
    public void setBusinessType(int businessType) {
        mBusinessType = businessType;
    }

    /**
     * Provider and service type go into the push logs of the codec, now and at each start.
     */
    @Override
    public void setProvider(int provider) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE", "provider " + provider);
        mProvider = provider;
        applyProvider();
    }

    @Override
    public void setServiceType(String serviceType) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE", "serviceType " + serviceType);
        mServiceType = serviceType;
        applyProvider();
    }

    /**
     * Writes into the push-log values of the codec. Codecs that are not MediaBaseCodecFilter are
     * left untouched, so the values wait for the next start.
     */
    private void applyProvider() {
        if (momoCodec instanceof MediaBaseCodecFilter) {
            ((MediaBaseCodecFilter) momoCodec).mediaLogsValOfPush.provider = mProvider;
            ((MediaBaseCodecFilter) momoCodec).mediaLogsValOfPush.serviceType = mServiceType;
        }
    }

    /**
     * Bits per second the codec sent since the previous call, from its byte counter (the plain
     * push: the bytes handed to its output); 0 on the first call and when the codec keeps no count.
     */
    @Override
    public long getRealTimePushBitRate() {
        // Sources are tried in order. The logger's transmitted bytes come first, then the plain
        // push's sent size; any other codec gives 0 at once, and the stored baseline is left as it
        // was.
        long bytes;
        if (momoCodec instanceof IMediaLogger) {
            bytes = ((IMediaLogger) momoCodec).getTxbytes();
        } else if (momoCodec instanceof MomoPushFilter) {
            bytes = ((MomoPushFilter) momoCodec).getRtmpSendSize();
        } else {
            return 0;
        }
        long now = SystemClock.elapsedRealtime();
        long bitRate = 0;
        // Gives 0 on the first call, within the same millisecond, or when the count went down, as
        // after a counter reset. The baseline is still updated below, so the next call measures
        // from here.
        if (mBitRateTime != 0 && now > mBitRateTime && bytes >= mBitRateBytes) {
            // For example, 250,000 bytes over 2,000 ms gives 250000 × 8 × 1000 / 2000 = 1,000,000
            // bits per second.
            bitRate = (bytes - mBitRateBytes) * 8 * 1000 / (now - mBitRateTime);
        }
        mBitRateTime = now;
        mBitRateBytes = bytes;
        return bitRate;
    }

    /**
     * Music mixed into the push plays through the wrapper, or, started with startSurroundMusic
     * on a link-mic push, through its engine; either answers.
     */
    @Override
    public boolean isMusicPlaying() {
        // The engine's own music flag is checked first, and only for these three codec types.
        if ((momoCodec instanceof AgoraPushFilter && ((AgoraPushFilter) momoCodec).getIsMusic())
                || (momoCodec instanceof WeilaPushFilter && ((WeilaPushFilter) momoCodec).getIsMusic())
                || (momoCodec instanceof TxPushFilter && ((TxPushFilter) momoCodec).getIsMusic())) {
            return true;
        }
        return mWrapper != null && mWrapper.isMusicPlaying();
    }

    /**
     * Link-mic pushers take the adapter through setRtcEventHandlerAdapter; this is the same entry
     * under the IPusherPipeline name.
     */
    @Override
    public void setRtcHandlerAdapter(RtcEventHandlerAdapter handlerAdapter) {
        if (this instanceof ILinkMicPusherPipeline) {
            ((ILinkMicPusherPipeline) this).setRtcEventHandlerAdapter(handlerAdapter);
        }
    }

    /**
     * Only the MoMoRtc engine has a message stream to mute and a middle-ground signal, and only
     * the MoMoRtc and Tx engines report audio-mixing status; their pushers override these.
     */
    @Override
    public void muteLocalMsgStream(boolean mute) {

    }

    @Override
    public void muteRemoteMsgStream(long uid, boolean mute) {

    }

    @Override
    public void addMRtcMixingStatusHandle(MMRtcAudioMixingStatusHandle handler) {

    }

    public void enableMiddleGroundSignal(boolean enable) {

    }

    /**
     * 本地录制: the listener hears, on the main thread, when the recording's files are closed and
     * when a recording or a captured picture can't be written.
     */
    @Override
    public void setRecordFileListener(ISurroundMusic.RecordFileListener listener) {
        mRecordFileListener = listener;
    }

    /**
     * While the push runs, records what it pushes from its input (the pictures at the push's
     * encode size, and the sound) to encodePath as MP4, and the unencoded pictures to decodePath
     * when one is given (see RecordFileFilter); it ends with stopRecordFile or with the push.
     * False when the push does not run, a recording runs already, or the recording can't start
     * (the listener hears why).
     */
    @Override
    public boolean startRecordFile(String encodePath, String decodePath) {
        // These checks refuse a second recording and refuse to record while the push is not
        // running or after stopRecord.
        if (!isRunning || mPipeline == null || mRecordFile != null) {
            return false;
        }
        RecordFileFilter recorder = new RecordFileFilter(getContext(), encodePath, decodePath, mRecordFileEvents);
        // Nothing is appended to the pipeline when the recorder fails to open.
        if (!recorder.open()) {
            return false;
        }
        // Appended next to the push codec on the running pipeline, using the current input and
        // parameters.
        mPipeline.appendCodecFilter(mInput, recorder, mParameters);
        // A recorder that did not reach START is taken out of the pipeline again. mRecordFile
        // stays null, so another attempt is allowed.
        if (recorder.getPlayState() != MomoCodec.MomoCodecState.START) {
            mPipeline.stopRecord(recorder);
            return false;
        }
        mRecordFile = recorder;
        return true;
    }

    @Override
    public void stopRecordFile() {
        // The field is cleared before stopping, so isReordFile reports false at once and repeated
        // calls do nothing.
        RecordFileFilter recorder = mRecordFile;
        mRecordFile = null;
        if (recorder == null) {
            return;
        }
        // Without a pipeline reference, the recorder is stopped on its own.
        if (mPipeline != null) {
            mPipeline.stopRecord(recorder);
        } else {
            recorder.stopRecord();
        }
    }

    /**
     * Writes the camera's latest preview picture to the file as a JPEG, at once. Without a
     * camera input or a picture yet, or when the file can't be written, the listener hears the
     * error.
     */
    @Override
    public void captureCameraImage(String fileName) {
        // Only a camera input supplies a preview picture; any other input counts as having no
        // picture.
        Bitmap picture = mInput instanceof CameraInputFilter ? ((CameraInputFilter) mInput).getPreviewBitmap() : null;
        if (picture == null) {
            mRecordFileEvents.onRecordFileError(fileName, ISurroundMusic.RecordFileListener.ERROR_NO_PICTURE);
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            // JPEG quality 90. A failed compress is reported the same way as a failed write.
            if (!picture.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("not compressed");
            }
        } catch (IOException | RuntimeException e) {
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE", "capture " + fileName + " " + e);
            mRecordFileEvents.onRecordFileError(fileName, ISurroundMusic.RecordFileListener.ERROR_OPEN);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * True only while a recorder is held and reports START. A recorder that stopped on its own
     * reads false.
     */
    @Override
    public boolean isReordFile() {
        RecordFileFilter recorder = mRecordFile;
        return recorder != null && recorder.getPlayState() == MomoCodec.MomoCodecState.START;
    }

    /**
     * The voice-effect calls from here to SabineEffectSet_reverb only pass through to the wrapper,
     * and do nothing without it.
     */
    public void adjustTune(int tune, boolean merged) {
        if (mWrapper != null) {
            mWrapper.adjustTune(tune, merged);
        }
    }

    public void adjustAef(int classification, boolean merged) {
        if (mWrapper != null) {
            mWrapper.adjustAef(classification, merged);
        }
    }

    public void adjustEQ(int mod, boolean merged) {
        if (mWrapper != null) {
            mWrapper.adjustEQ(mod, merged);
        }
    }

    public void adjustEf(int mod, int value) {
        if (mWrapper != null) {
            mWrapper.adjustEf(mod, value);
        }
    }

    public void sabineEffectReset() {
        if (mWrapper != null) {
            mWrapper.sabineEffectReset();
        }
    }

    public void sabineEffectSet(int inClass, int inTag, float inValue) {
        if (mWrapper != null) {
            mWrapper.sabineEffectSet(inClass, inTag, inValue);
        }
    }

    public void SabineEffectReset_ex() {
        if (mWrapper != null) {
            mWrapper.SabineEffectReset_ex();
        }
    }

    public void SabineEffectSet_ans(float inValue) {
        if (mWrapper != null) {
            mWrapper.SabineEffectSet_ans(inValue);
        }
    }

    public void SabineEffectSet_peq_peak(int inBand, float inFc, float inQ, float inGain) {
        if (mWrapper != null) {
            mWrapper.SabineEffectSet_peq_peak(inBand, inFc, inQ, inGain);
        }
    }

    public void SabineEffectSet_peq_Shelving(int inBand, float inFc, float inGain) {
        if (mWrapper != null) {
            mWrapper.SabineEffectSet_peq_Shelving(inBand, inFc, inGain);
        }
    }

    public void SabineEffectSet_peq_fliter(int inBand, float inFc, int on_off) {
        if (mWrapper != null) {
            mWrapper.SabineEffectSet_peq_fliter(inBand, inFc, on_off);
        }
    }

    public void SabineEffectSet_reverb(int inFc, float inGain) {
        if (mWrapper != null) {
            mWrapper.SabineEffectSet_reverb(inFc, inGain);
        }
    }

    /**
     * These record getters report 0 here.
     */
    @Override
    public int getRecordDuration() {

        return 0;
    }

    @Override
    public int getRecordWidth() {
        return 0;
    }

    @Override
    public int getRecordHeight() {
        return 0;
    }

    /**
     * Empty until setMusicPath. startPlayMusic(long) hands it to startSurroundMusic.
     */
    private String mSurroundMusicURL = "";

    /**
     * The pusher type comes from the codec at the time of the call. An Agora codec gives 3, and no
     * codec yet gives 1. The file is decoded through KtvPlayer's static calls, and then the
     * wrapper is told to use provider 1; the wrapper is called without a check, so this is for use
     * while it is held.
     */
    public void setMusicPath(String surroundMusic, String outName){
        mSurroundMusicURL = surroundMusic;

        // 推流类型：1 默认，2 Weila，3 Agora，4 Tx
        int type = 1;
        if(momoCodec instanceof WeilaPushFilter){
            type = 2;
        }else if(momoCodec instanceof AgoraPushFilter){
            type = 3;
        }else if (momoCodec instanceof TxPushFilter){
            type = 4;
        }

        KtvPlayer.setPusherType(type);
        KtvPlayer.decodeMusicFile(surroundMusic, outName);
        mWrapper.setExtAudioProvider(1);
    }

    /**
     * Seeks only for positive positions, so 0 starts from the beginning. Start and seek both go
     * through the wrapper checks above.
     */
    public void startPlayMusic(long seekPos) {
        startSurroundMusic(mSurroundMusicURL);
        if(seekPos > 0){
            seekToSurroundMusic(seekPos);
        }
    }

    /**
     * Plays the music set by setMusicPath through the wrapper from seekPos; the flag is the
     * wrapper's.
     */
    public void startPlayMusic(long seekPos, boolean useAEC) {
        if (mWrapper != null) {
            mWrapper.startPlayMusic(seekPos, useAEC);
        }
    }

    /**
     * The methods from here to stopPlayMusic are alternate names for the surround-music calls
     * above.
     */
    public void seekMusic(long seekPos) {
        seekToSurroundMusic(seekPos);
    }

    public long getCurrentPos() {
        return getSurroundMusicPos();
    }

    public long getMusicDuration() {
        return getSurroundMusicDuration();
    }

    public void pasePlayMusic() {
        pauseSurroundMusic();
    }

    public void resumePlayMusic() {
        resumeSurroundMusic();
    }

    public void setMusicPitch(int pitch) {
        setAudioMixingPitch(pitch);
    }

    public void setMusicVolume(float val) {
        setSlaveAudioLevel(val);
    }

    public float getMusicVolume() {
        return getSlaveAudioLevel();
    }

    public void stopPlayMusic() {
        stopSurroundMusic();
    }

    public void releasePlayMusic() {

    }

    /**
     * A static call on KtvPlayer, not tied to this instance.
     */
    public void releaseStaticInstance() {
        KtvPlayer.releaseDecoder();
    }

    /**
     * The type argument is not used; the error type comes from the codec instead. A Weila codec
     * gives 32, while a Tx codec or no codec gives 30.
     */
    public void reportMediaError(int type,int error){
        // 错误类型：30 默认/Momo，31 Agora，32 Weila
        int  errorType = 30;
        if(momoCodec instanceof MomoPushFilter){
            errorType = 30;
        }else if(momoCodec instanceof AgoraPushFilter){
            errorType = 31;
        }else if (momoCodec instanceof WeilaPushFilter){
            errorType = 32;
        }
        KtvPlayer.reportMediaError(errorType,error);
    }

    public void setElcTune(boolean enable) {

    }
}
