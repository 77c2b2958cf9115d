/*
 * Static factories build the pieces of an extended streaming pipeline: push codecs for four
 * backends, module registers, audio-aid inputs and the pipeline itself. Each method constructs one
 * object and returns it, and the class keeps no state. The only side effect is in the two
 * createMomoModuleRegister overloads that take MediaCfgParams, which first load them into the
 * MediaCfg singleton. The push-filter factories share one parameter list, but each filter gets
 * only part of it. Every overload with AppID adds it as the last constructor argument.
 */
package com.dorviria.piplineext;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.immomo.medialog.MediaCfg;
import com.immomo.medialog.MediaCfgParams;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplineext.codec.AgoraPushFilter;
import com.dorviria.piplineext.codec.MoMoRtcPushFilter;
import com.dorviria.piplineext.codec.TxPushFilter;
import com.dorviria.piplineext.codec.WeilaPushFilter;
import com.dorviria.piplineext.input.AidInput;
import com.dorviria.piplinemomoext.MomoPipelineFactory;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.implement.MomoPipelineModuleRegisterImpl;

/**
 * Adds extension factories on top of MomoPipelineFactory; every member here is static.
 */
public class MomoPipelineExtFactory extends MomoPipelineFactory {

    /**
     * 拉起Weila 接入
     * momoPipeline is handed to the filter; glRender is ignored.
     */
    public static MomoCodec createWeilaPushjFilter(final Context context, MomoPipelineExt manager, MomoSurfaceRender rootRender,
                                                   MomoEventHandler.IMomoPostEvent iMomoPostEvent, MRRecordParameters recordParameters) {
        // manager must be a MomoPipelineExt, such as the one createMomoPipeline returns, because
        // it is handed straight to the Weila filter.
        return new WeilaPushFilter(context, manager, iMomoPostEvent, recordParameters);
    }

    public static MomoCodec createWeilaPushjFilter(final Context context, MomoPipelineExt manager, MomoSurfaceRender rootRender,
                                                   MomoEventHandler.IMomoPostEvent iMomoPostEvent, MRRecordParameters recordParameters, String AppID) {
        // Same as the overload above, with AppID appended as the final constructor argument.
        return new WeilaPushFilter(context, manager, iMomoPostEvent, recordParameters, AppID);
    }

    /**
     * 拉起MRTC 接入
     */
    public static MomoCodec createMoMoRtcPushFilter(final Context context, MomoPipeline manager, MomoSurfaceRender rootRender,
                                                    MomoEventHandler.IMomoPostEvent iMomoPostEvent, MRRecordParameters recordParameters) {
        // manager is not used here; the filter is built from rootRender, the event callback and
        // the record parameters only.
        return new MoMoRtcPushFilter(context, rootRender, iMomoPostEvent, recordParameters);
    }

    public static MomoCodec createMoMoRtcPushFilter(final Context context, MomoPipeline manager, MomoSurfaceRender rootRender,
                                                    MomoEventHandler.IMomoPostEvent iMomoPostEvent, MRRecordParameters recordParameters, String AppID) {
        // Same as the overload above, with AppID passed on to the filter.
        return new MoMoRtcPushFilter(context, rootRender, iMomoPostEvent, recordParameters, AppID);
    }

    /**
     * 拉起Agora  接入
     * The Agora and Tx variants pass glRender to the filter; momoPipeline is ignored.
     */
    public static MomoCodec createAgoraPushFilter(final Context context, MomoPipeline manager, MomoSurfaceRender rootRender,
                                                  MomoEventHandler.IMomoPostEvent iMomoPostEvent, MRRecordParameters recordParameters) {
        // manager never reaches the filter, so only rootRender ties it to the pipeline.
        return new AgoraPushFilter(context, rootRender, iMomoPostEvent, recordParameters);
    }

    public static MomoCodec createAgoraPushFilter(final Context context, MomoPipeline manager, MomoSurfaceRender rootRender,
                                                  MomoEventHandler.IMomoPostEvent iMomoPostEvent, MRRecordParameters recordParameters, String AppID) {
        // Same as the overload above, with AppID passed on to the filter.
        return new AgoraPushFilter(context, rootRender, iMomoPostEvent, recordParameters, AppID);
    }


    /**
     * 拉起腾讯  接入
     */
    public static MomoCodec createTxPushFilter(final Context context, MomoPipeline manager, MomoSurfaceRender rootRender,
                                               MomoEventHandler.IMomoPostEvent iMomoPostEvent, MRRecordParameters recordParameters) {
        // As with the Agora filter, manager is dropped and rootRender is passed on.
        return new TxPushFilter(context, rootRender, iMomoPostEvent, recordParameters);
    }

    public static MomoCodec createTxPushFilter(final Context context, MomoPipeline manager, MomoSurfaceRender rootRender,
                                               MomoEventHandler.IMomoPostEvent iMomoPostEvent, MRRecordParameters recordParameters, String AppID) {
        // Same as the overload above, with AppID passed on to the filter.
        return new TxPushFilter(context, rootRender, iMomoPostEvent, recordParameters, AppID);
    }

    /**
     * 获取MomoPipelineModuleRegister，并用 cfgParams 初始化 MediaCfg
     */
    public static MomoPipelineModuleRegister createMomoModuleRegister(Activity activity, MediaCfgParams cfgParams) {
        // MediaCfg is a process-wide singleton, so this reconfigures it for every later user, not
        // only the returned register; it runs before the register is constructed.
        MediaCfg.getInstance().initConfig(cfgParams);
        return new MomoPipelineModuleRegisterImpl(activity);
    }

    /**
     * Same as the Activity overload, for callers that only have a Context.
     */
    public static MomoPipelineModuleRegister createMomoModuleRegister(Context context, MediaCfgParams cfgParams) {
        MediaCfg.getInstance().initConfig(cfgParams);
        return new MomoPipelineModuleRegisterImpl(context);
    }

    /**
     * Leaves MediaCfg untouched, so whatever configuration was set earlier stays in effect.
     */
    public static MomoPipelineModuleRegister createMomoModuleRegister(Activity activity) {
        return new MomoPipelineModuleRegisterImpl(activity);
    }

    public static MomoPipelineModuleRegister createMomoModuleRegister(Context context) {
        return new MomoPipelineModuleRegisterImpl(context);
    }

    /**
     * 创建音频输入
     *
     * @param audioPath    音频文件目录
     * @param iMomoPostEvent 消息回调接口
     */
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static AidInput createAidInput(@NonNull Context context, String audioPath, MomoEventHandler.IMomoPostEvent iMomoPostEvent, int aidType) {
        // aidType is passed through unchanged; AidInput alone interprets it.
        return new AidInput(context, audioPath, iMomoPostEvent, aidType);
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static AidInput createAidInput(@NonNull Context context, String audioPath, MomoEventHandler.IMomoPostEvent iMomoPostEvent, int aidType, boolean onlyVideo) {
        // onlyVideo is forwarded to AidInput as given.
        return new AidInput(context, audioPath, iMomoPostEvent, aidType, onlyVideo);
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static AidInput createAidInput(@NonNull Context context, String audioPath, MomoEventHandler.IMomoPostEvent iMomoPostEvent, int aidType, boolean onlyVideo, MediaCfgParams cfgParams) {
        // Here cfgParams goes to the AidInput constructor rather than into MediaCfg.
        return new AidInput(context, audioPath, iMomoPostEvent, aidType, onlyVideo, cfgParams);
    }

    /**
     * 创建推流管理类; MomoPipelineExt
     * Always returns MomoPipelineExtImpl, so callers get the audio indicator and the dev watchers.
     */
    public static MomoPipelineExt createMomoPipeline(@NonNull final MRRecordParameters recordParameters) {
        // recordParameters must be non-null because the constructor reads its mUid immediately.
        return new MomoPipelineExtImpl(recordParameters);
    }
}
