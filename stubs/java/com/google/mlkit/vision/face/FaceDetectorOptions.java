// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served by Maven Central):
// the options FaceCaptureActivity sets.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {

    public static final int PERFORMANCE_MODE_FAST = 1;

    final int performanceMode;
    /** Smallest face reported, as a share of the image width. */
    final float minFaceSize;

    private FaceDetectorOptions(int performanceMode, float minFaceSize) {
        this.performanceMode = performanceMode;
        this.minFaceSize = minFaceSize;
    }

    public static class Builder {
        private int performanceMode = PERFORMANCE_MODE_FAST;
        private float minFaceSize = 0.1f;

        public Builder setPerformanceMode(int performanceMode) {
            this.performanceMode = performanceMode;
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(performanceMode, minFaceSize);
        }
    }
}
