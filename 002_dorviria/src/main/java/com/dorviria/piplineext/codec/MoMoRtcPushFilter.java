package com.dorviria.piplineext.codec;

import android.content.Context;

import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplinemomoext.MMRtcAudioMixingStatusHandle;

import io.agora.rtc.RtcEngine;

import java.util.HashSet;
import java.util.Set;

/**
 * MoMoRtc 连麦的Filter. It runs on the same engine as AgoraPushFilter and adds only what
 * MoMoRtcPusherPipeline calls beyond it: the audio-mixing status handle, the middle-ground
 * signal switch and muting of the data-stream messages.
 */
public class MoMoRtcPushFilter extends AgoraPushFilter {

    // 伴奏状态回调
    private MMRtcAudioMixingStatusHandle mAudioMixingStatusHandle;
    // 是否停止发送本地消息
    private volatile boolean mMuteLocalMsg = false;
    // 不再接收消息的远端用户
    private final Set<Long> mMutedRemoteMsgUids = new HashSet<>();

    public MoMoRtcPushFilter(Context context, MomoSurfaceRender surfaceRender, MomoEventHandler.IMomoPostEvent postEvent, MRRecordParameters parameters, String appId) {
        super(context, surfaceRender, postEvent, parameters, appId);
    }

    public MoMoRtcPushFilter(Context context, MomoSurfaceRender surfaceRender, MomoEventHandler.IMomoPostEvent postEvent, MRRecordParameters parameters) {
        super(context, surfaceRender, postEvent, parameters);
    }

    public void addMRtcMixingStatusHandle(MMRtcAudioMixingStatusHandle handle) {
        mAudioMixingStatusHandle = handle;
    }

    /**
     * Every music status the filter reports also reaches the mixing status handle: 1 when mixing
     * starts, 2 when the engine says it has finished, -1 on the engine's mixing warning.
     */
    @Override
    protected void setSurroundMusicStatus(Object o, int what, int extra) {
        super.setSurroundMusicStatus(o, what, extra);
        MMRtcAudioMixingStatusHandle handle = mAudioMixingStatusHandle;
        if (handle == null) {
            return;
        }
        switch (what) {
            case 1:
                handle.onAudioMixingBegin();
                break;
            case 2:
                handle.onAudioMixingFinished();
                break;
            case -1:
                handle.onAudioMixingError();
                break;
            default:
                break;
        }
    }

    /**
     * Handed to the engine as a parameter, like the other engine switches. Without an engine the
     * call does nothing.
     */
    public void enableMiddleGroundSignal(boolean enable) {
        RtcEngine engine = getAgoraEngine();
        if (engine != null) {
            engine.setParameters("{\"rtc.middle_ground_signal\":" + enable + "}");
        }
    }

    /**
     * While muted, sendConferenceDate sends nothing, so the other members get no messages from
     * this user.
     */
    public void muteLocalMsgStream(boolean mute) {
        mMuteLocalMsg = mute;
    }

    @Override
    public void sendConferenceDate(String json) {
        if (mMuteLocalMsg) {
            return;
        }
        super.sendConferenceDate(json);
    }

    /**
     * Messages and message errors from a muted uid are dropped before they reach the channel
     * handler; unmuting lets the next ones through again.
     */
    public void muteRemoteMsgStream(long uid, boolean mute) {
        synchronized (mMutedRemoteMsgUids) {
            if (mute) {
                mMutedRemoteMsgUids.add(uid);
            } else {
                mMutedRemoteMsgUids.remove(uid);
            }
        }
    }

    private boolean isRemoteMsgMuted(int uid) {
        synchronized (mMutedRemoteMsgUids) {
            return mMutedRemoteMsgUids.contains((long) uid);
        }
    }

    @Override
    public void addMRtcChannelHandler(final MRtcChannelHandler handler) {
        if (handler == null) {
            super.addMRtcChannelHandler(null);
            return;
        }
        super.addMRtcChannelHandler(new MRtcChannelHandler() {
            @Override
            public void onRequestChannelKey() {
                handler.onRequestChannelKey();
            }

            @Override
            public void onStreamMessage(int uid, int streamId, byte[] data) {
                if (!isRemoteMsgMuted(uid)) {
                    handler.onStreamMessage(uid, streamId, data);
                }
            }

            @Override
            public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {
                if (!isRemoteMsgMuted(uid)) {
                    handler.onStreamMessageError(uid, streamId, error, missed, cached);
                }
            }
        });
    }
}
