/*
 * Uploads one file as a multipart/form-data POST on an AsyncTask background thread, then logs the
 * result on the main thread. doInBackground takes the file path as its first parameter. It reads
 * the URL, boundary, line end, hyphen prefix and form file name from the shared FileUtils
 * instance, so those fields must be set before execute. The result is 0 when every step completes
 * and -1 when any exception is thrown.
 */
package com.cyrelio.sdk.utils;

import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步上传文件
 */
class LogFileUploadTask extends AsyncTask< String, Void, Integer> {


    final FileUtils fileUtils;
    /**
     * Held as a field so the finally block can close it; it is still null if the connection fails
     * before the output stream is opened.
     */
    DataOutputStream dos;

    LogFileUploadTask(FileUtils fileUtils) {
        this.fileUtils = fileUtils;
    }


    @Override
    protected Integer doInBackground(String... params) {
        int response = 0;
        FileInputStream fis = null;

        try {
            String fileFullPath = params[0];

            URL url = new URL(fileUtils.uploadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + fileUtils.boundary);

            dos = new DataOutputStream(conn.getOutputStream());

            // Part header: the opening boundary line, the disposition naming the form field
            // logfile, then a blank line that separates the headers from the raw file bytes.
            dos.writeBytes(fileUtils.twoHyphens + fileUtils.boundary + fileUtils.lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"logfile\";filename=\""
                    + fileUtils.fileName + "\"" + fileUtils.lineEnd);
            dos.writeBytes(fileUtils.lineEnd);

            fis = new FileInputStream(fileFullPath);

            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = fis.read(buffer)) != -1) {// 读取文件内容写入请求体
                dos.write(buffer, 0, length);
            }

            // The line end closes the file bytes, and the boundary with trailing hyphens marks the
            // end of the multipart body so the server knows no part follows.
            dos.writeBytes(fileUtils.lineEnd);
            dos.writeBytes(fileUtils.twoHyphens + fileUtils.boundary + fileUtils.twoHyphens
                    + fileUtils.lineEnd);
            fis.close();

            dos.flush();

            // Reading the response waits for the server to answer; an error status makes
            // getInputStream throw, which the catch turns into -1.
            InputStream is = conn.getInputStream(); // response内容.

            //**********Response 内容放在了is中***********
            StringBuffer strBuf = new StringBuffer();
            int ch;
            while ((ch = is.read()) != -1) {
                strBuf.append((char) ch);
            }

            is.close();

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.w("upload " + e.getMessage());
            response = -1;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute(Integer response) {
        super.onPostExecute(response);

        LogUtils.i("运行结果"+response);

    }

}
