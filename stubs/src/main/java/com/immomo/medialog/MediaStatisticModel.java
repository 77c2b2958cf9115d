package com.immomo.medialog;

/**
 * Stand-in for the maker's media statistics model in its newer package (com.immomo.medialog, not
 * served): the single instance of com.immomo.baseutil.MediaStatisticModel.
 */
public class MediaStatisticModel extends com.immomo.baseutil.MediaStatisticModel {
    private static MediaStatisticModel sInstance;

    protected MediaStatisticModel() {
    }

    public static synchronized MediaStatisticModel getInstance() {
        if (sInstance == null) {
            sInstance = new MediaStatisticModel();
        }
        return sInstance;
    }
}
