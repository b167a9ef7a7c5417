/*
 * Reads the installed versionCode of the app running this code; 0 means the package lookup failed.
 */
package com.cyrelio.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用版本工具类
 */
public class VersionUtils {

    /**
     * @return 当前应用的versionCode，获取失败返回0
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
