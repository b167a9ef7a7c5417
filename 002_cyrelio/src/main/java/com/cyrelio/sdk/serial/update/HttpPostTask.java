/*
 * Sends a form-encoded POST to the URL in params[0] and passes the response text, or null on
 * failure, to helper.returnData on the UI thread. The body is built by HttpHelper.buildRequestBody
 * from helper.requestParams and params[1].
 */
package com.cyrelio.sdk.serial.update;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpPostTask extends AsyncTask<String, String, String> {
    final HttpHelper helper;

    HttpPostTask(HttpHelper helper) {
        this.helper = helper;
    }

    protected String doInBackground(String... strings) {
        return postContent(strings);
    }

    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    protected String postContent(String... params) {
        StringBuffer sb = HttpHelper.buildRequestBody(helper.requestParams, params[1]);
        // Content-Length below is taken from this byte count, not the character count, so a
        // non-ASCII character counts as more than one.
        byte[] mData = sb.toString().getBytes();
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        String res = "";
        try {

            URL url = new URL(params[0]);

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setUseCaches(false);
            //设置请求方式为POST
            conn.setRequestMethod("POST");

            //设置连接和读取超时时间
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(mData.length));
            //写入请求参数
            os = conn.getOutputStream();
            // The body has to be written before getInputStream, which completes the request and
            // waits for the reply.
            os.write(mData);

            is = conn.getInputStream();

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(is));
            String line = "";
            while ((line = br.readLine()) != null) {
                // As in the GET task, each line gets a trailing newline whatever line ending the
                // server used.
                res += line + "\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                    os.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                // A failure while closing discards the body that was read and makes the result
                // null.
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
