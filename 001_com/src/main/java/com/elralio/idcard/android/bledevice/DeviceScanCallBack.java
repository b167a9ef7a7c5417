package com.elralio.idcard.android.bledevice;

import android.bluetooth.BluetoothDevice;

/**
 * 设备扫描回调接口
 */

public interface DeviceScanCallBack {
    /**
     * 搜索到设备回调
     * @param device 蓝牙设备
     * @param rssi   信号强度
     * @param scanRecord 扫描数据
     */
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
