package com.dorviria.agora;

import com.dorviria.Loopers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dorviria.pub.MomoPipelineModuleRegister.LinkType.AGORALINK;

@RunWith(RobolectricTestRunner.class)
public class AgoraJoinTest extends AgoraRoomFixture {

    /** J35: both members join, each hears the other; one leaves, the other hears it go. */
    @Test
    public void membersJoinHearEachOtherAndLeave() {
        Member me = joined(1001, AGORALINK);
        Member other = joined(2002, AGORALINK);
        me.has("info 4096 0");
        me.has("info 12306 0");
        me.has("h.onJoinChannelSuccess[" + CHANNEL + ", 1001, 0]");
        other.has("h.onJoinChannelSuccess[, 1001, 0]");
        other.pusher.stopRecord();
        Loopers.run(500);
        other.has("info 4097 0");
        me.has("h.onUserOffline[2002, 0]");
        me.has("info 8199 2002");
    }
}
