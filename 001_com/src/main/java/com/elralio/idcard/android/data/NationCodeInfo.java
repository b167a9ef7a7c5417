/*
 * Maps two-digit string codes to Chinese ethnic-group names through one static lookup table,
 * filled once when the class is first loaded.
 */
package com.elralio.idcard.android.data;

import java.util.HashMap;

public class NationCodeInfo {

    /**
     * Keys are zero-padded two-character strings, so a lookup with "1" instead of "01" misses.
     * Codes outside "01" to "57" and "98" (for example "58" or "97") are absent, and get returns
     * null for them. The map is public and mutable, so any caller can add or replace entries for
     * every other user.
     */
    public static HashMap<String, String> lstMZ = new HashMap<String, String>();

    static {
        lstMZ.put("01", "汉");
        lstMZ.put("02", "蒙古");
        lstMZ.put("03", "回");
        lstMZ.put("04", "藏");
        lstMZ.put("05", "维吾尔");
        lstMZ.put("06", "苗");
        lstMZ.put("07", "彝");
        lstMZ.put("08", "壮");
        lstMZ.put("09", "布依");
        lstMZ.put("10", "朝鲜");
        lstMZ.put("11", "满");
        lstMZ.put("12", "侗");
        lstMZ.put("13", "瑶");
        lstMZ.put("14", "白");
        lstMZ.put("15", "土家");
        lstMZ.put("16", "哈尼");
        lstMZ.put("17", "哈萨克");
        lstMZ.put("18", "傣");
        lstMZ.put("19", "黎");
        lstMZ.put("20", "傈僳");
        lstMZ.put("21", "佤");
        lstMZ.put("22", "畲");
        lstMZ.put("23", "高山");
        lstMZ.put("24", "拉祜");
        lstMZ.put("25", "水");
        lstMZ.put("26", "东乡");
        lstMZ.put("27", "纳西");
        lstMZ.put("28", "景颇");
        lstMZ.put("29", "柯尔克孜");
        lstMZ.put("30", "土");
        lstMZ.put("31", "达斡尔");
        lstMZ.put("32", "仫佬");
        lstMZ.put("33", "羌");
        lstMZ.put("34", "布朗");
        lstMZ.put("35", "撒拉");
        lstMZ.put("36", "毛南");
        lstMZ.put("37", "仡佬");
        lstMZ.put("38", "锡伯");
        lstMZ.put("39", "阿昌");
        lstMZ.put("40", "普米");
        lstMZ.put("41", "塔吉克");
        lstMZ.put("42", "怒");
        lstMZ.put("43", "乌孜别克");
        lstMZ.put("44", "俄罗斯");
        lstMZ.put("45", "鄂温克");
        lstMZ.put("46", "德昂");
        lstMZ.put("47", "保安");
        lstMZ.put("48", "裕固");
        lstMZ.put("49", "京");
        lstMZ.put("50", "塔塔尔");
        lstMZ.put("51", "独龙");
        lstMZ.put("52", "鄂伦春");
        lstMZ.put("53", "赫哲");
        lstMZ.put("54", "门巴");
        lstMZ.put("55", "珞巴");
        lstMZ.put("56", "基诺");
        // The sequence is continuous only up to this key. The next entry jumps straight to "98".
        lstMZ.put("57", "其它");
        lstMZ.put("98", "外国人入籍");
    }

}
