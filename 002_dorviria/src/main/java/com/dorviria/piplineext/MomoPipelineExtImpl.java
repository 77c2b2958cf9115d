package com.dorviria.piplineext;

import android.support.annotation.NonNull;

import com.immomo.baseutil.SavedFrames;
import com.immomo.mediacore.audio.audio_Indicator;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.MomoInterface.logger.IMomoPipelineWatcher;
import com.dorviria.pipline.MomoPipelineImpl;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplineext.logger.IMomoPipelineWatcherDev;
import com.dorviria.piplineext.logger.MomoPipelineWatcherDev;

import java.util.Collection;
import java.util.Iterator;

/**
 * Extends the base pipeline with an audio level indicator fed by every captured frame. Dev
 * watchers also get pushFilter and conference events.
 */
public class MomoPipelineExtImpl extends MomoPipelineImpl implements MomoPipelineExt {

    /**
     * Set to null by release. Every later use checks for null, so calls after release do nothing.
     */
    private audio_Indicator mAudioIndicator = new audio_Indicator();
    private IAudioCodecInput.AudioFrameAvailabelCallback mCallback;

    public MomoPipelineExtImpl(MRRecordParameters param) {
        super(param);
        // The uid is read again in startRecord, which picks up a changed mUid.
        mAudioIndicator.setUserID(param.mUid);
    }

    /**
     * Each new watcher is registered for error, record-state and info events.
     */
    protected IMomoPipelineWatcher createWatcher(String id) {
        MomoPipelineWatcherDev momoPipelineWatcherDev = new MomoPipelineWatcherDev(id);

        if(mWatcherMap.size() >=1){
        }

        addOnErrorListener(momoPipelineWatcherDev);
        addRecordStateListener(momoPipelineWatcherDev);
        addOnInfoListener(momoPipelineWatcherDev);
        return momoPipelineWatcherDev;
    }

    @Override
    public synchronized void setSourceSound(IAudioCodecInput soundInput) {
        if (soundInput == null) {
            mAudioInput = null;
        }
        // Passing the same instance again does nothing, so the callback stays as it is and
        // recording is not interrupted.
        if (soundInput != mAudioInput) {
            boolean isStart = false;
            if (mAudioInput != null) {
                isStart = mAudioInput.getIsStart();
                mAudioInput.stopAudioRecord();
            }
            mAudioInput = soundInput;
            // Per frame: indicator first, then the external callback, then the processing
            // pipeline. The pipeline's result is returned.
            mAudioInput.setOnFrameAvailabelCallback(new IAudioCodecInput.AudioFrameAvailabelCallback() {
                @Override
                public SavedFrames onAudioFrameAvailable(SavedFrames savedframes) {
                    // The indicator is null after release; frames arriving later skip it.
                    if (MomoPipelineExtImpl.this.mAudioIndicator != null) {
                        mAudioIndicator.putAudioData(savedframes.getFrameBytesData());
                    }
                    if(null != mCallback){
                        mCallback.onAudioFrameAvailable(savedframes);
                    }

                    return mProcessingPipeline.onAudioFrameAvailable(savedframes);
                }
            });
            // Recording restarts only if the replaced source was running, so swapping while idle
            // does not start capture.
            if (isStart)
                mAudioInput.startAudioRecord();
        }
    }

    @Override
    public synchronized void setOnFrameAvailabelCallback(IAudioCodecInput.AudioFrameAvailabelCallback l) {
        // Read for every frame; setting null stops forwarding.
        this.mCallback = l;
    }

    @Override
    public void startRecord(@NonNull ISourceInput soundInput) {
        mAudioIndicator.setUserID(mRecordParameters.mUid);

        super.startRecord(soundInput);
    }

    @Override
    public void release() {
        // The base pipeline is released first. The indicator is then nulled, so the null checks
        // turn later calls into no-ops.
        super.release();
        if (mAudioIndicator != null) {
            mAudioIndicator.release();
            mAudioIndicator = null;
        }
    }

    /**
     * Only watchers implementing IMomoPipelineWatcherDev get the message; others are skipped.
     */
    @Override
    public void pushFilter(String msg) {
        IMomoPipelineWatcher value;
        Collection<IMomoPipelineWatcher> values = mWatcherMap.values();
        Iterator<IMomoPipelineWatcher> watcherIterator = values.iterator();
        while (watcherIterator.hasNext()) {
            value = watcherIterator.next();
            if(value != null && value instanceof IMomoPipelineWatcherDev){
                IMomoPipelineWatcherDev watcherDev = ((IMomoPipelineWatcherDev)value);
                watcherDev.pushFilter(msg);
            }
        }
    }

    /**
     * Same dispatch rule as pushFilter.
     */
    @Override
    public void conferenceStart(int id) {

        IMomoPipelineWatcher value;
        Collection<IMomoPipelineWatcher> values = mWatcherMap.values();
        Iterator<IMomoPipelineWatcher> watcherIterator = values.iterator();
        while (watcherIterator.hasNext()) {
            value = watcherIterator.next();
            if(value != null && value instanceof IMomoPipelineWatcherDev){
                IMomoPipelineWatcherDev watcherDev = ((IMomoPipelineWatcherDev)value);
                watcherDev.conferenceStart(id);
            }
        }
    }

    @Override
    public void conferenceStop(int userId, int errId) {
        IMomoPipelineWatcher value;
        Collection<IMomoPipelineWatcher> values = mWatcherMap.values();
        Iterator<IMomoPipelineWatcher> watcherIterator = values.iterator();
        while (watcherIterator.hasNext()) {
            value = watcherIterator.next();
            if(value != null && value instanceof IMomoPipelineWatcherDev){
                IMomoPipelineWatcherDev watcherDev = ((IMomoPipelineWatcherDev)value);
                watcherDev.conferenceStop(userId, errId);
            }
        }
    }

    @Override
    public void addMRtcAudioHandler(MRtcAudioHandler handler) {
        if (mAudioIndicator != null) {
            mAudioIndicator.addMRtcAudioHandler(handler);
        }
    }

    @Override
    public void enableAudioVolumeIndication(int interval, int smooth) {
        if (null != mAudioIndicator) {
            mAudioIndicator.enableAudioVolumeIndication(interval, smooth);
        }
    }

    @Override
    public void changeMomoPushSizeEx(final MRRecordParameters mRRecordParameters) {

        // The root render's key is needed to queue the task. Without a pipeline or root render the
        // change is dropped silently.
        if (mProcessingPipeline == null || getRootRender() == null)
            return;

        // Queued with runOnDraw under the root render key rather than run on the caller's thread.
        mProcessingPipeline.runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Only MediaCodecFilter codecs are touched. Order per codec: set size, reset the
                // codec, re-register it with the root render, then set fps.
                for (MomoCodec codec : mCodecFilterList) {
                    if (codec instanceof MediaCodecFilter) {
                        // Checked again inside the task because the root render may be gone by the
                        // time it runs.
                        if (MomoPipelineExtImpl.this.getRootRender() == null)
                            continue;
                        ((MediaCodecFilter)codec).setRenderSize(mRRecordParameters.encodeWidth, mRRecordParameters.encodeHeight);
                        codec.resetCodec(MomoPipelineExtImpl.this.getRootRender(), mRRecordParameters);
                        MomoPipelineExtImpl.this.getRootRender().resetCodec(codec);
                        MomoPipelineExtImpl.this.getRootRender().setCodecFps(mRRecordParameters.mCodecRate);
                    }
                }
            }
        }, getRootRender().getRenderKey());
    }

    @Override
    public void changeMomoPushSize(final MRRecordParameters mRRecordParameters) {

        if (mProcessingPipeline == null || getRootRender() == null)
            return;
        mProcessingPipeline.runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Unlike changeMomoPushSizeEx, this also resizes the merge filter to the visual
                // size and leaves codec fps alone.
                if (mergeManagerFilter != null) {
                    mergeManagerFilter.setRenderSize(mRRecordParameters.visualWidth, mRRecordParameters.visualHeight);
                }

                for (MomoCodec codec : mCodecFilterList) {
                    if (codec instanceof MediaCodecFilter) {
                        if (MomoPipelineExtImpl.this.getRootRender() == null)
                            continue;

                        ((MediaCodecFilter)codec).setRenderSize(mRRecordParameters.encodeWidth, mRRecordParameters.encodeHeight);
                        codec.resetCodec(MomoPipelineExtImpl.this.getRootRender(), mRRecordParameters);
                        MomoPipelineExtImpl.this.getRootRender().resetCodec(codec);
                    }
                }
            }
        }, getRootRender().getRenderKey());
    }

    @Override
    public void muteLocalAudioStream(boolean mute) {
        // Has no effect after release.
        if (mAudioIndicator != null) {
            mAudioIndicator.muteAudio(mute);
        }
    }
}
