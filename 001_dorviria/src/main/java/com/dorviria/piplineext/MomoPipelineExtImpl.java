/*
 * Extends the base pipeline with an audio level indicator and developer watchers. Each audio frame
 * from the current source passes through a callback installed in setSourceSound. The callback
 * feeds the frame to the indicator, then to the optional frame callback and record listener, and
 * returns what the processing pipeline gives back. pushFilter and the conference events go out to
 * every watcher that implements the dev interface. Resize requests are queued with runOnDraw under
 * the root render's key and rebuild each MediaCodecFilter there. release drops the indicator, so
 * later calls guarded by its null check do nothing.
 */
package com.dorviria.piplineext;

import androidx.annotation.NonNull;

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

public class MomoPipelineExtImpl extends MomoPipelineImpl implements MomoPipelineExt {

    /**
     * Created with the object and dropped in release(); the frame callback and the indicator
     * setters skip their call once it is null.
     */
    private audio_Indicator mAudioIndicator = new audio_Indicator();

    public MomoPipelineExtImpl(MRRecordParameters recordParameters) {
        super(recordParameters);
        // Seeds the indicator with the uid given at construction; both start methods set it again
        // from mRecordParameters.
        mAudioIndicator.setUserID(recordParameters.mUid);
    }

    @Override
    protected IMomoPipelineWatcher createWatcher(String which) {
        MomoPipelineWatcherDev watcher = new MomoPipelineWatcherDev(which);
        if (mWatcherMap.size() >= 1) {
        }
        // Each new watcher is subscribed to error, record-state and info events before the base
        // class gets it.
        addOnErrorListener(watcher);
        addRecordStateListener(watcher);
        addOnInfoListener(watcher);
        return watcher;
    }


    @Override
    public synchronized void setSourceSound(IAudioCodecInput input) {
        // A null input stops the previous input and clears the reference, and the identity check
        // below then returns.
        if (input == null && mAudioInput != null) mAudioInput.stopAudioRecord();
        if (input == null) mAudioInput = null;
        // Setting the same input again does nothing, so its callback is not replaced and its
        // recording is not restarted.
        if (input == mAudioInput) return;

        // Keeps the old input's running state so the new one ends in the same state: if the old
        // input was started, the new one is started at the end; otherwise it is left stopped.
        boolean isRun = false;
        if (mAudioInput != null) {
            isRun = mAudioInput.getIsStart();
            mAudioInput.stopAudioRecord();
        }
        mAudioInput = input;
        // The callback reads the fields on every frame, so a later setOnFrameAvailabelCallback or
        // setAudioRecordListener takes effect on the next frame without reinstalling it.
        mAudioInput.setOnFrameAvailabelCallback(new IAudioCodecInput.AudioFrameAvailabelCallback() {
            @Override
            public SavedFrames onAudioFrameAvailable(SavedFrames audioFrame) {
                if (mAudioIndicator != null) {
                    mAudioIndicator.putAudioData(audioFrame.getFrameBytesData());
                }
                if (mCallback != null)
                    mCallback.onAudioFrameAvailable(audioFrame);
                if (audioRecordListener != null)
                    audioRecordListener.onAudioFrameAvailable(audioFrame);
                // Only the processing pipeline's result goes back to the input; the return values
                // of the two outside callbacks are ignored.
                return mProcessingPipeline.onAudioFrameAvailable(audioFrame);
            }
        });
        if (isRun)
            mAudioInput.startAudioRecord();
    }

    /**
     * Extra observer for every audio frame, called after the indicator and before the processing
     * pipeline; null means none.
     */
    private IAudioCodecInput.AudioFrameAvailabelCallback mCallback;

    @Override
    public synchronized void setOnFrameAvailabelCallback(IAudioCodecInput.AudioFrameAvailabelCallback callback) {
        mCallback = callback;
    }

    @Override
    public void startRecord(@NonNull ISourceInput input) {
        // The uid is read from mRecordParameters on each start, so a uid set there after
        // construction is used.
        mAudioIndicator.setUserID(mRecordParameters.mUid);
        super.startRecord(input);
    }

    @Override
    public void release() {
        // The base release runs first; the indicator is then freed and nulled.
        super.release();
        if (mAudioIndicator != null) {
            mAudioIndicator.release();
            mAudioIndicator = null;
        }
    }

    @Override
    public void pushFilter(String cmd) {
        // Only watchers implementing IMomoPipelineWatcherDev, such as those made by createWatcher,
        // receive the command; other entries in mWatcherMap are skipped.
        for (IMomoPipelineWatcher watcher : mWatcherMap.values()) {
            if (watcher != null && watcher instanceof IMomoPipelineWatcherDev) {
                ((IMomoPipelineWatcherDev) watcher).pushFilter(cmd);
            }
        }
    }

    @Override
    public void conferenceStart(int uid) {
        // Same fan-out as pushFilter, for the start of a conference.
        for (IMomoPipelineWatcher watcher : mWatcherMap.values()) {
            if (watcher != null && watcher instanceof IMomoPipelineWatcherDev) {
                ((IMomoPipelineWatcherDev) watcher).conferenceStart(uid);
            }
        }
    }

    @Override
    public void conferenceStop(int userId, int errId) {
        // Same fan-out as pushFilter, passing the user id and error id.
        for (IMomoPipelineWatcher watcher : mWatcherMap.values()) {
            if (watcher != null && watcher instanceof IMomoPipelineWatcherDev) {
                ((IMomoPipelineWatcherDev) watcher).conferenceStop(userId, errId);
            }
        }
    }


    @Override
    public void addMRtcAudioHandler(MRtcAudioHandler handler) {
        if (mAudioIndicator != null) {
            // Handlers are held by the indicator; after release() this call is dropped.
            mAudioIndicator.addMRtcAudioHandler(handler);
        }
    }

    @Override
    public void enableAudioVolumeIndication(int interval, int smooth) {
        if (mAudioIndicator != null) {
            // interval and smooth go to the indicator unchanged.
            mAudioIndicator.enableAudioVolumeIndication(interval, smooth);
        }
    }

    @Override
    public void changeMomoPushSizeEx(final MRRecordParameters cloneParameter) {
        // Nothing is queued without a processing pipeline and root render, and getRootRender() is
        // checked again when the queued work runs.
        if (mProcessingPipeline == null || getRootRender() == null) {
            return;
        }
        mProcessingPipeline.runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Unlike changeMomoPushSize, this leaves the merge filter's size alone and also
                // applies mCodecRate as the codec frame rate.
                for (MomoCodec codec : mCodecFilterList) {
                    if (codec instanceof MediaCodecFilter && getRootRender() != null) {
                        ((MediaCodecFilter) codec).setRenderSize(cloneParameter.encodeWidth,
                                cloneParameter.encodeHeight);
                        // The codec is resized first, then reset with the new parameters, then
                        // handed back to the root render, so encodeWidth 540 and encodeHeight 960
                        // give a 540x960 codec.
                        codec.resetCodec(getRootRender(), cloneParameter);
                        getRootRender().resetCodec(codec);
                        getRootRender().setCodecFps(cloneParameter.mCodecRate);
                    }
                }
            }
        }, getRootRender().getRenderKey());
    }

    @Override
    public void changeMomoPushSize(final MRRecordParameters cloneParameter) {
        if (mProcessingPipeline == null || getRootRender() == null) {
            return;
        }
        mProcessingPipeline.runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The merge filter takes the visual size while codecs take the encode size, so
                // visual 720x1280 can be encoded at 360x640.
                if (mergeManagerFilter != null) {
                    mergeManagerFilter.setRenderSize(cloneParameter.visualWidth,
                            cloneParameter.visualHeight);
                }
                for (MomoCodec codec : mCodecFilterList) {
                    if (codec instanceof MediaCodecFilter && getRootRender() != null) {
                        ((MediaCodecFilter) codec).setRenderSize(cloneParameter.encodeWidth,
                                cloneParameter.encodeHeight);
                        codec.resetCodec(getRootRender(), cloneParameter);
                        getRootRender().resetCodec(codec);
                    }
                }
            }
        }, getRootRender().getRenderKey());
    }

    @Override
    public void muteLocalAudioStream(boolean mute) {
        // Only the indicator is told; this method does not touch mAudioInput.
        if (mAudioIndicator != null)
            mAudioIndicator.muteAudio(mute);
    }

    @Override
    public void startRecordWithNotJoinRoom(ISourceInput input) {
        // As in startRecord, the uid is refreshed before the base class starts.
        mAudioIndicator.setUserID(mRecordParameters.mUid);
        super.startRecordWithNotJoinRoom(input);
    }

    @Override
    public void JoinRoom(String channel, int uid) {
        super.JoinRoom(channel, uid);
    }

    /**
     * Called after mCallback for every audio frame; null means no listener.
     */
    IAudioCodecInput.AudioFrameAvailabelCallback audioRecordListener;

    @Override
    public void setAudioRecordListener(IAudioCodecInput.AudioFrameAvailabelCallback callback) {
        this.audioRecordListener = callback;
    }
}
