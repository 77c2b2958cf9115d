package com.dorviria.piplineext.input;

import android.content.Context;

import com.immomo.medialog.MediaCfgParams;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.piplinemomoext.input.audio.ISurroundMusicExt;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

import tv.danmaku.ijk.media.player.OnPlayerStateCallback;

/**
 * A media file or stream, played by the ijk player, as a source.
 */
public class AidInput extends GLTextureOutputRenderer implements ISourceInput {
    protected Context mContext;
    protected String mPath;
    protected MomoEventHandler.IMomoPostEvent mPostEvent;
    protected int mAidType;

    public AidInput(Context context, String path, MomoEventHandler.IMomoPostEvent postEvent, int aidType) {
        this(context, path, postEvent, aidType, false);
    }

    public AidInput(Context context, String path, MomoEventHandler.IMomoPostEvent postEvent, int aidType,
                    boolean onlyVideo) {
        this(context, path, postEvent, aidType, onlyVideo, null);
    }

    public AidInput(Context context, String path, MomoEventHandler.IMomoPostEvent postEvent, int aidType,
                    boolean onlyVideo, MediaCfgParams cfgParams) {
        mContext = context;
        mPath = path;
        mPostEvent = postEvent;
        mAidType = aidType;
    }

    public void setFps(int fps) {
    }

    public void setPlayerStateCallback(OnPlayerStateCallback callback) {
    }

    public void setAudioParameters(int sampleRate, int channels, int bits) {
    }

    public void setAudioOwner(ISurroundMusicExt owner) {
    }

    public void setVolume(float volume) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void seek(long msec) {
    }

    public long getCurrentPosition() {
        return 0;
    }

    public long getDuration() {
        return 0;
    }

    public void openAudioTracks(boolean open) {
    }

    public void setAudioTrackIndex(int index) {
    }

    public void stop() {
    }
}
