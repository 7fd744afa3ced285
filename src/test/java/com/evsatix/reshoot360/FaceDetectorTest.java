package com.evsatix.reshoot360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.Looper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { FaceDetectorTest.NativeSide.class, FaceDetectorTest.Faces.class })
public class FaceDetectorTest {
    @Implements(FaceDetector.class)
    public static class NativeSide {
        static int[] rects;

        @Implementation
        protected static void onSuccessJava(int[] result) {
            rects = result;
        }
    }

    /** The rendered frame: every pixel is red, as GL_RGBA bytes. */
    @Implements(GLES20.class)
    public static class RedFrame {
        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            while (((ByteBuffer) pixels).hasRemaining()) {
                ((ByteBuffer) pixels).put(new byte[] { (byte) 0xff, 0, 0, (byte) 0xff });
            }
        }
    }

    /** The device's face finder: it finds the faces given as { mid x, mid y, eye distance }. */
    @Implements(android.media.FaceDetector.class)
    public static class Faces {
        static float[][] faces = new float[0][];
        static int pixel;

        @RealObject
        android.media.FaceDetector real;

        @Implementation
        protected int findFaces(Bitmap bitmap, android.media.FaceDetector.Face[] found) {
            pixel = bitmap.getPixel(0, 0);
            for (int i = 0; i < faces.length; i++) {
                found[i] = ReflectionHelpers.callConstructor(android.media.FaceDetector.Face.class, ClassParameter.from(android.media.FaceDetector.class, real));
                ReflectionHelpers.setField(found[i], "mMidPointX", faces[i][0]);
                ReflectionHelpers.setField(found[i], "mMidPointY", faces[i][1]);
                ReflectionHelpers.setField(found[i], "mEyesDist", faces[i][2]);
            }
            return faces.length;
        }
    }

    private FaceDetector detector;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        detector = new FaceDetector(activity, activity, 64, 32);
        Faces.faces = new float[0][];
        NativeSide.rects = null;
    }

    private int[] detect(int faceId) {
        detector.detect(faceId);
        shadowOf(Looper.getMainLooper()).idle();
        detector.detectFinished();
        return NativeSide.rects;
    }

    @Test
    public void facesAsFiveIntsEach() {
        assertTrue(detector.initialize());
        assertArrayEquals(new int[0], detect(-1));

        Faces.faces = new float[][] { { 10, 12, 4 }, { 40, 16, 6 } };
        assertArrayEquals(new int[] { 0, 10, 12, 8, 8, 1, 40, 16, 12, 12 }, detect(-1));
    }

    @Test
    public void selectedFaceOrTheFirst() {
        detector.initialize();
        Faces.faces = new float[][] { { 10, 12, 4 }, { 40, 16, 6 } };
        detect(-1);

        // the faces moved a little and keep their ids
        Faces.faces = new float[][] { { 11, 12, 4 }, { 41, 16, 6 } };
        assertArrayEquals(new int[] { 1, 41, 16, 12, 12 }, detect(1));
        assertArrayEquals(new int[] { 0, 11, 12, 8, 8 }, detect(5));
    }

    @Test
    @Config(shadows = RedFrame.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void frameKeepsItsColours() {
        detector.initialize();
        detect(-1);
        assertEquals(Color.RED, Faces.pixel);
    }

    @Test
    public void busyFlagAndUninitialize() {
        detector.detect(-1);
        assertTrue(detector.uninitialize());

        detector.initialize();
        detector.detect(-1);
        assertFalse(detector.uninitialize());
        detector.detectFinished();
        assertTrue(detector.uninitialize());
    }
}
