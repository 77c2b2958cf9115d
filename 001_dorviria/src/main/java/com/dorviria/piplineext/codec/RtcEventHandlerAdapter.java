/*
 * Gives empty bodies to every callback declared here, so a subclass overrides only the events it
 * cares about and the rest are ignored.
 */
package com.dorviria.piplineext.codec;

import com.immomo.mediacore.coninf.MRtcEventHandler;

public abstract class RtcEventHandlerAdapter implements MRtcEventHandler {

    @Override
    public void onFirstRemoteVideoDecoded(long uid, int width, int height, int elapsed) {

    }


    @Override
    public void onJoinChannelSuccess(String channel, long uid, int elapsed) {
    }

    public void onJoinChannelfail(String channel, long uid, int elapsed) {
    }

    @Override
    public void onUserOffline(long uid, int reason) {
    }

    @Override
    public void onConnectionLost() {
    }

    @Override
    public void onAudioMixingFinished() {
    }

    @Override
    public void onWarning(int warn) {
    }

    @Override
    public void onError(int err) {
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {

    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {

    }

    public void onKickOut(String roomName, long userId) {

    }

    /**
     * Empty by default, so mediaQoS and traffic_limit are dropped unless a subclass overrides this
     * method.
     */
    public void onRoomVideoQosChanged(String roomName, int mediaQoS, int traffic_limit) {
    }
}
