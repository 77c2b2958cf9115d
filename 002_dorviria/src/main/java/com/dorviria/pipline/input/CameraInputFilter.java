package com.dorviria.pipline.input;

import android.app.Activity;
import android.hardware.Camera;
import android.view.MotionEvent;

import com.core.glcore.config.MRConfig;
import com.core.glcore.config.Size;
import com.core.glcore.cv.CVConfig;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.input.ICameraInput;
import com.dorviria.pipline.MomoInterface.input.ICameraInputExt;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.facefeature.FaceFeatureCallback;
import com.dorviria.pipline.facefeature.FeatureParams;

import java.util.List;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

/**
 * The camera (android.hardware.Camera) as a source of the pipeline.
 */
public class CameraInputFilter extends GLTextureOutputRenderer implements ICameraInputExt {
    protected MRRecordParameters mParameters;
    protected MomoEventHandler.IMomoPostEvent mPostEvent;
    protected BasicFilter mConnectFilter;

    public CameraInputFilter(MRRecordParameters parameters, MomoEventHandler.IMomoPostEvent postEvent,
                             BasicFilter connectFilter) {
        mParameters = parameters;
        mPostEvent = postEvent;
        mConnectFilter = connectFilter;
    }

    public Size updateVisualSize(int width, int height) {
        return null;
    }

    @Override
    public boolean startPreview(int degree, MRConfig config) {
        return false;
    }

    @Override
    public boolean startPreview(Activity activity, MRConfig config) {
        return false;
    }

    @Override
    public void stopPreview() {
    }

    @Override
    public void pausePreview() {
    }

    @Override
    public void resumePreview() {
    }

    @Override
    public void switchCamera(int degree, MRConfig config) {
    }

    @Override
    public void resetCamera(MRConfig config) {
    }

    @Override
    public void releaseCamera() {
    }

    @Override
    public Camera getCamera() {
        return null;
    }

    @Override
    public boolean isFrontCamera() {
        return false;
    }

    @Override
    public boolean isSupportFlashMode() {
        return false;
    }

    @Override
    public void openTorch() {
    }

    @Override
    public void closeTorch() {
    }

    @Override
    public void setZoomLevel(int level) {
    }

    @Override
    public int getCurrentZoomLevel() {
        return 0;
    }

    @Override
    public int getMaxZoomLevel() {
        return 0;
    }

    @Override
    public void setExposureCompensation(int value) {
    }

    @Override
    public int getMaxExposureCompensation() {
        return 0;
    }

    @Override
    public int getMinExposureCompensation() {
        return 0;
    }

    @Override
    public void focusOnTouch(MotionEvent event, int viewWidth, int viewHeight, Camera.AutoFocusCallback callback) {
    }

    @Override
    public void setVideoStabilization(boolean toggle) {
    }

    @Override
    public void setFps(int fps) {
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
    }

    @Override
    public CameraInputParameters getCameraInputParameter() {
        return null;
    }

    @Override
    public void setFilterScaleFactor(float factor) {
    }

    @Override
    public void setCameraRawDataListener(CameraNV21PreviewInput.CameraRawDataListener listener) {
    }

    @Override
    public void captureFaceFeature(FeatureParams params, FaceFeatureCallback callback) {
    }
}
