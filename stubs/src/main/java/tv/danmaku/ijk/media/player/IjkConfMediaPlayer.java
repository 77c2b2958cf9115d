package tv.danmaku.ijk.media.player;

public class IjkConfMediaPlayer {
    public IjkConfMediaPlayer(android.content.Context context) {
    }
    public void _writeVideoExtradata(java.nio.ByteBuffer data, int len, int width, int height) {
    }
    public void checkIFrame(boolean isIFrame) {
    }
    public void checkIFrameStart() {
    }
    public void prepareAsync() {
    }
    public void release() {
    }
    public void setDisplay(android.view.Surface surface) {
    }
    public void setMediaCodecEnabled(boolean enabled) {
    }
    public void setSurfaceH(android.view.Surface surface) {
    }
    public void start() {
    }
    public void updateScreenRec(int width, int height) {
    }
    public void writeVideoPacket(long pts, java.nio.ByteBuffer data, int len, int type) {
    }
}
