/*
 * Runs the README example as one member: link-mic parameters, a register started with
 * startConfRegister, an empty input and a WEILALINK pusher, then listeners that append to the
 * three lists. It starts the record, lets fake time pass, unregisters, stops and lets time pass
 * again. Then it checks that info codes 8192 and 8193 were heard, that 8192 named this pusher, and
 * that the record states came in order.
 */
package com.dorviria;

import android.app.Activity;
import android.util.Log;

import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.momoInterface.input.IEmptyInputPipline;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IPusherPipeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Runs the README's usage example as written, and checks what its listeners hear.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExampleTest {

    /**
     * onInfo adds to infos and pushers together, so an index into infos finds the pusher heard
     * with that info.
     */
    private final List<Integer> infos = new ArrayList<>();
    private final List<Object> pushers = new ArrayList<>();
    /**
     * Error listeners write here too, so the exact-list check at the end fails on any error,
     * network or quic event.
     */
    private final List<String> states = new ArrayList<>();

    @Test
    public void theReadmeExampleJoinsPushesAndLeaves() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // --- the README example ---
        LinkMicParameters params = new LinkMicParameters();
        params.mMid = 1001;            // this member's user id
        params.mWeilaSessionId = 42;   // the room

        MomoPipelineModuleRegister register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        register.setParameters(params);
        register.startConfRegister();

        IEmptyInputPipline input = register.registerEmptyInput();
        ILinkMicPusherPipeline pusher = register.registerLinkMicPusher(
                MomoPipelineModuleRegister.LinkType.WEILALINK, "rtmp://localhost/live/room42");

        // The listeners are in place before startRecord, so they hear the events of the record.
        register.setOnInfoListener(new MomoPipelineModuleRegister.OnInfoListener() {
            @Override
            public void onInfo(int what, int extra, IPusherPipeline p) {
                Log.i("app", "info " + what + " " + extra);
                infos.add(what);
                pushers.add(p);
            }
        });
        register.setOnErrorListener(new MomoPipelineModuleRegister.OnErrorListener() {
            @Override public void onError(int what, int extra, IPusherPipeline p) { states.add("error " + what); }
            @Override public void onConnectError(int what, int extra, IPusherPipeline p) { states.add("network " + what); }
            @Override public void onQuicError(int what, int extra, IPusherPipeline p) { states.add("quic " + what); }
        });
        register.setRecordStateListener(new MomoPipelineModuleRegister.OnRecordStateListener() {
            @Override public void onRecordPrepared(IPusherPipeline p) { states.add("prepared"); }
            @Override public void onRecordStop(IPusherPipeline p) { states.add("stopped"); }
        });

        pusher.setRole(1);
        pusher.startRecord();
        // Fake time passes in 20 ms steps, and the main and background loopers run what is due;
        // without this the queued callbacks would never run.
        Loopers.run(2000);
        // ...
        register.unregisterPusher(pusher);
        register.unregisterInput(input);
        register.stopRegister();
        // Callbacks queued by unregistering and stopping run here, before the assertions read the
        // lists.
        Loopers.run(2000);
        // --- end of the example ---

        assertTrue(infos.toString(), infos.contains(8192));
        assertTrue(infos.toString(), infos.contains(8193));
        // indexOf finds the first 8192; the pusher heard with it must be this very pusher object.
        assertSame(pusher, pushers.get(infos.indexOf(8192)));
        assertEquals("[prepared, stopped]", states.toString());
    }
}
