/*
 * Stop-log fields live in the inherited parmeter array, with one slot per LOG_KEY index. pushSize
 * is filled in separately through setPushSize.
 */
package com.dorviria.piplineext.logger.model;

import com.dorviria.pipline.logger.model.MomoLogModel;

public class ConferenceStopModel extends MomoLogModel {

    public static int LOG_KEY_TIMESTAMP = 0;
    public static int LOG_KEY_ROLE = LOG_KEY_TIMESTAMP + 1;
    public static int LOG_KEY_RECEIVESIZE = LOG_KEY_ROLE + 1;
    public static int LOG_KEY_SENDSIZE = LOG_KEY_RECEIVESIZE + 1;
    public static int LOG_KEY_ERRCODE = LOG_KEY_SENDSIZE + 1;
    public static int LOG_KEY_USERID = LOG_KEY_ERRCODE + 1;

    public ConferenceStopModel(){
        // Six slots for keys 0 (timestamp) to 5 (user id), each preset to a single space.
        parmeter = new String[]{" "," "," "," "," "," "};
    }
    public void setPushSize(int size){
        this.pushSize = size;
    }

}
