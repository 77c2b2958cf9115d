package com.immomo.baseutil;

/**
 * Stand-in for the maker's per-member record (com.immomo.baseutil, not served): keeps the role,
 * error code and first-video flag of one link-mic member and reports them back (nothing reads its
 * uid or audio-only flag back).
 */
public class MemberInfomations {
    private final int userRole;
    private int errorCode;
    private boolean firstVideoData;

    public MemberInfomations(long uid, int userRole) {
        this.userRole = userRole;
    }
    public int getUserRole() {
        return userRole;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public void setErrorCode(int code) {
        errorCode = code;
    }
    public boolean isAlreadyGetFirstVideoData() {
        return firstVideoData;
    }
    public void setFirstVideoData(boolean got) {
        firstVideoData = got;
    }
    public void setAudioOnly(boolean audioOnly) {
    }
}
