/*
 * The reader's answer to the device-info command (text like "type_version_id"), split into its
 * parts by KaerReadClient.parseDeviceInfo. readerKind tells the link: 1 Bluetooth, 2 NFC, 3 USB,
 * 4 serial, 5 other.
 */
package com.cyrelio.sdk;

/**
 * 设备信息
 */
public class DeviceInfo {
    public final byte readerKind;
    public int retCode;
    public String data;
    public String deviceType;
    public String hardwareVersion;
    public String softVersion;
    public byte[] id;

    public DeviceInfo(byte readerKind) {
        this.readerKind = readerKind;
    }

    @Override
    public String toString() {
        return "DeviceInfo{readerKind=" + readerKind + ", retCode=" + retCode + ", data=" + data
                + ", deviceType=" + deviceType + ", hardwareVersion=" + hardwareVersion
                + ", softVersion=" + softVersion + ", id=" + (id == null ? null : new String(id))
                + "}";
    }
}
