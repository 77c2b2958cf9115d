package com.immomo.baseutil;

/**
 * Stand-in for the maker's per-member record (com.immomo.baseutil, not served): keeps what it is
 * given about one link-mic member and reports it back.
 */
public class MemberInfomations {
    private final long uid;
    private final int userRole;
    private int errorCode;
    private boolean firstVideoData;
    private boolean audioOnly;

    public MemberInfomations(long uid, int userRole) {
        this.uid = uid;
        this.userRole = userRole;
    }
    public long getUid() {
        return uid;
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
    public boolean isAudioOnly() {
        return audioOnly;
    }
    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }
}
