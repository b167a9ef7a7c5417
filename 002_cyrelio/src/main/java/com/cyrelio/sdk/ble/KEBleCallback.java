package com.cyrelio.sdk.ble;

/**
 * BLE 连接状态和信号强度回调
 */
public interface KEBleCallback {

    /**
     * @param newState BluetoothProfile.STATE_*
     */
    void onKEConnectionStateChanged(int newState);

    void onKERssiUpdate(int rssi);
}
