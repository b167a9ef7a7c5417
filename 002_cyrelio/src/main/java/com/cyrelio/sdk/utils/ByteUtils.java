/*
 * Hex text of byte arrays for logs and the DN code, and String.getBytes without a checked
 * exception.
 */
package com.cyrelio.sdk.utils;

import java.io.UnsupportedEncodingException;

public class ByteUtils {

    /**
     * 格式化为 "AA BB CC" 形式，null 时为 "null"
     */
    public static String formatData(byte[] data) {
        return data == null ? "null" : formatData(data, data.length);
    }

    /**
     * 只格式化前 maxBytes 个字节，多出的以 "..." 表示
     */
    public static String formatData(byte[] data, int maxBytes) {
        if (data == null) {
            return "null";
        }
        int count = Math.min(data.length, maxBytes);
        StringBuilder sb = new StringBuilder(count * 3 + 8);
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        if (count < data.length) {
            sb.append(" ...(").append(data.length).append(')');
        }
        return sb.toString();
    }

    /**
     * 无分隔符的大写十六进制串
     */
    public static String byteToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] getBytes(String s, String charset) {
        try {
            return s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }
}
