/*
 * Runs FaceCaptureActivity under Robolectric with CameraStandIn's shadows for ImageAnalysis and
 * ImageCapture, and prints the status and countdown texts step by step. It starts ML Kit and
 * installs the camera before building the activity, then waits until an analyzer is bound. Next it
 * shows a face and sends five frames, advances the main looper one second at a time for at most
 * three seconds, and finally prints the result code and extras the activity set.
 */
import android.os.Looper;
import android.widget.TextView;

import cn.solnovex.clt.R;
import cn.solnovex.clt.face.FaceCaptureActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import stubs.camera.CameraStandIn;

/**
 * Starts FaceCaptureActivity under Robolectric on the front-camera stand-in and prints its status
 * text as a face comes into view, the countdown runs and the photo is taken.
 * mvn -q -B test -Dtest=FaceCaptureStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.ShadowImageAnalysis.class, CameraStandIn.ShadowImageCapture.class},
        instrumentedPackages = "androidx.camera.core")
public class FaceCaptureStart {

    @Test
    public void run() throws Exception {
        // Both setup calls come before buildActivity, since setup() runs the activity's start-up.
        CameraStandIn.startMlKit(RuntimeEnvironment.getApplication());
        CameraStandIn.install(RuntimeEnvironment.getApplication());
        FaceCaptureActivity activity = Robolectric.buildActivity(FaceCaptureActivity.class).setup().get();
        // Idles the main looper and sleeps 10 ms between checks, for at most 500 rounds. The next
        // print shows whether an analyzer was bound in time.
        for (int i = 0; i < 500 && !CameraStandIn.hasAnalyzer(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        TextView status = activity.findViewById(R.id.tvStatus);
        TextView countdown = activity.findViewById(R.id.tvCountdown);
        System.out.println("started, camera bound: " + CameraStandIn.hasAnalyzer() + ", status: " + status.getText());
        // The face set here is the one each sendFrame below passes to the analyzer.
        CameraStandIn.showFace(150, 190);
        for (int frame = 1; frame <= 5; frame++) {
            CameraStandIn.sendFrame();
            System.out.println("frame " + frame + " with a face: " + status.getText() + " " + countdown.getText());
        }
        for (int s = 1; s <= 3 && !activity.isFinishing(); s++) {
            // idleFor runs the main looper's tasks due within the next second, so each round
            // covers one second. The loop stops early once the activity is finishing.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("after " + s + " s: " + status.getText() + " " + countdown.getText());
        }
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // RESULT_OK is -1 on Android, so the printed code can be read against it.
        System.out.println("result " + shadow.getResultCode() + " (RESULT_OK=-1): "
                + shadow.getResultIntent().getExtras());
        CameraStandIn.shutdown(RuntimeEnvironment.getApplication());
    }
}
