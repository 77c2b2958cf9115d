package com.dorviria.piplinemomoext.codec;

import android.content.Context;
import android.opengl.EGLContext;
import android.text.TextUtils;

import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.logger.PiplineDifinition;
import com.dorviria.pipline.meidautil.MediaEncoderWrapper;
import com.dorviria.pipline.meidautil.MuxerWrapper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The local recording of a push (本地录制). Attached to the pusher's input like the push filters,
 * it encodes the frames of that render at the encode size of the pusher's parameters, and the
 * sound the pipeline hands the codecs, into an MP4 file (encodePath) through MediaMuxer. When a
 * decodePath is given, every picture handed to the encoder also goes there unencoded (YUV420
 * semi-planar frames of the encode size, one after the other). open() opens the files, so a path
 * that can't be written fails before the recording starts; stopRecord closes them. The listener
 * hears, on the thread that stops or fails the recording, that the files are complete, or the
 * error and the path it concerns.
 */
public class RecordFileFilter extends MediaCodecFilter {
    private static final String TAG = PiplineDifinition.PIPELINE_TAG + "->RECORD";

    private final String mEncodePath;
    private final String mDecodePath;
    private final ISurroundMusic.RecordFileListener mListener;
    private MuxerWrapper mFile;
    private FileOutputStream mRaw;

    public RecordFileFilter(Context context, String encodePath, String decodePath,
                            ISurroundMusic.RecordFileListener listener) {
        super(context);
        mEncodePath = encodePath;
        mDecodePath = decodePath;
        mListener = listener;
        mEncodeAudio = true;
    }

    /**
     * Opens the files; false (and the listener hears ERROR_OPEN) when one can't be written.
     */
    public synchronized boolean open() {
        String path = mEncodePath;
        try {
            if (TextUtils.isEmpty(path)) {
                throw new IOException("no path");
            }
            mFile = new FileMuxerWrapper(path);
            if (!TextUtils.isEmpty(mDecodePath)) {
                path = mDecodePath;
                mRaw = new FileOutputStream(path);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            PipelineLog.getInstance().e(TAG, "not opened " + path + ": " + e);
            closeFiles();
            error(path, ISurroundMusic.RecordFileListener.ERROR_OPEN);
            return false;
        }
    }

    @Override
    public MuxerWrapper generateMuxerWrapper() {
        return mFile;
    }

    /**
     * The encoder of the recording; the pictures it takes also go to the decodePath file.
     */
    @Override
    public MediaEncoderWrapper getEncoderWrapper() {
        return new MediaEncoderWrapper(null) {
            @Override
            public synchronized boolean encodeVideo(byte[] yuv) {
                if (!super.encodeVideo(yuv)) {
                    return false;
                }
                writeRaw(yuv);
                return true;
            }
        };
    }

    @Override
    public synchronized void startRecord(MRRecordParameters parameters, EGLContext eglContext) {
        if (state == MomoCodec.MomoCodecState.START || mFile == null) {
            return;
        }
        super.startRecord(parameters, eglContext);
        MediaEncoderWrapper encoder = mEncoder;
        if (isStop || encoder == null || !encoder.isVideoStarted() || !encoder.isAudioStarted()) {
            super.stopRecord();
            PipelineLog.getInstance().e(TAG, "encoders not started");
            closeFiles();
            error(mEncodePath, ISurroundMusic.RecordFileListener.ERROR_ENCODER);
            return;
        }
        state = MomoCodec.MomoCodecState.START;
        PipelineLog.getInstance().d(TAG, "recording " + mEncodePath + " " + getParameters().encodeWidth
                + "x" + getParameters().encodeHeight);
    }

    /**
     * The encoders write what they hold, then the files are closed and the listener told.
     */
    @Override
    public synchronized void stopRecord() {
        boolean recording = state == MomoCodec.MomoCodecState.START;
        super.stopRecord();
        closeFiles();
        if (recording && mListener != null) {
            mListener.onRecordFileFinished(mEncodePath, mDecodePath);
        }
    }

    private void writeRaw(byte[] yuv) {
        FileOutputStream raw = mRaw;
        if (raw == null) {
            return;
        }
        try {
            raw.write(yuv);
        } catch (IOException e) {
            PipelineLog.getInstance().e(TAG, "not written " + mDecodePath + ": " + e);
            mRaw = null;
            close(raw);
            error(mDecodePath, ISurroundMusic.RecordFileListener.ERROR_WRITE);
        }
    }

    private void closeFiles() {
        MuxerWrapper file = mFile;
        mFile = null;
        if (file != null) {
            file.stopMuxing();
        }
        FileOutputStream raw = mRaw;
        mRaw = null;
        close(raw);
    }

    private static void close(FileOutputStream out) {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            PipelineLog.getInstance().e(TAG, "not closed: " + e);
        }
    }

    private void error(String path, int error) {
        if (mListener != null) {
            mListener.onRecordFileError(path, error);
        }
    }
}
