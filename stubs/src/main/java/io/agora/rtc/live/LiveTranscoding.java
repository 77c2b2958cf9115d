package io.agora.rtc.live;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Stand-in for the CDN transcoding layout of the RTC SDK of this package: the canvas, the audio
 * and video settings of the mixed stream and the users placed on it.
 */
public class LiveTranscoding {
    public int width;
    public int height;
    public int videoBitrate;
    public int videoFramerate;
    public boolean lowLatency;
    public int videoGop;
    public int backgroundColor;
    public String userConfigExtraInfo;
    public AudioSampleRateType audioSampleRate;
    public int audioBitrate;
    public int audioChannels;
    public io.agora.rtc.video.AgoraImage backgroundImage;

    private final LinkedHashMap<Integer, TranscodingUser> users = new LinkedHashMap<>();

    /** The users are kept by uid: a user added again takes the place of the earlier one. */
    public void addUser(TranscodingUser user) {
        if (user != null) {
            users.put(user.uid, user);
        }
    }

    public ArrayList<TranscodingUser> getUsers() {
        return new ArrayList<>(users.values());
    }

    public static class TranscodingUser {
        public int uid;
        public int x;
        public int y;
        public int width;
        public int height;
        public int zOrder;
        public float alpha;
        public TranscodingUser() {
        }
    }

    public static enum AudioSampleRateType {
        TYPE_32000, TYPE_44100, TYPE_48000;
    }
}
