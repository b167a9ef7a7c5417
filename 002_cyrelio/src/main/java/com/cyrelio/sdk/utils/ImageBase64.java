/*
 * Photos as Base64 text (JPEG) for the server's JSON messages, and back.
 */
package com.cyrelio.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class ImageBase64 {

    /**
     * @return Base64 文本，bitmap 为 null 时为 null
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeBytes(out.toByteArray());
    }

    /**
     * 去掉空格、制表符、回车和换行
     */
    public static String replaceBlank(String str) {
        if (str == null) {
            return null;
        }
        return str.replaceAll("[ \t\r\n]", "");
    }

    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = java.util.Base64.getMimeDecoder().decode(base64);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
