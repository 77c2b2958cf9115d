package com.dorviria.piplinemomoext;

import android.content.Context;

import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.input.ICameraInputExt;
import com.dorviria.pipline.MomoInterface.input.IImageInput;
import com.dorviria.pipline.MomoInterface.input.IScreenInput;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.input.CameraInputFilter;
import com.dorviria.pipline.input.audio.AudioInput;
import com.dorviria.piplineext.MomoPipelineExt;
import com.dorviria.piplinemomoext.codec.MomoPushFilter;

import project.android.imageprocessing.filter.BasicFilter;

/**
 * Builds the inputs (camera, image, screen, microphone) and the plain push filter. Each call makes
 * a new one.
 */
public class MomoPipelineFactory {

    /**
     * The camera; connectFilter is the filter (beauty, detection) its frames go through.
     */
    public static ICameraInputExt createCameraInput(MRRecordParameters parameters,
                                                    MomoEventHandler.IMomoPostEvent postEvent,
                                                    BasicFilter connectFilter) {
        return new CameraInputFilter(parameters, postEvent, connectFilter);
    }

    public static IImageInput createImageInput(Context context) {
        return new ImageInput(context);
    }

    public static IScreenInput createScreenInput() {
        return new ScreenInput();
    }

    /**
     * The plain push; it posts its events through postEvent. The pipeline attaches and starts it.
     */
    public static MomoCodec createMomoPushFilter(Context context, MomoPipelineExt pipeline,
                                                 MomoEventHandler.IMomoPostEvent postEvent) {
        return new MomoPushFilter(context, postEvent);
    }

    /**
     * The microphone, recorded at the parameters' rate and channels.
     */
    public static IAudioCodecInput createAndroidAudioInput(MRRecordParameters parameters,
                                                           MomoEventHandler.IMomoPostEvent postEvent) {
        return new AudioInput(parameters, postEvent);
    }
}
