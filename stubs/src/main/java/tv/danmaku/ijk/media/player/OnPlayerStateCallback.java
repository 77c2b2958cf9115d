package tv.danmaku.ijk.media.player;

/**
 * Stand-in for ijkplayer's player-state callback (tv.danmaku.ijk.media.player, not served). The
 * app implements it; IjkConfMediaPlayer reports through it on the main looper what its player
 * tells it.
 */
public interface OnPlayerStateCallback {
    /** Prepared: the player can start; position and duration are known. */
    int STATE_PREPARED = 1;
    /** The first video frame is out. */
    int STATE_RENDERING_START = 2;
    int STATE_BUFFERING_START = 3;
    int STATE_BUFFERING_END = 4;
    int STATE_SEEK_COMPLETE = 5;
    /** arg1 = width, arg2 = height. */
    int STATE_VIDEO_SIZE_CHANGED = 6;
    /** Played to the end. */
    int STATE_COMPLETED = 7;
    /** arg1 = what, arg2 = extra, as android.media.MediaPlayer reports them. */
    int STATE_ERROR = 8;

    void onPlayerStateChanged(int state, int arg1, int arg2);
}
