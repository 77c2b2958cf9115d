package com.dorviria.piplineext;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.dorviria.pipline.MomoEventHandler.IMomoPostEvent;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplineext.codec.AgoraPushFilter;
import com.dorviria.piplineext.codec.TxPushFilter;
import com.dorviria.piplineext.codec.WeilaPushFilter;
import com.dorviria.piplineext.input.AidInput;
import com.dorviria.piplinemomoext.MomoPipelineFactory;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.implement.MomoPipelineModuleRegisterImpl;

/**
 * Static factories for push filters, inputs and the extended pipeline. Not every overload uses
 * both momoPipeline and glRender.
 */
public class MomoPipelineExtFactory extends MomoPipelineFactory {

    /**
     * momoPipeline is handed to the filter; glRender is ignored.
     */
    public static MomoCodec createWeilaPushjFilter(Context context, MomoPipelineExt momoPipeline, MomoSurfaceRender glRender,
                                                   IMomoPostEvent postEvent, MRRecordParameters parameters) {
        WeilaPushFilter codec = new WeilaPushFilter(context, momoPipeline,postEvent, parameters);
        return codec;
    }

    /**
     * Same as the overload above, with an explicit AppID.
     */
    public static MomoCodec createWeilaPushjFilter(Context context, MomoPipelineExt momoPipeline, MomoSurfaceRender glRender, IMomoPostEvent postEvent,
                                                   MRRecordParameters parameters, String AppID) {
        WeilaPushFilter codec = new WeilaPushFilter(context, momoPipeline, postEvent, parameters, AppID);
        return codec;
    }

    /**
     * The Agora and Tx variants pass glRender to the filter; momoPipeline is ignored.
     */
    public static MomoCodec createAgoraPushFilter(Context context, MomoPipeline momoPipeline, MomoSurfaceRender glRender,
                                                  IMomoPostEvent postEvent, MRRecordParameters parameters){
        AgoraPushFilter codec = new AgoraPushFilter(context,glRender,postEvent,parameters);
        return codec;
    }

    public static MomoCodec createAgoraPushFilter(Context context, MomoPipeline momoPipeline, MomoSurfaceRender glRender,
                                                  IMomoPostEvent postEvent, MRRecordParameters parameters,String AppID){
        AgoraPushFilter codec = new AgoraPushFilter(context,glRender,postEvent,parameters,AppID);
        return codec;
    }

    public static MomoCodec createTxPushFilter(Context context, MomoPipeline momoPipeline, MomoSurfaceRender glRender,
                                                  IMomoPostEvent postEvent, MRRecordParameters parameters){
        TxPushFilter codec = new TxPushFilter(context, glRender, postEvent, parameters) ;
        return codec;
    }

    public static MomoCodec createTxPushFilter(Context context, MomoPipeline momoPipeline, MomoSurfaceRender glRender,
                                                  IMomoPostEvent postEvent, MRRecordParameters parameters,String AppID){
        TxPushFilter codec = new TxPushFilter(context, glRender, postEvent, parameters, AppID) ;
        return codec;
    }

    public static MomoPipelineModuleRegister createMomoModuleRegister(Activity activity) {
        return new MomoPipelineModuleRegisterImpl(activity);
    }

    public static MomoPipelineModuleRegister createMomoModuleRegister(Context Context) {
        return new MomoPipelineModuleRegisterImpl(Context);
    }

    /**
     * Needs API 14 or higher; glRenserKey is passed through unchanged.
     */
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static AidInput createAidInput(@NonNull Context context, String path, IMomoPostEvent postEvent, int glRenserKey) {
        return new AidInput(context, path, postEvent, glRenserKey);
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static AidInput createAidInput(@NonNull Context context, String path, IMomoPostEvent postEvent, int glRenserKey, boolean onlyVideo) {
        return new AidInput(context, path, postEvent, glRenserKey, onlyVideo);
    }

    /**
     * Always returns MomoPipelineExtImpl, so callers get the audio indicator and the dev watchers.
     */
    public static MomoPipelineExt createMomoPipeline(@NonNull MRRecordParameters mRRecordParameters){
        MomoPipelineExtImpl impl = new MomoPipelineExtImpl(mRRecordParameters);
        return impl;
    }
}
