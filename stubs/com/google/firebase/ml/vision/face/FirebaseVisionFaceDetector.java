/* Stand-in for Firebase ML Vision (not served here): finds faces with Android's own android.media.FaceDetector and, with tracking,
 * gives a face the id of the previous detection's face whose box holds its centre. */
package com.google.firebase.ml.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionFaceDetector {
    private static final int MAX_FACES = 16;

    private final FirebaseVisionFaceDetectorOptions options;
    private List<FirebaseVisionFace> previousFaces = new ArrayList<>();
    private int nextTrackingId = 0;
    private boolean closed;

    public FirebaseVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        try {
            if (closed) {
                throw new IllegalStateException("face detector is closed");
            }
            // android.media.FaceDetector reads RGB_565 bitmaps only
            Bitmap bitmap = image.getBitmap().copy(Bitmap.Config.RGB_565, false);
            android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
            int count = new android.media.FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MAX_FACES).findFaces(bitmap, found);
            bitmap.recycle();

            List<FirebaseVisionFace> faces = new ArrayList<>();
            PointF mid = new PointF();
            for (int i = 0; i < count; i++) {
                found[i].getMidPoint(mid);
                int half = Math.round(found[i].eyesDistance());
                // The box is a square, twice the eyes distance wide, centred on the eye midpoint,
                // not the face outline that ML Kit reports.
                Rect box = new Rect(Math.round(mid.x) - half, Math.round(mid.y) - half, Math.round(mid.x) + half, Math.round(mid.y) + half);
                faces.add(new FirebaseVisionFace(box, trackingId(box)));
            }
            previousFaces = faces;
            // The returned task is already complete, whereas Firebase runs detection in the
            // background.
            return Tasks.forResult(faces);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public void close() {
        closed = true;
        previousFaces.clear();
    }

    private int trackingId(Rect box) {
        if (!options.trackingEnabled) {
            return -1;
        }
        for (FirebaseVisionFace previous : previousFaces) {
            if (previous.getBoundingBox().contains(box.centerX(), box.centerY())) {
                return previous.getTrackingId();
            }
        }
        return nextTrackingId++;
    }
}
