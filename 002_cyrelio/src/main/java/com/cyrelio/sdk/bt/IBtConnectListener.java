package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothSocket;

/**
 * 蓝牙连接结果回调，由 BtConnectTask 在连接结束后调用
 */
public interface IBtConnectListener {

    /**
     * @param socket 已连接的socket，连接失败时为null
     */
    void connectedBt(BluetoothSocket socket);
}
