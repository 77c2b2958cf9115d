package com.dorviria.pipline.MomoInterface.logger;

/**
 * Statistics a push filter reports about its stream.
 */
public interface IMediaLogger {

    long getTxbytes();

    long getRxbytes();

    int getAudioBitRate();

    int getVideoBitRate();

    /**
     * 获取音频采集缓存列表数量
     */
    long getAudioFrameCache();

    /**
     * 获取音频 数据发送缓存列表数量
     */
    long getAudioPacketCache();

    /**
     * 发包延时
     */
    long getPacketCacheDuration();

    /**
     * 未发送完数据
     */
    long getVideoCacheDuration();

    /**
     * 获取主播类型 S： 意思是多主播类型的小主播
     */
    String getIsHost();

    /**
     * 获取String 类型的值
     */
    String getStrValByOption(int key, int type, Object defaultValue);
}
