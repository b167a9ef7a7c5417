/*
 * Callback contract for a BLE device. It reports connection changes, name, RSSI, battery, key
 * values, image version and type, sent commands, discovered services and received data. Most
 * callbacks pass a state code and the BluetoothDevice concerned. onServicesUUIDDiscovered receives
 * only the UUID string, and onGetDeviceRcv receives a command code instead of a state.
 */
package com.elralio.idcard.android.bledevice;

import android.bluetooth.BluetoothDevice;

public interface DeviceListener {
    //BLE设备连接状态回调
    void onConnected(int state, BluetoothDevice device);

    //BLE设备连接状态回调
    void onDisconnected(int state, BluetoothDevice device);

    //获取到name回调
    void onGetDeviceName(int state, String name, BluetoothDevice device);

    //获取到rssi回调
    void onGetRssi(int state, int rssi, BluetoothDevice device);

    //发送命令成功回调
    void onSendSuccess(int state, int type, BluetoothDevice device);

    //发送自定义命令成功回调
    void onSendDeviceSuccess(int state, byte[] data, BluetoothDevice device);

    //获取到key值回调
    void onGetKeyValue(int state, byte[] data, BluetoothDevice device);

    //发送key值回调成功
    void onKeyValueSendSuccess(int state, byte[] data, BluetoothDevice device);

    //服务被发现广播
    void onServicesUUIDDiscovered(String uuid);

    //获取镜像版本及镜像类型回调
    void onGetImageVerAndType(int state, int type, char version, BluetoothDevice device);

    //接收到设备信息时回调
    void onGetDeviceRcv(int cmd, byte[] data, BluetoothDevice device);

    //获取电量
    void onGetBattery(int state, int battery, BluetoothDevice device);
}
