package com.tencent.adapter;

/**
 * Stand-in for the live-room SDK's enter-room parameters, given to OneSecAdapter.joinRoom.
 * roomName, sdkAppId, userId and roomRole (1 anchor, 2 audience) are checked and used; the
 * others are kept as given.
 */
public class OneSecAdapterParams {
    public String roomName;
    public int privateMap;
    public byte[] privateMapKey;
    public int roomRole;
    public int roomScenario;
    public int appId;
    public int bizId;
    public long sdkAppId;
    public long userId;
    public String userSig;
}
