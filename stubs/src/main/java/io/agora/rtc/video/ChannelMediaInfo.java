package io.agora.rtc.video;

public class ChannelMediaInfo {
    public ChannelMediaInfo(String channelName, String token, int uid) {
    }
}
