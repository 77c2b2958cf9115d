package com.immomo.medialog;

/**
 * Stand-in for the maker's remote media configuration in its newer package (com.immomo.medialog,
 * not served). It is the com.immomo.baseutil one with two more flags, and the single instance of
 * both: a setting made through either (updateConfigs) is seen through the other.
 */
public class MediaConfigsForIJK extends com.immomo.baseutil.MediaConfigsForIJK {
    private static MediaConfigsForIJK sInstance;

    protected MediaConfigsForIJK() {
    }

    public static synchronized MediaConfigsForIJK getInstance() {
        if (sInstance == null) {
            sInstance = new MediaConfigsForIJK();
        }
        return sInstance;
    }

    /** Remote video decoded by the Weila SDK's own decoder instead of the ijk player; default false. */
    public boolean getUseVilaDecode() {
        return optBoolean("useVilaDecode", false);
    }
    /** Stereo headset capture on the Weila push; default false. */
    public boolean getEnableWeilaAudioMediaHeadSet() {
        return optBoolean("enableWeilaAudioMediaHeadSet", false);
    }
}
