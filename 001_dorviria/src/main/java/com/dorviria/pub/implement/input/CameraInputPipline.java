/*
 * Wraps one camera preview input made by MomoPipelineFactory and exposes it through the
 * ICameraInputPipline calls. Each constructor builds the input, points mSourceInput at it, and
 * registers it with the pipeline as a source renderer. It then prepares the input there and starts
 * the preview, storing -1 in error if startPreview returns false. Nearly every other method
 * forwards to mCameraPreviewInput and returns early, or with a default of false, 0, -1 or null,
 * once stopRenderer has cleared that field. The reset, switch and release calls change the camera
 * first and then call mPipeline.releaseCameraFrame for the same input.
 */
package com.dorviria.pub.implement.input;

import android.app.Activity;
import android.hardware.Camera;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.core.glcore.config.MRConfig;
import com.core.glcore.config.Size;
import com.core.glcore.cv.CVConfig;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.input.ICameraInput;
import com.dorviria.pipline.MomoInterface.input.ICameraInputExt;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.facefeature.FaceFeatureCallback;
import com.dorviria.pipline.facefeature.FeatureParams;
import com.dorviria.pipline.input.CameraInputFilter;
import com.dorviria.pipline.input.CameraInputParameters;
import com.dorviria.pipline.input.CameraNV21PreviewInput;
import com.dorviria.piplinemomoext.MomoPipelineFactory;
import com.dorviria.pub.momoInterface.input.ICameraInputPipline;

import java.util.List;

import project.android.imageprocessing.filter.BasicFilter;

public class CameraInputPipline extends BaseInputPipline implements ICameraInputPipline {

    /**
     * The only camera input this wrapper drives; stopRenderer sets it to null, and after that the
     * forwarding methods do nothing.
     */
    private ICameraInputExt mCameraPreviewInput;

    /**
     * Value returned by checkError: -1 once the preview failed to start.
     */
    int error = 0;
    /**
     * The input is registered with addSourceRenderer and prepared on the pipeline before
     * startPreview runs with the given Degree. A false result still leaves a built object, but
     * checkError then reports -1.
     */
    public CameraInputPipline(@NonNull MRRecordParameters coreParameters, MomoPipeline momoPipline,@NonNull MRConfig config,int Degree, BasicFilter connectFilter) {

        mParameters = coreParameters;
        mPipeline = momoPipline;

        // connectFilter and the pipeline's post-event handle are handed to the factory together
        // with the record parameters.
        mCameraPreviewInput = MomoPipelineFactory.createCameraInput(mParameters,mPipeline.getPostEvent(),connectFilter);
        // mSourceInput, the BaseInputPipline field, refers to the same object as
        // mCameraPreviewInput.
        mSourceInput = mCameraPreviewInput;
        mPipeline.addSourceRenderer(mCameraPreviewInput);
        mPipeline.prepare(mCameraPreviewInput);
        boolean is = mCameraPreviewInput.startPreview(Degree, config);
        if (!is){
            error = -1;
        }
    }


    /**
     * Same steps as the Degree constructor, but startPreview receives the Activity instead of a
     * rotation.
     */
    public CameraInputPipline(@NonNull MRRecordParameters coreParameters, MomoPipeline momoPipline,@NonNull MRConfig config, Activity activity, BasicFilter connectFilter) {
        mParameters = coreParameters;
        mPipeline = momoPipline;

        mCameraPreviewInput = MomoPipelineFactory.createCameraInput(mParameters,mPipeline.getPostEvent(),connectFilter);
        mSourceInput = mCameraPreviewInput;
        mPipeline.addSourceRenderer(mCameraPreviewInput);
        mPipeline.prepare(mCameraPreviewInput);
        boolean is = mCameraPreviewInput.startPreview(activity, config);
        if (!is){
            error = -1;
        }
    }

    @Override
    public ISourceInput getSourceInput() {
        return mCameraPreviewInput;
    }

    /**
     * 0 unless startPreview failed in a constructor; nothing else in this class changes the value.
     */
    @Override
    public int checkError() {
        return error;
    }

    /**
     * Applies mParameters.mRenderRate, so a caller updates the record parameters first and then
     * calls this. It shares the object lock with stopRenderer, so the null check and setFps cannot
     * interleave with the field being cleared.
     */
    @Override
    public synchronized void changeFps(){
        if (mCameraPreviewInput != null){
            mCameraPreviewInput.setFps(mParameters.mRenderRate);
        }
    }

	@Override
	public synchronized void changeFps(int fps) {
		if (mCameraPreviewInput != null){
			mCameraPreviewInput.setFps(fps);
		}
	}

	/**
	 * Casts the input to CameraInputFilter, so the object made by the factory must be of that type
	 * or a ClassCastException follows. Returns null after stopRenderer.
	 */
	@Override
    public Size updateVisualSize(int renderWidth,int renderHeight){
        if (mCameraPreviewInput != null){
            return ((CameraInputFilter)mCameraPreviewInput).updateVisualSize(renderWidth,renderHeight);
        }
        return null;
    }

    /**
     * Steps run in order: stop the preview, finish the pipeline's render for this input, clear the
     * field, then run the base cleanup. Any Exception or Error is swallowed. If an early step
     * throws, the later ones are skipped and the field stays set.
     */
    @Override
    public synchronized void stopRenderer() {

        if(mCameraPreviewInput == null) return;
        try {
            mCameraPreviewInput.stopPreview();    //important to stop preview.
            //渲染完之后释放GL资源
            // The render is looked up by the input, so this must run before the field is set to
            // null.
            mPipeline.getRenderByInput(mCameraPreviewInput).finishRender();
            mCameraPreviewInput = null;
            super.stopRenderer();
        }catch (Exception|Error e){

        }

    }

    /**
     * Copies the config's visual size into mParameters (a 720x1280 visual size gives visualWidth
     * 720 and visualHeight 1280). It rebuilds the merge filter from those parameters and applies
     * the config to the camera, then releases the pipeline's camera frame. If mParameters is null,
     * the size copy is skipped but resetMergeFilter still runs. Failures are swallowed.
     */
    @Override
    public void resetCamera(@NonNull MRConfig mrConfig) {
        if(mCameraPreviewInput == null || mPipeline == null) return;
        try {
            if(mParameters != null){
                mParameters.visualWidth = mrConfig.getVisualSize().getWidth();
                mParameters.visualHeight = mrConfig.getVisualSize().getHeight();
            }
            mPipeline.resetMergeFilter(mParameters);
            mCameraPreviewInput.resetCamera(mrConfig);

            mPipeline.releaseCameraFrame(mCameraPreviewInput);
        }catch (Exception|Error e){

        }

    }

    /**
     * Updates the visual size and merge filter as resetCamera does. It then closes the camera and
     * releases its pipeline frame before resumePreview opens it again with the new size.
     */
    @Override
    public void resetPreviewCamera(@NonNull MRConfig mrConfig, @NonNull MRRecordParameters mrRecordParameters) {
        if(mCameraPreviewInput == null || mPipeline == null) return;

        try {
            if(mParameters != null){
                mParameters.visualWidth = mrConfig.getVisualSize().getWidth();
                mParameters.visualHeight = mrConfig.getVisualSize().getHeight();
            }

            mPipeline.resetMergeFilter(mParameters);

            //重置 关闭 open 切换尺寸
            mCameraPreviewInput.releaseCamera();
            mPipeline.releaseCameraFrame(mCameraPreviewInput);
            mCameraPreviewInput.resumePreview();
        } catch (Exception|Error e){

        }
    }

    /**
     * The switch is made with a rotation of 0, and the pipeline's camera frame for this input is
     * released afterwards.
     */
    @Override
    public void switchCamera(Activity activity, MRConfig mrConfig) {

        if(mCameraPreviewInput == null) {
            return;
        }
        int degree = 0;
        mCameraPreviewInput.switchCamera(degree, mrConfig);
        mPipeline.releaseCameraFrame(mCameraPreviewInput);
    }

    @Override
    public void switchCamera(MRConfig mrConfig) {
        // Passes a null Activity to the two-argument overload.
        switchCamera(null, mrConfig);
    }

    @Override
    public boolean isFrontCamera() {
        if(mCameraPreviewInput == null) {
            return false;
        }
        return mCameraPreviewInput.isFrontCamera();
    }

    @Override
    public boolean isSupportFlashMode() {
        if(mCameraPreviewInput == null) {
            return false;
        }
        return mCameraPreviewInput.isSupportFlashMode();
    }

    @Override
    public void openTorch() {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.openTorch();
    }

    @Override
    public void closeTorch() {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.closeTorch();
    }

    @Override
    public void resumePreview() {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.resumePreview();
    }

    @Override
    public void pausePreview() {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.pausePreview();
    }

    @Override
    public void setZoomLevel(int level) {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setZoomLevel(level);
    }

    @Override
    public void setOnMomocvDetect(ICameraInput.OnMomocvDetectInfoListener listener) {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setOnMomocvDetect(listener);
    }

    /**
     * 0 is returned when there is no camera input; getMaxZoomLevel does the same.
     */
    @Override
    public int getCurrentZoomLevel() {
        if(mCameraPreviewInput == null) {
            return 0;
        }
        return mCameraPreviewInput.getCurrentZoomLevel();
    }

    @Override
    public int getMaxZoomLevel() {
        if(mCameraPreviewInput == null) {
            return 0;
        }
        return mCameraPreviewInput.getMaxZoomLevel();
    }

    /**
     * Exceptions and Errors raised by the detector switch are swallowed.
     */
    @Override
    public void setDoFaceDetect(boolean mDoFaceDetect) {
        if(mCameraPreviewInput == null) {
            return;
        }
        try{
            mCameraPreviewInput.setDoFaceDetect(mDoFaceDetect);
        }catch (Exception|Error e){

        }
    }

    @Override
    public Camera getCamera() {
        if(mCameraPreviewInput == null) {
            return null;
        }
        return mCameraPreviewInput.getCamera();
    }

    /**
     * Passes no autofocus callback; the four-argument overload below lets the caller supply one.
     */
    @Override
    public void focusOnTouch(MotionEvent event, int screenWidth, int screenHeight) {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.focusOnTouch(event, screenWidth, screenHeight, null);
    }

    @Override
    public void setFaceEyeScale(float mFaceEyeScale) {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setFaceEyeScale(mFaceEyeScale);
    }

    @Override
    public void setAdjustBrightnessInterval(int Interval) {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setAdjustBrightnessInterval(Interval);
    }

    @Override
    public void setWarpType(int warpType) {

        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setWarpType(warpType);
    }

    @Override
    public void setFaceExpressionDetectSwitch(boolean isActiveSwitch) {

        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setFaceExpressionDetectSwitch(isActiveSwitch);
    }

    @Override
    public void setFaceDetectTimeoutSwitch(boolean detectTimeoutSwitch) {

        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setFaceDetectTimeoutSwitch(detectTimeoutSwitch);
    }

    @Override
    public void setFaceDetectModelPath(List<String> faceDetectModelPath) {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setFaceDetectModelPath(faceDetectModelPath);
    }

    @Override
    public void setBlinkSwitch(boolean isActiveSwitch) {

        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setBlinkSwitch(isActiveSwitch);
    }

    @Override
    public void setFaceDetectFrameSkip(int frameSkip) {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setFaceDetectFrameSkip(frameSkip);
    }

    @Override
    public void setBodyDetectModelPath(boolean isFilter,String filePath) {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setBodyDetectModelPath(isFilter,filePath);
    }

    @Override
    public void setCVConfig(CVConfig cvConfig) {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setCVConfig(cvConfig);
    }

    @Override
    public void setCameraInputParameters(CameraInputParameters parameters) {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setCameraInputParameter(parameters);
    }

    /**
     * Null after stopRenderer.
     */
    @Override
    public CameraInputParameters getCameraInputParameters() {
        return mCameraPreviewInput!=null?mCameraPreviewInput.getCameraInputParameter():null;
    }


    @Override
    public void setFilterScaleFactor(float factor) {
        if(mCameraPreviewInput != null){
            mCameraPreviewInput.setFilterScaleFactor(factor);
        }
    }

    @Override
    public void setFaceThinScale(float mFaceThinScale) {
        if(mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setFaceThinScale(mFaceThinScale);

    }

    @Override
    public void setOnCameraSetListener(MomoProcessingPipeline.OnCameraSetListener listener) {

    }

    /**
     * The filter goes to the pipeline, not to the camera input, but only while the camera input
     * exists. Failures are swallowed.
     */
    @Override
    public void setSelectFilter(BasicFilter filter) {
        if(mCameraPreviewInput == null) {
            return;
        }

        try{
            mPipeline.setSelectFilter(filter);
        }catch (Exception|Error e){

        }
    }

    /**
     * Unlike most methods here, it calls releaseCameraFrame even when the input is null, passing
     * null. Only an Exception from that call is caught, not an Error.
     */
    @Override
    public void releaseCamera() {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.releaseCamera();
        }
        try {
            mPipeline.releaseCameraFrame(mCameraPreviewInput);
        }catch (Exception e){

        }
        return ;
    }

    @Override
    public void setExposureCompensation(int value) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.setExposureCompensation(value);
        }
    }

    /**
     * -1 is returned when there is no input; getMinExposureCompensation does the same.
     */
    @Override
    public int getMaxExposureCompensation() {
        int nRet = -1;
        if (mCameraPreviewInput != null) {
            nRet = mCameraPreviewInput.getMaxExposureCompensation();
        }
        return nRet;
    }

    @Override
    public int getMinExposureCompensation() {
        int nRet = -1;
        if (mCameraPreviewInput != null) {
            nRet = mCameraPreviewInput.getMinExposureCompensation();
        }
        return nRet;
    }

    @Override
    public void focusOnTouch(MotionEvent event, int screenWidth, int screenHeight, Camera.AutoFocusCallback autoFocusCallback) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.focusOnTouch(event, screenWidth, screenHeight, autoFocusCallback);
        }
    }

    @Override
    public void setVideoStabilization(boolean toggle) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.setVideoStabilization(toggle);
        }
    }

    public void captureFaceFeature(FeatureParams params, FaceFeatureCallback callback) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.captureFaceFeature(params, callback);
        }
    }

    /**
     * Forwards the raw-frame listener to the camera input only while that input exists.
     */
    @Override
    public void setCameraRawDataListener(CameraNV21PreviewInput.CameraRawDataListener cameraRawDataListener) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.setCameraRawDataListener(cameraRawDataListener);
        }
    }
}
