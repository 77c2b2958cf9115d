/*
 * Each test builds a register on a fresh activity, gives it a mid and a channel, starts its
 * conference register with an empty input, and then tries to register a link-mic pusher of one
 * link type. That call must throw a RuntimeException whose message starts with the vendor-key
 * text. The two tests differ only in the link type they pass.
 */
package com.dorviria.agora;

import android.app.Activity;

import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.pub.MomoPipelineModuleRegister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Agora and MoMoRtc link-mic pushers (J35, J38 and the jobs behind them) start behind the
 * vendor key that the maker's native library holds; without it, registering one stops there.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorKeyTest {

    private static void assertStopsAtVendorKey(MomoPipelineModuleRegister.LinkType type) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinkMicParameters params = new LinkMicParameters();
        params.mMid = 7;
        params.mChannel = "room-7";
        MomoPipelineModuleRegister register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        register.setParameters(params);
        register.startConfRegister();
        register.registerEmptyInput();
        try {
            register.registerLinkMicPusher(type, "rtmp://localhost/live/room-7");
            // fail throws an AssertionError, which the RuntimeException catch does not take, so a
            // pusher that does get built fails the test.
            fail("a link-mic pusher was built without the vendor key");
        } catch (RuntimeException e) {
            // The message is passed as the assertion text, so a mismatch shows what was actually
            // thrown.
            assertTrue(e.getMessage(), e.getMessage().startsWith("NEED TO use your vendor key"));
        } finally {
            // Runs whether or not the call threw, so the register is stopped in every outcome.
            register.stopRegister();
        }
    }

    @Test
    public void agoraPusherStopsAtTheVendorKey() {
        assertStopsAtVendorKey(MomoPipelineModuleRegister.LinkType.AGORALINK);
    }

    @Test
    public void moMoRtcPusherStopsAtTheVendorKey() {
        assertStopsAtVendorKey(MomoPipelineModuleRegister.LinkType.MOMORTCLINK);
    }
}
