/*
 * Each log* and event method turns its params into one text line and hands it, under a "v3." type,
 * to the base's writeLog; the log* methods also return that line to their caller. startWatch and
 * stopWatch keep the watched codec in mWatched next to the base's own watch, and the conference
 * records read the push values of that codec's filter through it. Outside a watch, or while the
 * codec has no filter, conference rows are written without sizes. The conference type is only
 * stored for its getter.
 */
package com.dorviria.piplineext.logger;

import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.logger.MediaLogsValOfPush;
import com.dorviria.pipline.logger.MomoPipelineWatcherBase;
import com.dorviria.pipline.logger.model.MomoLogModel;
import com.dorviria.piplineext.logger.model.ConferenceStartModel;
import com.dorviria.piplineext.logger.model.ConferenceStopModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The watcher of the extended pipeline: on top of the watch of its codec it writes the push,
 * buffer, bitrate-adapt and aid records and the client logger's events (push filter, conference
 * start and stop) as log lines of its log string callback. A record is the params as given (a
 * MomoLogModel as its log string, anything else as its text); the conference records are
 * ConferenceStartModel / ConferenceStopModel rows with the watched codec's sizes.
 */
public class MomoPipelineWatcherDev extends MomoPipelineWatcherBase implements IMomoPipelineWatcherDev {
    /**
     * Volatile so a type set on one thread is seen by getConferenceType on another; no record in
     * this class reads it.
     */
    private volatile int mConferenceType;
    /**
     * Null before startWatch and after stopWatch; watchedValues reads it once into a local, so a
     * concurrent stopWatch cannot null it mid-read.
     */
    private volatile MomoCodec mWatched;

    public MomoPipelineWatcherDev(String id) {
        super(id);
    }

    @Override
    public void startWatch(MomoCodec codec) {
        mWatched = codec;
        super.startWatch(codec);
    }

    @Override
    public void stopWatch() {
        // Cleared after the base has stopped, so from here conference records carry no sizes.
        super.stopWatch();
        mWatched = null;
    }

    @Override
    public String logBitRateAdaptStop(Object params) {
        return record("v3.bitRateAdaptStop", params);
    }

    @Override
    public String logBitRateAdaptStart(Object params) {
        return record("v3.bitRateAdaptStart", params);
    }

    @Override
    public String logPushStop(Object params, int errorCode) {
        // The params text comes first and the code is appended, e.g. params "a" and 7 give
        // "a,errorCode:7"; a MomoLogModel is rendered with toLogString before the join.
        return record("v3.pushStop", text(params) + ",errorCode:" + errorCode);
    }

    @Override
    public String logPushStart(Object params) {
        return record("v3.pushStart", params);
    }

    @Override
    public String logPushBufferStart(Object params) {
        return record("v3.pushBufferStart", params);
    }

    @Override
    public String logPushBufferStop(Object params) {
        return record("v3.pushBufferStop", params);
    }

    @Override
    public void aidStop(int stayTime) {
        // E.g. a stay of 30 is written as {"stayTime":30}.
        record("v3.aidStop", json("stayTime", stayTime));
    }

    @Override
    public void setConferenceType(int type) {
        mConferenceType = type;
    }

    @Override
    public int getConferenceType() {
        return mConferenceType;
    }

    @Override
    public void pushFilter(String filterType) {
        record("v3.pushFilter", json("filterType", filterType));
    }

    @Override
    public void conferenceStart(int conferenceType) {
        ConferenceStartModel model = new ConferenceStartModel();
        model.setParameter(ConferenceStartModel.LOG_KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        model.setParameter(ConferenceStartModel.LOG_KEY_ROLE, String.valueOf(conferenceType));
        model.setParameter(ConferenceStartModel.LOG_KEY_MIXEDID, getId());
        MediaLogsValOfPush values = watchedValues();
        if (values != null) {
            // sendsize is narrowed to int, so a value above Integer.MAX_VALUE wraps.
            model.setPushSize((int) values.sendsize);
        }
        record("v3.conferenceStart", model);
    }

    @Override
    public void conferenceStop(int conferenceType, int errId) {
        ConferenceStopModel model = new ConferenceStopModel();
        model.setParameter(ConferenceStopModel.LOG_KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        model.setParameter(ConferenceStopModel.LOG_KEY_ROLE, String.valueOf(conferenceType));
        model.setParameter(ConferenceStopModel.LOG_KEY_ERRCODE, String.valueOf(errId));
        MediaLogsValOfPush values = watchedValues();
        if (values != null) {
            model.setParameter(ConferenceStopModel.LOG_KEY_RECEIVESIZE, String.valueOf(values.receiveSize));
            model.setParameter(ConferenceStopModel.LOG_KEY_SENDSIZE, String.valueOf(values.sendsize));
            model.setParameter(ConferenceStopModel.LOG_KEY_USERID, String.valueOf(values.userid));
            model.setPushSize((int) values.sendsize);
        }
        record("v3.conferenceStop", model);
    }

    private MediaLogsValOfPush watchedValues() {
        MomoCodec codec = mWatched;
        // A missing codec, filter or values object gives null, and the caller then skips every
        // size field.
        MediaBaseCodecFilter filter = codec == null ? null : codec.getFilter();
        return filter == null ? null : filter.mediaLogsValOfPush;
    }

    private String record(String type, Object params) {
        String line = text(params);
        // The same string is both written and returned, so a caller sees exactly the logged line.
        writeLog(type, line);
        return line;
    }

    private static String text(Object params) {
        if (params instanceof MomoLogModel) {
            return ((MomoLogModel) params).toLogString();
        }
        // String.valueOf turns null params into "null" instead of throwing.
        return String.valueOf(params);
    }

    private static String json(String key, Object value) {
        JSONObject json = new JSONObject();
        // put fails only on a null key or a non-finite number, neither possible with these literal
        // keys; a null value leaves the object empty, giving "{}".
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
