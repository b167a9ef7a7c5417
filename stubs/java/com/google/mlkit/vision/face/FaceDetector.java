// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served by Maven Central):
// no face model here, so a "face" is the region of the frame whose brightness stands out from the
// background (the average of the frame's border), found on the luminance plane of the camera frame.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FaceDetector {

    /** Luminance difference from the background that counts as part of a face. */
    private static final int THRESHOLD = 40;

    private final FaceDetectorOptions options;
    private boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /** Detects on the calling thread; as with ML Kit, the task's listeners run on the main thread. */
    public Task<List<Face>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("detector is closed"));
        }
        try {
            return Tasks.forResult(detect(image));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public void close() {
        closed = true;
    }

    private List<Face> detect(InputImage image) {
        Image media = image.getMediaImage();
        if (media == null) {
            throw new IllegalArgumentException("only camera frames (InputImage.fromMediaImage) are supported");
        }
        Image.Plane luma = media.getPlanes()[0];
        ByteBuffer buf = luma.getBuffer();
        int rowStride = luma.getRowStride();
        int pixelStride = luma.getPixelStride();
        int w = media.getWidth();
        int h = media.getHeight();

        long sum = 0;
        int count = 0;
        for (int x = 0; x < w; x++) {
            sum += y(buf, x, 0, rowStride, pixelStride) + y(buf, x, h - 1, rowStride, pixelStride);
            count += 2;
        }
        for (int yy = 1; yy < h - 1; yy++) {
            sum += y(buf, 0, yy, rowStride, pixelStride) + y(buf, w - 1, yy, rowStride, pixelStride);
            count += 2;
        }
        int background = (int) (sum / count);

        int left = w, top = h, right = -1, bottom = -1;
        for (int yy = 0; yy < h; yy++) {
            for (int x = 0; x < w; x++) {
                if (Math.abs(y(buf, x, yy, rowStride, pixelStride) - background) > THRESHOLD) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, yy);
                    bottom = Math.max(bottom, yy);
                }
            }
        }
        List<Face> faces = new ArrayList<>();
        if (right < 0) {
            return faces;
        }
        int degrees = image.getRotationDegrees();
        Rect box = upright(new Rect(left, top, right + 1, bottom + 1), w, h, degrees);
        int uprightWidth = degrees % 180 == 0 ? w : h;
        if (box.width() >= options.minFaceSize * uprightWidth) {
            faces.add(new Face(box));
        }
        return faces;
    }

    private static int y(ByteBuffer buf, int x, int y, int rowStride, int pixelStride) {
        return buf.get(y * rowStride + x * pixelStride) & 0xFF;
    }

    /** The box in the image turned clockwise by the given degrees, as ML Kit reports it. */
    private static Rect upright(Rect r, int w, int h, int degrees) {
        switch (degrees) {
            case 90:
                return new Rect(h - r.bottom, r.left, h - r.top, r.right);
            case 180:
                return new Rect(w - r.right, h - r.bottom, w - r.left, h - r.top);
            case 270:
                return new Rect(r.top, w - r.right, r.bottom, w - r.left);
            default:
                return r;
        }
    }
}
