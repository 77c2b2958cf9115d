/*
 * Declares the camera-backed input pipeline. It adds camera operations to the shared IInputPipline
 * rendering controls and the IFaceFeatureCaptor contract: switching lenses, torch, zoom, focus and
 * exposure, face and body detection settings, preview pause and resume, and delivery of raw NV21
 * frames. Several methods expose the legacy android.hardware.Camera API directly, so callers work
 * with that API's types. Call order and value ranges are left to implementers.
 */
package com.dorviria.pub.momoInterface.input;

import android.app.Activity;
import android.hardware.Camera;
import android.view.MotionEvent;

import com.core.glcore.config.MRConfig;
import com.core.glcore.config.Size;
import com.core.glcore.cv.CVConfig;
import com.dorviria.pipline.MomoInterface.input.ICameraInput;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.facefeature.IFaceFeatureCaptor;
import com.dorviria.pipline.input.CameraInputParameters;
import com.dorviria.pipline.input.CameraNV21PreviewInput;

import java.util.List;

import project.android.imageprocessing.filter.BasicFilter;

public interface ICameraInputPipline extends IInputPipline, IFaceFeatureCaptor {

    /**
     * The Activity overload passes a screen context along with the config; the other overload
     * takes the config alone.
     */
    void switchCamera(Activity activity, MRConfig config);

    void switchCamera(MRConfig config);

    boolean isFrontCamera();

    boolean isSupportFlashMode();

    void openTorch();

    void closeTorch();

    void resumePreview();

    void pausePreview();

    void setZoomLevel(int level);

    int getCurrentZoomLevel();

    /**
     * Gives callers the upper bound to use when choosing a level for setZoomLevel.
     */
    int getMaxZoomLevel();

    void setDoFaceDetect(boolean doFaceDetect);

    Camera getCamera();

    void setOnMomocvDetect(ICameraInput.OnMomocvDetectInfoListener listener);

    /**
     * The view width and height come with the MotionEvent because its coordinates are in view
     * pixels.
     */
    void focusOnTouch(MotionEvent event, int viewWidth, int viewHeight);

    void setFaceEyeScale(float ratio);

    void setFaceThinScale(float scale);

    void setWarpType(int type);

    void setFaceExpressionDetectSwitch(boolean open);

    void setFaceDetectTimeoutSwitch(boolean switchOn);

    void setFaceDetectModelPath(List<String> paths);

    void setBlinkSwitch(boolean isOpenBlink);

    void setFaceDetectFrameSkip(int skipFrame);

    void setBodyDetectModelPath(boolean useHighModel, String highModel);

    void setCVConfig(CVConfig cvConfig);

    void setCameraInputParameters(CameraInputParameters parameters);

    CameraInputParameters getCameraInputParameters();

    void setFilterScaleFactor(float factor);

    /**
     * The listener receives the camera's NV21 preview frames.
     */
    void setCameraRawDataListener(CameraNV21PreviewInput.CameraRawDataListener listener);

    void setOnCameraSetListener(MomoProcessingPipeline.OnCameraSetListener listener);

    void setExposureCompensation(int value);

    /**
     * Paired with getMinExposureCompensation, this gives the bounds for values passed to
     * setExposureCompensation.
     */
    int getMaxExposureCompensation();

    int getMinExposureCompensation();

    /**
     * This overload also takes an Android AutoFocusCallback, which the platform invokes with the
     * outcome of the focus attempt.
     */
    void focusOnTouch(MotionEvent event, int viewWidth, int viewHeight,
                      Camera.AutoFocusCallback callback);

    void setVideoStabilization(boolean toggle);

    Size updateVisualSize(int width, int height);

    void setSelectFilter(BasicFilter selectFilter);

    void setAdjustBrightnessInterval(int interval);

    void releaseCamera();

    void resetCamera(MRConfig config);

    void resetPreviewCamera(MRConfig config, MRRecordParameters parameters);
}
