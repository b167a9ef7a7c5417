package com.cyrelio.read.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyrelio.read.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "5.8.9";
  public static final String ACCOUNT = "msgo";
  public static final String SOFTVERSION = "android_5.8.9_202005071641";
}
