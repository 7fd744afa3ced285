/* Stand-in for Firebase ML Vision (not served here): keeps the options it is given; the detector reads the tracking flag. */
package com.google.firebase.ml.vision.face;

public class FirebaseVisionFaceDetectorOptions {
    int classificationMode;
    int contourMode;
    int landmarkMode;
    float minFaceSize;
    int performanceMode;
    boolean trackingEnabled;

    public static class Builder {
        private final FirebaseVisionFaceDetectorOptions options = new FirebaseVisionFaceDetectorOptions();

        public Builder setClassificationMode(int mode) {
            options.classificationMode = mode;
            return this;
        }

        public Builder setContourMode(int mode) {
            options.contourMode = mode;
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            options.landmarkMode = mode;
            return this;
        }

        public Builder setMinFaceSize(float size) {
            options.minFaceSize = size;
            return this;
        }

        public Builder setPerformanceMode(int mode) {
            options.performanceMode = mode;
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
