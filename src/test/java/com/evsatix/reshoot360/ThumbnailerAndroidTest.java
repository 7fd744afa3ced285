/*
 * Runs ThumbnailerAndroid under Robolectric with the TestDevice codec and extractor shadows.
 * Before each test, setUp registers an AVC codec and two fake files, one with an AVC video track
 * and one with an AAC audio track. The tests check that a thumbnail succeeds for the video file
 * and fails for the audio file.
 */
package com.evsatix.reshoot360;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TestDevice.Codec.class, TestDevice.Extractor.class })
public class ThumbnailerAndroidTest {
    private ThumbnailerAndroid thumbnailer;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32);
        // The codec and the video track use the same 64x32 AVC format, so a codec matches that
        // track.
        TestDevice.addCodec("test.video.decoder", video, false, TestDevice.SAMPLE_SIZE, TestDevice.SAMPLE_SIZE);
        TestDevice.addTrack("/video.mp4", video, 10);
        TestDevice.addTrack("/audio.m4a", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), 4);
        thumbnailer = new ThumbnailerAndroid(activity, activity);
    }

    @Test
    public void thumbOfAVideo() {
        assertTrue(thumbnailer.createThumb("/video.mp4", 7, 200));
        assertTrue(thumbnailer.uninitialize());
    }

    @Test
    public void noThumbWithoutAVideoTrack() {
        assertFalse(thumbnailer.createThumb("/audio.m4a", 7, 0));
    }
}
