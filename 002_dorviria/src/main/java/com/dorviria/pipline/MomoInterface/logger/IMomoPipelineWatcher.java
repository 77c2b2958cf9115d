package com.dorviria.pipline.MomoInterface.logger;

import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.logger.MomoPipelineWatcherBase;

/**
 * Watches one codec of the pipeline: hears its events and reports its watch log at the watch
 * interval.
 */
public interface IMomoPipelineWatcher {

    void startWatch(MomoCodec codec);

    void stopWatch();

    void setLogStringCallback(MomoPipelineWatcherBase.LogStringCallback callback);

    void setWatchTime(int time);

    void setWatchCount(int count);

    long getWatchTime();

    /**
     * A log record of the watched codec.
     */
    void writeLog(String type, String record);
}
