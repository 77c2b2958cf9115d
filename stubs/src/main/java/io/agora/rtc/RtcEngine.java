package io.agora.rtc;

public abstract class RtcEngine {
    public int removePublishStreamUrl(String url) {
        return 0;
    }
    public int setVideoProfile(int width, int height, int frameRate, int bitrate) {
        return 0;
    }
    public static android.view.SurfaceView CreateRendererView(android.content.Context context) {
        return null;
    }
    public static RtcEngine create(android.content.Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        return null;
    }
    public static void destroy() {
    }
    public static String getSdkVersion() {
        return null;
    }
    public int addPublishStreamUrl(String url, boolean transcodingEnabled) {
        return 0;
    }
    public int adjustAudioMixingVolume(int volume) {
        return 0;
    }
    public int adjustPlaybackSignalVolume(int volume) {
        return 0;
    }
    public int adjustRecordingSignalVolume(int volume) {
        return 0;
    }
    public int createDataStream(boolean reliable, boolean ordered) {
        return 0;
    }
    public int disableAudio() {
        return 0;
    }
    public int disableVideo() {
        return 0;
    }
    public int enableAudio() {
        return 0;
    }
    public int enableVideo() {
        return 0;
    }
    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        return 0;
    }
    public int enableDualStreamMode(boolean enabled) {
        return 0;
    }
    public int enableWebSdkInteroperability(boolean enabled) {
        return 0;
    }
    public int getAudioMixingCurrentPosition() {
        return 0;
    }
    public int getAudioMixingDuration() {
        return 0;
    }
    public boolean isTextureEncodeSupported() {
        return false;
    }
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        return 0;
    }
    public int leaveChannel() {
        return 0;
    }
    public int muteAllRemoteAudioStreams(boolean muted) {
        return 0;
    }
    public int muteAllRemoteVideoStreams(boolean muted) {
        return 0;
    }
    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }
    public int muteLocalVideoStream(boolean muted) {
        return 0;
    }
    public int muteRemoteAudioStream(int uid, boolean muted) {
        return 0;
    }
    public int muteRemoteVideoStream(int uid, boolean muted) {
        return 0;
    }
    public int pauseAudioMixing() {
        return 0;
    }
    public int resumeAudioMixing() {
        return 0;
    }
    public int stopAudioMixing() {
        return 0;
    }
    public boolean pushExternalVideoFrame(io.agora.rtc.video.AgoraVideoFrame frame) {
        return false;
    }
    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        return 0;
    }
    public int registerMediaMetadataObserver(IMetadataObserver observer, int type) {
        return 0;
    }
    public int renewToken(String token) {
        return 0;
    }
    public int sendStreamMessage(int streamId, byte[] message) {
        return 0;
    }
    public int setAudioMixingPitch(int pitch) {
        return 0;
    }
    public int setAudioMixingPosition(int pos) {
        return 0;
    }
    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }
    public int setChannelProfile(int profile) {
        return 0;
    }
    public int setClientRole(int role) {
        return 0;
    }
    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return 0;
    }
    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }
    public int setEncryptionMode(String encryptionMode) {
        return 0;
    }
    public int setEncryptionSecret(String secret) {
        return 0;
    }
    public void setExternalVideoSource(boolean enable, boolean useTexture, boolean pushMode) {
    }
    public int setLiveTranscoding(io.agora.rtc.live.LiveTranscoding transcoding) {
        return 0;
    }
    public int setLogFile(String filePath) {
        return 0;
    }
    public int setLogFilter(int filter) {
        return 0;
    }
    public int setParameters(String parameters) {
        return 0;
    }
    public int setPlaybackAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        return 0;
    }
    public int setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        return 0;
    }
    public int setRemoteSubscribeFallbackOption(int option) {
        return 0;
    }
    public int setRemoteVideoStreamType(int uid, int streamType) {
        return 0;
    }
    public int setVideoEncoderConfiguration(io.agora.rtc.video.VideoEncoderConfiguration config) {
        return 0;
    }
    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        return 0;
    }
    public int startChannelMediaRelay(io.agora.rtc.video.ChannelMediaRelayConfiguration config) {
        return 0;
    }
    public int stopChannelMediaRelay() {
        return 0;
    }
    public int setupRemoteVideo(io.agora.rtc.video.VideoCanvas remote) {
        return 0;
    }
}
