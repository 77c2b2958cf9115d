/*
 * Declares what the pipeline's camera source offers on top of a plain source. It covers the
 * preview lifecycle (start, stop, pause, resume, switch, reset, release) and camera controls such
 * as torch, zoom, exposure, focus, stabilization and frame rate. It also carries the
 * face-detection and face-warp settings, with the raw-frame and face-feature callbacks. Since it
 * extends ISourceInput, an implementation can be added to the pipeline like any other source.
 */
package com.dorviria.pipline.MomoInterface.input;

import android.app.Activity;
import android.hardware.Camera;
import android.view.MotionEvent;

import com.core.glcore.config.MRConfig;
import com.core.glcore.cv.CVConfig;
import com.dorviria.pipline.facefeature.FaceFeatureCallback;
import com.dorviria.pipline.facefeature.FeatureParams;
import com.dorviria.pipline.input.CameraInputParameters;
import com.dorviria.pipline.input.CameraNV21PreviewInput;

import java.util.List;

/**
 * The camera as a source of the pipeline: preview, camera controls and the face settings.
 */
public interface ICameraInputExt extends ISourceInput {

    /**
     * The degree is the display rotation the preview is turned by.
     */
    boolean startPreview(int degree, MRConfig config);

    /**
     * Takes an Activity where the other startPreview takes an explicit degree; both take the same
     * MRConfig.
     */
    boolean startPreview(Activity activity, MRConfig config);

    void stopPreview();

    void pausePreview();

    void resumePreview();

    /**
     * Takes the same degree and MRConfig as startPreview(int, MRConfig).
     */
    void switchCamera(int degree, MRConfig config);

    void resetCamera(MRConfig config);

    void releaseCamera();

    Camera getCamera();

    boolean isFrontCamera();

    boolean isSupportFlashMode();

    void openTorch();

    void closeTorch();

    /**
     * Zoom and exposure each come with getters for the current level or the allowed maximum and
     * minimum, which a caller can check a value against before setting it.
     */
    void setZoomLevel(int level);

    int getCurrentZoomLevel();

    int getMaxZoomLevel();

    void setExposureCompensation(int value);

    int getMaxExposureCompensation();

    int getMinExposureCompensation();

    void focusOnTouch(MotionEvent event, int viewWidth, int viewHeight, Camera.AutoFocusCallback callback);

    void setVideoStabilization(boolean toggle);

    void setFps(int fps);

    void setDoFaceDetect(boolean doFaceDetect);

    /**
     * The listener type is the one nested in ICameraInput, which this interface does not extend.
     */
    void setOnMomocvDetect(ICameraInput.OnMomocvDetectInfoListener listener);

    void setFaceEyeScale(float ratio);

    void setFaceThinScale(float scale);

    void setWarpType(int type);

    void setAdjustBrightnessInterval(int interval);

    void setFaceExpressionDetectSwitch(boolean open);

    void setFaceDetectTimeoutSwitch(boolean switchOn);

    void setFaceDetectModelPath(List<String> paths);

    void setBlinkSwitch(boolean isOpenBlink);

    void setFaceDetectFrameSkip(int skipFrame);

    void setBodyDetectModelPath(boolean useHighModel, String highModel);

    void setCVConfig(CVConfig config);

    /**
     * Pairs with getCameraInputParameter, which hands the parameters back.
     */
    void setCameraInputParameter(CameraInputParameters parameters);

    CameraInputParameters getCameraInputParameter();

    void setFilterScaleFactor(float factor);

    void setCameraRawDataListener(CameraNV21PreviewInput.CameraRawDataListener listener);

    void captureFaceFeature(FeatureParams params, FaceFeatureCallback callback);
}
