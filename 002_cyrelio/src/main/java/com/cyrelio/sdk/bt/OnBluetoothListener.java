package com.cyrelio.sdk.bt;

/**
 * 蓝牙连接状态监听
 */
public interface OnBluetoothListener {

    /**
     * @param connected true 连接成功, false 连接失败或断开
     */
    void connectResult(boolean connected);

    /**
     * 连接中断
     */
    void connectionLost();
}
