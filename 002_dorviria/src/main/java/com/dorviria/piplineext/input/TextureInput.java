package com.dorviria.piplineext.input;

import com.immomo.mediacore.sink.CongressUtil;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

import tv.danmaku.ijk.media.player.IjkConfMediaPlayer;

/**
 * A remote link-mic user's video as a source.
 */
public class TextureInput extends GLTextureOutputRenderer implements ISourceInput {

    /**
     * Told when no frame came for longer than the over time.
     */
    public interface OnFrameAvailableOverTimeListener {
    }

    protected long mUid;

    public TextureInput(long uid, int width, int height, IjkConfMediaPlayer player) {
        mUid = uid;
        setRenderSize(width, height);
    }

    public TextureInput(long uid, int width, int height, CongressUtil congressUtil) {
        mUid = uid;
        setRenderSize(width, height);
    }

    public void setFps(int fps) {
    }

    public void setOverTime(long overTime) {
    }

    public void setOnFrameAvailableOverTimeListener(OnFrameAvailableOverTimeListener listener) {
    }

    public void start() {
    }

    public void stop() {
    }
}
