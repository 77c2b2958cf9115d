package project.android.imageprocessing;

/**
 * Stand-in for the GL renderer base of the image-processing library (a renderer, not served).
 * It draws nothing and sets nothing up: it keeps the render size and the rotation a real renderer
 * would apply, and {@link #onDrawFrame()} is where a frame is "rendered".
 */
public abstract class GLRenderer {
    protected int width;
    protected int height;
    /** Quarter turns clockwise, 0..3. */
    protected int curRotation;

    public void setRenderSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void rotateClockwise90Degrees(int numOfTimes) {
        curRotation = ((curRotation + numOfTimes) % 4 + 4) % 4;
    }

    public int getRotation() {
        return curRotation * 90;
    }

    public void reInitialize() {
    }

    public void onDrawFrame() {
        drawFrame();
    }

    protected void drawFrame() {
    }

    public void destroy() {
    }
}
