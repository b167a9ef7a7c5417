/*
 * Downloads an update file into the app's private files directory, named after the version, and
 * hands the saved path, or null on failure, to the listener. download resets the URL, path and
 * length fields and then runs DownLoadTask with this helper, so the task can reach those
 * package-visible fields. onDownloadComplete is the task's way back to the listener.
 */
package com.cyrelio.sdk.serial.update;

import android.content.Context;

import java.io.File;

/**
 * 升级文件下载帮助类，下载在DownLoadTask中执行，结果通过OnDownLoadListener返回
 */
public class DownLoadHelper {

    public interface OnDownLoadListener {
        /**
         * @param filePath 下载后的文件路径，下载失败为null
         */
        void onDownLoadResult(String filePath);
    }

    private final Context context;
    private final OnDownLoadListener listener;

    String downloadUrl;
    String savePath;
    int totalLength;
    int downloadedLength;

    public DownLoadHelper(Context context, OnDownLoadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * 下载文件到应用目录，以版本名为文件名
     *
     * @param url         下载地址
     * @param versionName 版本名
     */
    public void download(String url, String versionName) {
        downloadUrl = url;
        savePath = new File(context.getFilesDir(), versionName).getAbsolutePath();
        // The counters are reset on each call, so a second download on the same helper starts from
        // zero.
        totalLength = 0;
        downloadedLength = 0;
        new DownLoadTask(this).execute();
    }

    void onDownloadComplete(String filePath) {
        // With no listener the result is dropped.
        if (listener != null) {
            listener.onDownLoadResult(filePath);
        }
    }
}
