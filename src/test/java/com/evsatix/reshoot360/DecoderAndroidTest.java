package com.evsatix.reshoot360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaFormat;
import android.os.Looper;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TestDevice.Codec.class, TestDevice.Extractor.class, DecoderAndroidTest.NativeSide.class })
public class DecoderAndroidTest {
    /** The caller: it hands each reported frame on with outputBufferAvailable, as the native code does. */
    @Implements(DecoderAndroid.class)
    public static class NativeSide {
        static DecoderAndroid decoder;
        static List<Long> reported = new ArrayList<>();
        static boolean endOfStream;

        @Implementation
        protected static void onOutputBufferAvailableJava(int index, long presentationTimeUs) {
            reported.add(presentationTimeUs);
            decoder.outputBufferAvailable(index, presentationTimeUs);
        }

        @Implementation
        protected static void onDecoderEOSJava() {
            endOfStream = true;
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestDevice.addCodec("test.video.decoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32), false, TestDevice.SAMPLE_SIZE, TestDevice.SAMPLE_SIZE);
        NativeSide.decoder = new DecoderAndroid(activity, activity);
        NativeSide.reported.clear();
        NativeSide.endOfStream = false;
        TestDevice.Codec.lateCodec = null;
    }

    @Test
    public void imageStepsOneFramePeriodFromTheStart() {
        DecoderAndroid decoder = NativeSide.decoder;
        assertTrue(decoder.initialize(true, 25f, null, 7, 1000, 2000));
        assertEquals(1040000, decoder.updateDecoderImage());
        assertEquals(1080000, decoder.updateDecoderImage());
        assertTrue(decoder.uninitialize());
    }

    @Test
    public void videoFramesFromStartToEndInOrder() {
        TestDevice.addTrack("/video.mp4", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32), 10);
        DecoderAndroid decoder = NativeSide.decoder;
        assertTrue(decoder.initialize(false, 25f, "/video.mp4", 7, 100, 200));
        Looper main = Looper.getMainLooper();

        // 80 ms is decoded from the key frame before the start and dropped; 120 ms is rendered
        shadowOf(main).idle();
        assertEquals(Arrays.asList(120000L, 160000L), NativeSide.reported);
        assertEquals(120000L, decoder.updateDecoderImage());

        // the frame that waited goes next, then the last one before the end
        assertTrue(decoder.checkIfBufferToProcess());
        assertEquals(160000L, decoder.updateDecoderImage());
        shadowOf(main).idle();
        assertEquals(Arrays.asList(120000L, 160000L, 200000L), NativeSide.reported);
        assertTrue(decoder.checkIfBufferToProcess());
        assertEquals(200000L, decoder.updateDecoderImage());

        shadowOf(main).idle();
        assertTrue(NativeSide.endOfStream);
        assertFalse(decoder.checkIfBufferToProcess());
        assertTrue(decoder.uninitialize());
    }

    @Test
    public void lastFrameWithTheEndOfStreamEndsTheStream() {
        TestDevice.Codec.lateCodec = "test.video.decoder";
        TestDevice.addTrack("/video.mp4", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32), 10);
        DecoderAndroid decoder = NativeSide.decoder;
        assertTrue(decoder.initialize(false, 25f, "/video.mp4", 7, 100, 200));
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (decoder.checkIfBufferToProcess());
        assertEquals(Arrays.asList(120000L, 160000L, 200000L), NativeSide.reported);
        assertTrue(NativeSide.endOfStream);
    }

    @Test
    public void stopRequestedEndsTheStream() {
        TestDevice.addTrack("/video.mp4", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32), 10);
        DecoderAndroid decoder = NativeSide.decoder;
        assertTrue(decoder.initialize(false, 25f, "/video.mp4", 7, 0, 400));
        decoder.stopRequested();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeSide.reported.isEmpty());
        assertTrue(NativeSide.endOfStream);
    }

    @Test
    public void noVideoTrackFailsToInitialize() {
        TestDevice.addTrack("/audio.m4a", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), 4);
        assertFalse(NativeSide.decoder.initialize(false, 25f, "/audio.m4a", 7, 0, 1000));
    }
}
