/*
 * Robolectric tests of ijk-player inputs of a register: one plays a file path, the other is built
 * by the app through a callback. ShadowMediaPlayer is told each path's duration and prepare delay,
 * or an exception to throw, before the input opens it. The player path reaches the input through
 * the LinkMicParameters object shared with the register, so it is set before registering. Player
 * state changes are collected in order in a list, and the tests read the position, duration and
 * frame and push counts as simulated time advances.
 */
package com.dorviria.input;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.dorviria.Loopers;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.implement.input.IjkInputPipline;
import com.dorviria.pub.momoInterface.input.IIjkInputPipline;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.OnPlayerStateCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * J11, J12: a file played by the ijk player, and a media input the app builds, as inputs of the
 * register. The files are known to Android's MediaPlayer (ShadowMediaPlayer) with their duration.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaInputJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private MomoPipelineModuleRegister register;
    private LinkMicParameters params;
    /**
     * Filled in callback order, so index 0 is the first state reported; each test instance starts
     * with an empty list.
     */
    private final List<Integer> states = new ArrayList<>();
    private final OnPlayerStateCallback stateCallback = new OnPlayerStateCallback() {
        @Override
        public void onPlayerStateChanged(int state, int arg1, int arg2) {
            states.add(state);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        params = new LinkMicParameters();
        register.setParameters(params);
        register.startRegister();
    }

    @After
    public void tearDown() {
        register.stopRegister();
    }

    @Test
    public void aFileIsPlayedAndPushedWithItsPositionAndDuration() {
        // 5 s long, prepared 100 ms after prepareAsync.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/movie.mp4"),
                new ShadowMediaPlayer.MediaInfo(5000, 100));
        // The input reads the path from the shared parameters, so it must be set before
        // registerIjkInput.
        params.mPlayUrlExt = "/sdcard/movie.mp4";
        Watch.Room room = new Watch.Room(4001);
        Watch.Frames frames = new Watch.Frames();
        IIjkInputPipline ijk = register.registerIjkInput(0);
        ijk.setPlayerStateCallback(stateCallback);
        ijk.resumeRenderingEx(frames);
        room.push(register);
        Loopers.run(1000);

        assertEquals(OnPlayerStateCallback.STATE_PREPARED, (int) states.get(0));
        assertEquals(5000, ijk.getDuration());
        // Playback starts after the 100 ms prepare, so one second of running leaves about 1000 -
        // 100 = 900 ms played, within 60 ms.
        assertEquals(900, ijk.getCurrentPosition(), 60);
        // The bounds are lower than in the other input tests because no frame comes during the 100
        // ms prepare.
        assertTrue("frames " + frames.get(), frames.get() >= 16);
        assertTrue("pushed " + room.count(), room.count() >= 8);

        // Paused, the position stays and no frame goes on.
        ijk.pause();
        long paused = ijk.getCurrentPosition();
        int shown = frames.get();
        Loopers.run(500);
        assertEquals(paused, ijk.getCurrentPosition());
        assertEquals(shown, frames.get());

        // The seek completes within 100 ms while paused, so the position is exactly 3000 until
        // playback resumes; 500 ms of play then reach about 3500.
        ijk.seek(3000);
        Loopers.run(100);
        assertTrue(states.contains(OnPlayerStateCallback.STATE_SEEK_COMPLETE));
        assertEquals(3000, ijk.getCurrentPosition());
        ijk.resume();
        Loopers.run(500);
        assertEquals(3500, ijk.getCurrentPosition(), 60);
        assertTrue(frames.get() > shown);

        // Played to its end, the player says so and the frames stop.
        Loopers.run(2000);
        assertTrue(states.contains(OnPlayerStateCallback.STATE_COMPLETED));
        assertEquals(5000, ijk.getCurrentPosition());
        shown = frames.get();
        Loopers.run(500);
        assertEquals(shown, frames.get());

        // changeFps writes the rate into the shared parameters, where the register can read it.
        ijk.changeFps(10);
        assertEquals(10, params.mRenderRate);
        register.unregisterInput(ijk);
        // Once unregistered, the input answers 0 for position and duration instead of asking the
        // player.
        assertEquals(0, ijk.getCurrentPosition());
        assertEquals(0, ijk.getDuration());
        Loopers.run(200);
        int pushed = room.count();
        Loopers.run(500);
        assertEquals(pushed, room.count());
        room.leave();
    }

    @Test
    public void aFileThePlayerCannotOpenIsReportedAsAnError() {
        // The shadow throws this IOException when the path is set, so the input reports exactly
        // one state, ERROR, and no duration.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/broken.mp4"),
                new IOException("unreadable"));
        params.mPlayUrlExt = "/sdcard/broken.mp4";
        IIjkInputPipline ijk = register.registerIjkInput(0);
        ijk.setPlayerStateCallback(stateCallback);
        Loopers.run(200);

        assertEquals("[" + OnPlayerStateCallback.STATE_ERROR + "]", states.toString());
        assertEquals(0, ijk.getDuration());
    }

    @Test
    public void aMediaInputTheAppBuildsIsRegisteredAndPushed() throws IOException {
        // The temporary file is known to the shadow player with a 3000 ms duration and no prepare
        // delay; the descriptor covers the whole file.
        final File file = folder.newFile("clip.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        final Object[] given = new Object[2];
        Watch.Room room = new Watch.Room(4002);
        // The register hands the callback its own parameters object and the same descriptor, as
        // the assertSame checks show, and uses the input the callback returns. The callback sets
        // the path because the shadow player knows the file by its path.
        IIjkInputPipline media = register.registerMediaInput(afd,
                new MomoPipelineModuleRegister.IjkInputPipelineCallback() {
                    @Override
                    public IIjkInputPipline initInput(MRRecordParameters parameters, MomoPipeline pipeline,
                                                      AssetFileDescriptor fd) {
                        given[0] = parameters;
                        given[1] = fd;
                        parameters.mPlayUrlExt = file.getPath();
                        return new IjkInputPipline(parameters, pipeline, activity, 0);
                    }
                });
        media.setPlayerStateCallback(stateCallback);
        room.push(register);
        Loopers.run(1000);

        assertSame(params, given[0]);
        assertSame(afd, given[1]);
        assertTrue(states.contains(OnPlayerStateCallback.STATE_PREPARED));
        assertEquals(3000, media.getDuration());
        assertTrue("pushed " + room.count(), room.count() >= 10);

        register.unregisterInput(media);
        Loopers.run(200);
        int pushed = room.count();
        Loopers.run(500);
        assertEquals(pushed, room.count());
        room.leave();
    }
}
