package com.dorviria.input;

import com.dorviria.RoomViewer;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;

import java.util.concurrent.atomic.AtomicInteger;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

/**
 * What the input tests watch: a filter that counts the frames it gets (and keeps the size of the
 * last one), and a second member of a Weila room that gets the video frames a link-mic push of
 * the register sends it.
 */
final class Watch {

    /** Counts the frames it is handed; as a BasicFilter it hands them on. */
    static class Frames extends BasicFilter {
        final AtomicInteger count = new AtomicInteger();
        volatile int lastWidth;
        volatile int lastHeight;

        @Override
        public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
            lastWidth = source.getWidth();
            lastHeight = source.getHeight();
            count.incrementAndGet();
            super.newTextureReady(texture, source, newData);
        }

        int get() {
            return count.get();
        }
    }

    /** The remote member of the room; it enters at once. */
    static final class Room extends RoomViewer {
        final long session;

        Room(long session) {
            super(session + 7, session);
            this.session = session;
        }

        /** Registers a Weila link-mic push on the register's main source and starts it. */
        ILinkMicPusherPipeline push(MomoPipelineModuleRegister register) {
            register.getParameters().mMid = (int) session + 1;
            register.getParameters().mWeilaSessionId = session;
            ILinkMicPusherPipeline pusher = register.registerLinkMicPusher(
                    MomoPipelineModuleRegister.LinkType.WEILALINK, "rtmp://localhost/live/" + session);
            pusher.setRole(1);
            pusher.startRecord();
            return pusher;
        }
    }

    private Watch() {
    }
}
