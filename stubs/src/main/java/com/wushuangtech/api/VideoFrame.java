package com.wushuangtech.api;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the room SDK (no counterpart in the SDK): one H.264 frame as a member
 * sent it, with the SEI inserted before it. Receivers get it back as Annex-B access units, the
 * SPS / PPS of a key frame handed over on their own first as the SDK's receive side does.
 */
final class VideoFrame {
    final byte[] annexB;
    final ExternalVideoModuleCallback.VideoFrameType type;
    final int width;
    final int height;
    final long pts;
    final boolean dual;
    /** Bytes the sender pushed (the NAL data as given). */
    final int size;
    byte[] sei;

    VideoFrame(List<byte[]> nals, ExternalVideoModuleCallback.VideoFrameType type, int width, int height,
               long pts, boolean dual) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = 0;
        for (byte[] nal : nals) {
            if (nal == null || nal.length == 0) {
                continue;
            }
            n += nal.length;
            if (startCodeLength(nal, 0) == 0) {
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(1);
            }
            out.write(nal, 0, nal.length);
        }
        this.annexB = out.toByteArray();
        this.type = type;
        this.width = width;
        this.height = height;
        this.pts = pts;
        this.dual = dual;
        this.size = n;
    }

    /** One unit handed to receiveVideoData. */
    static final class Part {
        final byte[] data;
        final ExternalVideoModuleCallback.VideoFrameType type;

        Part(byte[] data, ExternalVideoModuleCallback.VideoFrameType type) {
            this.data = data;
            this.type = type;
        }
    }

    /**
     * The frame as the receive side hands it on: a key frame that carries SPS / PPS NAL units gives
     * a FRAMETYPE_SPS_PPS part with them, then a FRAMETYPE_I part with the rest (if any); any other
     * frame is one part of the type it was sent as.
     */
    List<Part> parts() {
        List<Part> parts = new ArrayList<Part>();
        if (type != ExternalVideoModuleCallback.VideoFrameType.FRAMETYPE_I) {
            parts.add(new Part(annexB, type));
            return parts;
        }
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < annexB.length) {
            int start = pos + startCodeLength(annexB, pos);
            int next = start;
            while (next < annexB.length && startCodeLength(annexB, next) == 0) {
                next++;
            }
            int nalType = start < annexB.length ? annexB[start] & 0x1F : 0;
            ByteArrayOutputStream to = (nalType == 7 || nalType == 8) ? params : rest;
            to.write(0);
            to.write(0);
            to.write(0);
            to.write(1);
            to.write(annexB, start, next - start);
            pos = next;
        }
        if (params.size() > 0) {
            parts.add(new Part(params.toByteArray(), ExternalVideoModuleCallback.VideoFrameType.FRAMETYPE_SPS_PPS));
        }
        if (rest.size() > 0) {
            parts.add(new Part(rest.toByteArray(), ExternalVideoModuleCallback.VideoFrameType.FRAMETYPE_I));
        }
        return parts;
    }

    /** 4 or 3 for a start code at {@code pos}, otherwise 0. */
    private static int startCodeLength(byte[] b, int pos) {
        if (pos + 3 < b.length && b[pos] == 0 && b[pos + 1] == 0 && b[pos + 2] == 0 && b[pos + 3] == 1) {
            return 4;
        }
        if (pos + 2 < b.length && b[pos] == 0 && b[pos + 1] == 0 && b[pos + 2] == 1) {
            return 3;
        }
        return 0;
    }
}
