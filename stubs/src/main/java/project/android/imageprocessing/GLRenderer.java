package project.android.imageprocessing;

/**
 * Stand-in for the GL renderer base of the image-processing library (a renderer, not served).
 * It draws nothing: it keeps the render size and the rotation a real renderer would apply, and
 * {@link #onDrawFrame()} is where a frame is "rendered".
 */
public abstract class GLRenderer {
    protected int width;
    protected int height;
    /** Quarter turns clockwise, 0..3. */
    protected int curRotation;
    private boolean initialized;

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

    /** Drops what was set up for the last frame; the next frame sets it up again. */
    public void reInitialize() {
        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Renders one frame: sets up on first use, then draws. */
    public void onDrawFrame() {
        if (!initialized) {
            initialized = true;
        }
        drawFrame();
    }

    protected void drawFrame() {
    }

    public void destroy() {
        initialized = false;
    }
}
