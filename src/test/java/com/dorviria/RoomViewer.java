package com.dorviria;

import com.wushuangtech.api.ExternalVideoModuleCallback;
import com.wushuangtech.api.RoomClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A second member of a Weila room (a client of the room stand-in) that enters at once as audience
 * and keeps the size ("WxH") of each video frame it receives from the others.
 */
public class RoomViewer {
    public final List<String> frames = new ArrayList<>();
    private final RoomClient client;

    public RoomViewer(long uid, long room) {
        client = new RoomClient(uid);
        client.setVideoCallback((ExternalVideoModuleCallback) Proxy.newProxyInstance(
                RoomViewer.class.getClassLoader(), new Class<?>[]{ExternalVideoModuleCallback.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("receiveVideoData")) {
                            frames.add(args[3] + "x" + args[4]);
                        }
                        Class<?> r = m.getReturnType();
                        return r == boolean.class ? Boolean.FALSE : r == int.class ? (Object) 0 : null;
                    }
                }));
        client.enterRoom(room, 2);
    }

    public int count() {
        return frames.size();
    }

    public void leave() {
        client.exitRoom();
    }
}
