/*
 * Checks an update server for a newer build and installs it. check() fetches version.xml over the
 * network and fills an Info. checkAndPrompt runs check on a background thread and shows the result
 * on the UI thread, and the dialog's update button hands that same Info to downloadAndInstall.
 * That method downloads into the cache directory off the main thread and posts progress to the
 * main looper. It rejects a package whose name or signing set differs from the installed app, then
 * calls install on the main thread.
 */
package cn.solnovex.clt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 在线升级：向升级服务器检测新版本，
 * 下载 APK 并通过 FileProvider 触发系统安装。
 *
 * version.xml 结构：
 * <update>
 *   <versionCode>118</versionCode>
 *   <versionName>1.0.18</versionName>
 *   <downloadUrl>APK 地址</downloadUrl>  （相对路径自动补前缀）
 *   <updateLog>更新说明</updateLog>
 *   <force>false</force>
 * </update>
 */
public final class WfUpdater {

    private WfUpdater() {}

    /** 服务器版本信息 */
    public static class Info {
        /**
         * Stays 0 when the tag is missing or not a number, which keeps hasUpdate false.
         */
        public int versionCode;
        public String versionName = "";
        /**
         * Holds the resolved absolute URL once check returns; an empty value means there is
         * nothing to download and therefore no update.
         */
        public String downloadUrl = "";
        public String updateLog = "";
        /**
         * When true the prompt cannot be dismissed and offers no later option.
         */
        public boolean force;
        /** 服务器版本是否高于当前版本 */
        public boolean hasUpdate;
    }

    /** 同步检测升级信息（需在工作线程调用） */
    public static Info check() throws Exception {
        // Blocking network call, which is why check must not run on the main thread; any failure
        // propagates to the caller as an exception.
        String xml = WfApi.getText("https://updates.example/app/version.xml");
        XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
        p.setInput(new StringReader(xml));
        Info info = new Info();
        // Name of the element whose text is being read; it is cleared on each end tag so
        // whitespace between elements is not stored into the previous field.
        String tag = null;
        for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = p.getName();
            } else if (event == XmlPullParser.TEXT && tag != null) {
                // Example: <versionCode> 118 </versionCode> yields the trimmed text 118, parsed to
                // 118; text inside unknown tags is read but ignored.
                String value = p.getText() == null ? "" : p.getText().trim();
                if ("versionCode".equals(tag)) info.versionCode = parseInt(value, 0);
                else if ("versionName".equals(tag)) info.versionName = value;
                else if ("downloadUrl".equals(tag)) info.downloadUrl = value;
                else if ("updateLog".equals(tag)) info.updateLog = value;
                else if ("force".equals(tag)) info.force = "true".equalsIgnoreCase(value);
            } else if (event == XmlPullParser.END_TAG) {
                tag = null;
            }
        }
        // Resolving happens before hasUpdate is computed, so a relative path counts as a usable
        // URL; with versionCode 118 and any non-empty path hasUpdate becomes true, while
        // versionCode 117 or an empty downloadUrl leaves it false.
        info.downloadUrl = resolveUrl(info.downloadUrl);
        // 117 为当前版本号
        info.hasUpdate = info.versionCode > 117 && info.downloadUrl.length() > 0;
        return info;
    }

    private static String resolveUrl(String url) {
        // Null or empty stays empty, which check treats as no update.
        if (url == null || url.isEmpty()) return "";
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        String host = "https://updates.example";
        // A relative value gets the update host prefixed, adding the slash when missing, so
        // app/x.apk and /app/x.apk both become the host followed by /app/x.apk.
        return host + (url.startsWith("/") ? url : "/" + url);
    }

    /** 检测升级并弹窗提示（在主线程 Activity 中调用）。silent=true 时无更新不提示 */
    public static void checkAndPrompt(final Activity activity, final boolean silent) {
        // check blocks on the network, so it runs on a new thread and every UI step is posted back
        // with runOnUiThread.
        new Thread(() -> {
            try {
                Info info = check();
                activity.runOnUiThread(() -> {
                    // With silent set, neither the up-to-date toast nor the failure toast appears.
                    if (!info.hasUpdate) {
                        if (!silent) {
                            Toast.makeText(activity, "当前已是最新版本 1.0.17", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    // A forced update makes the dialog non-cancelable and passes null as the
                    // negative text, so only the update button is offered; choosing it starts the
                    // download with this same Info.
                    new AlertDialog.Builder(activity)
                            .setTitle("发现新版本 " + info.versionName)
                            .setMessage(info.updateLog == null || info.updateLog.isEmpty()
                                    ? "建议更新到最新版本" : info.updateLog)
                            .setCancelable(!info.force)
                            .setPositiveButton("立即更新", (d, w) -> downloadAndInstall(activity, info))
                            .setNegativeButton(info.force ? null : "稍后", null)
                            .show();
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (!silent) {
                        Toast.makeText(activity, "检查升级失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /** 下载 APK（带进度提示）并触发安装 */
    public static void downloadAndInstall(final Activity activity, Info info) {
        // The dialog is shown before the worker starts and cannot be cancelled, so the user waits
        // until the download thread posts a dismiss on success or failure.
        ProgressDialog dlg = new ProgressDialog(activity);
        dlg.setTitle("正在下载新版本");
        dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dlg.setMax(100);
        dlg.setCancelable(false);
        dlg.show();
        // Progress callbacks arrive on the download thread, so UI updates go through this
        // main-looper handler.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // The file name includes versionName, so each version downloads to its own file in
                // the app cache directory.
                File apk = new File(activity.getCacheDir(), "wfclt-" + info.versionName + ".apk");
                WfApi.download(info.downloadUrl, apk, (done, total) -> {
                    // An unknown or zero total skips progress updates instead of dividing by zero;
                    // otherwise 512 of 2048 bytes posts 25.
                    if (total <= 0) return;
                    int percent = (int) (done * 100L / total);
                    handler.post(() -> dlg.setProgress(percent));
                });
                // On mismatch the file is deleted before throwing, and the exception's message
                // reaches the user through the catch below.
                if (!matchesInstalledSignature(activity, apk)) {
                    apk.delete();
                    throw new SecurityException("安装包签名与当前应用不一致");
                }
                handler.post(() -> {
                    dlg.dismiss();
                    install(activity, apk);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    dlg.dismiss();
                    Toast.makeText(activity, "下载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /** 通过 FileProvider 调起系统安装 APK */
    public static void install(Context context, File apk) {
        // Without permission to install unknown apps, the settings page for this package is opened
        // and the method returns, so the user has to start the update again after granting it.
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            Intent s = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + context.getPackageName()));
            s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(s);
            Toast.makeText(context, "请允许本应用安装未知来源应用后重试", Toast.LENGTH_LONG).show();
            return;
        }
        // The file is exposed as a content URI under the authority made of the package name plus
        // .fileprovider; the read-permission flag below lets the installer open it.
        Uri apkUri = FileProvider.getUriForFile(
                context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /** 安装包的包名与签名须与当前已安装应用一致 */
    @SuppressWarnings("deprecation")
    private static boolean matchesInstalledSignature(Context context, File apk)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // Reads the package name and signatures from the downloaded archive; a null result, no
        // signatures or a different package name all fail the check.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) return false;
        PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        if (self.signatures == null || self.signatures.length == 0) return false;
        // Compared as sets, so order does not matter but both sides must hold exactly the same
        // signatures.
        return new HashSet<>(Arrays.asList(archive.signatures))
                .equals(new HashSet<>(Arrays.asList(self.signatures)));
    }

    private static int parseInt(String s, int def) {
        // Any parse failure, including empty text, yields def.
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }
}
