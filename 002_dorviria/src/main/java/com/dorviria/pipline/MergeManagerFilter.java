package com.dorviria.pipline;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

/**
 * The merge: the picture the codecs push is the main render's frame with the merged inputs drawn
 * over it, each in its layer, lowest zOrder first (layers of the same zOrder in the order they
 * were merged), all over the background image when one is set. It works at its render size (the
 * visual size) on the render thread and draws once for every frame of the main render; the render
 * of a merged input hands it that input's latest frame. Like every renderer here it draws no
 * pixels: each layer counts the pictures it was drawn into.
 */
public class MergeManagerFilter extends BasicFilter {

    /**
     * A merged input (its render) and where it is drawn.
     */
    public static class Layer {
        public final GLTextureOutputRenderer source;
        /** The named position it was merged at, and the ratio name of its last setMergePosition. */
        public volatile String position;
        public volatile String ratio;
        /** Its size in the picture; 0 draws it at the input's own size. */
        public volatile float width;
        public volatile float height;
        public volatile int zOrder;
        public volatile int topOffset;
        /** Where its centre is, how much it is scaled and turned, and where its crop starts. */
        public volatile float centerX;
        public volatile float centerY;
        public volatile float scale = 1;
        public volatile int degree;
        public volatile int cropOffsetX;
        public volatile int cropOffsetY;
        private volatile int texture;
        private volatile long drawnFrames;

        Layer(GLTextureOutputRenderer source) {
            this.source = source;
        }

        /**
         * The pictures it was drawn into: frames of the main render that came after its first
         * frame.
         */
        public long getDrawnFrames() {
            return drawnFrames;
        }
    }

    private final List<Layer> mLayers = new CopyOnWriteArrayList<>();
    private volatile Bitmap mBackground;

    /**
     * Draws the source's frames in a layer (a source merged already moves to the new one).
     */
    public synchronized Layer merge(GLTextureOutputRenderer source, String position, int width, int height,
                                    int zOrder, int topOffset) {
        Layer layer = getLayer(source);
        if (layer == null) {
            layer = new Layer(source);
        }
        mLayers.remove(layer);
        layer.position = position;
        layer.width = width;
        layer.height = height;
        layer.zOrder = zOrder;
        layer.topOffset = topOffset;
        int index = 0;
        while (index < mLayers.size() && mLayers.get(index).zOrder <= zOrder) {
            index++;
        }
        mLayers.add(index, layer);
        source.addTarget(this);
        return layer;
    }

    public synchronized void remove(GLTextureOutputRenderer source) {
        Layer layer = getLayer(source);
        if (layer != null) {
            source.removeTarget(this);
            mLayers.remove(layer);
        }
    }

    public Layer getLayer(GLTextureOutputRenderer source) {
        for (Layer layer : mLayers) {
            if (layer.source == source) {
                return layer;
            }
        }
        return null;
    }

    /**
     * The layers in the order they are drawn.
     */
    public List<Layer> getLayers() {
        return mLayers;
    }

    public void setBackground(Bitmap background) {
        mBackground = background;
    }

    public Bitmap getBackground() {
        return mBackground;
    }

    /**
     * The texture of the merged picture (its output).
     */
    int getTexture() {
        return texture_out;
    }

    @Override
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        Layer layer = getLayer(source);
        if (layer != null) {
            layer.texture = texture;
        } else {
            super.newTextureReady(texture, source, newData);
        }
    }

    @Override
    protected void drawFrame() {
        for (Layer layer : mLayers) {
            if (layer.texture != 0) {
                layer.drawnFrames++;
            }
        }
    }
}
