/*
 * Drives the merge pipeline through the module register under Robolectric and checks the render
 * graph: merged inputs become layers of one MergeManagerFilter that the main input also feeds.
 * Each test starts from setUp's register with fixed link-mic ids and registers image inputs, the
 * first one named main. It then calls the register's merge, background, destroy or EGL methods and
 * asserts on layers, texture ids, pushed frames or listener calls. The static helpers
 * mergeFilterFedBy and layerOf find the filter and an input's layer, and SizeJobsTest reuses them.
 */
package com.dorviria.merge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.EGLContext;

import com.dorviria.Loopers;
import com.dorviria.RoomViewer;
import com.dorviria.pipline.MergeManagerFilter;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.implement.pusher.BasePusherPipline;
import com.dorviria.pub.momoInterface.input.IImageInputPipline;
import com.dorviria.pub.momoInterface.input.IInputPipline;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IMomoPusherPipeline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;
import project.android.imageprocessing.output.GLTextureInputRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * J20 merging inputs into the pushed picture, J24 the merge background, J25 filters destroyed on
 * the GL thread, J3 the EGL-created callback.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeJobsTest {

    private Activity activity;
    private MomoPipelineModuleRegister register;

    /**
     * Each test gets a fresh activity and register. The same id goes into mMid and
     * mWeilaSessionId, and RoomViewer below is built from 9000 + that id and the id itself, so
     * these must change together.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        LinkMicParameters params = new LinkMicParameters();
        params.mMid = 2101;
        params.mWeilaSessionId = 2101;
        register.setParameters(params);
    }

    /**
     * Registers a new image input on the shared register and gives it a blank ARGB_8888 bitmap of
     * width by height as its picture.
     */
    private IImageInputPipline image(int width, int height) {
        IImageInputPipline input = register.registerImageInput(activity);
        input.setImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        return input;
    }

    /**
     * The merge filter the input's render feeds, or null.
     */
    static MergeManagerFilter mergeFilterFedBy(IInputPipline input) {
        // Walks two levels of targets. The input's source output feeds renders, and for each
        // MomoSurfaceRender among them, the first MergeManagerFilter among its own targets is
        // returned. The cast assumes the source input is a GLTextureOutputRenderer.
        for (GLTextureInputRenderer render : ((GLTextureOutputRenderer) input.getSourceInput()).getTargets()) {
            if (render instanceof MomoSurfaceRender) {
                for (GLTextureInputRenderer target : ((MomoSurfaceRender) render).getTargets()) {
                    if (target instanceof MergeManagerFilter) {
                        return (MergeManagerFilter) target;
                    }
                }
            }
        }
        // Null means no render of the input feeds a merge; the removal test relies on this to show
        // a removed guest is unhooked.
        return null;
    }

    /**
     * Matches a layer by comparing its MomoSurfaceRender's input with the input's source by
     * identity, so every layer's source must be a MomoSurfaceRender or the cast throws. Returns
     * null when the input has no layer, as for the main input.
     */
    static MergeManagerFilter.Layer layerOf(MergeManagerFilter filter, IInputPipline input) {
        for (MergeManagerFilter.Layer layer : filter.getLayers()) {
            if (((MomoSurfaceRender) layer.source).getInput() == input.getSourceInput()) {
                return layer;
            }
        }
        return null;
    }

    @Test
    public void aSecondInputIsMergedIntoThePushedPictureUntilRemoved() {
        register.startConfRegister();
        IImageInputPipline main = image(64, 48);
        IImageInputPipline guest = image(32, 32);
        ILinkMicPusherPipeline pusher = register.registerLinkMicPusher(MomoPipelineModuleRegister.LinkType.WEILALINK);
        pusher.setRole(1);
        pusher.startRecord();
        RoomViewer viewer = new RoomViewer(9000 + 2101, 2101);
        List<String> frames = viewer.frames;

        // The merge arguments land on the layer as position, width, height, zOrder and topOffset,
        // in that order, as the asserts below read them.
        register.mergeInput(guest, "right_top", 120, 160, 2, 10);
        Loopers.run(1000);

        MergeManagerFilter merge = mergeFilterFedBy(main);
        assertNotNull(merge);
        assertSame(merge, mergeFilterFedBy(guest));
        MergeManagerFilter.Layer layer = layerOf(merge, guest);
        assertEquals("right_top", layer.position);
        assertEquals(120f, layer.width, 0f);
        assertEquals(160f, layer.height, 0f);
        assertEquals(2, layer.zOrder);
        assertEquals(10, layer.topOffset);
        // Requiring at least five drawn and five pushed frames shows the merged picture keeps
        // flowing after the run, not just that the layer was set up.
        long drawn = layer.getDrawnFrames();
        assertTrue("drawn " + drawn, drawn >= 5);
        assertTrue("pushed " + frames.size(), frames.size() >= 5);

        // The ten-argument form sets ratio, centre, size, scale, degree and the two crop offsets,
        // with 8 landing in cropOffsetY. The asserts read the layer object fetched earlier, so
        // setMergePosition changes that layer in place.
        register.setMergePosition(guest, "9:16", 0.75f, 0.25f, 0.3f, 0.2f, 1.5f, 90, 4, 8);
        assertEquals("9:16", layer.ratio);
        assertEquals(0.75f, layer.centerX, 0f);
        assertEquals(0.25f, layer.centerY, 0f);
        assertEquals(0.3f, layer.width, 0f);
        assertEquals(1.5f, layer.scale, 0f);
        assertEquals(90, layer.degree);
        assertEquals(8, layer.cropOffsetY);

        register.removeMerge(guest);
        // Counts are taken right after removeMerge. After the run, the old layer must show no new
        // drawn frames while the viewer still gets new ones, so removal stops the layer but not
        // the push.
        long drawnAtRemove = layer.getDrawnFrames();
        int pushedAtRemove = frames.size();
        Loopers.run(1000);
        assertNull(mergeFilterFedBy(guest));
        assertTrue(merge.getLayers().isEmpty());
        assertEquals(drawnAtRemove, layer.getDrawnFrames());
        assertTrue(frames.size() > pushedAtRemove);

        viewer.leave();
        register.stopRegister();
        Loopers.run(600);
    }

    /**
     * Reads a private int field by reflection. getDeclaredField looks only at type itself, so type
     * must be the declaring class, such as GLTextureOutputRenderer for texture_out, not the
     * object's runtime class.
     */
    private static int texture(Class<?> type, String name, Object of) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(of);
    }

    /**
     * The plain push and the link-mic push are handed the merged picture (the main one with the
     * guests' layers over the background), not the main render's own.
     */
    @Test
    public void thePushesAreHandedTheMergedPicture() throws Exception {
        // The plain pusher gets no streamer output, so it pushes to this parameters path.
        register.getParameters().mRtmpPath = "rtmp://ingest.local/live/job20";
        register.startConfRegister();
        IImageInputPipline main = image(64, 48);
        register.mergeInput(image(32, 32), "right_top", 120, 160, 2, 10);
        register.mergeInput(image(16, 16), "left");
        IMomoPusherPipeline plain = register.registerMomoPusher();
        plain.startRecord();
        ILinkMicPusherPipeline link = register.registerLinkMicPusher(MomoPipelineModuleRegister.LinkType.WEILALINK);
        link.setRole(1);
        link.startRecord();
        Loopers.run(500);

        // Equal texture ids mean both codecs take the merge filter's output texture as their
        // input, that is, the picture with both guest layers over the background.
        int merged = texture(GLTextureOutputRenderer.class, "texture_out", mergeFilterFedBy(main));
        assertEquals(merged, texture(BasicFilter.class, "texture_in", ((BasePusherPipline) plain).getCodec()));
        assertEquals(merged, texture(BasicFilter.class, "texture_in", ((BasePusherPipline) link).getCodec()));
        register.stopRegister();
        Loopers.run(600);
    }

    /**
     * Layers are drawn lowest zOrder first, equal ones in merge order; the short forms merge at
     * the input's own size at zOrder 0 and move without a crop; the main input is the picture
     * itself; an input not merged has no layer to move; an unregistered input leaves the merge.
     */
    @Test
    public void mergeOrderAndRules() {
        register.startRegister();
        IImageInputPipline main = image(64, 48);
        IImageInputPipline a = image(16, 16);
        IImageInputPipline b = image(16, 16);
        IImageInputPipline c = image(16, 16);
        MergeManagerFilter merge = mergeFilterFedBy(main);

        // Merging main into itself adds no layer, and moving it with setMergePosition has no layer
        // to change, which the null layerOf check confirms.
        register.mergeInput(main, "full");
        // With a at zOrder 3 and b and c in the short form at zOrder 0, the expected draw order is
        // b, c (equal zOrder, kept in merge order), then a.
        register.mergeInput(a, "top", 10, 10, 3, 0);
        register.mergeInput(b, "left");
        register.mergeInput(c, "right");
        register.setMergePosition(main, "1:1", 0.5f, 0.5f, 1, 1, 1, 0);
        assertNull(layerOf(merge, main));
        assertEquals(3, merge.getLayers().size());
        assertSame(layerOf(merge, b), merge.getLayers().get(0));
        assertSame(layerOf(merge, c), merge.getLayers().get(1));
        assertSame(layerOf(merge, a), merge.getLayers().get(2));
        // A short-form layer keeps width 0, standing for the input's own size.
        assertEquals(0f, layerOf(merge, b).width, 0f);

        // Merging b again does not add a second layer: the count stays 3, and b, now zOrder 5,
        // moves after a to the end.
        register.mergeInput(b, "bottom", 20, 20, 5, 0);
        assertSame(layerOf(merge, b), merge.getLayers().get(2));
        assertEquals("bottom", layerOf(merge, b).position);
        assertEquals(3, merge.getLayers().size());

        // The ten-argument call sets cropOffsetX to 5, and the eight-argument call right after
        // brings it back to 0, so the short form clears the crop.
        register.setMergePosition(c, "4:3", 0.1f, 0.2f, 0.3f, 0.4f, 2, 180, 5, 6);
        register.setMergePosition(c, "4:3", 0.1f, 0.2f, 0.3f, 0.4f, 2, 180);
        assertEquals(0, layerOf(merge, c).cropOffsetX);
        assertEquals(180, layerOf(merge, c).degree);

        // Unregistering a merged input drops its layer without any removeMerge call.
        register.unregisterInput(a);
        assertEquals(2, merge.getLayers().size());
        assertNull(layerOf(merge, a));
        register.stopRegister();
    }

    @Test
    public void theBackgroundImageOfTheMergeComesFromTheFile() throws Exception {
        register.startRegister();
        IImageInputPipline main = image(64, 48);
        // A 90x160 PNG written with ImageIO is decoded into the merge's background bitmap, whose
        // size the asserts check.
        File png = File.createTempFile("background", ".png");
        ImageIO.write(new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB), "png", png);

        register.changeBgWindowInput(png.getAbsolutePath());
        MergeManagerFilter merge = mergeFilterFedBy(main);
        assertEquals(90, merge.getBackground().getWidth());
        assertEquals(160, merge.getBackground().getHeight());

        // As on a device, a file that is not an image decodes to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The missing file decodes to nothing, and the background keeps the earlier 90x160 image
        // rather than being cleared.
        register.changeBgWindowInput(new File(png.getParentFile(), "missing-bg.png").getAbsolutePath());
        assertEquals(90, merge.getBackground().getWidth());
        register.stopRegister();
    }

    @Test
    public void filtersToDestroyAreDestroyedOnTheRenderThreadAtStop() throws Exception {
        final CountDownLatch destroyed = new CountDownLatch(1);
        final List<String> threads = new ArrayList<>();
        // destroy only records the calling thread's name and counts down, so the test can see when
        // and on which thread it ran.
        BasicFilter beauty = new BasicFilter() {
            @Override
            public void destroy() {
                threads.add(Thread.currentThread().getName());
                destroyed.countDown();
            }
        };
        register.startRegister();
        image(64, 48);
        register.addFilterToDestroy(beauty, "beauty");
        Loopers.run(200);
        // While the pipeline runs nothing is destroyed; the filter waits for the stop.
        assertTrue(threads.isEmpty());

        register.stopRegister();
        // The latch lets destroy complete on another thread after stopRegister returns, waiting up
        // to five seconds. The single thread name proves it ran once, on MomoProcessingPipeline.
        assertTrue(destroyed.await(5, TimeUnit.SECONDS));
        assertEquals("[MomoProcessingPipeline]", threads.toString());
    }

    @Test
    public void eglCreatedIsToldOnceForEachPipeline() {
        final List<String> told = new ArrayList<>();
        register.setEglCreateListener(new MomoProcessingPipeline.EglCreateListener() {
            @Override
            public void onEglCreated(EGLContext eglContext) {
                // A null context is recorded as "null", so the first assert only passes for
                // exactly one call, with a non-null context, on the MomoProcessingPipeline thread.
                told.add(eglContext != null ? Thread.currentThread().getName() : "null");
            }
        });
        register.startRegister();
        Loopers.run(200);
        assertEquals("[MomoProcessingPipeline]", told.toString());

        register.stopRegister();
        register.startRegister();
        Loopers.run(200);
        // Restarting after a stop must add exactly one more call, so the listener persists across
        // restarts and fires once per start.
        assertEquals(2, told.size());
        register.stopRegister();
    }
}
