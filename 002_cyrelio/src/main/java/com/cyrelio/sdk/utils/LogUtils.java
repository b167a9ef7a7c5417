/*
 * Static logging facade that writes to logcat and, when file logging is on, also writes
 * timestamped lines to a text file at the root of external storage. Each level method first
 * decides whether to call logcat, then formats a line and passes it to appendToLogFile, which
 * drops it unless LOG_FILE is set. setDebug switches logcat output for default-priority calls and
 * file output on or off together. SHOW_MORE_INFOS doubles as the append flag: false makes the next
 * write truncate the file, and true makes it append.
 */
package com.cyrelio.sdk.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 调试的log处理类
 *
 */

public class LogUtils {
    public static final int LEVEL_MAX = 100;
    public static final int LEVEL_MIN = 0;

    private static String tag = "com.cyrelio.sdk";

    private static boolean debug = false;

    /**
     * Only appendToLogFile reads this, and setDebug overwrites it.
     */
    public static boolean LOG_FILE = false;  // 默认不记录调试信息到文件

    public static boolean SHOW_MORE_INFOS = false;

    public static String ERROR_MESSAGE = "程序出现异常,我们会尽快修复!";

    /**
     * Null until initLogFile finds mounted external storage, so each file write calls init again
     * until a path is set.
     */
    private static String logFilePath;

    // 获取格式化后的日期字符串。
    // Several threads log, and SimpleDateFormat is not thread-safe: format is synchronized.
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };

    /**
     * Clears the append flag and deletes any old log file, so the first line written after init
     * starts a fresh file.
     */
    public static void init() {
        SHOW_MORE_INFOS = false;
        initLogFile();
        // 打印版本信息
        Log.i(tag, "version info"+ KaerReadClient.getVersionInfo());
    }

    private static void initLogFile() {
        File file = null;
        String sdCardStatus = Environment.getExternalStorageState();
        if (sdCardStatus.equals(Environment.MEDIA_MOUNTED)) {
            file = Environment.getExternalStorageDirectory();  // 获取SD卡路径
            logFilePath = file.toString() + "/kaerlog.txt";
            deleteFile();
        } else {
            Log.w(tag, "无sdCard");
        }
    }

    private static void appendToLogFile(String content) {
        if (!LOG_FILE) {
            return;
        }

        if (TextUtils.isEmpty(content)) {
            return;
        }

        if (TextUtils.isEmpty(logFilePath)) {
            // If storage is not mounted the path is still null, opening the stream then fails
            // inside the try, and the line is lost.
            init(); // 初始化存储路径
        }

        FileOutputStream fos = null;
        try {
            // The second argument is the append flag: the first write after init or deleteFile
            // overwrites the file, and later writes append.
            fos = new FileOutputStream(logFilePath, SHOW_MORE_INFOS);// 创建文件输出流
            fos.write(content.getBytes());        // 将字节写入指定文件

            if (!SHOW_MORE_INFOS) { //文件存在 后续为append到文件尾部
                SHOW_MORE_INFOS = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close(); // 关闭流连接,释放系统资源
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void deleteFile() {
        SHOW_MORE_INFOS = false; // 下次追加内容 从新建文件开始
        // logFilePath must already be set; init only reaches this after assigning it.
        File file = new File(logFilePath);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * 设置错误提示信息
     *
     * @param error 错误信息
     */
    public static void setMessage(String error) {
        ERROR_MESSAGE = error;
    }


    /**
     * This is the same flag appendToLogFile uses to choose between append and overwrite, so
     * passing false makes the next file write truncate the log.
     */
    public static void showMoreInfos(boolean showMoreInfos){
        SHOW_MORE_INFOS = showMoreInfos;
    }


    public static void v(String tag, String msg, int priority) {
        // The overloads without a priority pass LEVEL_MIN, so they reach logcat only in debug
        // mode, while any priority above 0 always does. Example: i("x") with debug false skips
        // logcat, but i("x", 1) logs it. The file write below runs either way.
        if (debug || priority > LEVEL_MIN) {
            Log.v(tag, msg);
        }
        appendToLogFile(dateFormat.format(new Date()) + ":" + msg+"\n");
    }

    public static void d(String tag, String msg, int priority) {
        if (debug || priority > LEVEL_MIN) {
            Log.d(tag, msg);
        }
        appendToLogFile(dateFormat.format(new Date()) + ":" + msg+"\n");
    }

    public static void i(String tag, String msg, int priority) {
        if (debug || priority > LEVEL_MIN) {
            Log.i(tag, msg);
        }
        appendToLogFile(dateFormat.format(new Date()) + ":" + msg+"\n");
    }

    public static void w(String tag, String msg, int priority) {
        if (debug || priority > LEVEL_MIN) {
            Log.w(tag, msg);
        }
        appendToLogFile(dateFormat.format(new Date()) + ":" + msg+"\n");
    }

    public static void e(String tag, String msg, int priority) {
        if (debug || priority > LEVEL_MIN) {
            Log.e(tag, msg);
        }
        appendToLogFile(dateFormat.format(new Date()) + ":" + msg+"\n");
    }

    public static void e(String tag, String msg, Throwable tr, int priority) {
        if (debug || priority > LEVEL_MIN) {
            Log.e(tag, msg, tr);
        }
        // The throwable goes only to logcat; the file line holds just the message.
        appendToLogFile(dateFormat.format(new Date()) + ":" + msg+"\n");
    }

    public static void v(String msg) {
        v(tag, msg, LEVEL_MIN);
    }

    public static void d(String msg) {
        d(tag, msg, LEVEL_MIN);
    }

    public static void i(String msg) {
        i(tag, msg, LEVEL_MIN);
    }

    public static void w(String msg) {
        w(tag, msg, LEVEL_MIN);
    }

    public static void e(String msg) {
        e(tag, msg, LEVEL_MIN);
    }

    public static void e(String msg, Throwable tr) {
        e(tag, msg, tr, LEVEL_MIN);
    }

    public static void v(String msg, int priority) {
        v(tag, msg, priority);
    }

    public static void d(String msg, int priority) {
        d(tag, msg, priority);
    }

    public static void i(String msg, int priority) {
        i(tag, msg, priority);
    }

    public static void w(String msg, int priority) {
        w(tag, msg, priority);
    }

    public static void e(String msg, int priority) {
        e(tag, msg, priority);
    }

    /**
     * These Throwable overloads skip logcat and write the message plus the stack trace only to the
     * file; the tag argument is not used.
     */
    public static void d(String tag, String msg, Throwable tr) {
        appendToLogFile(dateFormat.format(new Date()) + ":" + msg + "  " + Log.getStackTraceString(tr)+"\n");
    }

    public static void i(String tag, String msg, Throwable tr) {
        appendToLogFile(dateFormat.format(new Date()) + ":" + msg + "  " + Log.getStackTraceString(tr)+"\n");
    }

    public static String getTAG() {
        return tag;
    }

    public static void setTAG(String tag) {
        LogUtils.tag = tag;
    }


    public static boolean isDebug() {
        return debug;
    }


    /**
     * File logging follows the debug switch, so turning debug on also starts writing to the log
     * file.
     */
    public static void setDebug(boolean debug) {
        LogUtils.debug = debug;
        LOG_FILE = debug;
    }

    public static void uploadFile(IDCardItem i){
        if (i == null){
            return;
        }
        if (i.retCode != 1){
            //上传
        }
    }
}
