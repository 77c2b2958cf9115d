/*
 * Plays a media URL through an AidInput and feeds it into the pipeline as a source. The
 * constructor builds the input from the play URL in the record parameters, sets its frame rate,
 * registers it as a source renderer and prepares it. Playback, volume, audio and track calls go
 * straight to that input while it exists. Once stopRenderer has finished the input's render,
 * stopped it and cleared the reference, those calls do nothing and the position getters return 0.
 * The frame rate is kept in the shared parameters: changeFps(int) writes it there and changeFps()
 * reads it back.
 */
package com.dorviria.pub.implement.input;

import android.content.Context;

import com.immomo.medialog.MediaCfgParams;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.input.AidInput;
import com.dorviria.piplinemomoext.input.audio.ISurroundMusicExt;
import com.dorviria.pub.momoInterface.input.IIjkInputPipline;

import tv.danmaku.ijk.media.player.OnPlayerStateCallback;

public class IjkInputPipline extends BaseInputPipline implements IIjkInputPipline  {

    OnPlayerStateCallback mCallback;
    AidInput mInput;

    /**
     * Defaults onlyVideo to true.
     */
    public IjkInputPipline(MRRecordParameters parameters , MomoPipeline pipeline, Context context, int type) {
        this(parameters , pipeline,context,type,true);
    }

    public IjkInputPipline(MRRecordParameters parameters, MomoPipeline pipeline, Context context, int type, boolean onlyVideo) {
        // Passes no MediaCfgParams to the factory.
        this(parameters, pipeline, context, type, onlyVideo,null);
    }

    public IjkInputPipline(MRRecordParameters parameters, MomoPipeline pipeline, Context context, int type, boolean onlyVideo, MediaCfgParams params) {
        mParameters = parameters;
        mPipeline = pipeline;
        mInput = MomoPipelineExtFactory.createAidInput(context , parameters.mPlayUrlExt , mPipeline.getPostEvent() , type,
                onlyVideo , params);

        // The same object goes into the base class's mSourceInput, so the base class and this
        // class work on one input.
        mSourceInput = mInput;

        mInput.setFps(parameters.mRenderRate);
        mPipeline.addSourceRenderer(mInput);
        mPipeline.prepare(mInput);

        if ( mCallback != null){
            mInput. setPlayerStateCallback(mCallback);
        }
    }

    @Override
    public void setAudioParameters(int frq, int channe, int channe_layout) {
        if (mInput != null){
            mInput.setAudioParameters(frq,channe,channe_layout);
        }
    }

    @Override
    public void setAudioOwner(ISurroundMusicExt audioOwner) {
        if ( mInput != null ){
            mInput.setAudioOwner(audioOwner);
        }
    }

    @Override
    public void setVolume(float value) {
        if ( mInput != null ){
            mInput.setVolume(value);
        }
    }

    @Override
    public void setPlayerStateCallback(OnPlayerStateCallback callback) {
        // The callback is stored even when there is no input.
        mCallback = callback;
        if ( mInput != null ){
            mInput. setPlayerStateCallback(mCallback);
        }
    }

    @Override
    public void pause() {
        if ( mInput != null ){
            mInput.pause();
        }
    }

    @Override
    public void resume() {
        if ( mInput != null ){
            mInput.resume();
        }
    }

    @Override
    public void seek(long time) {
        if ( mInput != null ){
            mInput.seek(time);
        }
    }

    @Override
    public long getCurrentPosition() {
        if ( mInput != null ){
            return mInput.getCurrentPosition();
        }

        // Returns 0 once stopRenderer has cleared the input.
        return 0;
    }

    @Override
    public long getDuration() {
        if ( mInput != null ){
            return mInput.getDuration();
        }

        return 0;
    }

    /**
     * 检测错误
     */
    @Override
    public int checkError() {
        return 0;
    }

    @Override
    public void changeFps() {
        if (mInput != null){
            mInput.setFps(mParameters.mRenderRate);
        }
    }

    @Override
    public void changeFps(int fps) {
        if (mInput != null){
            // The new rate is written to mParameters only when an input exists, so a later
            // changeFps() applies it again.
            mParameters.mRenderRate = fps;
            mInput.setFps(fps);
        }
    }

    @Override
    public void stopRenderer() {

        if ( mInput != null ){
            // The render is looked up before the input is stopped and cleared, because the lookup
            // needs the input.
            MomoSurfaceRender render = mPipeline.getRenderByInput(mInput);

            render.finishRender();
            mInput.stop();

            // With mInput cleared, every forwarding method does nothing and getSourceInput returns
            // null. A second stopRenderer goes straight to the base class.
            mCallback = null;
            mInput = null;
        }

        super.stopRenderer();
    }

    @Override
    public ISourceInput getSourceInput(){
        return mInput;
    }


    @Override
    public void openAudioTracks(boolean enable) {
       if (mInput != null){
           mInput.openAudioTracks(enable);
       }
    }

    @Override
    public void setAudioTrackIndex(int index) {
        if (mInput != null){
            mInput.setAudioTrackIndex(index);
        }
    }

}
