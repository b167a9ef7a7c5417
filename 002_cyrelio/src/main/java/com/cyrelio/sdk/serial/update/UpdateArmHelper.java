/*
 * Checks a remote XML descriptor for a newer version and downloads the update file when one is
 * found, reporting each outcome as a Message to a Handler. checkUpdate starts an HTTP GET through
 * HttpHelper. onData parses the reply into xmlMap, and compareVersion weighs its versionCode
 * against the current version and an ignored version stored in SharedConfig. startDownload then
 * hands the URL to DownLoadHelper, whose result comes back in onDownLoadResult. xmlMap is the
 * state shared along this chain, so each later step reads the last parsed reply, while installAPK
 * is called separately with a downloaded path.
 */
package com.cyrelio.sdk.serial.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.sdk.utils.SharedConfig;
import com.cyrelio.sdk.utils.VersionUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 远程升级帮助类
 */
public class UpdateArmHelper implements DownLoadHelper.OnDownLoadListener, HttpHelper.OnHttpHelperListener {
    /**
     * Message what codes. obj carries the file path on success or a text reason on error, and
     * every failure in the check-and-download path, including having no newer version, is posted
     * as DOWNLOAD_ERROR.
     */
    public static final int DOWNLOAD_SUCCESS = 0x1001;
    public static final int DOWNLOAD_ERROR = 0x1002;
    public static final int UPDATE_SUCCESS = 0x1003;
    public static final int UPDATE_ERROR = 0x1004;

    /**
     * Keys into SharedConfig. The downloaded file's path itself is stored under the versionName
     * taken from the XML.
     */
    public final String IGNORE_VERSION = "IGNORE_VERSION";
    public final String HAVE_DOWNLOAD_VERSION = "HAVE_DOWNLOAD_VERSION";
    public final String HAVE_DOWNLOAD_PATH = "HAVE_DOWNLOAD_PATH";

    private Context context;
    private HttpHelper httpHelper;
    private DownLoadHelper downLoadHelper;
    private HashMap xmlMap;
    /**
     * -1 means no version was given, so the installed version is read through VersionUtils at
     * compare time.
     */
    private float currentVersionCode;
    private Handler handler;
    private boolean manualCheck;


    public UpdateArmHelper(Context context) {
        this.context = context;
        httpHelper = new HttpHelper(this);
        downLoadHelper = new DownLoadHelper(context, this);
        currentVersionCode = -1;
        handler = new Handler(Looper.getMainLooper());
    }

    public UpdateArmHelper(Context context, int versionCode) {
        this.context = context;
        httpHelper = new HttpHelper(this);
        downLoadHelper = new DownLoadHelper(context, this);
        currentVersionCode = versionCode;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * This constructor takes the caller's Handler, which then receives all the result messages.
     */
    public UpdateArmHelper(Context context, float currentVersionCode, Handler handler) {
        this.context = context;
        httpHelper = new HttpHelper(this);
        downLoadHelper = new DownLoadHelper(context, this);
        this.currentVersionCode = currentVersionCode;
        this.handler = handler;
    }

    /**
     * manual is kept for compareVersion, where it overrides an ignored version.
     */
    public void checkUpdate(boolean manual, String url) {
        this.manualCheck = manual;
        httpHelper.GetResult(url);
    }

    @Override
    public void onData(String result) {

        // A null or empty reply ends the check with DOWNLOAD_ERROR before any parsing.
        if (TextUtils.isEmpty(result)) {
            handler.obtainMessage(DOWNLOAD_ERROR, "没获取到配置文件").sendToTarget();
            LogUtils.e("没获取到更新数据");
            return;
        }
        LogUtils.d("获取到更新数据");
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(result.getBytes());
            xmlMap = parseXml(inputStream);


            // Parsing and comparison share one try, so a missing or non-numeric versionCode also
            // ends in the XML parse error message.
            if (currentVersionCode == -1) {
                compareWithLocalVersion();
            } else {
                compareVersion(currentVersionCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("XML数据解析错误!" + e.toString());
            handler.obtainMessage(DOWNLOAD_ERROR, "XML数据解析错误").sendToTarget();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Returns a map keyed versionCode, apkDownLoadUrl, fileName, versionName, upgradeReason,
     * apkLeagth and checkSum, holding whichever of those tags appear. Tags are matched
     * case-insensitively, and other tags are ignored. The parser starts at START_DOCUMENT, so the
     * map exists before the first tag is seen.
     */
    public HashMap parseXml(ByteArrayInputStream inputStream) throws IOException, XmlPullParserException {
        HashMap xmlHashMap = null;
        XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
        pullParser.setInput(inputStream, "UTF-8");

        //获取事件类型
        int eventType = pullParser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    xmlHashMap = new HashMap();
                    break;
                case XmlPullParser.START_TAG:

                    String startTag = pullParser.getName();
                    if (startTag.equalsIgnoreCase("VERSIONCODE")) {

                        // nextText reads the element's text and moves the parser to its end tag.
                        xmlHashMap.put("versionCode", pullParser.nextText().trim());

                    } else if (startTag.equalsIgnoreCase("APKURL")) {

                        xmlHashMap.put("apkDownLoadUrl", pullParser.nextText().trim());

                    } else if (startTag.equalsIgnoreCase("FILENAME")) {

                        xmlHashMap.put("fileName", pullParser.nextText().trim());

                    } else if (startTag.equalsIgnoreCase("VERSIONNAME")) {

                        xmlHashMap.put("versionName", pullParser.nextText().trim());

                    } else if (startTag.equalsIgnoreCase("UPGRADEREASON")) {

                        xmlHashMap.put("upgradeReason", pullParser.nextText().trim());

                    } else if (startTag.equalsIgnoreCase("APKLEAGTH")) {

                        xmlHashMap.put("apkLeagth", pullParser.nextText().trim());

                    } else if (startTag.equalsIgnoreCase("CHECKSUM")) {

                        xmlHashMap.put("checkSum", pullParser.nextText().trim());
                    }
                    break;

                default:
                    break;
            }
            eventType = pullParser.next();
        }
        return xmlHashMap;
    }


    private void compareWithLocalVersion() {
        float currentVersion = VersionUtils.getVersionCode(context);
        compareVersion(currentVersion);
    }

    private void compareVersion(float currentVersion) {
        // The stored ignore version defaults to "0". Both it and versionCode must parse as int, or
        // a NumberFormatException reaches onData's catch.
        int ignoreVersion = Integer.parseInt(SharedConfig.getInstance(context).readString(IGNORE_VERSION, "0"));
        int updateVersion = Integer.parseInt((String) xmlMap.get("versionCode"));

        // Example: a remote 12 against a current 11.0 downloads, unless 12 is the ignored version
        // and the check is automatic. A remote 11 against 11.0 reports no update.
        if (updateVersion > currentVersion) {
            //需要更新的版本和之前忽略更新的版本一致
            if (updateVersion == ignoreVersion && manualCheck == false) {

                handler.obtainMessage(DOWNLOAD_ERROR, "已忽略当前更新版本").sendToTarget();
                LogUtils.e("已忽略当前更新版本");
            } else {
                startDownload();
            }
        } else {

            LogUtils.e("应用当前没有更新版本");
            handler.obtainMessage(DOWNLOAD_ERROR, "应用当前没有更新版本").sendToTarget();
            if (manualCheck) {


            }
        }
    }


    private void startDownload() {
        LogUtils.i("xmlHashMap.get(\"versionCode\")" + xmlMap.get("versionCode").toString());
        LogUtils.i("SharedConfig.readString(HAVE_DOWNLOAD_VERSION " + SharedConfig.getInstance(context).readString(HAVE_DOWNLOAD_VERSION, "-1"));

        // Downloads from apkDownLoadUrl, with versionName passed as the second argument.
        downLoadHelper.download((String) xmlMap.get("apkDownLoadUrl"), (String) xmlMap.get("versionName"));


    }

    @Override
    public void onDownLoadResult(String filePath) {

        if (filePath != null) {
            LogUtils.i("升级文件下载结束 " + filePath);
            // On success the version code is recorded, and the file path is stored under the
            // versionName key.
            SharedConfig.getInstance(context).writeData(HAVE_DOWNLOAD_VERSION, xmlMap.get("versionCode").toString());
            SharedConfig.getInstance(context).writeData(xmlMap.get("versionName").toString(), filePath);
            handler.obtainMessage(DOWNLOAD_SUCCESS, filePath).sendToTarget();

        } else {

            // On failure the recorded version is reset to "0" and the path entry for this
            // versionName is removed.
            SharedConfig.getInstance(context).writeData(HAVE_DOWNLOAD_VERSION, "0");
            SharedConfig.getInstance(context).deleteItem(xmlMap.get("versionName").toString());
            handler.obtainMessage(DOWNLOAD_ERROR, "升级文件下载失败").sendToTarget();

        }


    }


    /**
     * 安装APK文件
     *
     * @param path
     */
    public void installAPK(String path) {

        // Does nothing if no file exists at the path.
        File apkFile = new File(path);
        if (!apkFile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + apkFile.toString()),
                "application/vnd.android.package-archive");
        context.startActivity(intent);

    }

}
