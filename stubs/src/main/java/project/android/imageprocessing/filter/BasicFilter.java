package project.android.imageprocessing.filter;

import project.android.imageprocessing.input.GLTextureOutputRenderer;
import project.android.imageprocessing.output.GLTextureInputRenderer;

/**
 * Stand-in for the image-processing library's basic filter (a renderer, not served): it takes
 * a texture from its source, "renders" it (no drawing here) and hands its own output texture on
 * to its targets.
 */
public class BasicFilter extends GLTextureOutputRenderer implements GLTextureInputRenderer {
    protected int texture_in;

    @Override
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        texture_in = texture;
        if (width == 0 && height == 0) {
            setRenderSize(source.getWidth(), source.getHeight());
        }
        onDrawFrame();
    }
}
