package com.dorviria.pipline.codec;

import android.content.Context;
import android.media.AudioManager;
import android.opengl.EGLContext;
import android.view.Surface;

import com.immomo.baseutil.ContextHolder;
import com.immomo.baseutil.SavedFrames;
import com.immomo.baseutil.SimpleMediaLogsUpload;
import com.immomo.mediacore.coninf.MRtcExitRoomHandler;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.pipline.MomoInterface.logger.IMomoPipelineWatcher;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.MediaLogsReporters;
import com.dorviria.pipline.logger.MediaLogsValOfPush;
import com.dorviria.piplineext.codec.RtcEventHandlerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import project.android.imageprocessing.filter.BasicFilter;

/**
 * Base of the push filters. As a filter it takes the frames of the render it is attached to
 * (newTextureReady); as a MomoCodec the pipeline starts and stops it. It keeps the codec state,
 * the parameters, the SEI, the net anchor time, the audio wrapper, the media-log values and the
 * reporter that turns them into records for the codec's watcher and log upload, and the pusher
 * error listener that onPusherError reaches. The log records go to the codec's watcher and to the
 * media-log upload the pipeline set.
 */
public abstract class MediaBaseCodecFilter extends BasicFilter implements MomoCodec {

    /**
     * Whether the filter is taking frames.
     */
    public enum CodecFilterState {
        FILTER_IDLE,
        FILTER_PLAY
    }

    private Context mContext;
    protected MRRecordParameters mrCoreParameters;
    /**
     * The pipeline the codec is attached to.
     */
    protected MomoPipeline mManager;
    protected volatile MomoCodec.MomoCodecState state = MomoCodec.MomoCodecState.STOP;
    protected ISurroundMusic mMixAudioWrap;
    protected IMomoPipelineWatcher mWatcher;
    protected String mChannelID;
    protected String mUserSig;
    protected int reConnectTimes;
    protected boolean isV3LogEnabled = true;
    protected String mSei;
    protected String mMergeSei;
    protected boolean mIgnoreWriterSEI;
    protected long mNetAnchorTime;
    private volatile MomoEventHandler.OnErrorListener mPusherErrorListener;
    private volatile SimpleMediaLogsUpload mSimpleMediaLogsUpload;

    public MediaLogsValOfPush mediaLogsValOfPush = new MediaLogsValOfPush();
    public MediaLogsReporters mediaLogsReporters = new MediaLogsReporters(mediaLogsValOfPush,
            new MediaLogsReporters.RecordCallback() {
                @Override
                public void onRecord(String type, String record) {
                    IMomoPipelineWatcher watcher = mWatcher;
                    if (watcher != null) {
                        watcher.writeLog(type, record);
                    }
                    SimpleMediaLogsUpload upload = mSimpleMediaLogsUpload;
                    if (upload != null) {
                        upload.upload(type, record);
                    }
                }
            });

    public MediaBaseCodecFilter() {
    }

    public MediaBaseCodecFilter(Context context) {
        mContext = context;
    }

    /**
     * The context given at construction, else the application's.
     */
    public Context getContext() {
        return mContext != null ? mContext : ContextHolder.sContext;
    }

    public void setManager(MomoPipeline manager) {
        mManager = manager;
    }

    public MRRecordParameters getParameters() {
        return mrCoreParameters;
    }

    /**
     * 重新设置参数，分辨率，帧率， 目标帧率等
     */
    public void setParameters(MRRecordParameters parameters) {
        if (parameters != null) {
            mrCoreParameters = parameters;
        }
    }

    @Override
    public void startRecord(MRRecordParameters parameters, EGLContext eglContext) {
        if (parameters != null) {
            mrCoreParameters = parameters;
        }
        mediaLogsReporters.init();
    }

    @Override
    public void stopRecord() {
        state = MomoCodec.MomoCodecState.STOP;
    }

    @Override
    public void startRecordWithNotJoinRoom(MRRecordParameters parameters, EGLContext eglContext) {
        startRecord(parameters, eglContext);
    }

    @Override
    public void JoinRoom(String channel, int uid) {
    }

    @Override
    public void LeaveRoom() {
    }

    @Override
    public void stopRecordWithNotLeaveRoom() {
        stopRecord();
    }

    /**
     * Null parameters keep the previous ones.
     */
    @Override
    public void resetCodec(MomoSurfaceRender render, MRRecordParameters parameters) {
        if (parameters != null) {
            mrCoreParameters = parameters;
        }
        reInitialize();
    }

    @Override
    public void writeAudioSample(SavedFrames frames) {
    }

    @Override
    public void addExtAudio(ISurroundMusic surroundMusic) {
        mMixAudioWrap = surroundMusic;
    }

    @Override
    public MomoCodec.MomoCodecState getPlayState() {
        return state;
    }

    @Override
    public MediaBaseCodecFilter getFilter() {
        return this;
    }

    /**
     * The state is only reported; no part of the pipeline acts on it.
     */
    public void setFilterState(CodecFilterState filterState) {
    }

    @Override
    public void setSei(String sei) {
        if (sei != null && !sei.isEmpty()) {
            mSei = sei;
        }
    }

    /**
     * Sets the merge SEI and the SEI together, in the order the link-mic filters take them.
     */
    public void setSei(String mergeSei, String sei) {
        setSei(sei);
        setMergeSei(mergeSei);
    }

    @Override
    public void setMergeSei(String sei) {
        mMergeSei = sei;
    }

    /**
     * Only the merge SEI is cleared. The next setSei falls back to the plain SEI.
     */
    @Override
    public void clearSei() {
        mMergeSei = null;
    }

    /**
     * The SEI the stream carries: the merge SEI before the plain one.
     */
    public String getSei() {
        return mMergeSei != null ? mMergeSei : mSei;
    }

    @Override
    public void ignoreWriterSEI(boolean ignore) {
        mIgnoreWriterSEI = ignore;
    }

    @Override
    public void enableAudioVolumeIndication(int interval, int smooth) {
    }

    @Override
    public void setNetAnchorTime(long time) {
        mNetAnchorTime = time;
    }

    @Override
    public long getNetAnchorTime() {
        return mNetAnchorTime;
    }

    @Override
    public void setWatcher(IMomoPipelineWatcher watcher) {
        mWatcher = watcher;
    }

    @Override
    public void setSimpleMediaLogsUpload(int period, int specific, SimpleMediaLogsUpload upload) {
        mSimpleMediaLogsUpload = upload;
    }

    public void stopMediaLogsUpload() {
        mediaLogsReporters.release();
        mSimpleMediaLogsUpload = null;
    }

    public void setPusherErrorListener(MomoEventHandler.OnErrorListener listener) {
        mPusherErrorListener = listener;
    }

    /**
     * Reports an error of this codec to the pusher that drives it.
     */
    public void onPusherError(int what, int extra) {
        MomoEventHandler.OnErrorListener listener = mPusherErrorListener;
        if (listener == null) {
            return;
        }
        if (MomoEventHandler.isConnectError(what)) {
            listener.onConnectError(what, extra, this);
        } else {
            listener.onError(what, extra, this);
        }
    }

    public void setRunOnSimulators(boolean runOnSimulators) {
        if (mrCoreParameters != null) {
            mrCoreParameters.isRunSimulators = runOnSimulators;
        }
    }

    /**
     * Told when the codec's room is left; a codec without a room never is.
     */
    public void addExitRoomHandler(MRtcExitRoomHandler handler) {
    }

    /**
     * The app's RTC event adapter; only codecs on an RTC service call it.
     */
    public void setRtcHandlerAdapter(RtcEventHandlerAdapter adapter) {
    }

    /**
     * Whether a remote member's sound is passed on; only codecs with remote members have any.
     */
    public void forwardDownlinkAudio(long uid, boolean forward) {
    }

    /**
     * The role (host or audience) in the codec's room; a codec without a room has none.
     */
    public void setRole(int role) {
    }

    /**
     * Changes the role in the room; 0 when done.
     */
    public int changeRole(int role) {
        return 0;
    }

    /**
     * Sends a small second stream besides the main one, on codecs that can.
     */
    public void enableDualStreamMode(boolean enable) {
    }

    /**
     * The surface the codec takes its pictures from, if it has one.
     */
    public Surface codecSurface() {
        return null;
    }

    public int getCodecType() {
        return (int) mediaLogsValOfPush.codecFilterType;
    }

    public void startSurroundMusicEx(String path, boolean loopback, boolean replace, int cycle) {
    }

    public void logHasHeadSet() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        mediaLogsReporters.mediaLogs2("hasHeadSet", am != null && am.isWiredHeadsetOn());
    }

    /**
     * One line of the codec's push values, for the app's watch log.
     */
    public String logGetIMWatch() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", mediaLogsValOfPush.UUID);
            json.put("pushUrl", mediaLogsValOfPush.pushUrl);
            json.put("clientRole", mediaLogsValOfPush.clientRole);
            json.put("videoWidth", mediaLogsValOfPush.videoWidth);
            json.put("videoHeight", mediaLogsValOfPush.videoHeight);
            json.put("videoBitrate", mediaLogsValOfPush.videoBitrate);
            json.put("videoFramerate", mediaLogsValOfPush.videoFramerate);
            json.put("audioBitrate", mediaLogsValOfPush.audioBitrate);
            json.put("sendsize", mediaLogsValOfPush.sendsize);
            json.put("receiveSize", mediaLogsValOfPush.receiveSize);
            json.put("state", state.name());
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    protected void pushStart_v3() {
        mediaLogsReporters.pushStart_v3();
    }

    protected void pushStop_v3() {
        mediaLogsReporters.pushStop_v3();
    }

    protected void pushWatch_v3() {
        mediaLogsReporters.pushWatch_v3();
    }

    protected void pullStart_v3() {
        mediaLogsReporters.pullStart_v3();
    }

    protected void pullStop_v3() {
        mediaLogsReporters.pullStop_v3();
    }

    protected void pullWatch_v3() {
        mediaLogsReporters.pullWatch_v3();
    }

    /**
     * A watch report: the push one for a host (client role 1), else the pull one.
     */
    public void pushOrpullWatch() {
        if (mediaLogsValOfPush.clientRole == 1) {
            pushWatch_v3();
        } else {
            pullWatch_v3();
        }
    }
}
