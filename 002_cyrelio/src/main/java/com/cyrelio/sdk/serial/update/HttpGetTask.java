/*
 * Performs a GET on the URL in params[0] off the UI thread and passes the response text, or null
 * on any failure, to helper.returnData on the UI thread.
 */
package com.cyrelio.sdk.serial.update;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpGetTask extends AsyncTask<String, String, String> {
    final HttpHelper helper;

    HttpGetTask(HttpHelper helper) {
        this.helper = helper;
    }

    protected String doInBackground(String... params) {

        return fetchContent(params);
    }

    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    /**
     * Reads the body line by line and appends a newline to each line, so any line ending becomes a
     * single newline and an empty body returns an empty string.
     */
    protected String fetchContent(String... params) {
        HttpURLConnection conn = null;
        InputStream is = null;
        String res = "";
        try {

            URL url = new URL(params[0]);

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(false);

            conn.setUseCaches(false);
            //设置请求方式为GET
            conn.setRequestMethod("GET");

            //设置连接和读取超时时间
            conn.setConnectTimeout(10000);
            // The connect attempt gives up after 10 s, but a single read may wait up to 100 s.
            conn.setReadTimeout(100000);
            is = conn.getInputStream();

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(is));
            String line = "";
            while ((line = br.readLine()) != null) {
                res = res + line + "\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still closes the stream and disconnects before this null is
            // returned.
            return null;
        } finally {

            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                // A failure while closing discards a body that was already read and makes the
                // result null.
                res = null;
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return res;
    }

    protected void deliverResult(String result) {
        helper.returnData(result);
    }
}
