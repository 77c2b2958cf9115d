/*
 * Robolectric tests of still-image, screen-capture and empty inputs of a register. Each test
 * starts a register with link-mic parameters, registers an input and watches frames and pushes
 * through Watch and Loopers.run. Images come from a bitmap built in code, a drawable resource or a
 * PNG written to a temporary folder. Screen capture runs over a MediaProjection built on a proxy
 * IMediaProjection, so no system service is needed. Several tests also check that unregistering an
 * input, or pausing its rendering, stops the counts from growing.
 */
package com.dorviria.input;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.view.SurfaceHolder;

import com.dorviria.Loopers;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.momoInterface.input.IEmptyInputPipline;
import com.dorviria.pub.momoInterface.input.IImageInputPipline;
import com.dorviria.pub.momoInterface.input.IScreenInputPipline;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J10, J13, J14, J16, J17: the screen, a still image and the empty input as inputs of the
 * register; rendering an input to an output; unregistering inputs.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageScreenEmptyInputJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private MomoPipelineModuleRegister register;

    @Before
    public void setUp() {
        // As on a device: a file that cannot be decoded gives no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        register.setParameters(new LinkMicParameters());
        register.startRegister();
    }

    @After
    public void tearDown() {
        register.stopRegister();
    }

    @Test
    public void anImageIsPushedAtTheRenderRateWithItsSize() throws Exception {
        Watch.Room room = new Watch.Room(3001);
        Watch.Frames frames = new Watch.Frames();
        IImageInputPipline img = register.registerImageInput(activity);
        img.resumeRenderingEx(frames);
        room.push(register);
        Loopers.run(500);
        // Before an image is set, the input renders nothing and the push gets nothing.
        assertEquals(0, frames.get());
        assertEquals(0, room.count());

        img.setImage(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        Loopers.run(1000);
        assertEquals(64, img.getImageWidth());
        assertEquals(48, img.getImageHeight());
        assertEquals(64, frames.lastWidth);
        assertEquals(48, frames.lastHeight);
        // At least 19 frames in one simulated second, which allows for a frame lost at startup.
        assertTrue("frames " + frames.get(), frames.get() >= 19);
        assertTrue("pushed " + room.count(), room.count() >= 10);

        // The resource is decoded separately, so the expected size does not depend on the screen
        // density.
        Bitmap star = BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.star_on);
        img.setImage(android.R.drawable.star_on);
        assertEquals(star.getWidth(), img.getImageWidth());
        assertEquals(star.getHeight(), img.getImageHeight());

        File png = folder.newFile("picture.png");
        FileOutputStream out = new FileOutputStream(png);
        // The 30x20 PNG is written and the stream closed before setImage reads the file by its
        // path.
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        img.setImage(png.getPath());
        assertEquals(30, img.getImageWidth());
        assertEquals(20, img.getImageHeight());

        // One frame a second after changeFps().
        img.changeFps();
        Loopers.run(100);
        int before = frames.get();
        // At one frame a second, 2000 ms add 2 frames, and the delta of 1 allows for where the
        // tick falls. The 100 ms run before the baseline lets the new rate take effect.
        Loopers.run(2000);
        assertEquals(before + 2, frames.get(), 1);

        register.unregisterInput(img);
        Loopers.run(200);
        int pushed = room.count();
        Loopers.run(1000);
        assertEquals(pushed, room.count());
        room.leave();
    }

    @Test
    public void anImagePathThatCannotBeDecodedLeavesNoPicture() {
        Watch.Frames frames = new Watch.Frames();
        IImageInputPipline img = register.registerImageInput(activity);
        img.resumeRenderingEx(frames);
        img.setImage(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        Loopers.run(300);
        assertTrue(frames.get() > 0);

        // A failed decode sets the size to 0x0 and stops rendering, so the earlier bitmap is no
        // longer shown.
        img.setImage(new File(folder.getRoot(), "missing.png").getPath());
        assertEquals(0, img.getImageWidth());
        assertEquals(0, img.getImageHeight());
        int shown = frames.get();
        Loopers.run(500);
        assertEquals(shown, frames.get());
    }

    @Test
    public void anOutputIsRenderedPausedAndResumed() {
        IImageInputPipline img = register.registerImageInput(activity);
        img.setImage(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        Loopers.run(100);
        final List<String> sizes = new ArrayList<>();
        // The proxy records only setFixedSize calls as "WxH" strings and returns null for every
        // method.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("setFixedSize")) {
                            sizes.add(args[0] + "x" + args[1]);
                        }
                        return null;
                    }
                });
        img.setIsChangeFixSize(true);
        img.startRenderer(holder);
        // With fixed-size changes turned on, startRenderer sets the holder to the image's 64x48
        // exactly once.
        assertEquals("[64x48]", sizes.toString());

        Watch.Frames frames = new Watch.Frames();
        img.resumeRenderingEx(frames);
        Loopers.run(500);
        assertTrue(frames.get() >= 9);
        img.pauseRendering();
        int shown = frames.get();
        Loopers.run(500);
        assertEquals(shown, frames.get());
        // Resuming with null keeps feeding the watcher given earlier, so the same counter grows
        // again.
        img.resumeRendering(null);
        Loopers.run(500);
        assertTrue(frames.get() >= shown + 9);
    }

    @Test
    public void theScreenIsPushedOnceRecordingAtTheCaptureSize() {
        // The projection wraps the proxy below and the activity's display manager.
        MediaProjection projection = new MediaProjection(activity, projectionImpl(),
                (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE));
        // Android 14 and later ask the app for a callback before the capture starts.
        projection.registerCallback(new MediaProjection.Callback() {
        }, null);
        Watch.Room room = new Watch.Room(3002);
        Watch.Frames frames = new Watch.Frames();
        IScreenInputPipline screen = register.registerScreenInput();
        screen.resumeRenderingEx(frames);
        room.push(register);
        Loopers.run(500);
        // Nothing is rendered until startScreenRecord receives a projection.
        assertEquals(0, frames.get());

        screen.startScreenRecord(projection);
        Loopers.run(1000);
        assertTrue("frames " + frames.get(), frames.get() >= 19);
        assertTrue("pushed " + room.count(), room.count() >= 10);
        GLTextureOutputRenderer capture = (GLTextureOutputRenderer) screen.getSourceInput();
        // The capture starts at 720x1280 in portrait, and a turn to landscape swaps it to 1280x720
        // at once, before any loop runs.
        assertEquals(720, capture.getWidth());
        assertEquals(1280, capture.getHeight());

        screen.updateScreenOrientation(Configuration.ORIENTATION_LANDSCAPE, projection);
        assertEquals(1280, capture.getWidth());
        assertEquals(720, capture.getHeight());
        int shown = frames.get();
        Loopers.run(500);
        assertTrue(frames.get() >= shown + 9);

        register.unregisterInput(screen);
        Loopers.run(200);
        int pushed = room.count();
        Loopers.run(1000);
        assertEquals(pushed, room.count());
        room.leave();
    }

    @Test
    public void anEmptyInputFeedsAPushUntilItIsUnregistered() {
        Watch.Room room = new Watch.Room(3003);
        IEmptyInputPipline empty = register.registerEmptyInput();
        room.push(register);
        Loopers.run(1000);
        assertTrue("pushed " + room.count(), room.count() >= 10);

        // Unregistering the only input stops the push after the 200 ms that let frames in flight
        // arrive.
        register.unregisterInput(empty);
        Loopers.run(200);
        int pushed = room.count();
        Loopers.run(1000);
        assertEquals(pushed, room.count());
        room.leave();
    }

    @Test
    public void whenTheMainInputGoesThePushesStartedLaterTakeTheNextOne() {
        Watch.Room room = new Watch.Room(3004);
        IImageInputPipline first = register.registerImageInput(activity);
        first.setImage(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        IImageInputPipline second = register.registerImageInput(activity);
        second.setImage(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));

        // The first image input is removed before the push starts, so the push can only be fed by
        // the second input.
        register.unregisterInput(first);
        room.push(register);
        Loopers.run(1000);

        assertTrue("pushed " + room.count(), room.count() >= 10);
        room.leave();
    }

    /**
     * Answers every boolean method with true and applyVirtualDisplayFlags with its first argument
     * unchanged. It answers int methods with 0 and all other methods with null, which is enough
     * for MediaProjection to build a virtual display.
     */
    private static IMediaProjection projectionImpl() {
        return (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        Class<?> r = m.getReturnType();
                        if (r == boolean.class) {
                            return Boolean.TRUE;
                        }
                        if (m.getName().equals("applyVirtualDisplayFlags")) {
                            return args[0];
                        }
                        return r == int.class ? 0 : null;
                    }
                });
    }
}
