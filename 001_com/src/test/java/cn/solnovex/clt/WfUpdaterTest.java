package cn.solnovex.clt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class WfUpdaterTest {

    @Rule
    public TemporaryFolder site = new TemporaryFolder();
    private UpdateServer server;
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        server = new UpdateServer(site.getRoot());
        System.setProperty("wfapi.host", server.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        System.clearProperty("wfapi.host");
        server.close();
    }

    private void publish(int versionCode, boolean force) throws Exception {
        File app = new File(site.getRoot(), "app");
        app.mkdirs();
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
                + "  <versionCode>" + versionCode + "</versionCode>\n"
                + "  <versionName>1.0." + (versionCode - 100) + "</versionName>\n"
                + "  <downloadUrl>app/wfclt.apk</downloadUrl>\n"
                + "  <updateLog>修复读卡问题</updateLog>\n"
                + "  <force>" + force + "</force>\n</update>\n";
        Files.write(new File(app, "version.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        byte[] apk = new byte[50_000];
        new Random(1).nextBytes(apk);
        Files.write(new File(app, "wfclt.apk").toPath(), apk);
    }

    @Test
    public void checkReadsServedVersion() throws Exception {
        publish(118, true);
        WfUpdater.Info info = WfUpdater.check();
        assertEquals(118, info.versionCode);
        assertEquals("1.0.18", info.versionName);
        assertEquals("https://updates.example/app/wfclt.apk", info.downloadUrl);
        assertEquals("修复读卡问题", info.updateLog);
        assertTrue(info.force);
        assertTrue(info.hasUpdate);

        publish(117, false);
        info = WfUpdater.check();
        assertFalse(info.force);
        assertFalse(info.hasUpdate);
    }

    @Test
    public void forcedUpdateDialogHasNoLater() throws Exception {
        publish(118, true);
        WfUpdater.checkAndPrompt(activity, false);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.0.18", shadowOf(dialog).getTitle().toString());
        assertEquals("修复读卡问题", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void sameVersionToastsLatest() throws Exception {
        publish(117, false);
        WfUpdater.checkAndPrompt(activity, false);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("当前已是最新版本 1.0.17", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apkSignedByAnotherKeyIsDeleted() throws Exception {
        publish(118, false);
        WfUpdater.Info info = WfUpdater.check();
        File apk = signApp(info, "bb");
        WfUpdater.downloadAndInstall(activity, info);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("下载失败: 安装包签名与当前应用不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());
        ProgressDialog dlg = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, dlg.getProgress());
        assertFalse(dlg.isShowing());
    }

    @Test
    public void apkSignedLikeTheAppIsInstalledThroughFileProvider() throws Exception {
        publish(118, false);
        WfUpdater.Info info = WfUpdater.check();
        File apk = signApp(info, "aa");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        WfUpdater.downloadAndInstall(activity, info);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://cn.solnovex.clt.fileprovider/apk/" + apk.getName(), install.getDataString());
        assertEquals(50_000, apk.length());
    }

    /** The app is signed with "aa"; the package manager reads the downloaded APK as signed with the given key. */
    private File signApp(WfUpdater.Info info, String apkKey) {
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature("aa")};
        File apk = new File(activity.getCacheDir(), "wfclt-" + info.versionName + ".apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[] {new Signature(apkKey)};
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        return apk;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
