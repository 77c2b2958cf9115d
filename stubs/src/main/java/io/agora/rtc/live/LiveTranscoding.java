package io.agora.rtc.live;

public class LiveTranscoding {
    public void addUser(TranscodingUser user) {
    }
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
    public java.util.ArrayList<TranscodingUser> getUsers() {
        return null;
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
