/*
 * Stores string settings in one private preferences file named shared_config. Writes use apply, so
 * they are visible at once and reach disk later. getInstance builds a new light wrapper on each
 * call.
 */
package com.cyrelio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置保存类，基于SharedPreferences
 */
public class SharedConfig {

    private final SharedPreferences preferences;

    private SharedConfig(Context context) {
        // The application context is used, so the wrapper never holds on to the Context passed in.
        preferences = context.getApplicationContext().getSharedPreferences("shared_config", Context.MODE_PRIVATE);
    }

    /**
     * 每次返回同一份配置文件的包装，系统缓存SharedPreferences本身
     */
    public static SharedConfig getInstance(Context context) {
        return new SharedConfig(context);
    }

    public String readString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void writeData(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void deleteItem(String key) {
        preferences.edit().remove(key).apply();
    }
}
