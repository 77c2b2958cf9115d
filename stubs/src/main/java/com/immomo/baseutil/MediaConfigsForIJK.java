package com.immomo.baseutil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for the maker's remote media configuration (com.immomo.baseutil, not served). It
 * answers from the configuration it was given through {@link #updateConfigs(JSONObject)} (keys
 * are the getter names without get/is, e.g. "enableAudioHighQuality", "agoraMinPercent") and
 * gives the default where nothing was set. There is one instance, shared with
 * com.immomo.medialog.MediaConfigsForIJK, so a setting made through one is seen through the other.
 */
public class MediaConfigsForIJK {
    private final JSONObject mConfigs = new JSONObject();

    protected MediaConfigsForIJK() {
    }

    public static MediaConfigsForIJK getInstance() {
        return com.immomo.medialog.MediaConfigsForIJK.getInstance();
    }

    /** Adds the given keys to the configuration; a key given again replaces the old value. */
    public synchronized void updateConfigs(JSONObject configs) {
        if (configs == null) {
            return;
        }
        Iterator<String> keys = configs.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                mConfigs.put(key, configs.get(key));
            } catch (JSONException e) {
                DebugLog.e("MediaConfigsForIJK", "updateConfigs " + key + ": " + e);
            }
        }
    }

    protected synchronized boolean optBoolean(String key, boolean def) {
        return mConfigs.optBoolean(key, def);
    }

    protected synchronized int optInt(String key, int def) {
        return mConfigs.optInt(key, def);
    }

    protected synchronized double optDouble(String key, double def) {
        return mConfigs.optDouble(key, def);
    }

    /** Stereo headset capture; default false. */
    public boolean getEnableAudioMediaHeadset() {
        return optBoolean("enableAudioMediaHeadset", false);
    }
    /** 1 turns high-quality audio on; default 0. */
    public int getEnableAudioHighQuality() {
        return optInt("enableAudioHighQuality", 0);
    }
    /** Dynamic bitrate for the Weila push; default false. */
    public boolean isEnableWeilaVBR() {
        return optBoolean("enableWeilaVBR", false);
    }
    /** V3 log reports; default false. */
    public boolean isEnableV3LogReport() {
        return optBoolean("enableV3LogReport", false);
    }
    /** Connection attempts before Agora gives up; default 1. */
    public int getAgoraConnectTimes() {
        return optInt("agoraConnectTimes", 1);
    }
    /** Whether Agora gets a minimum bitrate; default false. */
    public boolean getAgoraMinBitrate() {
        return optBoolean("agoraMinBitrate", false);
    }
    /** Share of the video bitrate used as Agora's minimum; default 0. */
    public float getAgoraMinPercent() {
        return (float) optDouble("agoraMinPercent", 0);
    }
}
