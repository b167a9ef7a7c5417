/*
 * Downloads the file at helper.downloadUrl into helper.savePath on a background thread and hands
 * the saved path, or null on failure, back to the helper. The AsyncTask callbacks only forward to
 * downloadFile, reportProgress and deliverResult, so those three are the points to override.
 * Progress is shared through the helper's totalLength and downloadedLength fields: downloadFile
 * updates them for each chunk, and reportProgress reads them on the UI thread after each
 * publishProgress.
 */
package com.cyrelio.sdk.serial.update;

import android.os.AsyncTask;

import com.cyrelio.sdk.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class DownLoadTask extends AsyncTask<Void, Void, String> {
    final DownLoadHelper helper;

    DownLoadTask(DownLoadHelper helper) {
        this.helper = helper;
    }

    protected String doInBackground(Void... params) {

        return downloadFile(params);
    }

    protected void onProgressUpdate(Void... values) {
        reportProgress(values);
    }

    protected void onPostExecute(String result) {
        deliverResult(result);
    }


    /**
     * Streams the response body to disk in 2 KB chunks. Any exception, such as a failed connect or
     * an unwritable savePath, is logged and becomes a null result.
     */
    protected String downloadFile(Void... params) {

        int len;
        HttpURLConnection connection = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        byte[] buffer = new byte[1024 * 2];
        try {
            URL url = new URL(helper.downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(false);

            connection.setUseCaches(false);
            //设置请求方式为GET
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(5 * 1000);
            // 获取下载的文件
            bis = new BufferedInputStream(connection.getInputStream());
            // getContentLength returns -1 when the server sends no length, and reportProgress then
            // logs nothing.
            helper.totalLength = connection.getContentLength();

            LogUtils.i("下载文件的大小" + helper.totalLength + ",存储位置 " + helper.savePath);

            File file = new File(helper.savePath);

            // Opened without append, so any existing file at savePath is truncated.
            fos = new FileOutputStream(file);

            while ((len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                helper.downloadedLength = helper.downloadedLength + len;
                // No values are passed, because reportProgress reads the counters from the helper.
                publishProgress();

            }
            return helper.savePath;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("下载任务失败:" + e.toString());
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    protected void reportProgress(Void... values) {
        super.onProgressUpdate(values);
        // Skips the division when the total is unknown (-1) or zero, and stops logging once the
        // count reaches the total.
        if (helper.downloadedLength < helper.totalLength) {
            // Example: 512 of 2048 bytes gives 0.25 * 100 = 25.
            int curPos = (int) (((float) helper.downloadedLength / helper.totalLength) * 100);
            LogUtils.d("当前下载:" + curPos);
        }
    }

    protected void deliverResult(String result) {
        helper.onDownloadComplete(result);
    }
}
