package com.dorviria.pub.implement.input;

import android.app.Activity;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.core.glcore.config.MRConfig;
import com.core.glcore.config.Size;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.input.ICameraInput;
import com.dorviria.pipline.MomoInterface.input.ICameraInputExt;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.facefeature.FaceFeatureCallback;
import com.dorviria.pipline.facefeature.FeatureParams;
import com.dorviria.pipline.input.CameraInputFilter;
import com.dorviria.piplinemomoext.MomoPipelineFactory;
import com.dorviria.pub.momoInterface.input.ICameraInputPipline;

import java.util.List;

import project.android.imageprocessing.filter.BasicFilter;

/**
 * Wraps one camera input. After stopRenderer() the input is null, and each method becomes a no-op
 * or returns its default (false, 0, -1 or null).
 */
public class CameraInputPipline extends BaseInputPipline implements ICameraInputPipline {

    private ICameraInputExt mCameraPreviewInput;

    int error = 0;

    public CameraInputPipline(@NonNull MRRecordParameters coreParameters, MomoPipeline pipeline,
                              @NonNull MRConfig config, int Degree, BasicFilter selectFilter) {
        mParameters = coreParameters;
        mPipeline = pipeline;

        // The input is registered as a source renderer and prepared on the pipeline before the
        // preview starts.
        mCameraPreviewInput = MomoPipelineFactory.createCameraInput(mParameters, mPipeline.getPostEvent(), selectFilter);
        mSourceInput = mCameraPreviewInput;
        mPipeline.addSourceRenderer(mCameraPreviewInput);
        mPipeline.prepare(mCameraPreviewInput);

        boolean is = mCameraPreviewInput.startPreview(Degree, config);
        if (!is) {
            error = 0;
        }
    }

    /**
     * Same setup as the Degree constructor, but startPreview gets the activity instead of a
     * degree.
     */
    public CameraInputPipline(@NonNull MRRecordParameters coreParameters, MomoPipeline pipeline,
                              @NonNull MRConfig config, Activity activity, BasicFilter selectFilter) {
        mParameters = coreParameters;
        mPipeline = pipeline;

        mCameraPreviewInput = MomoPipelineFactory.createCameraInput(mParameters, mPipeline.getPostEvent(), selectFilter);
        mSourceInput = mCameraPreviewInput;
        mPipeline.addSourceRenderer(mCameraPreviewInput);
        mPipeline.prepare(mCameraPreviewInput);
        boolean is = mCameraPreviewInput.startPreview(activity, config);
        if (!is) {
            error = 0;
        }
    }


    @Override
    public ISourceInput getSourceInput() {
        return mCameraPreviewInput;
    }


    @Override
    public int checkError() {
        return error;
    }

    @Override
    public void changeFps() {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.setFps(mParameters.mRenderRate);
        }
    }

    @Override
    public void changeFps(int fps) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.setFps(fps);
        }
    }

    @Override
    public Size updateVisualSize(int width, int height) {
        if (mCameraPreviewInput != null) {
            // The cast throws ClassCastException unless the factory returned a CameraInputFilter.
            return ((CameraInputFilter) mCameraPreviewInput).updateVisualSize(width, height);
        }
        // Returns null once the camera input has been released.
        return null;
    }

    @Override
    public synchronized void stopRenderer() {
        if (mCameraPreviewInput == null) {
            return;
        }
        // Exceptions and Errors are both swallowed. If stopPreview or finishRender throws, the
        // field stays set and super.stopRenderer() is skipped, so a later call runs the release
        // again.
        try {
            mCameraPreviewInput.stopPreview();
            //渲染完之后释放GL资源
            mPipeline.getRenderByInput(mCameraPreviewInput).finishRender();
            // Cleared only after the preview is stopped and the render is finished.
            mCameraPreviewInput = null;
            super.stopRenderer();
        } catch (Exception ex) {
        } catch (Error er) {
        }
    }

    @Override
    public void resetCamera(@NonNull MRConfig config) {
        if (mCameraPreviewInput == null || mPipeline == null) {
            return;
        }
        try {
            // The visual size is copied into the parameters before resetMergeFilter receives them.
            if (mParameters != null) {
                mParameters.visualWidth = config.getVisualSize().getWidth();
                mParameters.visualHeight = config.getVisualSize().getHeight();
            }
            mPipeline.resetMergeFilter(mParameters);
            mCameraPreviewInput.resetCamera(config);

            // The pending camera frame is dropped after the camera is reset.
            mPipeline.releaseCameraFrame(mCameraPreviewInput);
        } catch (Exception ex) {
        } catch (Error er) {
        }
    }

    @Override
    public void resetPreviewCamera(@NonNull MRConfig config, @NonNull MRRecordParameters parameters) {
        if (mCameraPreviewInput == null || mPipeline == null) {
            return;
        }
        try {
            if (mParameters != null) {
                mParameters.visualWidth = config.getVisualSize().getWidth();
                mParameters.visualHeight = config.getVisualSize().getHeight();
            }
            mPipeline.resetMergeFilter(mParameters);

            //重置 关闭 open 切换尺寸
            mCameraPreviewInput.releaseCamera();
            mPipeline.releaseCameraFrame(mCameraPreviewInput);
            mCameraPreviewInput.resumePreview();
        } catch (Exception ex) {
        } catch (Error er) {
        }
    }

    @Override
    public void switchCamera(Activity activity, MRConfig config) {
        if (mCameraPreviewInput == null) {
            return;
        }
        // The activity argument is not passed on, and the degree is always 0.
        int degree = 0;
        mCameraPreviewInput.switchCamera(degree, config);
        mPipeline.releaseCameraFrame(mCameraPreviewInput);
    }

    @Override
    public boolean isFrontCamera() {
        if (mCameraPreviewInput == null) {
            return false;
        }
        return mCameraPreviewInput.isFrontCamera();
    }

    @Override
    public boolean isSupportFlashMode() {
        if (mCameraPreviewInput == null) {
            return false;
        }
        return mCameraPreviewInput.isSupportFlashMode();
    }

    @Override
    public void openTorch() {
        if (mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.openTorch();
    }

    @Override
    public void closeTorch() {
        if (mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.closeTorch();
    }

    @Override
    public void resumePreview() {
        if (mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.resumePreview();
    }

    @Override
    public void pausePreview() {
        if (mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.pausePreview();
    }

    @Override
    public void setZoomLevel(int zoomLevel) {
        if (mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setZoomLevel(zoomLevel);
    }

    @Override
    public void setOnMomocvDetect(ICameraInput.OnMomocvDetectInfoListener momocvDetectInfoListener) {
        if (mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setOnMomocvDetect(momocvDetectInfoListener);
    }

    @Override
    public int getCurrentZoomLevel() {
        if (mCameraPreviewInput == null) {
            return 0;
        }
        return mCameraPreviewInput.getCurrentZoomLevel();
    }

    @Override
    public int getMaxZoomLevel() {
        if (mCameraPreviewInput == null) {
            return 0;
        }
        return mCameraPreviewInput.getMaxZoomLevel();
    }

    @Override
    public void setDoFaceDetect(boolean needDetect) {
        if (mCameraPreviewInput == null) {
            return;
        }
        try {
            mCameraPreviewInput.setDoFaceDetect(needDetect);
        } catch (Exception ex) {

        } catch (Error er) {

        }
    }

    @Override
    public Camera getCamera() {
        if (mCameraPreviewInput == null) {
            return null;
        }
        return mCameraPreviewInput.getCamera();
    }

    @Override
    public void focusOnTouch(MotionEvent event, int previewWidth, int previewHeight) {
        if (mCameraPreviewInput == null) {
            return;
        }
        // Passes no autofocus callback. Use the four-argument overload to get one.
        mCameraPreviewInput.focusOnTouch(event, previewWidth, previewHeight, null);
    }

    @Override
    public void setFaceEyeScale(float eyeScale) {
        if (mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setFaceEyeScale(eyeScale);
    }

    @Override
    public void setAdjustBrightnessInterval(int intervalMs) {
        if (mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setAdjustBrightnessInterval(intervalMs);
    }

    @Override
    public void setWarpType(int mWarpType) {
        if (mCameraPreviewInput == null) {
            return;
        }

        mCameraPreviewInput.setWarpType(mWarpType);
    }


    @Override
    public void setFaceExpressionDetectSwitch(boolean isActiveSwitch) {
        if (mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setFaceExpressionDetectSwitch(isActiveSwitch);
    }

    @Override
    public void setFaceDetectTimeoutSwitch(boolean detectTimeoutSwitch) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.setFaceDetectTimeoutSwitch(detectTimeoutSwitch);
        }
    }

    @Override
    public void setFaceDetectModelPath(List<String> modelPath) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.setFaceDetectModelPath(modelPath);
        }
    }

    @Override
    public void setBlinkSwitch(boolean isActiveSwitch) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.setBlinkSwitch(isActiveSwitch);
        }
    }

    @Override
    public void setFaceDetectFrameSkip(int frameSkip) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.setFaceDetectFrameSkip(frameSkip);
        }
    }

    @Override
    public void setBodyDetectModelPath(boolean isWhiteList, String modelPath) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.setBodyDetectModelPath(isWhiteList, modelPath);
        }
    }

    @Override
    public void setFaceThinScale(float thinScale) {
        if (mCameraPreviewInput == null) {
            return;
        }
        mCameraPreviewInput.setFaceThinScale(thinScale);
    }


    @Override
    public void setOnCameraSetListener(MomoProcessingPipeline.OnCameraSetListener cameraSetListener) {

    }

    @Override
    public void setSelectFilter(BasicFilter selectFilter) {
        // Returns early without a camera input, although the filter is set on the pipeline, not on
        // the input.
        if (mCameraPreviewInput == null) {
            return;
        }
        try {
            mPipeline.setSelectFilter(selectFilter);
        } catch (Exception ex) {

        } catch (Error er) {

        }
    }

    @Override
    public void releaseCamera() {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.releaseCamera();
        }
        // Runs even when the input is null. Any Exception from it is swallowed.
        try {
            mPipeline.releaseCameraFrame(mCameraPreviewInput);
        } catch (Exception e) {
        }
    }


    @Override
    public void setExposureCompensation(int value) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.setExposureCompensation(value);
        }
    }

    @Override
    public int getMaxExposureCompensation() {
        // Returns -1 when there is no camera input.
        int nRet = -1;
        if (mCameraPreviewInput != null) {
            nRet = mCameraPreviewInput.getMaxExposureCompensation();
        }
        return nRet;
    }

    @Override
    public int getMinExposureCompensation() {
        // Returns -1 when there is no camera input.
        int nRet = -1;
        if (mCameraPreviewInput != null) {
            nRet = mCameraPreviewInput.getMinExposureCompensation();
        }
        return nRet;
    }

    @Override
    public void focusOnTouch(MotionEvent event, int afRectWidth, int afRectHeight, Camera.AutoFocusCallback cb) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.focusOnTouch(event, afRectWidth, afRectHeight, cb);
        }
    }

    @Override
    public void setVideoStabilization(boolean enable) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.setVideoStabilization(enable);
        }
    }

    public void captureFaceFeature(FeatureParams featureParams, FaceFeatureCallback featureCallback) {
        if (mCameraPreviewInput != null) {
            mCameraPreviewInput.captureFaceFeature(featureParams, featureCallback);
        }
    }
}
