package com.evsatix.reshoot360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaFormat;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TestDevice.Codec.class, TestDevice.Extractor.class, TestDevice.Egl.class, TestDevice.EglExt.class, EncoderAndroidTest.NativeSide.class })
public class EncoderAndroidTest {
    @Implements(EncoderAndroid.class)
    public static class NativeSide {
        static int framesWritten;

        @Implementation
        protected static void onFrameWrittenToDiskJava() {
            framesWritten++;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private byte[] audio;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        audioFormat.setLong(MediaFormat.KEY_DURATION, 400000);
        TestDevice.addCodec("test.video.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32), true, 64, 64);
        TestDevice.addCodec("test.audio.decoder", audioFormat, false, TestDevice.SAMPLE_SIZE, TestDevice.SAMPLE_SIZE);
        TestDevice.addCodec("test.audio.encoder", audioFormat, true, 64, 64);
        audio = TestDevice.addTrack("/input.mp4", audioFormat, 10);
        TestDevice.Codec.lateCodec = null;
        TestDevice.frameTimesNs.clear();
        NativeSide.framesWritten = 0;
    }

    private byte[] export(boolean isImage) throws Exception {
        File output = folder.newFile();
        EncoderAndroid encoder = new EncoderAndroid(activity, activity);
        assertTrue(encoder.initialize(isImage, "/input.mp4", output.getPath(), MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32, 1000000, 25, 80, 200, false));
        assertTrue(encoder.initialize2());
        for (int ms = 80; ms <= 200; ms += 40) {
            encoder.pushFrame(7, ms);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(encoder.uninitialize());
        return Files.readAllBytes(output.toPath());
    }

    /** The file's audio bytes, after checking that it holds the four pushed frames. */
    private byte[] audioOf(byte[] file) {
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        int frames = 0;
        for (byte b : file) {
            if (b == TestDevice.FRAME) {
                frames++;
            } else {
                audio.write(b);
            }
        }
        assertEquals(4, frames);
        return audio.toByteArray();
    }

    @Test
    public void exportWritesThePushedFramesAndTheAudioFromStartToEnd() throws Exception {
        // audio samples at 80, 120, 160 and 200 ms
        byte[] expected = Arrays.copyOfRange(audio, 2 * TestDevice.SAMPLE_SIZE, 6 * TestDevice.SAMPLE_SIZE);
        assertArrayEquals(expected, audioOf(export(false)));
        assertEquals(Arrays.asList(80000000L, 120000000L, 160000000L, 200000000L), TestDevice.frameTimesNs);
        assertEquals(4, NativeSide.framesWritten);

        // a decoded buffer larger than the encoder's input goes in chunks, in order
        ShadowMediaCodec.addEncoder("test.audio.encoder", new ShadowMediaCodec.CodecConfig(6, 64, (in, out) -> out.put(in)));
        assertArrayEquals(expected, audioOf(export(false)));

        // the decoder gives its last samples with the end of stream
        TestDevice.Codec.lateCodec = "test.audio.decoder";
        assertArrayEquals(expected, audioOf(export(false)));
    }

    @Test
    public void imageExportHasNoAudio() throws Exception {
        assertEquals(0, audioOf(export(true)).length);
    }
}
