/* Stand-in for Firebase ML Vision (not served here): keeps the tracking flag, which the detector reads; the other options are taken and not used. */
package com.google.firebase.ml.vision.face;

public class FirebaseVisionFaceDetectorOptions {
    boolean trackingEnabled;

    public static class Builder {
        private final FirebaseVisionFaceDetectorOptions options = new FirebaseVisionFaceDetectorOptions();

        public Builder setClassificationMode(int mode) {
            return this;
        }

        public Builder setContourMode(int mode) {
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            return this;
        }

        public Builder setMinFaceSize(float size) {
            return this;
        }

        public Builder setPerformanceMode(int mode) {
            return this;
        }

        public Builder enableTracking() {
            options.trackingEnabled = true;
            return this;
        }

        public FirebaseVisionFaceDetectorOptions build() {
            return options;
        }
    }
}
