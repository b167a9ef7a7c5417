/*
 * Holds app-wide settings in static fields and persists eleven of them to the app-private file
 * "idcard.properties" as key/value pairs. loadProperties must run first. It remembers the activity
 * and Properties object that saveProperties later writes through. Without that call, saving does
 * nothing. Other static fields, such as NEED_PHOTO, PHONE_NUMBER and IMEI, live only in memory and
 * reset on restart.
 */
package com.elralio.idcard.unit;

import android.app.Activity;
import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class IDCardConfig {
    public static Integer R_SUCCESS_WAV_ID = null;
    public static Integer R_FAILED_WAV_ID = null;
    /**
     * Evaluates to 1173.
     */
    public  static final int MTU = 1024+149;
    public static boolean NEED_ORI = true;
    /**
     * These defaults apply until loadProperties finds the same key in the saved file.
     */
    public static String SERVER_HOST = "direct.idserver.example";  //默认的服务器地址
    public static String SERVER_PORT = "64566";  //默认的服务器端口号
    public static String READ_MODE = "CONTI"; //默认是连续模式
    public static String READ_DEVICE = ""; //默认是无默认
    public static String ADORE_SERVER = "";
    public static String EQP_VERSION = "";
    public static String PRODUCE_DATE = "";
    public static String SERIAL_NO = "";
    public static String TOKEN = "";
    public static String NOTE = "";
    /**
     * Private, so it changes only through loadProperties and is only ever written back by
     * saveProperties.
     */
    private static String BT_DEVICE_MAC = "";
    public static boolean NEED_PHOTO = true;

    public static String PHONE_NUMBER = "";
    public static String IMEI = "";

    /**
     * Kept after loading so a later save rewrites the same object. Any extra keys read from the
     * file therefore survive the save.
     */
    private static Properties properties = null;

    /**
     * Stays null until loadProperties runs, and saveProperties returns immediately while it is
     * null.
     */
    private static Activity THIS_ACTIVITY = null;

    private IDCardConfig() {
    }

    /**
     * A missing file or any read error is silently ignored, leaving every field at its current
     * value. A key absent from the file also leaves its field unchanged. The activity is stored
     * before the read, so saving works even when no file exists yet.
     */
    public static void loadProperties(Activity targetActivity) {
        THIS_ACTIVITY = targetActivity;
        try {
            InputStream is = targetActivity.openFileInput("idcard.properties");
            properties = new Properties();
            properties.load(is);
            is.close();

            // The file value is used only when the key is present. An empty value still overrides
            // the default.
            if (properties.getProperty("SERVER_HOST") != null)
                SERVER_HOST = properties.getProperty("SERVER_HOST");

            if (properties.getProperty("SERVER_PORT") != null)
                SERVER_PORT = properties.getProperty("SERVER_PORT");

            if (properties.getProperty("READ_MODE") != null)
                READ_MODE = properties.getProperty("READ_MODE");

            if (properties.getProperty("ADORE_SERVER") != null)
                ADORE_SERVER = properties.getProperty("ADORE_SERVER");

            if (properties.getProperty("EQP_VERSION") != null)
                EQP_VERSION = properties.getProperty("EQP_VERSION");

            if (properties.getProperty("PRODUCE_DATE") != null)
                PRODUCE_DATE = properties.getProperty("PRODUCE_DATE");

            if (properties.getProperty("SERIAL_NO") != null)
                SERIAL_NO = properties.getProperty("SERIAL_NO");

            if (properties.getProperty("TOKEN") != null)
                TOKEN = properties.getProperty("TOKEN");

            if (properties.getProperty("NOTE") != null)
                NOTE = properties.getProperty("NOTE");

            if (properties.getProperty("BT_DEVICE_MAC") != null)
                BT_DEVICE_MAC = properties.getProperty("BT_DEVICE_MAC");

            if (properties.getProperty("READ_DEVICE") != null)
                READ_DEVICE = properties.getProperty("READ_DEVICE");

        } catch (Exception e) {

        }
    }

    /**
     * Copies the current values of all eleven persisted fields into the properties object and
     * overwrites the whole file. setProperty rejects null, so any of these public fields set to
     * null raises a NullPointerException, which the IOException handler does not catch.
     */
    public static void saveProperties() {
        if (THIS_ACTIVITY == null) return;

        try {
            // Needed when loadProperties failed before creating the object, for example because no
            // file existed yet.
            if (properties == null)
                properties = new Properties();

            properties.setProperty("SERVER_HOST", SERVER_HOST);
            properties.setProperty("SERVER_PORT", SERVER_PORT);
            properties.setProperty("READ_MODE", READ_MODE);
            properties.setProperty("ADORE_SERVER", ADORE_SERVER);
            properties.setProperty("EQP_VERSION", EQP_VERSION);
            properties.setProperty("PRODUCE_DATE", PRODUCE_DATE);
            properties.setProperty("SERIAL_NO", SERIAL_NO);
            properties.setProperty("TOKEN", TOKEN);
            properties.setProperty("NOTE", NOTE);
            properties.setProperty("BT_DEVICE_MAC", BT_DEVICE_MAC);
            properties.setProperty("READ_DEVICE", READ_DEVICE);

            // MODE_PRIVATE replaces the existing file rather than appending to it.
            FileOutputStream fos = THIS_ACTIVITY.openFileOutput("idcard.properties", Context.MODE_PRIVATE);
            // Properties.store writes a comment line for the empty header and a timestamp line
            // before the entries.
            properties.store(fos, "");
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
