/*
 * Checks how the register's size calls reach the merge filter, the encoders and the pushed frames,
 * and when the push-size listener is told. setUp installs an OnPushSizeChanged listener that
 * appends "WxH" to heard, so each test compares heard with the sizes it expects reported, in
 * order. Frames seen by a RoomViewer or a TX remote member give the size actually pushed. The
 * merge filter is found through MergeJobsTest.mergeFilterFedBy, and size and last turn it or a
 * frame list into the same "WxH" strings.
 */
package com.dorviria.merge;

import android.app.Activity;
import android.graphics.Bitmap;

import com.dorviria.Loopers;
import com.dorviria.RoomViewer;
import com.dorviria.TxMember;
import com.dorviria.pipline.MergeManagerFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.codec.WeilaPushFilter;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplinemomoext.codec.MomoPushFilter;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.implement.MomoPipelineModuleRegisterImpl;
import com.dorviria.pub.implement.pusher.BasePusherPipline;
import com.dorviria.pub.momoInterface.input.IImageInputPipline;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IMomoPusherPipeline;
import com.tencent.adapter.OneSecAdapter;
import com.tencent.adapter.TXILiveRoomDelegateAdapter;
import com.tencent.iliveroom.TXILiveRoomVideoRenderDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rtmp.ingest.RtmpIngest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J21 render, merge, visual and camera-cut sizes, J22 the plain push size, J23 the link-mic sizes,
 * J5 the push-size-changed callback, J6 landscape mode.
 */
@RunWith(RobolectricTestRunner.class)
public class SizeJobsTest {

    private Activity activity;
    private MomoPipelineModuleRegister register;
    private LinkMicParameters params;
    private final List<String> heard = new ArrayList<>();

    /**
     * Uses id 2102 for mMid and mWeilaSessionId; the room viewer is built from 9000 + 2102 and
     * that id, so they change together.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        params = new LinkMicParameters();
        params.mMid = 2102;
        params.mWeilaSessionId = 2102;
        register.setParameters(params);
        register.setOnPushSizeChanged(new MomoPipelineModuleRegisterImpl.OnPushSizeChanged() {
            @Override
            public void onPushSizeChanged(int pushWidth, int pushHeight) {
                heard.add(pushWidth + "x" + pushHeight);
            }
        });
    }

    /**
     * Each input gets a blank 64x48 bitmap, a size none of the asserted merge or push sizes match.
     */
    private IImageInputPipline image() {
        IImageInputPipline input = register.registerImageInput(activity);
        input.setImage(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        return input;
    }

    private static String size(MergeManagerFilter merge) {
        return merge.getWidth() + "x" + merge.getHeight();
    }

    /**
     * Returns "none" for an empty list, so a test where no frame arrived fails on a readable
     * assertEquals instead of throwing.
     */
    private static String last(List<String> frames) {
        return frames.isEmpty() ? "none" : frames.get(frames.size() - 1);
    }

    /**
     * Registers a WEILALINK pusher, sets role 1 and starts it, the same steps MergeJobsTest uses
     * to get frames to the room.
     */
    private ILinkMicPusherPipeline startWeila() {
        ILinkMicPusherPipeline pusher = register.registerLinkMicPusher(MomoPipelineModuleRegister.LinkType.WEILALINK);
        pusher.setRole(1);
        pusher.startRecord();
        return pusher;
    }

    @Test
    public void renderMergeVisualAndCameraCutSizes() {
        // visualWidth and visualHeight set before startMergeFilter give the merge its starting
        // size, 480x854.
        params.visualWidth = 480;
        params.visualHeight = 854;
        register.startMergeFilter();
        register.startConfRegister();
        IImageInputPipline main = image();
        ILinkMicPusherPipeline pusher = startWeila();
        Loopers.run(200);
        MergeManagerFilter merge = MergeJobsTest.mergeFilterFedBy(main);
        assertEquals("480x854", size(merge));

        // The four-argument form resizes the merge and sets encodeWidth without telling the
        // listener. The five-argument form with true reports the new push size, 240x424.
        register.setMergeFilterRenderSize(540, 960, 368, 640);
        Loopers.run(200);
        assertEquals("540x960", size(merge));
        assertEquals(368, register.getParameters().encodeWidth);
        assertEquals("[]", heard.toString());
        register.setMergeFilterRenderSize(540, 960, 240, 424, true);
        Loopers.run(200);
        assertEquals("[240x424]", heard.toString());

        // setVisualSize resizes the merge directly, while resetMergeSize rereads visualWidth and
        // visualHeight from the parameters, here 720x1280.
        register.setVisualSize(360, 640);
        Loopers.run(200);
        assertEquals("360x640", size(merge));
        register.getParameters().visualWidth = 720;
        register.getParameters().visualHeight = 1280;
        register.resetMergeSize();
        Loopers.run(200);
        assertEquals("720x1280", size(merge));

        register.setCameraCutSize(200, 300);
        WeilaPushFilter codec = (WeilaPushFilter) ((BasePusherPipline) pusher).getCodec();
        // The cut size is read back from the Weila codec's string option 4106 as "200,300".
        assertEquals("200,300", codec.getStrValByOption(4106, 0, null));
        register.stopRegister();
        Loopers.run(600);
    }

    /**
     * Nothing changes, and nothing is told, before the pipeline has a main input.
     */
    @Test
    public void thePlainPushIsReencodedAtTheNewSize() {
        params.mRtmpPath = "rtmp://ingest.local/live/job22";
        register.startRegister();
        MRRecordParameters bigger = new MRRecordParameters();
        bigger.visualWidth = 540;
        bigger.visualHeight = 960;
        bigger.encodeWidth = 480;
        bigger.encodeHeight = 848;
        // Called before any input exists, the change is dropped: heard stays empty, so the same
        // call is repeated once the push runs.
        register.changeMomoPushSize(bigger);
        assertEquals("[]", heard.toString());

        IImageInputPipline main = image();
        IMomoPusherPipeline pusher = register.registerMomoPusher();
        pusher.startRecord();
        Loopers.run(300);
        // With a running push, the same parameters set the merge to the visual size 540x960 and
        // the encoder and RTMP metadata to the encode size 480x848.
        register.changeMomoPushSize(bigger);
        Loopers.run(300);
        MomoPushFilter codec = (MomoPushFilter) ((BasePusherPipline) pusher).getCodec();
        Map<String, Object> meta = RtmpIngest.getStream(params.mRtmpPath).getMetaData();
        assertEquals(480, codec.getRecordWidth());
        assertEquals(480, meta.get("width"));
        assertEquals(848, meta.get("height"));
        MergeManagerFilter merge = MergeJobsTest.mergeFilterFedBy(main);
        assertEquals("540x960", size(merge));

        MRRecordParameters smaller = new MRRecordParameters();
        smaller.encodeWidth = 240;
        smaller.encodeHeight = 424;
        smaller.mCodecRate = 10;
        // The Ex form carries only an encode size and a rate. It changes the encoder and stream
        // metadata (height 424, framerate 10) but leaves the merge at 540x960, and both changes
        // are reported in order.
        register.changeMomoPushSizeEx(smaller);
        Loopers.run(300);
        meta = RtmpIngest.getStream(params.mRtmpPath).getMetaData();
        assertEquals(424, codec.getRecordHeight());
        assertEquals(424, meta.get("height"));
        assertEquals(10, meta.get("framerate"));
        assertEquals("540x960", size(merge));
        assertEquals("[480x848, 240x424]", heard.toString());
        register.stopRegister();
        Loopers.run(600);
    }

    /**
     * The render size goes to the merge, the push size to the frames the room gets.
     */
    @Test
    public void linkMicRenderAndPushSizes() {
        register.startConfRegister();
        IImageInputPipline main = image();
        startWeila();
        RoomViewer viewer = new RoomViewer(9000 + 2102, 2102);
        List<String> frames = viewer.frames;
        Loopers.run(500);
        // Before any size call the room receives 352x640 frames.
        assertEquals("352x640", last(frames));
        MergeManagerFilter merge = MergeJobsTest.mergeFilterFedBy(main);

        LinkMicParameters sizes = new LinkMicParameters();
        sizes.visualWidth = 540;
        sizes.visualHeight = 960;
        sizes.encodeWidth = 480;
        sizes.encodeHeight = 848;
        // changeRenderSizePushSize sets both sizes: the merge becomes 540x960 and the pushed
        // frames 480x848.
        register.changeRenderSizePushSize(sizes);
        Loopers.run(500);
        assertEquals("480x848", last(frames));
        assertEquals("540x960", size(merge));

        sizes.visualWidth = 360;
        sizes.visualHeight = 640;
        sizes.encodeWidth = 240;
        sizes.encodeHeight = 424;
        // changeRenderSizeEx only resizes the merge. Pushed frames stay 480x848 until
        // changePushSize applies the encode size, 240x424.
        register.changeRenderSizeEx(sizes);
        Loopers.run(500);
        assertEquals("480x848", last(frames));
        assertEquals("360x640", size(merge));
        register.changePushSize(sizes);
        Loopers.run(500);
        assertEquals("240x424", last(frames));

        sizes.visualWidth = 720;
        sizes.visualHeight = 1280;
        // changeCameraPushSize takes the push size from its last two arguments, 368x640, not from
        // the 240x424 still in encodeWidth and encodeHeight. The merge size comes from visualWidth
        // and visualHeight, 720x1280.
        register.changeCameraPushSize(sizes, 368, 640);
        Loopers.run(500);
        assertEquals("368x640", last(frames));
        assertEquals("720x1280", size(merge));
        // Each push size change was reported once, and the render-only change not at all.
        assertEquals("[480x848, 240x424, 368x640]", heard.toString());
        viewer.leave();
        register.stopRegister();
        Loopers.run(600);
    }

    @Test
    public void landscapeModeSwapsTheTxEncodeSize() {
        params.mUid = 2103;
        params.mChannel = "job21-land";
        // Landscape mode set before the start makes the TX push arrive as 640x352, the swap of the
        // 352x640 the room receives in linkMicRenderAndPushSizes.
        register.setLandMode(true);
        register.startConfRegister();
        image();
        ILinkMicPusherPipeline pusher = register.registerLinkMicPusher(MomoPipelineModuleRegister.LinkType.TXLINK);
        pusher.setChannelkey("key");
        pusher.setRole(1);
        pusher.startRecord();
        Loopers.run(300);

        final List<String> frames = new ArrayList<>();
        // A second member, uid 2104, joins the same channel and records the size of each frame it
        // renders for uid 2103, the pusher's mUid.
        OneSecAdapter remote = TxMember.join(activity, params.mChannel, 2104, 2, new TXILiveRoomDelegateAdapter() {
        });
        remote.setVideoRenderDelegate(2103, new TXILiveRoomVideoRenderDelegate() {
            @Override
            public void onRenderStart(javax.microedition.khronos.egl.EGLContext eglContext) {
            }

            @Override
            public int onPreRenderTextureFrame(int textureId, int width, int height) {
                frames.add(width + "x" + height);
                return textureId;
            }

            @Override
            public void onRenderStop() {
            }
        });
        Loopers.run(1000);
        assertTrue(frames.size() > 0);
        assertEquals("640x352", last(frames));
        // The remote member quits and is destroyed before the register stops.
        remote.quitRoom();
        remote.destroy();
        register.stopRegister();
        Loopers.run(600);
    }
}
