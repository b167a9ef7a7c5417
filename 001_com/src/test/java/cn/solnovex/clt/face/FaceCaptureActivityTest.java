package cn.solnovex.clt.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import cn.solnovex.clt.R;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.camera.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.ShadowImageAnalysis.class, CameraStandIn.ShadowImageCapture.class},
        instrumentedPackages = "androidx.camera.core")
public class FaceCaptureActivityTest {

    @After
    public void shutDownCamera() throws Exception {
        CameraStandIn.shutdown(RuntimeEnvironment.getApplication());
    }

    @Test
    public void showsLayoutAndCancelEndsCanceled() throws Exception {
        FaceCaptureActivity a = startWithCamera();
        assertTrue(a.findViewById(R.id.previewView) instanceof PreviewView);
        assertEquals(a.getString(R.string.face_searching), status(a));
        a.findViewById(R.id.btnCancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals("已取消", shadowOf(a).getResultIntent().getStringExtra(FaceCaptureActivity.EXTRA_MESSAGE));
    }

    @Test
    public void withoutCameraEndsWithNoCameraText() throws Exception {
        FaceCaptureActivity a = Robolectric.buildActivity(FaceCaptureActivity.class).setup().get();
        for (int i = 0; i < 500 && !a.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(message(a).startsWith(a.getString(R.string.face_no_camera)));
    }

    @Test
    public void steadyFaceCountsDownAndCaptures() throws Exception {
        FaceCaptureActivity a = startWithCamera();
        CameraStandIn.showFace(150, 190);
        for (int i = 0; i < 4; i++) CameraStandIn.sendFrame();
        assertEquals(a.getString(R.string.face_detected), status(a));
        assertEquals(View.INVISIBLE, countdown(a).getVisibility());

        CameraStandIn.sendFrame();
        assertEquals(a.getString(R.string.face_countdown_hint), status(a));
        assertEquals("3", countdown(a).getText().toString());
        idle(1000);
        assertEquals("2", countdown(a).getText().toString());
        idle(1000);
        assertEquals("1", countdown(a).getText().toString());
        idle(1000);

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        assertTrue(new File(data.getStringExtra(FaceCaptureActivity.EXTRA_IMAGE_PATH)).length() > 0);
        assertEquals(CameraStandIn.SENSOR_ORIENTATION,
                data.getIntExtra(FaceCaptureActivity.EXTRA_ROTATION_DEGREES, -1));
    }

    @Test
    public void lostFaceCancelsCountdown() throws Exception {
        FaceCaptureActivity a = startWithCamera();
        CameraStandIn.showFace(150, 190);
        for (int i = 0; i < 5; i++) CameraStandIn.sendFrame();
        assertEquals(View.VISIBLE, countdown(a).getVisibility());

        CameraStandIn.showFace(0, 0);
        for (int i = 0; i < 5; i++) CameraStandIn.sendFrame();
        assertEquals(View.VISIBLE, countdown(a).getVisibility());
        CameraStandIn.sendFrame();
        assertEquals(View.INVISIBLE, countdown(a).getVisibility());
        assertEquals(a.getString(R.string.face_searching), status(a));
        idle(5000);
        assertFalse(a.isFinishing());
    }

    @Test
    public void thirtySecondsWithoutFaceTimesOut() throws Exception {
        FaceCaptureActivity a = startWithCamera();
        CameraStandIn.sendFrame();
        idle(29_000);
        assertFalse(a.isFinishing());
        idle(1000);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(a.getString(R.string.face_timeout), message(a));
    }

    private static FaceCaptureActivity startWithCamera() throws InterruptedException {
        CameraStandIn.startMlKit(RuntimeEnvironment.getApplication());
        CameraStandIn.install(RuntimeEnvironment.getApplication());
        FaceCaptureActivity a = Robolectric.buildActivity(FaceCaptureActivity.class).setup().get();
        for (int i = 0; i < 500 && !CameraStandIn.hasAnalyzer(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("camera bound", CameraStandIn.hasAnalyzer());
        assertFalse(a.isFinishing());
        return a;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.tvStatus)).getText().toString();
    }

    private static TextView countdown(Activity a) {
        return a.findViewById(R.id.tvCountdown);
    }

    private static String message(Activity a) {
        return shadowOf(a).getResultIntent().getStringExtra(FaceCaptureActivity.EXTRA_MESSAGE);
    }
}
