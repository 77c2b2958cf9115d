package com.dorviria.pipline.logger;

/**
 * Gets every line the pipeline logs locally, as well as android.util.Log.
 */
public interface LogListener {
    void onLog(String tag, String msg);
}
