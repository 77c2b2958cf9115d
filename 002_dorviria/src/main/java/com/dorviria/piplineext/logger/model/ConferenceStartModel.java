/*
 * Start-log fields live in the inherited parmeter array, with one slot per LOG_KEY index.
 */
package com.dorviria.piplineext.logger.model;

import com.dorviria.pipline.logger.model.MomoLogModel;

/**
 * 连麦拉流统计日志的入参
 */
public class ConferenceStartModel extends MomoLogModel {
    public static int LOG_KEY_TIMESTAMP = 0;
    public static int LOG_KEY_ROLE = LOG_KEY_TIMESTAMP + 1;
    public static int LOG_KEY_MIXEDID = LOG_KEY_ROLE + 1;

    public ConferenceStartModel(){
        // Three slots for keys 0 to 2, each preset to a single space.
        parmeter = new String[]{" "," "," "};
    }
    public void setPushSize(int size){
        this.pushSize = size;
    }
}
