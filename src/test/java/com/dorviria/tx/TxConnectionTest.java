/*
 * Robolectric tests of link-mic through lm, app, params, activity, pusher() and Remote, which come
 * from TxRoom, checking when a paused or disconnected member is given up. A pause longer than 30 s
 * takes a host out with net 8449/201, error 8448/201 and an exit callback, while a guest only goes
 * offline. A lost network is reported with net 8449/10 after more than 9 s. Both timings run on
 * Robolectric's fake clock, which the @Config instrumented packages also read.
 */
package com.dorviria.tx;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dorviria.Loopers;
import com.immomo.mediacore.coninf.MRtcConnectHandler;
import com.immomo.mediacore.coninf.MRtcExitRoomHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


/**
 * Tx link-mic in the background and on a lost connection (jobs.md J50, J51): the limits after
 * which the app is told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.dorviria.piplineext.codec", "com.dorviria.pub.implement.pusher"})
public class TxConnectionTest extends TxRoom {

    @Test
    public void j50PauseLongerThan30sTakesTheHostOut() {
        started();
        final List<String> exits = new ArrayList<>();
        lm.addMRtcExitRoomHandler(new MRtcExitRoomHandler() {
            @Override public void onExitRoom() { exits.add("exit"); }
        });
        Remote remote = new Remote(2002, 1);
        lm.pauseRecording();
        Loopers.run(20000);
        // Two 20 s pauses with a resume between them must not trigger the 30 s limit, so resuming
        // starts the count again.
        lm.resumeRecording();
        Loopers.run(20000);
        assertFalse(app.toString(), app.contains("net 8449/201"));
        lm.pauseRecording();
        // This pause runs 100 ms past the 30 s limit.
        Loopers.run(30100);
        assertTrue(app.toString(), app.contains("net 8449/201"));
        assertTrue(app.toString(), app.contains("error 8448/201"));
        assertTrue(app.toString(), app.contains("offline 1001 201"));
        // The remote sees the host leave with code 0, and the exit handler fires exactly once.
        assertTrue(remote.heard.toString(), remote.heard.contains("out 1001 0"));
        assertEquals("[exit]", exits.toString());
    }

    @Test
    public void j50ASecondPauseResumedInTimeKeepsTheHostIn() {
        started();
        lm.pauseRecording();
        Loopers.run(1000);
        // Pausing again without a resume, then resuming within 2 s, keeps the host in for the
        // following 30 s.
        lm.pauseRecording();
        Loopers.run(1000);
        lm.resumeRecording();
        Loopers.run(30000);
        assertFalse(app.toString(), app.contains("net 8449/201"));
        assertFalse(app.toString(), app.contains("error 8448/201"));
    }

    @Test
    public void j50PauseLongerThan30sTakesAGuestOffline() {
        // As a guest the same pause gives only "offline 1001 0"; no net event is sent and the
        // remote does not see the member leave.
        params.isHost = false;
        started();
        Remote remote = new Remote(2002, 1);
        lm.pauseRecording();
        Loopers.run(30100);
        assertTrue(app.toString(), app.contains("offline 1001 0"));
        assertFalse(app.toString(), app.contains("net 8449/201"));
        assertFalse(remote.heard.toString(), remote.heard.contains("out 1001 0"));
    }

    @Test
    public void j51ALostConnectionIsReportedAfter10s() {
        final List<String> timeouts = new ArrayList<>();
        pusher().addMRtcConnectHandler(new MRtcConnectHandler() {
            @Override public void onReconnectTimeout() { timeouts.add("timeout"); }
        });
        lm.startRecord();
        Loopers.run(200);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The filter times the loss with System.currentTimeMillis, which follows the fake clock here.
        Loopers.run(9000);
        // Nothing is reported 9 s after the loss; by 12 s the net event and one reconnect timeout
        // have arrived.
        assertFalse(app.toString(), app.contains("net 8449/10"));
        Loopers.run(3000);
        assertTrue(app.toString(), app.contains("net 8449/10"));
        assertEquals("[timeout]", timeouts.toString());
    }
}
