package io.agora.rtc;

import android.content.Context;
import android.text.TextUtils;
import android.view.SurfaceView;

import io.agora.rtc.internal.RtcEngineImpl;

/**
 * Stand-in for the engine entry point of the RTC SDK of this package (not served; its servers
 * can't be had). The engine is {@link RtcEngineImpl}: its channels live in this process, so two
 * engines created here that join the same channel of the same app id see each other.
 *
 * Unlike the real SDK, several engines may live in one process at a time. {@link #destroy()}
 * releases the engine whose {@code leaveChannel()} was the last one called on the calling thread
 * (that is how the code releases its engine); with no such engine it releases them all.
 */
public abstract class RtcEngine {

    /**
     * Creates an engine. Throws when the context is missing or the app id is empty, which is how
     * the SDK refuses them.
     */
    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null) {
            throw new Exception("RtcEngine.create: context is null");
        }
        if (TextUtils.isEmpty(appId) || appId.trim().isEmpty()) {
            throw new Exception("RtcEngine.create: invalid app id");
        }
        return new RtcEngineImpl(context, appId, handler);
    }

    public static void destroy() {
        RtcEngineImpl.destroyEngines();
    }

    public static String getSdkVersion() {
        return RtcEngineImpl.SDK_VERSION;
    }

    /** A plain SurfaceView to bind to a remote user with {@link #setupRemoteVideo}. */
    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public abstract int joinChannel(String token, String channelName, String optionalInfo, int optionalUid);

    public abstract int leaveChannel();

    public abstract int renewToken(String token);

    public abstract int setChannelProfile(int profile);

    public abstract int setClientRole(int role);

    public abstract int enableAudio();

    public abstract int disableAudio();

    public abstract int enableVideo();

    public abstract int disableVideo();

    public abstract int setVideoProfile(int width, int height, int frameRate, int bitrate);

    public abstract int setVideoEncoderConfiguration(io.agora.rtc.video.VideoEncoderConfiguration config);

    public abstract int setAudioProfile(int profile, int scenario);

    public abstract int enableDualStreamMode(boolean enabled);

    public abstract int setRemoteVideoStreamType(int uid, int streamType);

    public abstract int setRemoteSubscribeFallbackOption(int option);

    public abstract int enableWebSdkInteroperability(boolean enabled);

    public abstract boolean isTextureEncodeSupported();

    public abstract void setExternalVideoSource(boolean enable, boolean useTexture, boolean pushMode);

    public abstract boolean pushExternalVideoFrame(io.agora.rtc.video.AgoraVideoFrame frame);

    public abstract int setupRemoteVideo(io.agora.rtc.video.VideoCanvas remote);

    public abstract int muteLocalAudioStream(boolean muted);

    public abstract int muteLocalVideoStream(boolean muted);

    public abstract int muteRemoteAudioStream(int uid, boolean muted);

    public abstract int muteRemoteVideoStream(int uid, boolean muted);

    public abstract int muteAllRemoteAudioStreams(boolean muted);

    public abstract int muteAllRemoteVideoStreams(boolean muted);

    public abstract int registerAudioFrameObserver(IAudioFrameObserver observer);

    public abstract int setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall);

    public abstract int setPlaybackAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall);

    public abstract int registerMediaMetadataObserver(IMetadataObserver observer, int type);

    public abstract int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad);

    public abstract int adjustRecordingSignalVolume(int volume);

    public abstract int adjustPlaybackSignalVolume(int volume);

    public abstract int setEnableSpeakerphone(boolean enabled);

    public abstract int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker);

    public abstract int createDataStream(boolean reliable, boolean ordered);

    public abstract int sendStreamMessage(int streamId, byte[] message);

    public abstract int setLiveTranscoding(io.agora.rtc.live.LiveTranscoding transcoding);

    public abstract int addPublishStreamUrl(String url, boolean transcodingEnabled);

    public abstract int removePublishStreamUrl(String url);

    public abstract int startChannelMediaRelay(io.agora.rtc.video.ChannelMediaRelayConfiguration config);

    public abstract int stopChannelMediaRelay();

    public abstract int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle);

    public abstract int stopAudioMixing();

    public abstract int pauseAudioMixing();

    public abstract int resumeAudioMixing();

    public abstract int adjustAudioMixingVolume(int volume);

    public abstract int setAudioMixingPitch(int pitch);

    public abstract int setAudioMixingPosition(int pos);

    public abstract int getAudioMixingCurrentPosition();

    public abstract int getAudioMixingDuration();

    public abstract int setEncryptionSecret(String secret);

    public abstract int setEncryptionMode(String encryptionMode);

    public abstract int setParameters(String parameters);

    public abstract int setLogFile(String filePath);

    public abstract int setLogFilter(int filter);
}
