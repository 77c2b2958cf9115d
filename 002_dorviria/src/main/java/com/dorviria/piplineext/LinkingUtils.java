/*
 * Builds one JSON string that reports the version of each of the three RTC SDKs, served through a
 * singleton that is created when it is first used.
 */
package com.dorviria.piplineext;

import com.immomo.baseutil.DebugLog;
import com.dorviria.piplineext.tencent.OneSecWrapper;
import com.wushuangtech.api.EnterConfApi;

import io.agora.rtc.RtcEngine;

import org.json.JSONException;
import org.json.JSONObject;

public final class LinkingUtils {

    private static final String TAG = "LinkingUtils";

    /**
     * This is a holder class: the JVM creates sInstance the first time getInstance reads it, so no
     * explicit locking is needed.
     */
    private static class Sigleton{
        private static LinkingUtils sInstance = new LinkingUtils();
    }

    public static LinkingUtils getInstance() {
        return  Sigleton.sInstance;
    }

    private LinkingUtils (){
    }

    /**
     * Returns an object shaped like {"sdkVersion":{"weila":…,"agora":…,"tencent":…}}; the weila
     * and agora values are read from their SDKs, while the tencent value is a fixed literal.
     */
    public String getSdkVersion(){
        JSONObject result = new JSONObject();
        try {
            JSONObject versions = new JSONObject();
            versions.put("weila", "微辣：" + EnterConfApi.getInstance().getVersion());
            versions.put("agora", "声网：" + RtcEngine.getSdkVersion());
            versions.put("tencent", "腾讯：1.9.1378");
            if( OneSecWrapper.instance().getOneSec() != null) {
            }
            result.put("sdkVersion", versions);
        } catch (JSONException e) {
            // A JSON error is only logged, and the method still returns result, which is "{}" if
            // the error came before the outer put.
            DebugLog.d(TAG, e.toString());
        }

        return result.toString();
    }
}
