// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served by Maven Central):
// the entry point that makes a detector.
package com.google.mlkit.vision.face;

public class FaceDetection {

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
