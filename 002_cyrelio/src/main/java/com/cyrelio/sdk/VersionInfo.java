/*
 * The SDK's own version, as KaerReadClient.getVersionInfo fills it.
 */
package com.cyrelio.sdk;

/**
 * SDK版本信息
 */
public class VersionInfo {
    /**
     * Version name of the SDK; like the other fields it stays null, or 0 for versionCode, until
     * getVersionInfo sets it.
     */
    private String versionName;
    private int versionCode;
    private String versionDetail;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionDetail() {
        return versionDetail;
    }

    public void setVersionDetail(String versionDetail) {
        this.versionDetail = versionDetail;
    }

    @Override
    public String toString() {
        // A field that was never set prints as the text null, because string concatenation turns a
        // null reference into "null".
        return "VersionInfo{versionName=" + versionName + ", versionCode=" + versionCode
                + ", versionDetail=" + versionDetail + "}";
    }
}
