/*
 * Checks that a remote room member's video reaches the app as a texture input. setUp registers a
 * WEILALINK pusher for session 50 whose video-channel listener logs added and removed callbacks
 * into `told`, gives each new texture a 500 ms over-time and attaches the counting `frames`
 * filter. The test then has RoomClient 7 enter room 50 and send one key frame and P frames every
 * 66 ms. It checks the added callback, the frame count, a single over-time report after a silence,
 * frames resuming, and that no frames come after the member leaves.
 */
package com.dorviria.input;

import android.app.Activity;

import com.dorviria.Loopers;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplineext.input.TextureInput;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.implement.input.TexturePipeline;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.wushuangtech.api.ExternalVideoModuleCallback.VideoFrameType;
import com.wushuangtech.api.RoomClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J15: the video of a remote member of a Weila room as a texture input, handed to the app by the
 * link-mic pusher's OnVideoTextureListener.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTextureInputJobTest {

    /**
     * Sent once as FRAMETYPE_I before any P frame, so the remote stream opens with it.
     */
    private static final byte[] KEY_FRAME = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x38,
            (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88, 1, 2, 3, 4};
    /**
     * Payload of every FRAMETYPE_P frame that `send` pushes.
     */
    private static final byte[] FRAME = {0, 0, 0, 1, 0x41, (byte) 0x9a, 1, 2};

    private MomoPipelineModuleRegister register;
    private TexturePipeline remote;
    /**
     * Counts the frames the remote texture hands on; it is shared between the listener in setUp
     * and the assertions.
     */
    private final Watch.Frames frames = new Watch.Frames();
    /**
     * Callback lines in arrival order; the test compares the whole list through toString.
     */
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        LinkMicParameters params = new LinkMicParameters();
        params.mMid = 5001;
        // The session id the remote client's enterRoom(50, 2) must match for its video to arrive
        // here.
        params.mWeilaSessionId = 50;
        register.setParameters(params);
        register.startConfRegister();
        register.registerEmptyInput();
        ILinkMicPusherPipeline pusher = register.registerLinkMicPusher(
                MomoPipelineModuleRegister.LinkType.WEILALINK, "rtmp://localhost/live/50");
        pusher.setVideoChannelListenerExt(new ILinkMicPusherPipeline.OnVideoTextureListener() {
            @Override
            public void onVideoChannelAdded(long uid, TexturePipeline texture, int width, int height) {
                told.add("added " + uid + " " + width + "x" + height);
                remote = texture;
                // Over-time of 500 ms; the 1500 ms silence in the test must yield exactly one
                // over-time report.
                texture.setOverTime(500);
                texture.setOnFrameAvailableOverTimeListener(new TextureInput.OnFrameAvailableOverTimeListener() {
                    @Override
                    public void onFrameAvailableOverTime(long uid, long elapsed) {
                        told.add("over time " + uid);
                    }
                });
                // Frames of the remote texture go to the counting filter, which passes them on as
                // a BasicFilter.
                texture.resumeRenderingEx(frames);
            }

            @Override
            public void onVideoChannelRemove(long uid, int videoLayer) {
                told.add("removed " + uid + " " + videoLayer);
            }
        });
        pusher.setRole(1);
        pusher.startRecord();
        // Gives the started pusher time to run before any test sends frames.
        Loopers.run(200);
    }

    @After
    public void tearDown() {
        register.stopRegister();
    }

    private static void send(RoomClient client, int count) {
        // Each P frame is followed by 66 ms of run time, which is roughly 15 frames a second (1000
        // / 66).
        for (int i = 0; i < count; i++) {
            client.sendVideoFrame(FRAME, VideoFrameType.FRAMETYPE_P, 320, 240);
            Loopers.run(66);
        }
    }

    @Test
    public void eachPictureOfTheRemoteMemberIsAFrameOfItsTextureInput() {
        RoomClient client = new RoomClient(7);
        client.enterRoom(50, 2);
        Loopers.run(100);
        client.sendVideoFrame(KEY_FRAME, VideoFrameType.FRAMETYPE_I, 320, 240);
        Loopers.run(66);
        send(client, 15);

        assertEquals("[added 7 320x240]", told.toString());
        assertEquals(7, remote.getUid());
        // Sixteen frames were sent (1 key frame plus 15 P frames), and at least 14 must have come
        // out.
        assertTrue("frames " + frames.get(), frames.get() >= 14);

        // No picture, no frame; after the over time the app is told once.
        int shown = frames.get();
        // No frames for 1500 ms, three times the 500 ms over-time, yet the listener is expected to
        // fire only once.
        Loopers.run(1500);
        assertEquals(shown, frames.get());
        assertEquals("[added 7 320x240, over time 7]", told.toString());
        send(client, 5);
        assertTrue(frames.get() > shown);

        // The member leaves: the input is removed and gives no more frames.
        client.exitRoom();
        Loopers.run(200);
        // Only the last entry is checked; the video layer reported for this removal is 0.
        assertEquals("removed 7 0", told.get(told.size() - 1));
        shown = frames.get();
        // The count must stay flat after removal even as the loopers keep running.
        Loopers.run(500);
        assertEquals(shown, frames.get());
    }
}
