package project.android.imageprocessing.input;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import project.android.imageprocessing.GLRenderer;
import project.android.imageprocessing.output.GLTextureInputRenderer;

/**
 * Stand-in for the image-processing library's texture source (a renderer, not served). Nothing
 * is drawn; each rendered frame is handed to every target through
 * {@link GLTextureInputRenderer#newTextureReady} with this renderer's non-zero output texture id.
 */
public abstract class GLTextureOutputRenderer extends GLRenderer {
    private static final AtomicInteger NEXT_TEXTURE = new AtomicInteger(1);

    protected int texture_out = NEXT_TEXTURE.getAndIncrement();
    protected final List<GLTextureInputRenderer> targets = new CopyOnWriteArrayList<>();

    public void addTarget(GLTextureInputRenderer target) {
        if (target != null && !targets.contains(target)) {
            targets.add(target);
        }
    }

    public void removeTarget(GLTextureInputRenderer target) {
        targets.remove(target);
    }

    public List<GLTextureInputRenderer> getTargets() {
        return targets;
    }

    @Override
    public void onDrawFrame() {
        super.onDrawFrame();
        for (GLTextureInputRenderer target : targets) {
            target.newTextureReady(texture_out, this, true);
        }
    }
}
