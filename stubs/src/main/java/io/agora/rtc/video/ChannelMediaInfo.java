package io.agora.rtc.video;

/**
 * Stand-in for the channel description of the RTC SDK of this package, used to relay media from
 * one channel into another.
 */
public class ChannelMediaInfo {
    public String channelName;
    public String token;
    public int uid;

    public ChannelMediaInfo(String channelName, String token, int uid) {
        this.channelName = channelName;
        this.token = token;
        this.uid = uid;
    }
}
