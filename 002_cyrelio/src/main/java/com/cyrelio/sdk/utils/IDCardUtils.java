/*
 * Fills an IDCardItem from the card's data frame: [0..1] command echo, [2] status, [3..4] text
 * length, [5..6] photo length, [7..8] fingerprint length (only after the 0x30 0x10 read), then the
 * text block, the WLT photo and the fingerprint data. The text block holds UCS-2 (little endian)
 * fields padded with spaces: name 30 bytes, gender 2, nation 4, birth 16, address 70, number 36,
 * authority 30, start 16, end 16, the rest reserved. Gender and nation codes follow GB/T 2261.1
 * and GB 3304.
 */
package com.cyrelio.sdk.utils;

import com.cyrelio.sdk.IDCardItem;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class IDCardUtils {

    private static final String[] NATIONS = ("汉,蒙古,回,藏,维吾尔,苗,彝,壮,布依,朝鲜,满,侗,瑶,白,"
            + "土家,哈尼,哈萨克,傣,黎,傈僳,佤,畲,高山,拉祜,水,东乡,纳西,景颇,柯尔克孜,土,达斡尔,"
            + "仫佬,羌,布朗,撒拉,毛南,仡佬,锡伯,阿昌,普米,塔吉克,怒,乌孜别克,俄罗斯,鄂温克,德昂,"
            + "保安,裕固,京,塔塔尔,独龙,鄂伦春,赫哲,门巴,珞巴,基诺").split(",");

    public static void getIDCardData(IDCardItem item, byte[] content) {
        int textLen = ((content[3] & 0xff) << 8) | (content[4] & 0xff);
        int photoLen = ((content[5] & 0xff) << 8) | (content[6] & 0xff);
        // 带指纹读卡(0x30 0x10)的回复多一个指纹长度
        int offset = content[1] == 0x10 ? 9 : 7;
        byte[] text = Arrays.copyOfRange(content, offset, offset + textLen);

        item.partyName = field(text, 0, 30);
        item.genderCode = field(text, 30, 2);
        item.nationCode = field(text, 32, 4);
        item.bornDay = field(text, 36, 16);
        item.certAddress = field(text, 52, 70);
        item.certNumber = field(text, 122, 36);
        item.certOrg = field(text, 158, 30);
        item.effDate = field(text, 188, 16);
        item.expDate = field(text, 204, 16);
        item.gender = genderName(item.genderCode);
        item.nation = nationName(item.nationCode);
        offset += textLen;
        item.picData = Arrays.copyOfRange(content, offset, offset + photoLen);
    }

    private static String field(byte[] text, int start, int len) {
        return new String(text, start, len, StandardCharsets.UTF_16LE).trim();
    }

    private static String genderName(String code) {
        switch (code) {
            case "0":
                return "未知";
            case "1":
                return "男";
            case "2":
                return "女";
            default:
                return "未说明";
        }
    }

    private static String nationName(String code) {
        try {
            int index = Integer.parseInt(code);
            if (index >= 1 && index <= NATIONS.length) {
                return NATIONS[index - 1];
            }
            if (index == 97) {
                return "其他";
            }
            if (index == 98) {
                return "外国血统中国籍人士";
            }
        } catch (NumberFormatException e) {
            LogUtils.w("nation code " + code);
        }
        return code;
    }
}
