package com.dorviria.input;

import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.wushuangtech.api.ExternalVideoModuleCallback;
import com.wushuangtech.api.RoomClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

/**
 * What the input tests watch: a filter that counts the frames it gets (and keeps the size of the
 * last one), and a second member of a Weila room that counts the video frames a link-mic push of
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
    static final class Room {
        final AtomicInteger frames = new AtomicInteger();
        final RoomClient client;
        final long session;

        Room(long session) {
            this.session = session;
            client = new RoomClient(session + 7);
            client.setVideoCallback((ExternalVideoModuleCallback) Proxy.newProxyInstance(
                    Watch.class.getClassLoader(), new Class<?>[]{ExternalVideoModuleCallback.class},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method m, Object[] args) {
                            if (m.getName().equals("receiveVideoData")) {
                                frames.incrementAndGet();
                            }
                            Class<?> r = m.getReturnType();
                            return r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : null;
                        }
                    }));
            client.enterRoom(session, 2);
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

        int get() {
            return frames.get();
        }

        void leave() {
            client.exitRoom();
        }
    }

    private Watch() {
    }
}
