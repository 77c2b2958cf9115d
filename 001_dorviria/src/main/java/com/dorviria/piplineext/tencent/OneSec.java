/*
 * Wraps a real-time room SDK adapter so the rest of the app drives joining, publishing, audio,
 * music, effects, mixing and messaging through one object. The constructor sets the SDK library
 * path, prepares a default mix transcoding config and creates the adapter. Nearly every public
 * method null-checks mILiveRoom and then forwards, so calls after destory do nothing until
 * enterSdkRoom builds a new adapter. SDK events reach the inner ILiveRoomEvent, which updates
 * isEnterRoom and roomVideoList and relays them to RoomListenerCallback. That callback hands them
 * to the app's OneSecListener, posting some to the main thread and calling the rest directly.
 */
package com.dorviria.piplineext.tencent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.dorviria.pipline.logger.PipelineLog;
import com.tencent.adapter.OneSecAdapter;
import com.tencent.adapter.OneSecAdapterParams;
import com.tencent.adapter.TXILiveRoomAudioDelegateAdapter;
import com.tencent.adapter.TXILiveRoomDelegateAdapter;
import com.tencent.iliveroom.TXILiveRoomDefine;
import com.tencent.iliveroom.TXILiveRoomVideoRenderDelegate;
import com.tencent.rtmp.TXLiveBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 对iLiveRoom接口的包装
 */

public class OneSec {
    /**
     * Tag used by both the Log and PipelineLog calls in this class.
     */
    private final String TAG = "OneSec1";
    //心跳时间间隔
    private final int HEARTBEAT_INTERVAL = 3 *1000;
    public static final boolean CUSTOM_CAPTURE = true;
    private final String ServerAddr_Host = "https://xzb.qcloud.com/roomlist/weapp/iliveroom/";
    public static final int BIZID = 0;
    public static final int APPID = 0;
    public static final String MIX_API_KEY ="YOUR_MIX_API_KEY";
    public static final String MIX_SERVER = "http://fcgi.video.qcloud.com";

    /**
     * Kept so enterSdkRoom can recreate the adapter after destory has cleared it.
     */
    protected Context mContext;
    /**
     * Created once in the constructor with no listener, so events that arrive before
     * setLiveRoomListener are dropped.
     */
    private RoomListenerCallback mRoomListenerCallback;
    /**
     * Set to null only by destory, which is why almost every method below checks it first.
     */
    private OneSecAdapter mILiveRoom;
    /**
     * Written only by the constructor; enterSdkRoom builds its config from its own sdkAppid and
     * userid parameters, not from these fields.
     */
    private long mSdkAppId = 0;
    private long mUserId = 12345;
    /**
     * Holds the room id of the last enterSdkRoom call, set after joinRoom has been issued.
     */
    private String mRoomId = "";

    private int mHostBits = -1;
    private int mGuestBits = 62;

    //封装的状态
    private boolean isHost = false;
    /**
     * Set true on join success and false on join failure or quit success; a failed quit leaves it
     * unchanged.
     */
    private boolean isEnterRoom = false;

    /**
     * Only written by setAutoMix within this class.
     */
    private boolean mAutoMix=true;

    /**
     * Ids of users known to have video. enterSdkRoom adds the host's own id without a contains
     * check, onRoomHasVideo adds an id only if it is absent, and nothing in this class removes
     * entries.
     */
    private ArrayList<Long> roomVideoList = new ArrayList<Long>();

    /**
     * One delegate instance, passed to every adapter this object creates, so events from a
     * recreated adapter go to the same handler.
     */
    private ILiveRoomEvent roomEvent = new ILiveRoomEvent();
    /**
     * The same list object is assigned to mTranscondingConfig.mixUsers in the constructor, so
     * edits made through getmMixUsers show up in the config.
     */
    ArrayList<TXILiveRoomDefine.TXILiveRoomMixUser> mMixUsers ;
    TXILiveRoomDefine.TXILiveRoomTranscodingConfig mTranscondingConfig;
    /**
     * Order matters here: the library path is set before the adapter is created, and the callback
     * and mix config exist before any event can reach roomEvent.
     */
    public OneSec(Context context, long sdkAppid, long userId) {
        // Builds the path from the app-private directory for "mm_source" returned by getDir, with
        // "/quick_chat_video" appended.
        String path = context.getApplicationContext().getDir("mm_source", Context.MODE_PRIVATE).getAbsolutePath() + "/quick_chat_video";
        Log.i(TAG,"OneSec:"+path);
        TXLiveBase.setLibraryPath(path);
        mContext=context;
        // Starts with a null listener; setLiveRoomListener fills it in later.
        this.mRoomListenerCallback = new RoomListenerCallback(null);
        mSdkAppId=sdkAppid;
        mUserId=userId;

        mMixUsers = new ArrayList<TXILiveRoomDefine.TXILiveRoomMixUser>();
        mTranscondingConfig = new TXILiveRoomDefine.TXILiveRoomTranscodingConfig();
        // Default audio settings for mixing: 2 channels, a 44100 sample rate and a bitrate value
        // of 64.
        mTranscondingConfig.audioChannels = 2;
        mTranscondingConfig.audioSampleRate = 44100;
        mTranscondingConfig.audioBitrate = 64;
        mTranscondingConfig.mixUsers = mMixUsers;
        // The field is still null in a new instance, so the adapter is always created here.
        if (mILiveRoom == null) {
            mILiveRoom = OneSecAdapter.create(mContext,new TXILiveRoomDefine.TXILiveConfig(sdkAppid, userId),roomEvent);
        }
    }

    public void setLiveRoomListener(OneSecListener liveRoomListener) {
        this.mRoomListenerCallback.setRoomMemberEventListener(liveRoomListener);
    }

    /**
     * Maps true to role 1 and false to role 2. The call does nothing if the adapter has been
     * destroyed.
     */
    public void changeAVRole(boolean isRecordVideo) {
        Log.i(TAG,"changeAVRole->enable: "+isRecordVideo);
        if (mILiveRoom != null) {
            if (isRecordVideo) {
                mILiveRoom.switchRole(1);
            } else {
                mILiveRoom.switchRole(2);
            }
        }
    }

    //是否自动混流
    public void setAutoMix(boolean autoMix){
        mAutoMix = autoMix;
    }

    public void switchToBackground() {
        if (mILiveRoom != null) {
            mILiveRoom.pause();
        }
    }

    /**
     * Counterpart of switchToBackground: it calls resume on the adapter after pause.
     */
    public void switchToForeground() {
        if (mILiveRoom != null) {
            mILiveRoom.resume();
        }
    }

    /**
     * Sets the microphone volume. setSlaveAudioLevel below sets the music volume instead.
     */
    public void setMasterAudioLevel(float value) {
        if (mILiveRoom != null) {
            mILiveRoom.setMicVolume(value);
        }
    }

    public void setSlaveAudioLevel(float value) {
        if (mILiveRoom != null) {
            mILiveRoom.setMusicVolume(value);
        }
    }

    /**
     * Leaves the room but keeps the adapter. The outcome arrives through onQuitRoomSuccess or
     * onQuitRoomFailed.
     */
    public void quitRoom() {
        if (mILiveRoom != null) {
            mILiveRoom.quitRoom();
        }
    }
    /**
     * Releases the adapter and clears the field, so later calls become no-ops until enterSdkRoom
     * creates a new one.
     */
    public void destory(){
        if (mILiveRoom != null) {
            mILiveRoom.destroy();
            mILiveRoom=null;
        }
    }

    public void stopRemoteView(long userId) {
        if (mILiveRoom != null) {
            mILiveRoom.stopRemoteRender(userId);
        }
    }


    /**
     * Has the same effect as muteLocalAudio.
     */
    public void setMute(boolean mute) {
        if (mILiveRoom != null) {
            mILiveRoom.muteLocalAudio(mute);
        }
    }
    public void muteRemoteAudio(long userId,boolean enable) {
        if (mILiveRoom != null) {
            mILiveRoom.muteRemoteAudio(userId,enable);
        }
    }
    public void muteAllRemoteAudio(boolean enable) {
        if (mILiveRoom != null) {
            mILiveRoom.muteAllRemoteAudio(enable);
        }
    }
    public void muteLocalVideo(boolean mute) {
        if (mILiveRoom != null)
            mILiveRoom.muteLocalVideo(mute);
    }
    public void muteLocalAudio(boolean mute) {
        if (mILiveRoom != null)
            mILiveRoom.muteLocalAudio(mute);
    }
    public void muteRemoteVideo(long userId,boolean enable) {
        if (mILiveRoom != null) {
            mILiveRoom.muteRemoteVideo(userId,enable);
        }
    }
    public void muteAllRemoteVideoStream(boolean enable) {
        if (mILiveRoom != null) {
            mILiveRoom.muteAllRemoteVideo(enable);
        }
    }
    /**
     * Inverts its flag: enable true calls muteLocalVideo(false). enableAudio below works the same
     * way.
     */
    public void enableVideo(boolean enable) {
        if (mILiveRoom != null)
            mILiveRoom.muteLocalVideo(!enable);
    }
    public void enableAudio(boolean enable) {
        if (mILiveRoom != null)
            mILiveRoom.muteLocalAudio(!enable);
    }

    /**
     * Returns 0 when no adapter exists. getMusicPos does the same.
     */
    public long getMusicDuration() {
        long duration=0;
        if (mILiveRoom != null) {
            duration = mILiveRoom.getMusicDuration();
        }
        return duration;
    }
    public long getMusicPos() {
        long Pos=0;
        if (mILiveRoom != null) {
            Pos = mILiveRoom.getMusicCurrentPosition();
        }
        return Pos;
    }

    /**
     * A static SDK call that does not go through mILiveRoom, so it still works after destory.
     */
    public String getSDKVersionStr(){

     return TXLiveBase.getSDKVersionStr();
    }

    public void playMusicWithUrl(String url,boolean isRepeat,int publish){
        if (mILiveRoom != null) {
            mILiveRoom.playMusicWithUrl(url,isRepeat,publish);
        }
    }

    public void stopMusic(){
        if (mILiveRoom != null) {
            mILiveRoom.stopMusic();
        }
    }

    public void pauseBGM(){
        if (mILiveRoom != null) {
            mILiveRoom.pauseMusic();
        }
    }

    public void resumeBGM(){
        if (mILiveRoom != null) {
            mILiveRoom.resumeMusic();
        }
    }

    public void setLogPath(String path){
        if (mILiveRoom != null) {
            mILiveRoom.setLogPath(path);
        }
    }

    /**
     * Fills the join parameters and recreates the adapter if needed, using this call's sdkAppid
     * and userid. It then builds the room config, issues joinRoom and stores roomId and isHost.
     * The join result arrives later in onJoinRoomSuccess or onJoinRoomFailed. The value of isHost
     * is recorded whether or not the join succeeds.
     */
    public void enterSdkRoom(long sdkAppid, long userid, String roomId,int roomAuthBits, byte[] authBuffer,int roomRole,boolean ishost,int bitrate,String userSig, int audioEncQuality) {
        Log.i(TAG,"enterSdkRoom->sdkAppId: "+sdkAppid+", userId: "+userid+", roomId: "+ roomId);

        OneSecAdapterParams option = new OneSecAdapterParams();
        option.roomName=roomId;
        // roomAuthBits goes into privateMap and authBuffer into privateMapKey.
        option.privateMap =roomAuthBits;
        option.privateMapKey=authBuffer;
        option.roomRole=roomRole;
        // Scenario, appId and bizId are fixed values here, whatever the caller passes.
        option.roomScenario=1;
        option.appId=0;
        option.bizId=0;

        option.sdkAppId = sdkAppid;
        option.userId = userid;
        option.userSig = userSig;


        if(mILiveRoom == null)
            mILiveRoom = OneSecAdapter.create(mContext,new TXILiveRoomDefine.TXILiveConfig(sdkAppid, userid),roomEvent);



        TXILiveRoomDefine.TXILiveRoomConfig config = new TXILiveRoomDefine.TXILiveRoomConfig();
        config.customModeType = 2;
        config.autoSampleBufferSize=true;
        // Integer division turns the caller's bitrate into thousands and truncates: 800000 becomes
        // 800, and 1500 becomes 1.
        config.videoBitrate=bitrate/1000;
        // Both branches set the same resolution, 11. The only difference is that a host adds its
        // own id to roomVideoList.
        if (ishost) {

            config.videoResolution=11;
            roomVideoList.add(userid);
        } else {
            config.videoResolution=11;
        }
        config.audioEncQuality = audioEncQuality;
        if (mILiveRoom != null)
       mILiveRoom.joinRoom(option, config);
        // Runs right after joinRoom is issued, before the join result is known, with an interval
        // of 1000.
        setAudioVolumeIndication(1000);
        mRoomId = roomId;
        isHost = ishost;
    }

    public void setAudioVolumeIndication(int interval){
        if (mILiveRoom != null) {
            mILiveRoom.setAudioVolumeIndication(interval);
        } }

    public void setAudioDelegate(TXILiveRoomAudioDelegateAdapter callback){
        if(mILiveRoom!=null){
            mILiveRoom.setAudioDelegate(callback);
        }
    }

    public void setVideoRenderDelegate(long userId, TXILiveRoomVideoRenderDelegate callback){
        if(mILiveRoom!=null)
        {
            mILiveRoom.setVideoRenderDelegate(userId,callback);
        }

    }


    /**
     * Deletes any existing file, then opens it in append mode, so the file holds only this write.
     * It writes the whole backing array of buf, regardless of position and limit, so buf must have
     * an accessible array. Exceptions are printed and not rethrown.
     */
    private static void WriteGlFile(int inWidth, int inHeight, String strFile, ByteBuffer buf){
        File outFile = new File(strFile);
        if(outFile.exists())
            outFile.delete();

        OutputStream out = null;
        try {
            out = new FileOutputStream(outFile,true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try{
            Log.i("write","m_dstFormatBuf.length = " + buf.array().length);
            out.write(buf.array(), 0, buf.array().length);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static Bitmap bitdrawTextureToBitmap(int texture_id,int inWidth, int inHeight) {

        return null;
    }
    /**
     * 发送自定义视频
     */
    public void sendCustomVideoTexture(int textureId, int width, int height, int rotate, Object glContext) {
        // Passes 0 and true as fixed extra arguments. A non-zero result is only logged and not
        // returned to the caller.
        if (mILiveRoom != null) {
            int result = mILiveRoom.sendCustomVideoTexture(textureId, 0, width, height, rotate, true,glContext);
            if (result != 0) {
                Log.i(TAG,"sendCustomVideoTexture: ret "+ result);
            }
        }
    }

    public void playEffectWithId(int id,String path,boolean loop,boolean publish){
        if (mILiveRoom != null) {
            mILiveRoom.playEffectWithId(id,path,loop,publish);
        }
    }
    public void stopEffectWithId(int id){
        if (mILiveRoom != null) {
            mILiveRoom.stopEffectWithId(id);
        }
    }

    /**
     * Sends on stream id 1 with both flags true. The string is encoded with the platform default
     * charset. Unlike sendMessageEx, it does not guard a null string, so null throws.
     */
    public void sendConferenceDate(String data){
        if(mILiveRoom != null){
            mILiveRoom.sendStreamMessage(1,data.getBytes(),true,true);
        }
    }
    public void sendMessageEx(String data){
        if(mILiveRoom != null && data !=null){
            mILiveRoom.sendMessageEx(data.getBytes());
        }
    }

    public void stopAllEffect(){
        if (mILiveRoom != null) {
            mILiveRoom.stopAllEffect();
        }
    }
    /**
     * Returns 0 when no adapter exists; otherwise it returns the adapter's code. setVolumeOfEffect
     * behaves the same way.
     */
    public int setEffectsVolume(double volume){
        int ret = 0;
        if(mILiveRoom != null){
            ret = mILiveRoom.setEffectsVolume(volume);
        }
        return ret;
    }
    public int setVolumeOfEffect(int nEffectId, double volume){
        int ret = 0;
        if(mILiveRoom != null){
            ret = mILiveRoom.setVolumeOfEffect(nEffectId,volume);
        }
        return ret;
    }
    public void setVideoBitrate(int i,int size){
        if (mILiveRoom != null) {
        }
    }

    public void setSurfaceSize(long userid, int width,int height){
        if (mILiveRoom != null) {
            mILiveRoom.setSurfaceSize(userid,width,height);
        }
    }
    /**
     * Draws the given user's remote video into render. stopRemoteView stops it.
     */
    public void startRemoteRender(long userId, SurfaceView render)
    {
        if (mILiveRoom != null) {
            mILiveRoom.startRemoteRender(userId,render);
        }
    }
    public void setAudioMode(int nAudioMode){
        if (mILiveRoom != null) {
            mILiveRoom.setAudioMode(nAudioMode);
        }
    }
    public void setPlaybackVolume(float volume){
        if (mILiveRoom != null) {
            mILiveRoom.setPlaybackVolume(volume);
        }
    }
    public void setVolumeType(int nVolumeType){

        if (mILiveRoom != null) {
            mILiveRoom.setVolumeType(nVolumeType);
        }
    }
    /**
     * Divides bitrate by 1000 with integer truncation, as enterSdkRoom does.
     */
    public void setCustomVideoParam(TXILiveRoomDefine.TXILiveSize size,int bitrate){
        if (mILiveRoom != null) {
            mILiveRoom.setCustomVideoParam(size,bitrate/1000);
        }
    }
    public void setMusicPitch(int nPitch){
        if (mILiveRoom != null) {
            mILiveRoom.setMusicPitch(nPitch);
        }
    }

    /**
     * The URL is logged at error level after the call. The result arrives through
     * onStartPublishCDNStream.
     */
    public void startPublishCDNStream(String cdnUrl){
        if(mILiveRoom != null){
            mILiveRoom.startPublishCDNStream(cdnUrl);
            Log.e(TAG,"startPublishCDNStream, url:"+cdnUrl);
        }
    }
    public void stopPublishCDNStream(){
        if (mILiveRoom != null)
            mILiveRoom.stopPublishCDNStream();
    }

    /**
     * Returns the live config object, not a copy, so callers can change it in place.
     */
    public TXILiveRoomDefine.TXILiveRoomTranscodingConfig getTranscondingConfig(){
        return  mTranscondingConfig;
    }

    /**
     * Returns the same list referenced by mTranscondingConfig.mixUsers. Adding users here and then
     * passing getTranscondingConfig() to setMixTranscodingConfig sends them.
     */
    public ArrayList<TXILiveRoomDefine.TXILiveRoomMixUser> getmMixUsers(){
        return  mMixUsers;
    }

    /**
     * A null config is ignored. The result comes back through onSetMixTranscodingConfig.
     */
    public void setMixTranscodingConfig(TXILiveRoomDefine.TXILiveRoomTranscodingConfig mixtransodingConfig){
        if (mILiveRoom != null) {
            if (mixtransodingConfig != null) {
                Log.e(TAG, "setMixTranscodingConfig: "+mixtransodingConfig.toString());
                mILiveRoom.setMixTranscodingConfig(mixtransodingConfig);
            }
        }
    }
    public void clearMixTranscodingConfig(){
        if (mILiveRoom != null)
            mILiveRoom.clearMixTranscodingConfig();
    }

    /**
     * Receives adapter events. Join and quit events update isEnterRoom, and onRoomHasVideo updates
     * roomVideoList. Most events are then forwarded to mRoomListenerCallback, which decides how
     * they reach the app listener.
     */
    private class ILiveRoomEvent extends TXILiveRoomDelegateAdapter {

        /**
         * Success is reported with error code 0 and an empty message, through the same
         * onRoomEntered used for failure.
         */
        public void onJoinRoomSuccess(String roomId) {
            PipelineLog.getInstance().e(TAG,"onJoinRoomSuccess->roomId: "+ roomId);
            isEnterRoom = true;
            mRoomListenerCallback.onRoomEntered(roomId, 0, "");
        }

        public void onJoinRoomFailed(String roomId, int errCode, String errMsg) {
            isEnterRoom = false;
            PipelineLog.getInstance().e(TAG,"onJoinRoomFailed->roomId: "+ roomId + ", errCode:" + errCode + ", errMsg: " + errMsg);
            mRoomListenerCallback.onRoomEntered(roomId, errCode, errMsg);
        }

        public void onQuitRoomSuccess(String roomId) {
            isEnterRoom = false;
            PipelineLog.getInstance().e(TAG,"onQuitRoomSuccess->roomId: "+ roomId);
            mRoomListenerCallback.onRoomQuited(roomId, 0, "");
        }

        /**
         * Only logged: the listener is not told, and isEnterRoom keeps its value.
         */
        public void onQuitRoomFailed(String roomId, int errCode, String errMsg) {
            PipelineLog.getInstance().e(TAG,"onQuitRoomFailed->roomId: "+ roomId);
        }

        public void onError(long userId, int errCode, String errMsg) {

            PipelineLog.getInstance().e(TAG,"onError->userId: "+ userId+", errCode: "+errCode+", errMsg: "+errMsg);
            mRoomListenerCallback.onError(errCode, errMsg);
        }

        public void onWarning(long userId, int warningCode, String warningMsg) {
            PipelineLog.getInstance().e(TAG,"onWarning->userId: "+ userId+", warningCode: "+warningCode+", warningMsg: "+warningMsg);
            // Each warning produces two notifications. First comes a debug line such as
            // "[7][Warn]2101-x" for user 7, code 2101 and message "x". Then onWarning follows.
            mRoomListenerCallback.onDebugLog("["+userId +"][Warn]" + warningCode + "-" + warningMsg);
            mRoomListenerCallback.onWarning(userId, warningCode,warningMsg);
        }

        public void onEvent(long userId, int evtId, String evtMsg) {
            PipelineLog.getInstance().e(TAG,"onEvent->userId: "+ userId+", eventId: "+evtId+", eventMsg: "+evtMsg);
            mRoomListenerCallback.onEvent(userId, evtId,evtMsg);
        }


        public void onRoomBroadcasterIn(String roomId, long userId) {
            mRoomListenerCallback.onMemberIn(roomId, userId);
        }

        /**
         * The reason code is dropped; the listener gets only the room and user.
         */
        public void onRoomBroadcasterOut(String roomId, long userId, int reason) {
            mRoomListenerCallback.onMemberOut(roomId, userId);
        }

        public void onRoomHasVideo(String roomId, long userId) {
            PipelineLog.getInstance().e(TAG,"onRoomHasVideo->roomId: "+ roomId + ", userId: " + userId);
            // Skips ids already in the list, so repeated events do not add duplicates.
            if (!roomVideoList.contains(userId)) {
                roomVideoList.add(userId);
            }
            // Reports type 0 each time.
            mRoomListenerCallback.onHasVideo(roomId, userId, 0);
        }

        public void onRoomVideoMuted(String roomId, long userId, boolean isMuted){
            if (mRoomListenerCallback != null) {
                mRoomListenerCallback.onRoomVideoMuted(roomId,userId,isMuted);
            }
        }

        public void onRoomAudioMuted(String roomId, long userId, boolean isMuted){
            if (mRoomListenerCallback != null) {
                mRoomListenerCallback.onRoomAudioMuted(roomId,userId,isMuted);
            }
        }

        /**
         * Forwarded as onStartPlay with type 0.
         */
        public void onVideoPlay(String roomId, long userId) {
            PipelineLog.getInstance().e(TAG,"onVideoPlay->roomId: "+ roomId + ", userId: " + userId);
            mRoomListenerCallback.onStartPlay(roomId, userId, 0);
        }

        public void onStatus(String roomId, ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> statusDataList) {
            mRoomListenerCallback.onStatus(roomId, statusDataList);
        }

        public void onStreamMessageError(String roomName, long userId, int streamId, int errCode, int missed){
            mRoomListenerCallback.onStreamMessageError(roomName,userId,streamId,errCode,missed);
        }
        public void onRecvStreamMessage(String roomName, long userId, int streamId, byte[] recvData){
            mRoomListenerCallback.onRecvStreamMessage(roomName,userId,streamId,recvData);
        }
        public void onRecvMessage(String roomName, long userId, byte[] data){
            mRoomListenerCallback.onRecvMessage(roomName,userId,data);
        }

        /**
         * Only calls the base adapter; role changes are not passed on to the listener.
         */
        @Override
        public void onRoomRoleChanged(String roomId, int role, int errorCode){
            super.onRoomRoleChanged(roomId,role,errorCode);
        }
        @Override
        public void onStartPublishCDNStream(int errcode, String errMsg){
            super.onStartPublishCDNStream(errcode,errMsg);
            mRoomListenerCallback.onStartPublishCDNStream(errcode,errMsg);
        }

        @Override
        public void onStopPublishCDNStream(int errcode, String errMsg){
            super.onStopPublishCDNStream(errcode,errMsg);
            mRoomListenerCallback.onStopPublishCDNStream(errcode,errMsg);
        }
        @Override
        public void onSetMixTranscodingConfig(int errcode, String errMsg){
            super.onSetMixTranscodingConfig(errcode,errMsg);
            mRoomListenerCallback.onSetMixTranscodingConfig(errcode,errMsg);
        }

        @Override
        public void onClearMixTranscodingConfig(int errcode, String errMsg){
            super.onClearMixTranscodingConfig(errcode,errMsg);
            mRoomListenerCallback.onClearMixTranscodingConfig(errcode,errMsg);
        }

        /**
         * Returns whatever the base adapter returns. The face-point and texture-destroyed hooks
         * below also only call the base.
         */
        @Override
        public int onTextureCustomProcess(int textureId, int width, int height){
            return super.onTextureCustomProcess(textureId,width,height);
        }
        @Override
        public void onDetectFacePoints(float[] fpoints){
            super.onDetectFacePoints(fpoints);
        }
        @Override
        public void onTextureDestoryed(){
            super.onTextureDestoryed();
        }

        @Override
        public void onConnectOtherRoom(long userId, int errCode, String errMsg){
            super.onConnectOtherRoom(userId,errCode,errMsg);
            mRoomListenerCallback.onConnectOtherRoom(userId,errCode,errMsg);
        }
        @Override
        public void onDisconnectOtherRoom(int errCode, String errMsg){
            super.onDisconnectOtherRoom(errCode,errMsg);
            mRoomListenerCallback.onDisconnectOtherRoom(errCode,errMsg);
        }
        /**
         * The form that takes a room and user is forwarded to the two-argument onKickOut of the
         * listener.
         */
        public void onKickOut(String roomName, long userId){
            mRoomListenerCallback.onKickOut(roomName,userId);
        }

        /**
         * Passes the send frame rate and kbps values through unchanged.
         */
        public void onRoomVideoQosChanged(String roomId, int fSendFps, int fSendKbps){
            mRoomListenerCallback.onRoomVideoQosChanged(roomId,fSendFps,fSendKbps);
        }
    }

    /**
     * Holds one app listener, which setRoomMemberEventListener can replace. Both onKickOut forms,
     * onRoomClosed, onDebugLog, onWarning and onError post to the main looper. Every other method
     * calls the listener directly on the thread that delivered the event. Posted methods check the
     * listener before posting and again inside run, because the field may be replaced or cleared
     * in between.
     */
    private class  RoomListenerCallback  implements OneSecListener
    {
        private OneSecListener liveRoomListener;
        private final Handler handler;

        public RoomListenerCallback (OneSecListener liveRoomListener) {
            this.liveRoomListener = liveRoomListener;
            // Bound to the main looper, so posted callbacks always run on the main thread.
            handler = new Handler(Looper.getMainLooper());
        }
        public void setRoomMemberEventListener(OneSecListener liveRoomListener) {
            this.liveRoomListener = liveRoomListener;
        }
        @Override
        public void onKickOut() {
            printLog("[OneSec] onKickedOut");
            if (liveRoomListener != null) {
                // The Runnable reads the field when it runs, so a listener set after the post is
                // the one that receives the event.
                handler.post(new Runnable() {
                    @Override
                    public void run(){
                        if (liveRoomListener != null) {
                            liveRoomListener.onKickOut();
                        }
                    }
                });
            }
        }

        @Override
        public void onKickOut(final String roomId, final long userId) {
            printLog("[OneSec] onKickedOut");
            if (liveRoomListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run(){
                        if (liveRoomListener != null) {
                            liveRoomListener.onKickOut(roomId,userId);
                        }
                    }
                });
            }
        }

        @Override
        public void onRoomEntered(final String roomId, final int errorCode, final String errorMessage) {
            // The braces are literal text around each conversion. For roomId "r1", code 0 and an
            // empty message, the output is "[OneSec] onRoomEntered, roomId {r1} errCode {0} errMsg
            // {}".
            printLog("[OneSec] onRoomEntered, roomId {%s} errCode {%d} errMsg {%s}", roomId, errorCode, errorMessage);
            if (liveRoomListener != null)
                liveRoomListener.onRoomEntered(roomId, errorCode, errorMessage);
        }

        @Override
        public void onRoomQuited(final String roomId, final int errorCode, final String errorMessage) {
            printLog("[OneSec] onRoomQuited, roomId {%s} errCode {%d} errMsg {%s}", roomId, errorCode, errorMessage);
            if (liveRoomListener != null)
                liveRoomListener.onRoomQuited(roomId, errorCode, errorMessage);
        }

        @Override
        public void onRoomClosed(final String roomId) {
            printLog("[OneSec] onRoomClosed, RoomId {%s}", roomId);
            if (liveRoomListener != null) {
                handler.post(new Runnable() {
                   @Override
                    public void run() {
                       if (liveRoomListener != null) {
                           liveRoomListener.onRoomClosed(roomId);
                       }
                   }
                });
            }
        }

        @Override
        public void onMemberIn(final String roomId, final long userId) {
            printLog("[OneSec] onMemberIn, roomId {%s} userId {%d}", roomId, userId);
            if (liveRoomListener != null)
                liveRoomListener.onMemberIn(roomId, userId);
        }

        @Override
        public void onMemberOut(final String roomId, final long userId) {
            printLog("[OneSec] onMemberOut, roomId {%s} userId {%d}", roomId, userId);
            if (liveRoomListener != null)
                liveRoomListener.onMemberOut(roomId, userId);
        }
        @Override
        public void onHasVideo(final String roomId, final long userId, final int type) {
            printLog("[OneSec] onHasVideo, roomId {%s} userId {%d} type {%d}", roomId, userId, type);
            if (liveRoomListener != null)
                liveRoomListener.onHasVideo(roomId, userId,type);
        }
        @Override
        public void onRoomVideoMuted(final String roomId, final long userId, final boolean isMuted){
            if (liveRoomListener != null)
                liveRoomListener.onRoomVideoMuted(roomId,userId,isMuted);
        }
        @Override
        public void onRoomAudioMuted(final String roomId, final long userId, final boolean isMuted){
            if (liveRoomListener != null)
                liveRoomListener.onRoomAudioMuted(roomId,userId,isMuted);
        }

        @Override
        public void onStartPublishCDNStream(final int errcode, final String errMsg){
                if (liveRoomListener != null) {
                    liveRoomListener.onStartPublishCDNStream(errcode,errMsg);
                }
        }
        @Override
        public void onStopPublishCDNStream(final int errcode, final String errMsg){
                if (liveRoomListener != null) {
                    liveRoomListener.onStopPublishCDNStream(errcode,errMsg);
                }
        }

        @Override
        public void onSetMixTranscodingConfig(final int errcode, final String errMsg){
            if (liveRoomListener != null) {
                liveRoomListener.onSetMixTranscodingConfig(errcode,errMsg);
            }
        }

        @Override
        public void onClearMixTranscodingConfig(final int errcode, final String errMsg){
            if (liveRoomListener != null) {
                liveRoomListener.onClearMixTranscodingConfig(errcode,errMsg);
            }
        }

        @Override
        public void onNoVideo(final String roomId, final long userId, final int type){
            printLog("[OneSec] onNoVideo, roomId {%s} userId {%d} type {%d}", roomId, userId, type);
            if (liveRoomListener != null) {
                liveRoomListener.onNoVideo(roomId, userId,type);
            }
        }
        @Override
        public void onStartPlay(final String roomId, final long userId, final int type) {
            printLog("[OneSec] onStartPlay, roomId {%s} userId {%d} type {%d}", roomId, userId, type);
            if (liveRoomListener != null)
                liveRoomListener.onStartPlay(roomId, userId,type);
        }
        @Override
        public void onStatus(final String roomId, final ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> statusDataList){
            if (liveRoomListener != null)
                liveRoomListener.onStatus(roomId, statusDataList);
        }

        @Override
        public void onStreamMessageError(final String roomName, final long userId, final int streamId, final int errCode, final int missed){
            if (liveRoomListener != null)
                liveRoomListener.onStreamMessageError(roomName, userId, streamId,errCode,missed);
        }

        @Override
        public void onRecvStreamMessage(final String roomName, final long userId, final int streamId, final byte[] recvData){
            if (liveRoomListener != null)
                liveRoomListener.onRecvStreamMessage(roomName, userId, streamId, recvData);
        }

        @Override
        public void onRecvMessage(final String roomName, final long userId, final byte[] recvData){
            if (liveRoomListener != null)
                liveRoomListener.onRecvMessage(roomName,userId,recvData);
        }

        /**
         * Posts each line to the main thread, and does nothing when no listener is set.
         */
        @Override
        public void onDebugLog(final String logInfo) {
            if (liveRoomListener != null) {
               handler.post(new Runnable() {
                   @Override
                   public void run() {
                       if (liveRoomListener != null) {
                           liveRoomListener.onDebugLog(logInfo);
                       }
                   }
               });
            }
        }
        /**
         * Formats with String.format, so the arguments must match the %s and %d conversions or an
         * exception is thrown. Its output goes through onDebugLog, so it is posted and dropped
         * when no listener exists.
         */
        void printLog(String format, Object... args) {
            String toPrint = String.format(format, args);
           onDebugLog(toPrint);
        }

        @Override
        public void onWarning(final long userId, final int warningCode, final String warningMsg){
                if (liveRoomListener != null) {
                    handler.post(new Runnable() {
                       @Override
                        public void run() {
                           if (liveRoomListener != null) {
                               liveRoomListener.onWarning(userId,warningCode,warningMsg);
                           }
                       }
                    });
                }
        }
        /**
         * Called from ILiveRoomEvent.onError, which drops the user id. Only the code and message
         * reach the listener.
         */
        @Override
        public void onError(final int errorCode, final String errorMessage) {
            if (liveRoomListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (liveRoomListener != null) {
                            liveRoomListener.onError(errorCode, errorMessage);
                        }
                    }
                });
            }
        }

        @Override
        public void onEvent(final long userId,final int eventId,final String eventMsg){
                if (liveRoomListener != null) {
                    liveRoomListener.onEvent(userId, eventId,eventMsg);
                }
        }

        @Override
        public void onConnectOtherRoom(final long userId, final int errorCode, final String errorMsg){
                if (liveRoomListener != null) {
                    liveRoomListener.onConnectOtherRoom(userId, errorCode,errorMsg);
                }
        }
        @Override
        public void onDisconnectOtherRoom(final int errorCode, final String errorMsg){
            if (liveRoomListener != null) {
                liveRoomListener.onDisconnectOtherRoom(errorCode,errorMsg);
            }
        }
        @Override
        public void onRoomVideoQosChanged(final String roomId, final int fSendFps, final int fSendKbps){
            if (liveRoomListener != null) {
                liveRoomListener.onRoomVideoQosChanged(roomId,fSendFps, fSendKbps);
            }
        }

    }

    /**
     * Returns -1 when no adapter exists, so callers can tell that case apart from the adapter's
     * own result. The next two methods do the same.
     */
    public int setPriorRemoteVideoStreamType(int streamType){

        int nRet =-1;

        if (mILiveRoom != null) {
            nRet = mILiveRoom.setPriorRemoteVideoStreamType(streamType);
        }
        return nRet;
    }

    /**
     * Takes the user id as a String, unlike the long ids used by the other per-user methods.
     */
    public int setRemoteVideoStreamType(String userId, int streamType){

        int nRet =-1;

        if (mILiveRoom != null) {
            nRet = mILiveRoom.setRemoteVideoStreamType(userId,streamType);
        }
        return nRet;
    }
    public int enableEncSmallVideoStream(boolean enable, TXILiveRoomDefine.TXILiveSize sub_VideoSize, int sub_VideoFps, int sub_VideoBitrate){

        int nRet =-1;
        if (mILiveRoom != null) {
            nRet = mILiveRoom.enableEncSmallVideoStream(enable, sub_VideoSize, sub_VideoFps, sub_VideoBitrate);
        }
        return nRet;
    }
    public void setAudioExpandBlockThreshold(int nBlockTh){

        if (mILiveRoom != null) {
            mILiveRoom.setAudioExpandBlockThreshold(nBlockTh);
        }
    }
    public void setAudioExpandCountPerBlock(int nCountPerBlock){

        if (mILiveRoom != null) {
            mILiveRoom.setAudioExpandCountPerBlock(nCountPerBlock);
        }
    }
    /**
     * Returns null when the adapter has been destroyed.
     */
    public TXILiveRoomDefine.TXILiveRoomAVStatistic getAVStatistic(){
        TXILiveRoomDefine.TXILiveRoomAVStatistic result = null;

        if (mILiveRoom != null) {
            result = mILiveRoom.getAVStatistic();
        }
        return result;
    }

    public void setLocalMixConfig(TXILiveRoomDefine.TXILiveRoomLocalMixConfig localMixConfig){
        if (mILiveRoom != null) {
            mILiveRoom.setLocalMixConfig(localMixConfig);
        }
    }

    public void clearLocalMixConfig(){
        if (mILiveRoom != null) {
            mILiveRoom.clearLocalMixConfig();
        }
    }


    /**
     * Asks the adapter to connect to another room for user uid. The result arrives through
     * onConnectOtherRoom.
     */
    public void connectOtherRoom(String roomName,long uid){
        if (mILiveRoom != null) {
            mILiveRoom.connectOtherRoom(roomName,uid);
        }
    }
    public void disconnectOtherRoom(){
        if (mILiveRoom != null) {
            mILiveRoom.disconnectOtherRoom();
        }
    }
    public void enableAudioMessage(boolean ifRecv){
        if (mILiveRoom != null) {
            mILiveRoom.enableAudioMessage(ifRecv);
        }
    }
}
