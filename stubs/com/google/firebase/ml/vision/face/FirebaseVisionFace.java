/* Stand-in for Firebase ML Vision (not served here): a face found, with its box and tracking id (-1 without tracking). */
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

public class FirebaseVisionFace {
    private final Rect boundingBox;
    private final int trackingId;

    FirebaseVisionFace(Rect boundingBox, int trackingId) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public int getTrackingId() {
        return trackingId;
    }
}
