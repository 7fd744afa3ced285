package com.evsatix.reshoot360;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tests' stand-in for the media device where Robolectric's shadows stop short: codecs that copy
 * input to output and take no input after end of stream, an encoder input Surface that turns each
 * swapped EGL frame into one FRAME byte of encoder input, and an extractor whose samples are
 * SAMPLE_SIZE bytes, SAMPLE_US apart, and which seeks.
 */
public final class TestDevice {
    public static final int SAMPLE_SIZE = 16;
    public static final long SAMPLE_US = 40000;
    public static final byte FRAME = (byte) 0xff;
    /** the presentation times given to EGL, in nanoseconds */
    public static final List<Long> frameTimesNs = new ArrayList<>();

    /** Registers a codec for the format's MIME type, copying each input buffer to its output. */
    public static void addCodec(String name, MediaFormat format, boolean encoder, int inputSize, int outputSize) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(encoder);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            capabilities.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] { level })
                    .setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface });
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(encoder)
                .setCapabilities(capabilities.build())
                .build());
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(inputSize, outputSize, (in, out) -> out.put(in));
        if (encoder) {
            ShadowMediaCodec.addEncoder(name, config);
        } else {
            ShadowMediaCodec.addDecoder(name, config);
        }
    }

    /** Gives the file a track whose samples hold the bytes 0, 1, 2, ... */
    public static byte[] addTrack(String path, MediaFormat format, int samples) {
        byte[] data = new byte[samples * SAMPLE_SIZE];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data);
        return data;
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        /** The codec named here gives its last frame together with the end of stream, as some devices do. */
        public static String lateCodec;
        private static Codec surfaceCodec;
        private String name;
        private boolean endOfStreamQueued;
        private byte[] held;
        private long heldUs;

        @Implementation
        @Override
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            this.name = name;
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation
        @Override
        protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            if (endOfStreamQueued) {
                return;
            }
            endOfStreamQueued = (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (name.equals(lateCodec)) {
                // one frame late: the first buffer gives nothing, each next one the frame before it
                ByteBuffer in = ReflectionHelpers.<ByteBuffer[]>getField(this, "inputBuffers")[index];
                byte[] data = new byte[size];
                in.duplicate().clear().position(offset).get(data);
                flags |= held == null ? MediaCodec.BUFFER_FLAG_DECODE_ONLY : 0;
                if (held != null) {
                    in.duplicate().clear().put(held);
                }
                long us = presentationTimeUs;
                presentationTimeUs = heldUs;
                heldUs = us;
                offset = 0;
                size = held == null ? 0 : held.length;
                held = data;
            }
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        }

        @Implementation
        protected Surface createInputSurface() {
            surfaceCodec = this;
            return new Surface(new SurfaceTexture(0));
        }
    }

    @Implements(EGLExt.class)
    public static class EglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            frameTimesNs.add(timeNs);
            return true;
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        /** The frame goes into the input buffer that the encoder last offered, if it is free. */
        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            List<Integer> offered = ReflectionHelpers.getField(Codec.surfaceCodec, "inputBuffersPendingQueuing");
            MediaCodec codec = ReflectionHelpers.getField(Codec.surfaceCodec, "realCodec");
            if (!offered.isEmpty()) {
                int index = offered.get(0);
                codec.getInputBuffer(index).put(FRAME);
                codec.queueInputBuffer(index, 0, 1, frameTimesNs.get(frameTimesNs.size() - 1) / 1000, 0);
            }
            return true;
        }
    }

    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        @Implementation
        protected long getSampleTime() {
            int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
            int position = ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track];
            byte[] data = ReflectionHelpers.getField(ReflectionHelpers.<List<?>>getField(this, "tracks").get(track), "sampleData");
            return position < data.length ? position / SAMPLE_SIZE * SAMPLE_US : -1;
        }

        /** Every sample is a sync sample, so each mode lands on the sample at or before the time. */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
            ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track] = (int) (timeUs / SAMPLE_US) * SAMPLE_SIZE;
        }
    }
}
