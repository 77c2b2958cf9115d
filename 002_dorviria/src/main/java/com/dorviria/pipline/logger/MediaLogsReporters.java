/*
 * Turns a codec's push, pull and conference statistics into typed JSON records. Each report method
 * starts from base(), which copies the identity fields of the shared MediaLogsValOfPush plus a
 * timestamp. It then adds its own fields, read from that object or from its arguments, and passes
 * the result to report. report writes one debug line and then calls the callback on the caller's
 * thread. Values are read at call time, so a record shows the shared object's state at that
 * moment.
 */
package com.dorviria.pipline.logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a codec's log records from its MediaLogsValOfPush (as JSON) and hands each one, with its
 * type, to its callback; the records the codec builds itself (mediaLogs) go there too. Every
 * record is also written to the pipeline log; trace lines (mediaLogs2) only go there.
 */
public class MediaLogsReporters {
    private static final String TAG = "MediaLogsReporters";

    /**
     * Where the records go.
     */
    public interface RecordCallback {
        void onRecord(String type, String record);
    }

    private final MediaLogsValOfPush mVal;
    private final RecordCallback mCallback;
    /**
     * Volatile, so a flag set by init or release on one thread is seen by isInited on another; no
     * other method in this class reads it.
     */
    private volatile boolean mInited;

    public MediaLogsReporters(MediaLogsValOfPush val, RecordCallback callback) {
        mVal = val;
        mCallback = callback;
    }

    /**
     * The codec's logging runs from now on, until release.
     */
    public void init() {
        mInited = true;
    }

    public void release() {
        mInited = false;
    }

    public boolean isInited() {
        return mInited;
    }

    /**
     * A record the codec built itself: its type and its "[item,item,...]" body.
     */
    public void mediaLogs(String key, String value) {
        // Prefixed with the UUID of the shared values; report lines carry it inside their JSON
        // instead.
        PipelineLog.getInstance().d(TAG, mVal.UUID + " " + key + " " + value);
        // A null callback is allowed: the record is then only logged.
        if (mCallback != null) {
            mCallback.onRecord(key, value);
        }
    }

    /**
     * Joins the items with commas inside brackets, each turned to text as StringBuilder.append
     * does: ("a", 3, null) logs "[a,3,null]", and no items or a null array logs "[]". The line
     * never reaches the callback.
     */
    public void mediaLogs2(Object... items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(item);
            }
        }
        PipelineLog.getInstance().d(TAG, mVal.UUID + " [" + sb + "]");
    }

    /**
     * Base fields plus URL, server, publish type, both picture sizes, the user-set bitrates, link
     * flags and join time.
     */
    public void pushStart_v3() {
        report("v3.pushStart", base()
                .put("pushUrl", mVal.pushUrl)
                .put("serverIp", mVal.serverIp)
                .put("publishType", mVal.publishType)
                .put("videoWidth", mVal.videoWidth)
                .put("videoHeight", mVal.videoHeight)
                .put("cdnVideoWidth", mVal.cdnVideoWidth)
                .put("cdnVideoHeight", mVal.cdnVideoHeight)
                .put("videoBitrateSetByuser", mVal.videoBitrateSetByuser)
                .put("audioBitrateSetByUser", mVal.audioBitrateSetByUser)
                .put("isUdpLink", mVal.isUdpLink)
                .put("isSimulators", mVal.isSimulators)
                .put("isDynamicChannelKey", mVal.isDynamicChannelKey)
                .put("joinDuration", mVal.joinDuration));
    }

    /**
     * Carries the totals as they stand on the shared values when called: duration, sent and
     * received bytes, and the error code.
     */
    public void pushStop_v3() {
        report("v3.pushStop", base()
                .put("pushUrl", mVal.pushUrl)
                .put("duration", mVal.duration)
                .put("sendsize", mVal.sendsize)
                .put("receiveSize", mVal.receiveSize)
                .put("errcode", mVal.errcode));
    }

    /**
     * A smaller set than the push start: server, publish type and join time only.
     */
    public void pullStart_v3() {
        report("v3.pullStart", base()
                .put("serverIp", mVal.serverIp)
                .put("publishType", mVal.publishType)
                .put("joinDuration", mVal.joinDuration));
    }

    public void pullStop_v3() {
        report("v3.pullStop", base()
                .put("duration", mVal.duration)
                .put("receiveSize", mVal.receiveSize)
                .put("errcode", mVal.errcode));
    }

    /**
     * The older (v2) start record of the push.
     */
    public void pushStart() {
        report("v2.pushStart", base()
                .put("pushUrl", mVal.pushUrl)
                .put("videocall", mVal.videocall)
                .put("videoWidth", mVal.videoWidth)
                .put("videoHeight", mVal.videoHeight)
                .put("cdnVideoWidth", mVal.cdnVideoWidth)
                .put("cdnVideoHeight", mVal.cdnVideoHeight));
    }

    /**
     * The older (v2) stop record of the push.
     */
    public void pushStop() {
        report("v2.pushStop", base()
                .put("pushUrl", mVal.pushUrl)
                .put("duration", mVal.duration)
                .put("sendsize", mVal.sendsize)
                .put("errcode", mVal.errcode));
    }

    /**
     * The field list lives in watch(), which holds the periodic size, bitrate, frame-rate,
     * byte-count and mute values.
     */
    public void pushWatch_v3() {
        report("v3.pushWatch", watch());
    }

    /**
     * The pull counterpart: received bytes in total and split into audio and video, playback lag
     * and pullDetailData.
     */
    public void pullWatch_v3() {
        report("v3.pullWatch", base()
                .put("receiveSize", mVal.receiveSize)
                .put("aReceiveSize", mVal.aReceiveSize)
                .put("vReceiveSize", mVal.vReceiveSize)
                .put("audioPlayLag", mVal.audioPlayLag)
                .put("pullDetailData", mVal.pullDetailData));
    }

    public void pushRestart(String newUrl, String oldUrl) {
        // Both URLs come from the arguments, not from the shared values.
        report("v3.pushRestart", base().put("newUrl", newUrl).put("oldUrl", oldUrl));
    }

    public void pushLevelChange(long registerTicks, long connectedTicks, long preRecvSize, long preSendSize,
                                String levelChange, int width, int height, int bitrate, int realBitrate,
                                int oldBitrate, int framerate) {
        // Every value here comes from the arguments; the shared values add only the base fields.
        report("v3.pushLevelChange", base()
                .put("registerTicks", registerTicks)
                .put("connectedTicks", connectedTicks)
                .put("preRecvSize", preRecvSize)
                .put("preSendSize", preSendSize)
                .put("levelChange", levelChange)
                .put("width", width)
                .put("height", height)
                .put("bitrate", bitrate)
                .put("realBitrate", realBitrate)
                .put("oldBitrate", oldBitrate)
                .put("framerate", framerate));
    }

    /**
     * As above; isPush tells a push from a pull.
     */
    public void pushLevelChange(boolean isPush, long registerTicks, long connectedTicks, long preRecvSize,
                                long preSendSize, String levelChange, int width, int height, int bitrate,
                                int realBitrate, int oldBitrate, int framerate) {
        // Forwards to the overload above, so a push and a pull both give the same
        // v3.pushLevelChange record.
        pushLevelChange(registerTicks, connectedTicks, preRecvSize, preSendSize, levelChange, width, height,
                bitrate, realBitrate, oldBitrate, framerate);
    }

    /**
     * A remote member joined the conference.
     */
    public void conferenceStart(boolean isV3, int role, long userId) {
        // The member's id goes under remoteUserId, beside the local userid from the base fields.
        report("v3.conferenceStart", base().put("role", role).put("remoteUserId", userId));
    }

    public void conferenceStop(boolean isV3, int role, long receiveSize, long sendSize, long userId, int reason) {
        // Byte counts and reason come from the arguments, not from the shared values.
        report("v3.conferenceStop", base()
                .put("role", role)
                .put("receiveSize", receiveSize)
                .put("sendSize", sendSize)
                .put("remoteUserId", userId)
                .put("reason", reason));
    }

    /**
     * The first picture of a remote member was shown.
     */
    public void confRenderStart(boolean isV3, int role, long userId) {
        report("v3.confRenderStart", base().put("role", role).put("remoteUserId", userId));
    }

    public void confRenderStop(boolean isV3, int role, long userId, int reason) {
        report("v3.confRenderStop", base().put("role", role).put("remoteUserId", userId).put("reason", reason));
    }

    private Record watch() {
        return base()
                .put("videoWidth", mVal.videoWidth)
                .put("videoHeight", mVal.videoHeight)
                .put("capWidth", mVal.capWidth)
                .put("capHeight", mVal.capHeight)
                .put("videoBitrate", mVal.videoBitrate)
                .put("videoFramerate", mVal.videoFramerate)
                .put("audioBitrate", mVal.audioBitrate)
                .put("sendsize", mVal.sendsize)
                .put("aSendSize", mVal.aSendSize)
                .put("vSendSize", mVal.vSendSize)
                .put("aCaptureSize", mVal.aCaptureSize)
                .put("aEncodeSize", mVal.aEncodeSize)
                .put("vEncodeSize", mVal.vEncodeSize)
                .put("vEncodeCount", mVal.vEncodeCount)
                .put("muxSize", mVal.muxSize)
                .put("videoMute", mVal.videoMute)
                .put("audioMute", mVal.audioMute)
                .put("conferenceType", mVal.conferenceType)
                .put("pullDetailData", mVal.pullDetailData);
    }

    private Record base() {
        // Ten identity fields plus time, the wall clock in ms when the record is built; every
        // report method starts from this, directly or through watch().
        return new Record()
                .put("uuid", mVal.UUID)
                .put("codecFilterType", mVal.codecFilterType)
                .put("sdkVersion", mVal.sdkVersion)
                .put("channelID", mVal.channelID)
                .put("userid", mVal.userid)
                .put("clientRole", mVal.clientRole)
                .put("businessType", mVal.businessType)
                .put("avFlag", mVal.avFlag)
                .put("provider", mVal.provider)
                .put("serviceType", mVal.serviceType)
                .put("time", System.currentTimeMillis());
    }

    private void report(String type, Record record) {
        // Serialised once, so the log line and the callback get the same text; the callback runs
        // after logging, and any exception it throws reaches the caller.
        String line = record.json.toString();
        PipelineLog.getInstance().d(TAG, type + " " + line);
        if (mCallback != null) {
            mCallback.onRecord(type, line);
        }
    }

    /**
     * A JSON object that takes nulls and never throws.
     */
    private static class Record {
        final JSONObject json = new JSONObject();

        Record put(String key, Object value) {
            try {
                // org.json removes a key that is given plain null, so null becomes JSONObject.NULL
                // and the key still shows as null. A JSONException, such as one for a NaN or
                // infinite number, is dropped and only that key is left out.
                json.put(key, value == null ? JSONObject.NULL : value);
            } catch (JSONException ignored) {
            }
            return this;
        }
    }
}
