package com.evsatix.reshoot360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PlayerAndroidTest.NativeSide.class })
public class PlayerAndroidTest {
    @Implements(PlayerAndroid.class)
    public static class NativeSide {
        static List<Long> durations = new ArrayList<>();
        static List<Integer> states = new ArrayList<>();
        static List<Boolean> playing = new ArrayList<>();
        static int discontinuities;
        static int errors;

        @Implementation
        protected static void onDurationChangedJava(long duration) {
            durations.add(duration);
        }

        @Implementation
        protected static void onPlayerStateChangedJava(int state) {
            states.add(state);
        }

        @Implementation
        protected static void onPlaybackStateChangedJava(boolean playback) {
            playing.add(playback);
        }

        @Implementation
        protected static void onPositionDiscontinuityJava() {
            discontinuities++;
        }

        @Implementation
        protected static void onPlayerErrorJava() {
            errors++;
        }
    }

    private Activity activity;
    private PlayerAndroid player;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowMediaPlayer.addMediaInfo(source("/clip.mp4"), new ShadowMediaPlayer.MediaInfo(4000, 0));
        player = new PlayerAndroid(activity, activity);
        NativeSide.durations.clear();
        NativeSide.states.clear();
        NativeSide.playing.clear();
        NativeSide.discontinuities = 0;
        NativeSide.errors = 0;
    }

    private DataSource source(String path) {
        return DataSource.toDataSource(activity, Uri.fromFile(new File(path)));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void openMediaReportsDurationOnceAndStates() {
        assertTrue(player.initialize(7));
        assertTrue(player.openMedia("/clip.mp4", 1000));
        idle(10);
        assertEquals(Arrays.asList(4000L), NativeSide.durations);
        assertEquals(Arrays.asList(2, 3), NativeSide.states);
        assertEquals(Arrays.asList(false, false), NativeSide.playing);
        assertEquals(1000, player.getPosition());

        player.play();
        idle(500);
        assertEquals(Arrays.asList(false, false, true), NativeSide.playing);
        assertEquals(1500, player.getPosition());
        player.pause();
        idle(500);
        assertEquals(Arrays.asList(false, false, true, false), NativeSide.playing);
        assertEquals(1500, player.getPosition());
        assertEquals(Arrays.asList(4000L), NativeSide.durations);
        assertTrue(player.uninitialize());
    }

    @Test
    public void seekVolumeAndStop() {
        player.initialize(7);
        player.openMedia("/clip.mp4", 0);
        idle(10);

        int discontinuities = NativeSide.discontinuities;
        player.seek(2500);
        idle(10);
        assertEquals(discontinuities + 1, NativeSide.discontinuities);
        assertEquals(2500, player.getPosition());

        player.setVolume(0.25f);
        assertEquals(0.25f, player.getVolume(), 0f);

        player.stop();
        assertEquals(1, (int) NativeSide.states.get(NativeSide.states.size() - 1));
    }

    @Test
    public void refusalsAndErrors() {
        assertFalse(player.openMedia("/clip.mp4", 0));
        assertTrue(player.initialize(7));
        assertFalse(player.initialize(7));

        ShadowMediaPlayer.addException(source("/broken.mp4"), new IOException("cannot open"));
        assertTrue(player.openMedia("/broken.mp4", 0));
        idle(10);
        assertEquals(1, NativeSide.errors);
        assertTrue(NativeSide.durations.isEmpty());
    }
}
