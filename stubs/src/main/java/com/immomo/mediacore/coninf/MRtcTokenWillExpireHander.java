package com.immomo.mediacore.coninf;

public interface MRtcTokenWillExpireHander {
    void onTokenPrivilegeWillExpire(String token);
}
