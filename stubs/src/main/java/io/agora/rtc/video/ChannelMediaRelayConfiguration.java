package io.agora.rtc.video;

public class ChannelMediaRelayConfiguration {
    public void setSrcChannelInfo(ChannelMediaInfo srcInfo) {
    }
    public void setDestChannelInfo(String channelName, ChannelMediaInfo destInfo) {
    }
}
