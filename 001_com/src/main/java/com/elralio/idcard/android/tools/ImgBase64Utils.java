/*
 * Converts between Android Bitmap objects, compressed Base64 text and image files on disk. Both
 * helpers report failure by returning null, not by throwing.
 */
package com.elralio.idcard.android.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImgBase64Utils {

    /**
     * Returns null when bitmap or format is null. Only the exact, case-sensitive string "PNG"
     * selects PNG, so "png" or any other value is compressed as JPEG. Android ignores quality for
     * lossless PNG.
     */
    public static String bitmapToBase64(Bitmap bitmap,String format,int quality) {
        String result = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        if (bitmap == null || format == null){
            return result;
        }

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            if(format.equals("PNG")){
                bitmap.compress(Bitmap.CompressFormat.PNG,quality,byteArrayOutputStream);
            }else{
                bitmap.compress(Bitmap.CompressFormat.JPEG,quality,byteArrayOutputStream);
            }
            byteArrayOutputStream.flush();
            byte[] bytes = byteArrayOutputStream.toByteArray();
            // 将图片流以字符串形式存储下来
            result = Base64.encodeToString(bytes,Base64.DEFAULT);
        }
        catch (IOException e) {
            // On an IOException, result stays null and the caller gets null.
            e.printStackTrace();
        }finally {
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;

    }

    /**
     * BitmapFactory.decodeFile returns null for a missing or undecodable file. Any exception is
     * also swallowed, so callers only need to check for null.
     */
    public static Bitmap readBitmap(String filePath) {
        try {
           return BitmapFactory.decodeFile(filePath);
        } catch (Exception e) {
        }

        return null;
    }
}
