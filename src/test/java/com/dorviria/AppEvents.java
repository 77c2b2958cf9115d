package com.dorviria;

import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.momoInterface.pusher.IPusherPipeline;

import java.util.List;

/**
 * The app's info, error and record-state listeners on a register. Each event they hear goes to
 * events ("info what extra", "error what extra", "connectError what extra", "quicError what
 * extra", "prepared", "stop"), the pusher the register named with it to pushers.
 */
public final class AppEvents implements MomoPipelineModuleRegister.OnInfoListener,
        MomoPipelineModuleRegister.OnErrorListener, MomoPipelineModuleRegister.OnRecordStateListener {
    private final List<String> events;
    private final List<IPusherPipeline> pushers;

    private AppEvents(List<String> events, List<IPusherPipeline> pushers) {
        this.events = events;
        this.pushers = pushers;
    }

    public static void listen(MomoPipelineModuleRegister register, List<String> events, List<IPusherPipeline> pushers) {
        AppEvents listener = new AppEvents(events, pushers);
        register.setOnInfoListener(listener);
        register.setOnErrorListener(listener);
        register.setRecordStateListener(listener);
    }

    private void heard(String event, IPusherPipeline p) {
        events.add(event);
        pushers.add(p);
    }

    @Override
    public void onInfo(int what, int extra, IPusherPipeline p) {
        heard("info " + what + " " + extra, p);
    }

    @Override
    public void onError(int what, int extra, IPusherPipeline p) {
        heard("error " + what + " " + extra, p);
    }

    @Override
    public void onConnectError(int what, int extra, IPusherPipeline p) {
        heard("connectError " + what + " " + extra, p);
    }

    @Override
    public void onQuicError(int what, int extra, IPusherPipeline p) {
        heard("quicError " + what + " " + extra, p);
    }

    @Override
    public void onRecordPrepared(IPusherPipeline p) {
        heard("prepared", p);
    }

    @Override
    public void onRecordStop(IPusherPipeline p) {
        heard("stop", p);
    }
}
