/*
 * Robolectric tests of the register's camera input. Each test fakes a front and a back camera,
 * starts a register with link-mic parameters and registers a camera input. It then checks what
 * reaches frame watchers and a push through Watch and Loopers.run, which advances simulated time.
 * Most checks read a frame or push count, run the loopers again, and compare the new count with
 * the old one after an action such as unregistering, pausing, switching or removing a filter. The
 * camera's own state is read back through Robolectric's ShadowCamera.
 */
package com.dorviria.input;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;

import com.core.glcore.config.MRConfig;
import com.core.glcore.config.Size;
import com.dorviria.Loopers;
import com.dorviria.pipline.input.CameraNV21PreviewInput;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.momoInterface.input.ICameraInputPipline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7 – J9: the camera as an input of the register, its controls and its filters. The device has a
 * back camera (id 0, mounted at 90°) and a front camera (id 1, mounted at 270°); their preview
 * sizes are Robolectric's 320x240 and 640x480.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraInputJobTest {

    private Activity activity;
    private MomoPipelineModuleRegister register;
    /**
     * Shared by the input calls of one test. JUnit builds a new instance for each test, so the
     * 720x1280 visual size set in setUp never carries over from another test.
     */
    private final MRConfig config = new MRConfig();

    @Before
    public void setUp() {
        // ShadowCamera keeps its camera list in static state, so it is cleared first; otherwise
        // cameras from an earlier test would stay alongside ids 0 and 1.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        config.setVisualSize(new Size(720, 1280));

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        register.setParameters(new LinkMicParameters());
        // Parameters are set before the register starts, and every test registers its inputs only
        // after this point.
        register.startRegister();
    }

    @After
    public void tearDown() {
        // Runs after each test, including failed ones, so a started register does not outlive its
        // test.
        register.stopRegister();
    }

    @Test
    public void aCameraPreviewsAndIsPushedUntilItIsUnregistered() {
        Watch.Room room = new Watch.Room(2001);
        Watch.Frames preview = new Watch.Frames();
        // Registered with an activity and no filter, the input opens the front camera, as the
        // asserts below show.
        ICameraInputPipline cam = register.registerCameraInput(config, null, activity);
        cam.resumeRenderingEx(preview);
        room.push(register);
        Loopers.run(1000);

        // The front camera previews 640x480, turned upright (mounted at 270°, display at 0°).
        assertTrue(cam.isFrontCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front-camera turn is computed as (360 - (270 + 0) % 360) % 360 = 90, where 270 is
        // the mounting angle and 0 the display rotation.
        assertEquals(90, shadowOf(cam.getCamera()).getDisplayOrientation());
        // The lower bounds on frames and pushes leave room below the full rate for frames lost
        // while the pipeline starts.
        assertTrue(preview.get() >= 18);
        // The 640x480 preview is turned by 90°, so width and height swap to 480 wide and 640 high.
        assertEquals(480, preview.lastWidth);
        assertEquals(640, preview.lastHeight);
        assertTrue("pushed " + room.count(), room.count() >= 10);

        // The camera is kept before unregistering because getCamera returns null afterwards, and
        // the release check needs the old object.
        Camera camera = cam.getCamera();
        register.unregisterInput(cam);
        // The first 200 ms let frames already in flight arrive, so the baseline is taken only once
        // the push has drained; a further second must then add nothing.
        Loopers.run(200);
        int pushed = room.count();
        Loopers.run(1000);
        assertEquals(pushed, room.count());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(cam.getCamera());
        room.leave();
    }

    /** A camera another app holds: opening it fails as Android's Camera.open does then. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Applied only to the test annotated with this shadow. It replaces the static Camera.open,
         * so each open attempt throws as on a device whose camera service refuses.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    // J7: a camera whose preview does not start is reported by checkError, whichever way it is
    // registered.
    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraThatCannotBeOpenedIsReportedByCheckError() {
        // Both register overloads, the one taking an activity and the one taking a degree, must
        // report a non-zero error code rather than throw.
        assertTrue(register.registerCameraInput(config, null, activity).checkError() != 0);
        assertTrue(register.registerCameraInput(config, null, 90).checkError() != 0);
    }

    /**
     * J21: the camera's picture takes each cut size given instead of its 480x640 preview size.
     */
    @Test
    public void theCameraPictureTakesTheCutSize() {
        ICameraInputPipline cam = register.registerCameraInput(config, null, activity);
        GLTextureOutputRenderer picture = (GLTextureOutputRenderer) cam.getSourceInput();
        // The cut sizes are smaller than the preview. Loopers.run gives the pipeline time to apply
        // each one before the renderer's size is read, and the second call replaces the first.
        register.setCameraCutSize(240, 320);
        Loopers.run(200);
        assertEquals("240x320", picture.getWidth() + "x" + picture.getHeight());
        register.setCameraCutSize(200, 300);
        Loopers.run(200);
        assertEquals("200x300", picture.getWidth() + "x" + picture.getHeight());
    }

    @Test
    public void aCameraRegisteredWithADegreeTurnsThePreviewByIt() {
        ICameraInputPipline cam = register.registerCameraInput(config, null, 90);
        // With a given degree of 90, the front camera turns by (360 - (270 + 90) % 360) % 360 = 0.
        assertEquals(0, shadowOf(cam.getCamera()).getDisplayOrientation());

        // A switch turns by 0°: the back camera is mounted at 90°.
        cam.switchCamera(config);
        assertFalse(cam.isFrontCamera());
        assertEquals(90, shadowOf(cam.getCamera()).getDisplayOrientation());
    }

    @Test
    public void theControlsAnswerWhatTheCameraReports() {
        ICameraInputPipline cam = register.registerCameraInput(config, null, activity);
        // The test reads and writes through this one Parameters object, and its asserts rely on
        // the input's changes showing up in it.
        Camera.Parameters params = cam.getCamera().getParameters();

        // Robolectric's camera: exposure -6..6, flash auto/on/off (no torch), no zoom.
        assertEquals(-6, cam.getMinExposureCompensation());
        assertEquals(6, cam.getMaxExposureCompensation());
        // A request of 9 lies above the reported maximum, so it is clamped to 6.
        cam.setExposureCompensation(9);
        assertEquals(6, params.getExposureCompensation());
        // Flash counts as supported only when torch is among the reported flash modes.
        assertFalse(cam.isSupportFlashMode());
        assertEquals(0, cam.getMaxZoomLevel());

        // Overwriting the raw parameter strings adds torch, zoom up to 30 and video stabilization,
        // and the input then answers from these new values.
        params.set("flash-mode-values", "off,torch");
        params.set("zoom-supported", "true");
        params.set("max-zoom", "30");
        params.set("video-stabilization-supported", "true");
        assertTrue(cam.isSupportFlashMode());
        cam.openTorch();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        cam.closeTorch();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
        assertEquals(30, cam.getMaxZoomLevel());
        cam.setZoomLevel(12);
        assertEquals(12, cam.getCurrentZoomLevel());
        // A zoom level of 99 is above the maximum of 30, so it is clamped.
        cam.setZoomLevel(99);
        assertEquals(30, cam.getCurrentZoomLevel());
        cam.setVideoStabilization(true);
        assertTrue(params.getVideoStabilization());

        // Focus on the touched point: (300, 200) of a 400x800 view is (500, -500) of the camera.
        final boolean[] focused = new boolean[1];
        // Touch coordinates map to the camera's -1000..1000 space: x = 300 / 400 * 2000 - 1000 =
        // 500 and y = 200 / 800 * 2000 - 1000 = -500.
        cam.focusOnTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0), 400, 800,
                new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        focused[0] = success;
                    }
                });
        // The focus area spans 100 on each side of (500, -500), giving left 400, top -600, right
        // 600 and bottom -400.
        assertEquals(new Rect(400, -600, 600, -400), params.getFocusAreas().get(0).rect);
        // The shadow only records the callback passed to autoFocus, so the test fires it by hand.
        shadowOf(cam.getCamera()).invokeAutoFocusCallback(true, cam.getCamera());
        assertTrue(focused[0]);

        // The raw NV21 frames of the preview, with its size.
        final int[] raw = new int[3];
        cam.setCameraRawDataListener(new CameraNV21PreviewInput.CameraRawDataListener() {
            @Override
            public void onCameraRawData(byte[] data, int width, int height) {
                raw[0] = data.length;
                raw[1] = width;
                raw[2] = height;
            }
        });
        // NV21 uses 12 bits per pixel, so 640 * 480 * 3 / 2 = 460800 bytes. The listener gets the
        // preview's own unturned size.
        shadowOf(cam.getCamera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(640 * 480 * 3 / 2, raw[0]);
        assertEquals(640, raw[1]);
        assertEquals(480, raw[2]);

        // Released, nothing answers; resumed, the same camera is opened again.
        cam.releaseCamera();
        assertNull(cam.getCamera());
        assertEquals(0, cam.getCurrentZoomLevel());
        cam.resumePreview();
        assertTrue(cam.isFrontCamera());
        assertTrue(shadowOf(cam.getCamera()).isPreviewing());

        register.unregisterInput(cam);
        // Once unregistered, the input answers -1 and false instead of reading the camera.
        assertEquals(-1, cam.getMaxExposureCompensation());
        assertFalse(cam.isFrontCamera());
    }

    @Test
    public void switchingPausingAndResettingKeepThePushFed() {
        Watch.Room room = new Watch.Room(2002);
        ICameraInputPipline cam = register.registerCameraInput(config, null, activity);
        room.push(register);
        Loopers.run(500);

        // Switching from the front camera opens id 0, and the push keeps growing across the
        // switch.
        cam.switchCamera(activity, config);
        assertFalse(cam.isFrontCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        int pushed = room.count();
        Loopers.run(500);
        assertTrue(room.count() > pushed);

        // A pause stops the push from growing; the 200 ms before the baseline let frames in flight
        // arrive.
        cam.pausePreview();
        Loopers.run(200);
        pushed = room.count();
        Loopers.run(500);
        assertEquals(pushed, room.count());
        cam.resumePreview();
        Loopers.run(500);
        assertTrue(room.count() > pushed);

        // A reset takes the new visual size and opens the same camera again.
        MRConfig small = new MRConfig();
        small.setVisualSize(new Size(240, 320));
        cam.resetCamera(small);
        assertEquals(240, register.getParameters().visualWidth);
        // For a 240x320 visual size the input picks Robolectric's 320x240 preview, which matches
        // once turned upright.
        assertEquals(320, cam.getCamera().getParameters().getPreviewSize().width);
        assertFalse(cam.isFrontCamera());
        pushed = room.count();
        Loopers.run(500);
        assertTrue(room.count() > pushed);
        room.leave();
    }

    @Test
    public void theBeautyFiltersGetTheCameraFramesOnTheirWayToThePush() {
        Watch.Room room = new Watch.Room(2003);
        Watch.Frames connect = new Watch.Frames();
        Watch.Frames select = new Watch.Frames();
        // The filter given at registration and the one set later through setSelectFilter both
        // receive frames before the push. The face and body settings are applied while frames
        // flow.
        ICameraInputPipline cam = register.registerCameraInput(config, connect, activity);
        cam.setSelectFilter(select);
        cam.setDoFaceDetect(true);
        cam.setFaceEyeScale(0.3f);
        cam.setFaceThinScale(0.2f);
        cam.setBodyDetectModelPath(true, "/models/body");
        room.push(register);
        Loopers.run(1000);

        assertTrue(connect.get() >= 18);
        assertTrue(select.get() >= 18);
        assertTrue("pushed " + room.count(), room.count() >= 10);

        // Without the select filter the frames still reach the push.
        cam.setSelectFilter(null);
        int selected = select.get();
        int pushed = room.count();
        Loopers.run(500);
        assertEquals(selected, select.get());
        assertTrue(room.count() > pushed);
        room.leave();
    }
}
