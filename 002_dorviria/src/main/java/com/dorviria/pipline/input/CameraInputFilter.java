/*
 * Drives an android.hardware.Camera as a pipeline source and passes its preview texture on,
 * through the connect filter when there is one. The synchronized lifecycle methods (start, pause,
 * resume, switch, reset, release) share the camera handle, its id and facing, the display degree
 * and config, and the previewing and paused flags; onDrawFrame reads those flags without the lock
 * to decide whether a frame goes on. openCamera must succeed before startCameraPreview, which
 * sizes the preview, picks an fps range, sizes the render by the display orientation and installs
 * the callback that keeps the latest NV21 frame. The camera controls read fresh Camera.Parameters
 * and write them back through apply, which does nothing when no camera is open.
 */
package com.dorviria.pipline.input;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.Surface;

import com.core.glcore.config.MRConfig;
import com.core.glcore.config.Size;
import com.core.glcore.cv.CVConfig;
import com.immomo.baseutil.MediaStatisticModel;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.input.ICameraInput;
import com.dorviria.pipline.MomoInterface.input.ICameraInputExt;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.facefeature.FaceFeatureCallback;
import com.dorviria.pipline.facefeature.FeatureParams;
import com.dorviria.pipline.logger.PipelineLog;

import java.util.Collections;
import java.util.List;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;
import project.android.imageprocessing.output.GLTextureInputRenderer;

/**
 * The camera (android.hardware.Camera) as a source of the pipeline. startPreview opens the front
 * camera (the first one when there is no front camera), sets the preview size nearest the visual
 * size and starts the preview into its texture; while the camera previews and is not paused,
 * every frame pulled from it goes on, through the connect filter when one was given. The raw NV21
 * preview frames go to the raw-data listener. The camera controls act on the open camera and
 * answer from its parameters. There is no face detection here: the face and detection settings
 * change nothing, and no face feature is captured.
 */
public class CameraInputFilter extends GLTextureOutputRenderer implements ICameraInputExt {
    private static final String TAG = "CameraInputFilter";

    /**
     * Shared with the rest of the pipeline; updateVisualSize writes the new visual size back into
     * it, so other holders of this object see it.
     */
    protected MRRecordParameters mParameters;
    /**
     * When set, it is the only direct target of this renderer and every other target is chained
     * after it.
     */
    protected BasicFilter mConnectFilter;
    private Camera mCamera;
    /**
     * -1 until a camera opens; resumePreview and resetCamera reopen by this id, and openCamera(-1)
     * picks the front camera.
     */
    private int mCameraId = -1;
    private boolean mFront;
    /**
     * Display rotation in degrees; may be negative or above 360, displayOrientation normalises it.
     */
    private int mDegree;
    private MRConfig mConfig;
    /**
     * Both flags are volatile because onDrawFrame reads them on the render thread without taking
     * this object's lock.
     */
    private volatile boolean mPreviewing;
    private volatile boolean mPaused;
    /**
     * Wanted frames per second; 0 or less leaves the camera's fps range as it is.
     */
    private int mFps;
    /**
     * Preview size as the camera reports it after setParameters; used to size the render and to
     * tag each NV21 frame.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Made once on texture_out and kept across camera reopens, so the texture the pipeline reads
     * stays the same.
     */
    private SurfaceTexture mSurfaceTexture;
    private volatile CameraNV21PreviewInput.CameraRawDataListener mRawDataListener;
    /** The latest NV21 preview frame and its size, for getPreviewBitmap. */
    private volatile PreviewFrame mLastFrame;
    private CameraInputParameters mCameraInputParameters;

    public CameraInputFilter(MRRecordParameters parameters, MomoEventHandler.IMomoPostEvent postEvent,
                             BasicFilter connectFilter) {
        mParameters = parameters;
        mConnectFilter = connectFilter;
        // Without parameters mFps is 0, which turns applyFps off.
        mFps = parameters != null ? parameters.mRenderRate : 0;
        if (connectFilter != null) {
            // The connect filter is attached directly to this renderer, so frames reach it first.
            super.addTarget(connectFilter);
        }
    }

    /**
     * With a connect filter the targets take the frames from it.
     */
    @Override
    public void addTarget(GLTextureInputRenderer target) {
        // Adding the connect filter itself, or any target when there is no connect filter,
        // attaches directly; anything else is attached after the connect filter.
        if (mConnectFilter != null && target != mConnectFilter) {
            mConnectFilter.addTarget(target);
        } else {
            super.addTarget(target);
        }
    }

    @Override
    public void removeTarget(GLTextureInputRenderer target) {
        // Mirrors addTarget so a target is removed from the renderer it was attached to.
        if (mConnectFilter != null && target != mConnectFilter) {
            mConnectFilter.removeTarget(target);
        } else {
            super.removeTarget(target);
        }
    }

    /**
     * A frame goes on only while the camera previews.
     */
    @Override
    public void onDrawFrame() {
        // Skipping the draw means no frame goes downstream before the preview starts, while
        // paused, or after release.
        if (mCamera != null && mPreviewing && !mPaused) {
            super.onDrawFrame();
        }
    }

    @Override
    public boolean startPreview(Activity activity, MRConfig config) {
        int rotation = Surface.ROTATION_0;
        if (activity != null) {
            // getRotation gives a Surface.ROTATION_ constant from 0 to 3; times 90 it becomes
            // degrees, e.g. ROTATION_270 (3) gives 270.
            rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        }
        return startPreview(rotation * 90, config);
    }

    /**
     * The degree is the display rotation the preview is turned by.
     */
    @Override
    public synchronized boolean startPreview(int degree, MRConfig config) {
        mDegree = degree;
        mConfig = config;
        // An open camera is reused; startCameraPreview then re-applies size, fps, orientation and
        // callback to it.
        if (mCamera == null && !openCamera(-1)) {
            return false;
        }
        return startCameraPreview();
    }

    private boolean openCamera(int id) {
        int count = Camera.getNumberOfCameras();
        int cameraId = id;
        // With no id given, the first front-facing camera is chosen, else index 0; e.g. back at 0
        // and front at 1 gives 1.
        if (cameraId < 0) {
            cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
        }
        try {
            // Camera.open throws RuntimeException when the camera cannot be opened; it is caught
            // so the caller gets false with mCamera null.
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            PipelineLog.getInstance().e(TAG, "camera " + cameraId + " not opened: " + e);
            mCamera = null;
        }
        if (mCamera == null) {
            return false;
        }
        mCameraId = cameraId;
        mFront = false;
        // getCameraInfo is only called for an id below the camera count; otherwise mFront stays
        // false.
        if (cameraId < count) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            mFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        return true;
    }

    private int cameraOrientation() {
        // An id out of range, including -1 before any open, is treated as mounted at 0 degrees.
        if (mCameraId < 0 || mCameraId >= Camera.getNumberOfCameras()) {
            return 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        return info.orientation;
    }

    private boolean startCameraPreview() {
        Camera camera = mCamera;
        try {
            Camera.Parameters params = camera.getParameters();
            int wantWidth = mParameters != null ? mParameters.visualWidth : 0;
            int wantHeight = mParameters != null ? mParameters.visualHeight : 0;
            // The config's visual size wins over the parameters' one; with neither, 0x0 is wanted
            // and nearestSize picks the size with the smallest sides.
            if (mConfig != null && mConfig.getVisualSize() != null) {
                wantWidth = mConfig.getVisualSize().getWidth();
                wantHeight = mConfig.getVisualSize().getHeight();
            }
            Camera.Size best = nearestSize(params.getSupportedPreviewSizes(), wantWidth, wantHeight);
            // With no supported size list the camera keeps its current preview size.
            if (best != null) {
                params.setPreviewSize(best.width, best.height);
            }
            applyFps(params);
            camera.setParameters(params);
            // Read back after setParameters because the size actually in use is what frames and
            // the render must match; a null size falls back to the wanted one.
            Camera.Size size = camera.getParameters().getPreviewSize();
            mPreviewWidth = size != null ? size.width : wantWidth;
            mPreviewHeight = size != null ? size.height : wantHeight;
            int orientation = displayOrientation();
            camera.setDisplayOrientation(orientation);
            // At 90 or 270 degrees the picture is turned sideways, so width and height swap, e.g.
            // preview 1280x720 at 90 gives a 720x1280 render.
            if (orientation % 180 == 0) {
                setRenderSize(mPreviewWidth, mPreviewHeight);
            } else {
                setRenderSize(mPreviewHeight, mPreviewWidth);
            }
            if (mSurfaceTexture == null) {
                mSurfaceTexture = new SurfaceTexture(texture_out);
            }
            camera.setPreviewTexture(mSurfaceTexture);
            // Runs on the camera's callback thread; the frame is stored with the preview size of
            // that moment so getPreviewBitmap always decodes it at a matching size.
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (data != null) {
                        mLastFrame = new PreviewFrame(data, mPreviewWidth, mPreviewHeight);
                        MediaStatisticModel.getInstance().addCaptureFrame();
                    }
                    // Read once into a local so a concurrent setCameraRawDataListener(null) cannot
                    // null it between the check and the call.
                    CameraNV21PreviewInput.CameraRawDataListener listener = mRawDataListener;
                    if (listener != null && data != null) {
                        listener.onCameraRawData(data, mPreviewWidth, mPreviewHeight);
                    }
                }
            });
            camera.startPreview();
            mPreviewing = true;
            mPaused = false;
            return true;
        } catch (Exception e) {
            PipelineLog.getInstance().e(TAG, "preview not started: " + e);
            mPreviewing = false;
            return false;
        }
    }

    /**
     * Turn of the preview for the display rotation (degrees), as the camera is mounted.
     */
    private int displayOrientation() {
        // Front camera mounted at 270 with degree 0: (270+0)%360 = 270, then 360-270 = 90. Back
        // camera mounted at 90 with degree 90 gives 0. A degree of -90 normalises to 270.
        int mount = cameraOrientation();
        int degree = ((mDegree % 360) + 360) % 360;
        if (mFront) {
            return (360 - (mount + degree) % 360) % 360;
        }
        return (mount - degree + 360) % 360;
    }

    private static Camera.Size nearestSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // Sides are compared long to long and short to short, so a landscape size matches a
        // portrait want. Wanting 720x1280: 1280x720 scores 0, 1920x1080 scores 640+360 = 1000. On
        // a tie the earlier size stays, since the test is strict.
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        Camera.Size best = null;
        long bestScore = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            long score = Math.abs((long) Math.max(size.width, size.height) - longSide)
                    + Math.abs((long) Math.min(size.width, size.height) - shortSide);
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        return best;
    }

    private void applyFps(Camera.Parameters params) {
        if (mFps <= 0) {
            return;
        }
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) {
            return;
        }
        // Ranges are in thousandths of a frame per second; the narrowest range holding the wanted
        // rate wins, e.g. 20 fps (20000) with [15000,30000] and [20000,20000] picks the latter. If
        // no range holds it, nothing changes.
        int want = mFps * 1000;
        int[] best = null;
        for (int[] range : ranges) {
            if (range[0] <= want && want <= range[1]
                    && (best == null || range[1] - range[0] < best[1] - best[0])) {
                best = range;
            }
        }
        if (best != null) {
            params.setPreviewFpsRange(best[0], best[1]);
        }
    }

    @Override
    public synchronized void stopPreview() {
        releaseCamera();
    }

    @Override
    public synchronized void pausePreview() {
        // Paused is set before stopping so onDrawFrame stops at once; mPreviewing stays true,
        // which lets resumePreview merely restart the preview.
        mPaused = true;
        if (mCamera != null && mPreviewing) {
            mCamera.stopPreview();
        }
    }

    /**
     * Opens the camera again when it was released.
     */
    @Override
    public synchronized void resumePreview() {
        // After releaseCamera the handle is gone, so the camera is reopened by id and fully set up
        // again; a failed open leaves the source stopped.
        if (mCamera == null) {
            if (!openCamera(mCameraId)) {
                return;
            }
            startCameraPreview();
            return;
        }
        // The camera is still open with its parameters, so only the preview is restarted.
        mCamera.startPreview();
        mPreviewing = true;
        mPaused = false;
    }

    /**
     * To the other camera (front or back) when there is one.
     */
    @Override
    public synchronized void switchCamera(int degree, MRConfig config) {
        mDegree = degree;
        if (config != null) {
            mConfig = config;
        }
        int count = Camera.getNumberOfCameras();
        int next = mCameraId;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera whose facing differs from the current one is chosen; with none, the
        // same id is reopened, and an id of -1 falls back to the front-camera choice.
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            if (front != mFront) {
                next = i;
                break;
            }
        }
        // The current camera is released before the next open, so only one camera handle is held
        // at a time.
        releaseCamera();
        if (openCamera(next < 0 ? -1 : next)) {
            startCameraPreview();
        }
    }

    @Override
    public synchronized void resetCamera(MRConfig config) {
        if (config != null) {
            mConfig = config;
        }
        int id = mCameraId;
        releaseCamera();
        if (openCamera(id)) {
            startCameraPreview();
        }
    }

    @Override
    public synchronized void releaseCamera() {
        // Flags and the last frame are cleared first so drawing and getPreviewBitmap stop; the
        // callback is removed before stopPreview so no frame arrives after release. mCameraId and
        // mFront are kept for a later resume.
        mPreviewing = false;
        mLastFrame = null;
        if (mCamera != null) {
            try {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            // A RuntimeException from stopping the preview is ignored above so the camera is still
            // released here.
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public Camera getCamera() {
        return mCamera;
    }

    @Override
    public boolean isFrontCamera() {
        return mFront;
    }

    /**
     * Null when no camera is open or getParameters throws; every caller treats null as nothing to
     * do.
     */
    private Camera.Parameters parameters() {
        Camera camera = mCamera;
        if (camera == null) {
            return null;
        }
        try {
            return camera.getParameters();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A rejected parameter set is logged, not thrown, and the camera keeps its previous settings.
     */
    private void apply(Camera.Parameters params) {
        Camera camera = mCamera;
        if (camera == null || params == null) {
            return;
        }
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            PipelineLog.getInstance().e(TAG, "parameters not set: " + e);
        }
    }

    @Override
    public boolean isSupportFlashMode() {
        Camera.Parameters params = parameters();
        List<String> modes = params != null ? params.getSupportedFlashModes() : null;
        // Only torch support counts, and both torch methods are gated on it.
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public synchronized void openTorch() {
        if (isSupportFlashMode()) {
            Camera.Parameters params = parameters();
            // Fetched again after the check; both calls run under this object's lock, so the
            // synchronized lifecycle methods cannot release the camera in between.
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            apply(params);
        }
    }

    @Override
    public synchronized void closeTorch() {
        if (isSupportFlashMode()) {
            Camera.Parameters params = parameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            apply(params);
        }
    }

    @Override
    public synchronized void setZoomLevel(int level) {
        Camera.Parameters params = parameters();
        if (params != null && params.isZoomSupported()) {
            // Clamped into 0..max zoom, e.g. level 50 with a maximum of 30 gives 30, and a
            // negative level gives 0.
            params.setZoom(Math.max(0, Math.min(level, params.getMaxZoom())));
            apply(params);
        }
    }

    @Override
    public int getCurrentZoomLevel() {
        Camera.Parameters params = parameters();
        return params != null ? params.getZoom() : 0;
    }

    @Override
    public int getMaxZoomLevel() {
        Camera.Parameters params = parameters();
        return params != null && params.isZoomSupported() ? params.getMaxZoom() : 0;
    }

    @Override
    public synchronized void setExposureCompensation(int value) {
        Camera.Parameters params = parameters();
        if (params != null) {
            // Clamped into the camera's range, e.g. 5 with a range of -3..3 gives 3.
            params.setExposureCompensation(Math.max(params.getMinExposureCompensation(),
                    Math.min(value, params.getMaxExposureCompensation())));
            apply(params);
        }
    }

    @Override
    public int getMaxExposureCompensation() {
        Camera.Parameters params = parameters();
        return params != null ? params.getMaxExposureCompensation() : 0;
    }

    @Override
    public int getMinExposureCompensation() {
        Camera.Parameters params = parameters();
        return params != null ? params.getMinExposureCompensation() : 0;
    }

    /**
     * Focuses (and meters) on the touched point of a view of the given size.
     */
    @Override
    public synchronized void focusOnTouch(MotionEvent event, int viewWidth, int viewHeight,
                                          final Camera.AutoFocusCallback callback) {
        Camera camera = mCamera;
        Camera.Parameters params = parameters();
        if (camera == null || params == null || event == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        // Maps the touch into the camera area space of -1000..1000, e.g. x = 540 in a 1080-wide
        // view gives 0.
        int x = (int) (event.getX() / viewWidth * 2000 - 1000);
        int y = (int) (event.getY() / viewHeight * 2000 - 1000);
        int half = 100;
        // A 200x200 box around the point, clamped at the edges, so a touch at x = -1000 gives a
        // box from -1000 to -900.
        Rect rect = new Rect(clamp(x - half), clamp(y - half), clamp(x + half), clamp(y + half));
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(rect, 1000));
        // Focus and metering areas are set only when the camera supports at least one of each.
        if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(areas);
        }
        if (params.getMaxNumMeteringAreas() > 0) {
            params.setMeteringAreas(areas);
        }
        List<String> modes = params.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        apply(params);
        try {
            // A pending focus is cancelled before a new one starts; failures are logged and the
            // caller's callback is forwarded only when given.
            camera.cancelAutoFocus();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (callback != null) {
                        callback.onAutoFocus(success, camera);
                    }
                }
            });
        } catch (RuntimeException e) {
            PipelineLog.getInstance().e(TAG, "focus failed: " + e);
        }
    }

    private static int clamp(int v) {
        return Math.max(-1000, Math.min(1000, v));
    }

    @Override
    public synchronized void setVideoStabilization(boolean toggle) {
        Camera.Parameters params = parameters();
        if (params != null && params.isVideoStabilizationSupported()) {
            params.setVideoStabilization(toggle);
            apply(params);
        }
    }

    @Override
    public synchronized void setFps(int fps) {
        // Kept even with no open camera, so the next startCameraPreview applies it.
        mFps = fps;
        Camera.Parameters params = parameters();
        if (params != null) {
            applyFps(params);
            apply(params);
        }
    }

    /**
     * The size the camera picture is shown at from now on.
     */
    public synchronized Size updateVisualSize(int width, int height) {
        // Written into the shared parameters, so a later startCameraPreview without a config
        // visual size aims for it.
        if (mParameters != null) {
            mParameters.visualWidth = width;
            mParameters.visualHeight = height;
        }
        setRenderSize(width, height);
        return new Size(width, height);
    }

    @Override
    public void setDoFaceDetect(boolean doFaceDetect) {
    }

    @Override
    public void setOnMomocvDetect(ICameraInput.OnMomocvDetectInfoListener listener) {
    }

    @Override
    public void setFaceEyeScale(float ratio) {
    }

    @Override
    public void setFaceThinScale(float scale) {
    }

    @Override
    public void setWarpType(int type) {
    }

    @Override
    public void setAdjustBrightnessInterval(int interval) {
    }

    @Override
    public void setFaceExpressionDetectSwitch(boolean open) {
    }

    @Override
    public void setFaceDetectTimeoutSwitch(boolean switchOn) {
    }

    @Override
    public void setFaceDetectModelPath(List<String> paths) {
    }

    @Override
    public void setBlinkSwitch(boolean isOpenBlink) {
    }

    @Override
    public void setFaceDetectFrameSkip(int skipFrame) {
    }

    @Override
    public void setBodyDetectModelPath(boolean useHighModel, String highModel) {
    }

    @Override
    public void setCVConfig(CVConfig config) {
    }

    @Override
    public void setCameraInputParameter(CameraInputParameters parameters) {
        mCameraInputParameters = parameters;
    }

    @Override
    public CameraInputParameters getCameraInputParameter() {
        return mCameraInputParameters;
    }

    @Override
    public void setFilterScaleFactor(float factor) {
    }

    @Override
    public void setCameraRawDataListener(CameraNV21PreviewInput.CameraRawDataListener listener) {
        mRawDataListener = listener;
    }

    /**
     * The latest preview frame as a picture, as the camera delivers it (not turned for the
     * display); null before the first frame and after the camera is released.
     */
    public Bitmap getPreviewBitmap() {
        // Read once so the data and its size stay together while the callback may replace the
        // frame.
        PreviewFrame frame = mLastFrame;
        if (frame == null) {
            return null;
        }
        byte[] nv21 = frame.data;
        int width = frame.width;
        int height = frame.height;
        // NV21 holds a full luma plane plus a half-size interleaved chroma plane, e.g. 1280x720
        // needs at least 1382400 bytes.
        if (width <= 0 || height <= 0 || nv21.length < width * height * 3 / 2) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            // The chroma plane starts after the luma; each pair of rows shares one chroma row of
            // width bytes, and x & ~1 gives the column pair, with V stored before U in NV21.
            int uv = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max(0, (nv21[y * width + x] & 0xff) - 16);
                int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
                // Fixed-point BT.601 with a 10-bit fraction (1192/1024 is about 1.164); luma 235
                // with neutral chroma gives (219*1192)>>10 = 254.
                int c = 1192 * luma;
                int r = toByte((c + 1634 * v) >> 10);
                int g = toByte((c - 833 * v - 400 * u) >> 10);
                int b = toByte((c + 2066 * u) >> 10);
                // Alpha is always opaque; toByte clamps each channel to 0..255 first.
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int toByte(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /**
     * Keeps the frame bytes with the size they were captured at, so a later preview size change
     * cannot mismatch them.
     */
    private static final class PreviewFrame {
        final byte[] data;
        final int width;
        final int height;

        PreviewFrame(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }
    }

    @Override
    public void captureFaceFeature(FeatureParams params, FaceFeatureCallback callback) {
    }
}
