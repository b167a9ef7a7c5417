/*
 * Readers of one value of a server JSON message; a missing or null key gives the default ("" for
 * text).
 */
package com.cyrelio.sdk.utils;

import org.json.JSONObject;

public class CommonUtil {

    public static String GetJsonStringValue(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    public static int GetJsonIntValue(JSONObject json, String key, int def) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return def;
        }
        return json.optInt(key, def);
    }

    public static long GetJsonLongValue(JSONObject json, String key, long def) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return def;
        }
        return json.optLong(key, def);
    }
}
