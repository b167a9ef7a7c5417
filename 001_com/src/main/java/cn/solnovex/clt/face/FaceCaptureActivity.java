/*
 * Runs a front-camera screen that takes a photo once a large enough face has stayed in view.
 * CameraX feeds frames to analyze on a single worker thread, and ML Kit results land in onFaces,
 * which drives a small state machine. Five consecutive face frames start a three-second countdown,
 * more than five consecutive misses cancel it, and the last tick calls capture. A 30-second
 * timeout is held off during the countdown and capture. success and fail both set finished, so
 * only the first outcome sets a result and closes the screen.
 */
package cn.solnovex.clt.face;

import android.content.Intent;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import cn.solnovex.clt.R;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 人脸拍照。
 * 预览画面 + ML Kit 人脸检测，人脸持续稳定出现后自动 3 秒倒计时再拍照。
 *
 * 结果：setResult(RESULT_OK) 并把照片绝对路径放到 EXTRA_IMAGE_PATH、
 * 传感器旋转角放到 EXTRA_ROTATION_DEGREES；失败或取消时 RESULT_CANCELED，原因放到 EXTRA_MESSAGE。
 */
public class FaceCaptureActivity extends AppCompatActivity {

    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ROTATION_DEGREES = "rotation_degrees";

    private static final String TAG = "WfFace";
    private static final long TIMEOUT_MS = 30_000;
    /** 识别到人脸连续几帧后，开始 3 秒倒计时。 */
    private static final int STABLE_FRAMES = 5;
    /** 取景框内连续失脸几帧后取消倒计时。 */
    private static final int LOST_FACE_FRAMES = 5;
    /** 识别到人脸后的取景确认倒计时秒数。 */
    private static final int COUNTDOWN_SECONDS = 3;

    private PreviewView previewView;
    /** 相机传感器相对屏幕自然方向的顺时针旋转角，随结果回传。 */
    private int sensorRotationDegrees = 0;
    private ImageCapture imageCapture;
    private FaceDetector detector;
    private ExecutorService analyzerExecutor;
    private TextView tvStatus;
    private TextView tvCountdown;
    /**
     * Consecutive frames with a qualifying face; any miss resets it to 0.
     */
    private int detectedFrames = 0;
    /**
     * Consecutive misses, counted only while the countdown runs; a qualifying frame resets it.
     */
    private int lostFrames = 0;
    private int countdownLeft = 0;
    private boolean countdownRunning = false;

    /**
     * Set from the moment a picture is requested until it is saved or fails; analysis and face
     * handling ignore frames while it is set.
     */
    private boolean capturing = false;
    /**
     * Set once by success or fail; every later callback, tick and frame then returns early.
     */
    private boolean finished = false;

    /**
     * Timers, detection listeners and capture callbacks all run on the main thread, so the state
     * fields are changed from that one thread while analyze only reads them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fails the screen with the timeout message only when neither a countdown nor a capture is in
     * progress; otherwise it checks again every 2 seconds.
     */
    private final Runnable timeoutTask = () -> {
        if (capturing || countdownRunning) {
            // 正在取景倒计时，稍后再判定超时
            postTimeout(2000);
        } else {
            fail(getString(R.string.face_timeout));
        }
    };

    private void postTimeout(long afterMs) {
        handler.postDelayed(timeoutTask, afterMs);
    }

    private final Runnable countdownTick = () -> {
        // A tick that arrives after a cancel, a capture or the finish does nothing, so a stale
        // post cannot restart the sequence.
        if (finished || capturing || !countdownRunning) return;
        // startCountdown shows 3 and posts the first tick; the ticks then show 2 and 1, and the
        // third tick, about 3 seconds in, hides the number and calls capture.
        countdownLeft -= 1;
        if (countdownLeft > 0) {
            showCountdown(countdownLeft);
            postCountdownTick(1000);
        } else {
            countdownRunning = false;
            showCountdown(0);
            capture();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_capture);
        previewView = findViewById(R.id.previewView);
        tvStatus = findViewById(R.id.tvStatus);
        tvCountdown = findViewById(R.id.tvCountdown);
        findViewById(R.id.btnCancel).setOnClickListener(v -> fail("已取消"));

        // Fast mode with a minimum face size of 0.2 of the image; onFaces applies its own width
        // check on top of this.
        detector = FaceDetection.getClient(
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .setMinFaceSize(0.2f)
                        .build());
        // A single thread, so frames reach the detector one at a time.
        analyzerExecutor = Executors.newSingleThreadExecutor();

        startCamera();
        // The timeout starts here while the camera is still opening asynchronously.
        handler.postDelayed(timeoutTask, TIMEOUT_MS);
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so binding and the fail call happen on the UI
        // thread.
        future.addListener(() -> {
            try {
                ProcessCameraProvider provider = future.get();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .build();

                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                // With keep-only-latest, frames that arrive while a proxy is still open are
                // dropped, so each proxy has to be closed for analysis to continue.
                analysis.setAnalyzer(analyzerExecutor, this::analyze);

                // Clears any earlier bindings before the three use cases are bound to this
                // lifecycle.
                provider.unbindAll();
                androidx.camera.core.Camera camera = provider.bindToLifecycle(this,
                        CameraSelector.DEFAULT_FRONT_CAMERA, preview, imageCapture, analysis);
                // Read once after binding and returned with the photo in EXTRA_ROTATION_DEGREES.
                sensorRotationDegrees = camera.getCameraInfo().getSensorRotationDegrees();
                Log.i(TAG, "相机传感器旋转角: " + sensorRotationDegrees + " 度");
            } catch (Exception e) {
                Log.e(TAG, "摄像头启动失败", e);
                fail(getString(R.string.face_no_camera) + "（" + e.getMessage() + "）");
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void analyze(ImageProxy proxy) {
        Image media = proxy.getImage();
        // Frames skipped here are closed at once; an unclosed proxy would stop further frames from
        // arriving.
        if (media == null || capturing || finished) {
            proxy.close();
            return;
        }
        InputImage input = InputImage.fromMediaImage(media, proxy.getImageInfo().getRotationDegrees());
        final int imageWidth = proxy.getWidth();
        // Success and failure both go to onFaces, a failure counting as a miss, and the proxy is
        // closed only after detection completes.
        detector.process(input)
                .addOnSuccessListener(faces -> onFaces(faces, imageWidth))
                .addOnFailureListener(e -> onFaces(null, imageWidth))
                .addOnCompleteListener(t -> proxy.close());
    }

    private void onFaces(List<Face> faces, int imageWidth) {
        if (finished || capturing) return;
        boolean detected = faces != null && !faces.isEmpty();
        if (detected) {
            // Only the first face is considered; with a 640-pixel-wide frame its box must be at
            // least 128 pixels wide, so a 120-pixel face counts as a miss.
            Rect face = faces.get(0).getBoundingBox();
            // 人脸框宽度不小于画面宽度的 1/5 才算识别到
            detected = face.width() >= imageWidth / 5;
        }
        if (detected) {
            lostFrames = 0;
            detectedFrames++;
            // The status changes only on the first frame of a run, not on every frame.
            if (detectedFrames == 1) tvStatus.setText(R.string.face_detected);
            // Frames 1 to 4 only count up; the fifth consecutive face frame starts the countdown,
            // and later frames do not restart it.
            if (!countdownRunning && detectedFrames >= STABLE_FRAMES) {
                startCountdown();
            }
        } else {
            detectedFrames = 0;
            if (countdownRunning) {
                // 需连续多帧失脸才取消，避免抖动误取消倒计时
                lostFrames++;
                // A miss during the countdown resets the stable count but leaves the countdown
                // running; cancelling takes the sixth consecutive miss, since the check is greater
                // than LOST_FACE_FRAMES.
                if (lostFrames > LOST_FACE_FRAMES) {
                    cancelCountdown();
                }
            } else {
                tvStatus.setText(R.string.face_searching);
            }
        }
    }

    private void startCountdown() {
        countdownRunning = true;
        lostFrames = 0;
        countdownLeft = COUNTDOWN_SECONDS;
        Log.i(TAG, "已识别到人脸，开始 " + COUNTDOWN_SECONDS + " 秒倒计时后抓拍");
        tvStatus.setText(R.string.face_countdown_hint);
        // The overall timeout is suspended during the countdown and re-posted in full by
        // cancelCountdown or a failed capture.
        handler.removeCallbacks(timeoutTask);
        showCountdown(countdownLeft);
        // The first tick is posted here; later ticks come from countdownTick through
        // postCountdownTick.
        handler.postDelayed(countdownTick, 1000);
    }

    private void postCountdownTick(long delayMs) {
        handler.postDelayed(countdownTick, delayMs);
    }

    private void cancelCountdown() {
        countdownRunning = false;
        countdownLeft = 0;
        lostFrames = 0;
        detectedFrames = 0;
        // Removing the pending tick stops the sequence even if one was already queued.
        handler.removeCallbacks(countdownTick);
        showCountdown(0);
        tvStatus.setText(R.string.face_searching);
        Log.i(TAG, "人脸离开取景框，倒计时取消");
        // 重新挂载总超时，避免用户一直不入框导致界面长期无响应
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, TIMEOUT_MS);
    }

    private void showCountdown(int seconds) {
        if (seconds <= 0) {
            tvCountdown.setText("");
            tvCountdown.setVisibility(View.INVISIBLE);
            return;
        }
        // 数字跟着倒计时前进，每秒一次缩放弹跳
        tvCountdown.setText(String.valueOf(seconds));
        tvCountdown.setVisibility(View.VISIBLE);
        // Cancelling the running animation restarts the bounce from 0.6 scale for each new number.
        tvCountdown.animate().cancel();
        tvCountdown.setScaleX(0.6f);
        tvCountdown.setScaleY(0.6f);
        tvCountdown.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
    }

    private void capture() {
        // Guards against a second capture request and against capturing before the camera has been
        // bound.
        if (capturing || finished || imageCapture == null) return;
        capturing = true;
        tvStatus.setText(R.string.face_captured);
        // A timestamped name in the cache directory, so a retry after a failed capture writes a
        // new file.
        File out = new File(getCacheDir(), "face_" + System.currentTimeMillis() + ".jpg");
        ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(out).build();
        // Callbacks run on the main executor, keeping the state changes below on the UI thread.
        imageCapture.takePicture(options, ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults results) {
                        success(out.getAbsolutePath());
                    }

                    @Override
                    public void onError(ImageCaptureException e) {
                        Log.w(TAG, "抓拍失败: " + e.getMessage());
                        // 抓拍失败：复位状态并提示，以便重新检测后再次抓拍
                        capturing = false;
                        detectedFrames = 0;
                        lostFrames = 0;
                        tvStatus.setText("抓拍失败，请重试：" + e.getMessage());
                        // countdownRunning is already false here, so the next five consecutive
                        // face frames start a new countdown.
                        postTimeout(TIMEOUT_MS);
                    }
                });
    }

    private void success(String imagePath) {
        if (finished) return;
        finished = true;
        countdownRunning = false;
        // Both pending timers are removed so neither the timeout nor a tick can act after the
        // result is set.
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(countdownTick);
        Intent data = new Intent();
        data.putExtra(EXTRA_IMAGE_PATH, imagePath);
        data.putExtra(EXTRA_ROTATION_DEGREES, sensorRotationDegrees);
        // The image path and the sensor rotation are returned with RESULT_OK.
        setResult(RESULT_OK, data);
        finish();
    }

    private void fail(String message) {
        // The cancel button, the timeout and a camera start failure all end here; the first call
        // wins and later ones return.
        if (finished) return;
        finished = true;
        countdownRunning = false;
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(countdownTick);
        Intent data = new Intent();
        data.putExtra(EXTRA_MESSAGE, message);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops every pending timer, then stops the analysis thread and releases the detector.
        handler.removeCallbacksAndMessages(null);
        if (analyzerExecutor != null) analyzerExecutor.shutdown();
        if (detector != null) detector.close();
        super.onDestroy();
    }
}
