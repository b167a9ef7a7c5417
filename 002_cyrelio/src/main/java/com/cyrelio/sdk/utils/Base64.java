/*
 * Base64 (RFC 4648) for the card frames and photos that travel in the server's JSON messages.
 */
package com.cyrelio.sdk.utils;

import java.io.IOException;

public class Base64 {

    public static String encodeBytes(byte[] source) {
        if (source == null) {
            return null;
        }
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * 换行和空白被忽略
     *
     * @throws IOException 不是合法的 Base64 文本
     */
    public static byte[] decode(String s) throws IOException {
        try {
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
