package com.immomo.medialog;

public class MemberInfomations {
    public MemberInfomations(long uid, int userRole) {
    }
    public int getUserRole() {
        return 0;
    }
    public void setErrorCode(int code) {
    }
    public boolean isAlreadyGetFirstVideoData() {
        return false;
    }
    public void setFirstVideoData(boolean got) {
    }
    public void setAudioOnly(boolean audioOnly) {
    }
}
