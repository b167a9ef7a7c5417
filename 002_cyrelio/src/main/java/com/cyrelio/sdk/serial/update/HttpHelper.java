/*
 * Runs HTTP GET requests through HttpGetTask and passes the body, or null on failure, to one
 * listener via returnData. requestParams holds POST form fields, and buildRequestBody joins them
 * into a form body.
 */
package com.cyrelio.sdk.serial.update;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 网络请求帮助类，请求在HttpGetTask/HttpPostTask中执行，结果通过OnHttpHelperListener返回
 */
public class HttpHelper {

    public interface OnHttpHelperListener {
        /**
         * @param result 返回内容，请求失败为null
         */
        void onData(String result);
    }

    private final OnHttpHelperListener listener;

    /**
     * POST请求参数
     */
    Map<String, String> requestParams = new HashMap<String, String>();

    public HttpHelper(OnHttpHelperListener listener) {
        this.listener = listener;
    }

    /**
     * GET请求
     *
     * @param url 请求地址
     */
    public void GetResult(String url) {
        new HttpGetTask(this).execute(url);
    }

    void returnData(String result) {
        if (listener != null) {
            listener.onData(result);
        }
    }

    /**
     * 拼接表单格式的请求体 k1=v1&k2=v2
     */
    static StringBuffer buildRequestBody(Map<String, String> params, String encoding) {
        StringBuffer sb = new StringBuffer();
        // Only values are URL-encoded and keys go in as they are. For example, {a="1 2"} with
        // UTF-8 gives a=1+2. The order of the fields follows HashMap iteration and is not fixed.
        try {
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                sb.append(entry.getKey()).append("=")
                        .append(URLEncoder.encode(entry.getValue(), encoding));
                // The & is added only between pairs, so the body never ends in one, and an empty
                // map gives an empty body.
                if (iterator.hasNext()) {
                    sb.append("&");
                }
            }
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding fails after "key=" is appended, so the partial body, ending at
            // that key, is returned.
            e.printStackTrace();
        }
        return sb;
    }
}
