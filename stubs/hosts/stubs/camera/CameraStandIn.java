// Stand-in for a device's front camera, for FaceCaptureActivity under Robolectric. CameraX really
// binds here: install() registers a front camera in Robolectric's CameraManager with the
// characteristics CameraX's camera2 backend reads. Robolectric's capture session delivers no frames
// and takes no pictures, so two shadows take the camera's part: ImageAnalysis.setAnalyzer keeps the
// analyzer and executor CameraX would call, and sendFrame() hands that analyzer, on that executor, a
// YUV_420_888 frame of the scene before the camera (a flat background, with or without a bright oval
// face); ImageCapture.takePicture writes the scene as a JPEG file and reports it saved.
// Use with @Config(shadows = {CameraStandIn.ShadowImageAnalysis.class,
// CameraStandIn.ShadowImageCapture.class}, instrumentedPackages = "androidx.camera.core").
package stubs.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.net.Uri;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

public final class CameraStandIn {

    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    /** Front camera mounted as on most phones; CameraX turns frames upright by this much. */
    public static final int SENSOR_ORIENTATION = 270;
    private static final int BACKGROUND = 60;
    private static final int FACE = 200;

    private static volatile ImageAnalysis.Analyzer analyzer;
    private static volatile Executor analyzerExecutor;
    /** Size of the oval face before the camera (sensor pixels), 0 for none. */
    private static int faceWidth;
    private static int faceHeight;

    private CameraStandIn() {
    }

    /** Registers the front camera in Robolectric's CameraManager. */
    public static void install(Context context) {
        analyzer = null;
        analyzerExecutor = null;
        faceWidth = 0;
        faceHeight = 0;
        int[][] sizes = {{640, 480}, {320, 240}};
        int[] formats = {0x23 /* YUV_420_888 */, 0x21 /* BLOB (JPEG) */, 0x22 /* PRIVATE */};
        StreamConfiguration[] configs = new StreamConfiguration[sizes.length * formats.length];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[configs.length];
        int i = 0;
        for (int[] s : sizes) {
            for (int f : formats) {
                configs[i] = new StreamConfiguration(f, s[0], s[1], false);
                durations[i++] = new StreamConfigurationDuration(f, s[0], s[1], 33_333_333L);
            }
        }
        StreamConfiguration[] noConfigs = {};
        StreamConfigurationDuration[] noDurations = {};
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = shadowOf(c);
        sc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        sc.set(CameraCharacteristics.SENSOR_ORIENTATION, SENSOR_ORIENTATION);
        sc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        sc.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                configs, durations, noDurations, noConfigs, noDurations, noDurations,
                noConfigs, noDurations, noDurations, noConfigs, noDurations, noDurations,
                noConfigs, noDurations, noDurations, null, null, false));
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("1", c);
    }

    /**
     * Starts ML Kit as the manifest's MlKitInitProvider does at app start (Robolectric creates content
     * providers only on demand, and ML Kit keeps its context across tests).
     */
    public static void startMlKit(Context context) {
        MlKitContext.initializeIfNeeded(context);
    }

    /** Shuts CameraX down, as the end of the process does; otherwise its cameras outlive the test. */
    public static void shutdown(Context context) throws Exception {
        ProcessCameraProvider.getInstance(context).get(10, TimeUnit.SECONDS)
                .shutdownAsync().get(10, TimeUnit.SECONDS);
    }

    /** Puts an oval face of this size (sensor pixels) in the middle of the scene; 0, 0 removes it. */
    public static void showFace(int width, int height) {
        faceWidth = width;
        faceHeight = height;
    }

    /** True once CameraX has been given the activity's analyzer. */
    public static boolean hasAnalyzer() {
        return analyzer != null;
    }

    /** One camera frame: analysed on the analyzer's executor, then the main looper runs the results. */
    public static void sendFrame() throws InterruptedException {
        Frame frame = new Frame(luminance());
        CountDownLatch done = new CountDownLatch(1);
        analyzerExecutor.execute(() -> {
            try {
                analyzer.analyze(frame);
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("analyzer did not return");
        }
        ShadowLooper.idleMainLooper();
    }

    private static byte[] luminance() {
        byte[] y = new byte[WIDTH * HEIGHT];
        double a = faceWidth / 2.0;
        double b = faceHeight / 2.0;
        for (int row = 0; row < HEIGHT; row++) {
            for (int col = 0; col < WIDTH; col++) {
                double dx = (col + 0.5 - WIDTH / 2.0) / a;
                double dy = (row + 0.5 - HEIGHT / 2.0) / b;
                boolean face = faceWidth > 0 && dx * dx + dy * dy <= 1;
                y[row * WIDTH + col] = (byte) (face ? FACE : BACKGROUND);
            }
        }
        return y;
    }

    /** Keeps the analyzer that FaceCaptureActivity gives CameraX. */
    @Implements(value = ImageAnalysis.class, isInAndroidSdk = false)
    public static class ShadowImageAnalysis {
        @Implementation
        protected void setAnalyzer(Executor executor, ImageAnalysis.Analyzer a) {
            analyzerExecutor = executor;
            analyzer = a;
        }
    }

    /** Takes the picture: the scene's luminance as a grey JPEG in the requested file. */
    @Implements(value = ImageCapture.class, isInAndroidSdk = false)
    public static class ShadowImageCapture {
        @Implementation
        protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor,
                ImageCapture.OnImageSavedCallback callback) {
            byte[] y = luminance();
            int[] pixels = new int[y.length];
            for (int i = 0; i < y.length; i++) {
                int v = y[i] & 0xFF;
                pixels[i] = 0xFF000000 | v << 16 | v << 8 | v;
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            try (OutputStream out = new FileOutputStream(options.getFile())) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                executor.execute(() -> callback.onImageSaved(
                        new ImageCapture.OutputFileResults(Uri.fromFile(options.getFile()))));
            } catch (Exception e) {
                executor.execute(() -> callback.onError(new ImageCaptureException(
                        ImageCapture.ERROR_FILE_IO, e.getMessage(), e)));
            }
        }
    }

    /** A YUV_420_888 frame as CameraX hands it to an analyzer. */
    private static final class Frame implements ImageProxy {
        private final MediaImage image;
        private Rect crop = new Rect(0, 0, WIDTH, HEIGHT);

        Frame(byte[] luminance) {
            image = new MediaImage(luminance);
        }

        @Override
        public void close() {
            image.close();
        }

        @Override
        public Rect getCropRect() {
            return crop;
        }

        @Override
        public void setCropRect(Rect rect) {
            crop = rect;
        }

        @Override
        public int getFormat() {
            return image.getFormat();
        }

        @Override
        public int getHeight() {
            return HEIGHT;
        }

        @Override
        public int getWidth() {
            return WIDTH;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            Image.Plane[] planes = image.getPlanes();
            PlaneProxy[] out = new PlaneProxy[planes.length];
            for (int i = 0; i < planes.length; i++) {
                Image.Plane p = planes[i];
                out[i] = new PlaneProxy() {
                    @Override
                    public int getRowStride() {
                        return p.getRowStride();
                    }

                    @Override
                    public int getPixelStride() {
                        return p.getPixelStride();
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return p.getBuffer();
                    }
                };
            }
            return out;
        }

        @Override
        public ImageInfo getImageInfo() {
            return new ImageInfo() {
                @Override
                public TagBundle getTagBundle() {
                    return TagBundle.emptyBundle();
                }

                @Override
                public long getTimestamp() {
                    return image.getTimestamp();
                }

                @Override
                public int getRotationDegrees() {
                    return SENSOR_ORIENTATION;
                }

                @Override
                public void populateExifData(ExifData.Builder exifBuilder) {
                }
            };
        }

        @Override
        public Image getImage() {
            return image;
        }
    }

    private static final class MediaImage extends Image {
        private final Plane[] planes;
        private final long timestamp = System.nanoTime();

        MediaImage(byte[] luminance) {
            byte[] chroma = new byte[WIDTH / 2 * HEIGHT / 2];
            java.util.Arrays.fill(chroma, (byte) 128);
            planes = new Plane[] {plane(luminance, WIDTH), plane(chroma, WIDTH / 2), plane(chroma, WIDTH / 2)};
        }

        private static Plane plane(byte[] data, int rowStride) {
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(data);
                }
            };
        }

        @Override
        public int getFormat() {
            return 0x23; // ImageFormat.YUV_420_888
        }

        @Override
        public int getWidth() {
            return WIDTH;
        }

        @Override
        public int getHeight() {
            return HEIGHT;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
