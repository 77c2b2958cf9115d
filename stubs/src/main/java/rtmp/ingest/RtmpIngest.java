package rtmp.ingest;

import android.os.SystemClock;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an RTMP publishing connection and the ingest server behind it (the live-streaming
 * server a push URL such as rtmp://host/app/stream points to), which cannot be had here. It lives
 * in the process: a pusher
 * opens a publish {@link Session} on a URL and sends what an RTMP publisher sends (the stream's
 * metadata, the AVC and AAC sequence headers, video and audio packets); the ingest keeps, per URL,
 * the last metadata, the AAC header, the packets and their SEI messages, so a test can read them
 * back with {@link #getStream(String)}.
 * <ul>
 * <li>A URL is accepted when its scheme is rtmp or rtmps and it names a host, an application and a
 * stream (rtmp://host[:port]/app/stream); anything else is refused with an IOException, as a
 * server that cannot be reached or parsed.</li>
 * <li>One publisher per stream: publishing a stream that another open session publishes is
 * refused, unless that session declared itself replaceable ({@link Session#setReplaceable}); it is
 * then closed and the new session takes the stream over.</li>
 * <li>Video packets carry AVCC data (4-byte big-endian NAL lengths); the SEI messages of type 5
 * (user data unregistered) found in them are kept as strings, in order.</li>
 * <li>A link bandwidth can be set per URL ({@link #setBandwidth}); a session then reports as
 * pending the bytes the link has not carried yet, reckoned with SystemClock.uptimeMillis. The data
 * itself is kept at once.</li>
 * </ul>
 */
public final class RtmpIngest {

    private static final Map<String, Stream> sStreams = new LinkedHashMap<String, Stream>();
    private static final Map<String, Integer> sBandwidth = new LinkedHashMap<String, Integer>();

    private RtmpIngest() {
    }

    /**
     * Opens a publish session on the URL. Throws IOException when the URL is not a publishable RTMP
     * URL, or when another open session publishes the stream and may not be replaced.
     */
    public static Session publish(String url) throws IOException {
        String key = parse(url);
        synchronized (sStreams) {
            Stream stream = sStreams.get(key);
            if (stream == null) {
                stream = new Stream();
                sStreams.put(key, stream);
            }
            Session current = stream.mPublisher;
            if (current != null && current.isOpen()) {
                if (!current.mReplaceable) {
                    throw new IOException("stream " + key + " is already being published");
                }
                current.closeBy("replaced by another publisher");
            }
            Integer bandwidth = sBandwidth.get(key);
            Session session = new Session(stream, bandwidth == null ? 0 : bandwidth);
            stream.mPublisher = session;
            return session;
        }
    }

    /**
     * What the ingest received on the URL, or null if nobody ever published it.
     */
    public static Stream getStream(String url) {
        String key;
        try {
            key = parse(url);
        } catch (IOException e) {
            return null;
        }
        synchronized (sStreams) {
            return sStreams.get(key);
        }
    }

    /**
     * Bytes per second the link to the URL carries (0: no limit); applies to sessions opened later.
     */
    public static void setBandwidth(String url, int bytesPerSecond) throws IOException {
        String key = parse(url);
        synchronized (sStreams) {
            if (bytesPerSecond <= 0) {
                sBandwidth.remove(key);
            } else {
                sBandwidth.put(key, bytesPerSecond);
            }
        }
    }

    /**
     * Forgets every stream and bandwidth; open sessions are closed.
     */
    public static void reset() {
        synchronized (sStreams) {
            for (Stream stream : sStreams.values()) {
                if (stream.mPublisher != null) {
                    stream.mPublisher.closeBy("ingest reset");
                }
            }
            sStreams.clear();
            sBandwidth.clear();
        }
    }

    /**
     * The stream key (host/app/stream, lower-case host, default port left out) of a publishable URL.
     */
    private static String parse(String url) throws IOException {
        if (url == null) {
            throw new IOException("no url");
        }
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException e) {
            throw new IOException("bad url " + url);
        }
        String scheme = uri.getScheme();
        if (scheme == null || !("rtmp".equalsIgnoreCase(scheme) || "rtmps".equalsIgnoreCase(scheme))) {
            throw new IOException("not an rtmp url: " + url);
        }
        String host = uri.getHost();
        String path = uri.getRawPath();
        if (host == null || host.isEmpty() || path == null) {
            throw new IOException("no host in " + url);
        }
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        int slash = trimmed.indexOf('/');
        if (slash <= 0 || slash == trimmed.length() - 1) {
            throw new IOException("no application or stream name in " + url);
        }
        String port = uri.getPort() < 0 || uri.getPort() == 1935 ? "" : ":" + uri.getPort();
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        return host.toLowerCase() + port + "/" + trimmed + query;
    }

    /**
     * One video or audio packet as the ingest received it.
     */
    public static final class Packet {
        /** Milliseconds, as the publisher stamped it. */
        public final long timestamp;
        public final byte[] data;

        Packet(long timestamp, byte[] data) {
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    /**
     * What the ingest received on one URL, over all the sessions that published it.
     */
    public static final class Stream {
        private volatile Session mPublisher;
        private Map<String, Object> mMetaData;
        private byte[] mAudioConfig;
        private final List<Packet> mVideo = new ArrayList<Packet>();
        private final List<Packet> mAudio = new ArrayList<Packet>();
        private final List<String> mSeis = new ArrayList<String>();

        /** Whether a session publishes it now. */
        public synchronized boolean isPublishing() {
            return mPublisher != null && mPublisher.isOpen();
        }

        /** The last onMetaData received, or null. */
        public synchronized Map<String, Object> getMetaData() {
            return mMetaData;
        }

        /** The last AAC sequence header (AudioSpecificConfig), or null. */
        public synchronized byte[] getAudioConfig() {
            return mAudioConfig;
        }

        public synchronized List<Packet> getVideoPackets() {
            return new ArrayList<Packet>(mVideo);
        }

        public synchronized List<Packet> getAudioPackets() {
            return new ArrayList<Packet>(mAudio);
        }

        /** The SEI payloads (user data unregistered) found in the video packets, in order. */
        public synchronized List<String> getSeis() {
            return new ArrayList<String>(mSeis);
        }
    }

    /**
     * A publisher's connection to the ingest. Writing after it is closed (by the publisher, or
     * because another publisher replaced it) throws IOException.
     */
    public static final class Session {
        private final Stream mStream;
        private final int mBandwidth;
        private final long mOpenTime = SystemClock.uptimeMillis();
        private volatile boolean mOpen = true;
        private volatile boolean mReplaceable;
        private volatile String mCloseReason;
        private long mBytesSent;

        Session(Stream stream, int bandwidth) {
            mStream = stream;
            mBandwidth = bandwidth;
        }

        public boolean isOpen() {
            return mOpen;
        }

        /** Whether a later publisher of the same stream may take it over from this session. */
        public void setReplaceable(boolean replaceable) {
            mReplaceable = replaceable;
        }

        public boolean isReplaceable() {
            return mReplaceable;
        }

        /** @setDataFrame onMetaData. */
        public void writeMetaData(Map<String, Object> metaData) throws IOException {
            Map<String, Object> copy = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(metaData));
            synchronized (mStream) {
                check();
                mStream.mMetaData = copy;
                for (Map.Entry<String, Object> entry : copy.entrySet()) {
                    mBytesSent += entry.getKey().length() + String.valueOf(entry.getValue()).length() + 3;
                }
            }
        }

        public void writeVideoConfig(byte[] config) throws IOException {
            synchronized (mStream) {
                check();
                mBytesSent += config.length;
            }
        }

        public void writeAudioConfig(byte[] config) throws IOException {
            synchronized (mStream) {
                check();
                mStream.mAudioConfig = config.clone();
                mBytesSent += config.length;
            }
        }

        /** AVCC data: each NAL unit preceded by its length in 4 big-endian bytes. */
        public void writeVideo(long timestamp, byte[] avcc, boolean keyFrame) throws IOException {
            synchronized (mStream) {
                check();
                mStream.mVideo.add(new Packet(timestamp, avcc.clone()));
                findSei(avcc, mStream.mSeis);
                mBytesSent += avcc.length;
            }
        }

        public void writeAudio(long timestamp, byte[] data) throws IOException {
            synchronized (mStream) {
                check();
                mStream.mAudio.add(new Packet(timestamp, data.clone()));
                mBytesSent += data.length;
            }
        }

        /**
         * Bytes sent that the link, at its bandwidth, has not carried yet; 0 without a bandwidth
         * limit.
         */
        public long getPendingBytes() {
            if (mBandwidth <= 0) {
                return 0;
            }
            long carried = (SystemClock.uptimeMillis() - mOpenTime) * (long) mBandwidth / 1000L;
            synchronized (mStream) {
                return Math.max(0, mBytesSent - carried);
            }
        }

        public void close() {
            closeBy("closed by the publisher");
        }

        void closeBy(String reason) {
            synchronized (mStream) {
                if (mOpen) {
                    mOpen = false;
                    mCloseReason = reason;
                }
            }
        }

        private void check() throws IOException {
            if (!mOpen) {
                throw new IOException("session closed: " + mCloseReason);
            }
        }
    }

    /**
     * Adds the payloads of the user-data-unregistered SEI messages of the AVCC data to seis.
     */
    private static void findSei(byte[] avcc, List<String> seis) {
        int at = 0;
        while (at + 4 <= avcc.length) {
            int len = ((avcc[at] & 0xff) << 24) | ((avcc[at + 1] & 0xff) << 16)
                    | ((avcc[at + 2] & 0xff) << 8) | (avcc[at + 3] & 0xff);
            at += 4;
            if (len <= 0 || at + len > avcc.length) {
                return;
            }
            if ((avcc[at] & 0x1f) == 6) {
                readSei(unescape(avcc, at + 1, len - 1), seis);
            }
            at += len;
        }
    }

    /** The RBSP of a NAL payload: emulation prevention bytes (00 00 03) removed. */
    private static byte[] unescape(byte[] data, int from, int len) {
        byte[] out = new byte[len];
        int n = 0;
        int zeros = 0;
        for (int i = from; i < from + len; i++) {
            int b = data[i] & 0xff;
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            zeros = b == 0 ? zeros + 1 : 0;
            out[n++] = (byte) b;
        }
        byte[] trimmed = new byte[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    private static void readSei(byte[] rbsp, List<String> seis) {
        int at = 0;
        while (at < rbsp.length && (rbsp[at] & 0xff) != 0x80) {
            int type = 0;
            while (at < rbsp.length && (rbsp[at] & 0xff) == 0xff) {
                type += 255;
                at++;
            }
            if (at >= rbsp.length) {
                return;
            }
            type += rbsp[at++] & 0xff;
            int size = 0;
            while (at < rbsp.length && (rbsp[at] & 0xff) == 0xff) {
                size += 255;
                at++;
            }
            if (at >= rbsp.length) {
                return;
            }
            size += rbsp[at++] & 0xff;
            if (at + size > rbsp.length) {
                return;
            }
            if (type == 5 && size >= 16) {
                seis.add(new String(rbsp, at + 16, size - 16, java.nio.charset.StandardCharsets.UTF_8));
            }
            at += size;
        }
    }
}
