/*
 * 3DES in ECB mode without padding on raw byte keys and data. Both directions share doFinal, which
 * logs any failure and returns null.
 */
package com.cyrelio.sdk.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES(DESede/ECB/NoPadding)加解密，调用方自行填充。失败时返回null
 */
public class ThreeDes {

    private static final String Algorithm = "DESede";

    public static byte[] encryptMode(byte[] keybyte, byte[] src) {
        return doFinal(Cipher.ENCRYPT_MODE, keybyte, src);
    }

    public static byte[] decryptMode(byte[] keybyte, byte[] src) {
        return doFinal(Cipher.DECRYPT_MODE, keybyte, src);
    }

    private static byte[] doFinal(int mode, byte[] keybyte, byte[] src) {
        try {
            // NoPadding means src must already be a multiple of 8 bytes; otherwise doFinal throws
            // and the result is null.
            Cipher cipher = Cipher.getInstance(Algorithm + "/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(keybyte, Algorithm));
            return cipher.doFinal(src);
        } catch (Exception e) {
            LogUtils.e("ThreeDes " + e.getMessage());
        }
        return null;
    }
}
