/*
 * Reads the current OpenGL framebuffer into a bitmap, runs Firebase ML Kit face detection on it,
 * and reports face boxes to native code through static native callbacks. The constructor fixes the
 * read size, initialize builds the detector, and detect does one readback and starts an
 * asynchronous detection whose result arrives in onSuccessJava or onFailureJava. detect sets
 * _processing and keeps the flipped bitmap in _bitmap; both stay so until detectFinished clears
 * the flag and recycles the bitmap. uninitialize refuses to close anything while the flag is set,
 * so calls run initialize, then detect and detectFinished pairs, then uninitialize.
 */
package com.evsatix.reshoot360;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class FaceDetector {
    // class members
    private Context _context = null;
    private Activity _activity = null;
    private FirebaseVisionFaceDetector _faceDetector = null;
    private Bitmap _bitmap = null;
    /**
     * True from the start of detect until detectFinished runs or detect throws; neither result
     * listener clears it.
     */
    private boolean _processing = false;
    /**
     * Size in pixels of the region read from the framebuffer origin in detect; it also sizes the
     * readback buffer and the pixel array.
     */
    private int _width, _height;
    /**
     * Tracking id of the face to report; a negative value asks for every detected face.
     */
    private int _faceId;

    // native callback declaration
    public static native void onSuccessJava(int[] rects);
    /**
     * Both callbacks are implemented in native code; each detect that reaches the detector ends in
     * exactly one of them.
     */
    public static native void onFailureJava();

    // public functions
    public FaceDetector() {}
    public FaceDetector(Context c, Activity a, int width, int height) {
        _context = c;
        _activity = a;
        _width = width;
        _height = height;
    }

    /**
     * Builds the detector with tracking enabled, so faces carry the tracking id that detect
     * matches against _faceId; returns false and leaves _faceDetector null if building throws.
     */
    public boolean initialize() {
        boolean result = true;

        try {
            // options
            FirebaseVisionFaceDetectorOptions options = new FirebaseVisionFaceDetectorOptions.Builder()
                    .setClassificationMode(1)
                    .setContourMode(1)
                    .setLandmarkMode(1)
                    .setMinFaceSize(0.1f)
                    .setPerformanceMode(1)
                    .enableTracking()
                    .build();

            // member
            _faceDetector = FirebaseVision.getInstance().getVisionFaceDetector(options);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public boolean uninitialize() {
        boolean result = false;

        // While a detection is pending, the listeners and the image still use the detector and
        // bitmap, so nothing is released and false is returned.
        if (!_processing) {
            try {
                if (_faceDetector != null) {
                    _faceDetector.close();
                    _faceDetector = null;
                }
                if (_bitmap != null) {
                    _bitmap.recycle();
                    _bitmap = null;
                }

                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Ends the cycle started by detect: clears _processing so uninitialize can proceed, and
     * recycles the bitmap the detection read from.
     */
    public void detectFinished() {
        try {
            _processing = false;

            if (_bitmap != null) {
                _bitmap.recycle();
                _bitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void detect(int faceId) {
        try {
            _processing = true;

            _faceId = faceId;

            // read buffer into bitmap (opengl flip on y axis)
            ByteBuffer buffer = ByteBuffer.allocateDirect(_width * _height * 4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // The direct buffer holds four bytes per RGBA pixel, e.g. 640 x 480 gives 1,228,800
            // bytes; the pixels come from the GL context current on the calling thread.
            GLES20.glReadPixels(0, 0, _width, _height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            buffer.rewind();
            int[] pixelArray = new int[_width * _height];
            buffer.asIntBuffer().get(pixelArray);
            // RGBA bytes read little-endian are ABGR ints, Bitmap takes ARGB: swap red and blue
            for (int i = 0; i < pixelArray.length; i++) {
                // Example: bytes FF 00 00 FF (opaque red) read as 0xFF0000FF; the mask keeps
                // 0xFF000000, the low byte FF moves up to 0x00FF0000, and the zero byte from bits
                // 16 to 23 moves to the bottom, giving 0xFFFF0000.
                pixelArray[i] = (pixelArray[i] & 0xff00ff00) | ((pixelArray[i] & 0xff) << 16) | ((pixelArray[i] >> 16) & 0xff);
            }
            Bitmap bitmap = Bitmap.createBitmap(pixelArray, _width, _height, Bitmap.Config.ARGB_8888);

            // flip on y axis
            Matrix matrix = new Matrix();
            // glReadPixels returns rows bottom-up, so scaling y by -1 about the center puts the
            // top row first, as Bitmap expects.
            matrix.postScale(1.0f, -1.0f, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
            // Stored in a field, not a local, so it outlives this call while detection runs; it is
            // recycled only in detectFinished.
            _bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();

            // get frame from bitmap
            FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(_bitmap);

            // detect in frame
            _faceDetector.detectInImage(image)
            .addOnSuccessListener(
                    new OnSuccessListener<List<FirebaseVisionFace>>() {
                        @Override
                        public void onSuccess(List<FirebaseVisionFace> faces) {
                            // Packed as five ints per face: tracking id, box center x, center y,
                            // width, height.
                            int rects[];

                            // No faces gives an empty array; with a chosen id only one group of
                            // five is allocated, otherwise five per face.
                            if (faces.size() == 0) {
                                rects = new int[0];
                            } else {
                                if (_faceId >= 0) {
                                    rects = new int[5];
                                } else {
                                    rects = new int[faces.size() * 5];
                                }

                                // detection end ok
                                int i = 0;
                                for (FirebaseVisionFace face : faces) {
                                    Rect r = face.getBoundingBox();
                                    int id = face.getTrackingId();

                                    // with a selected face id and several faces, keep only the matching face
                                    boolean ok = _faceId >= 0 && faces.size() != 1 ? _faceId == id : true;
                                    // Example: _faceId 7 and faces with ids 3 and 7 write only
                                    // face 7 into rects[0..4]; a single face is written whatever
                                    // its id.
                                    if (ok) {
                                        rects[i++] = id;
                                        rects[i++] = r.centerX();
                                        rects[i++] = r.centerY();
                                        rects[i++] = r.width();
                                        rects[i++] = r.height();
                                    }
                                }

                                // if the selected face was not found, select the first
                                if (i == 0) {
                                    FirebaseVisionFace face = faces.get(0);
                                    Rect r = face.getBoundingBox();
                                    rects[i++] = face.getTrackingId();
                                    rects[i++] = r.centerX();
                                    rects[i++] = r.centerY();
                                    rects[i++] = r.width();
                                    rects[i++] = r.height();
                                }
                            }

                            // native callback
                            onSuccessJava(rects);
                        }
                    }
            )
            .addOnFailureListener(
                    new OnFailureListener() {
                        // A failure sends no data and leaves _processing set, so detectFinished is
                        // still needed afterwards.
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // native callback
                            onFailureJava();
                        }
                    }
            );
        } catch (Exception e) {
            // A synchronous throw, for example before initialize when _faceDetector is null,
            // clears the flag here; if it happens before the listeners are attached, neither
            // native callback runs.
            _processing = false;
            e.printStackTrace();
        }
    }
}
