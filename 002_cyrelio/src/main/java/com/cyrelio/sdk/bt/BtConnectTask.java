/*
 * Opens an RFCOMM socket to one Classic Bluetooth device on a background thread and hands the
 * result to a listener on the UI thread. doInBackground returns the connected socket, or null
 * after any failure. onPostExecute passes that value on unchanged.
 */
package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Build;

import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * 蓝牙连接任务
 *
 */
public class BtConnectTask extends AsyncTask<Void, Void, BluetoothSocket> {

    private IBtConnectListener listener;

    private BluetoothDevice device;

    private BluetoothSocket socket;
    /**
     * Parsed from the string Build.VERSION.SDK. GINGERBREAD_MR1 is API 10, so API 10 and lower use
     * the secure socket and later versions the insecure variant.
     */
    private int mSdkVersion;

    public BtConnectTask(IBtConnectListener listener, BluetoothDevice device) {
        this.listener = listener;
        this.device = device;
        mSdkVersion = Integer.valueOf(Build.VERSION.SDK);
    }

    @Override
    protected BluetoothSocket doInBackground(Void... params) {
        try {
            if (mSdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                socket = device
                        .createRfcommSocketToServiceRecord(UUID
                                .fromString("00001101-0000-1000-8000-00805f9b34fb"));
            } else {
                socket = device
                        .createInsecureRfcommSocketToServiceRecord(UUID
                                .fromString("00001101-0000-1000-8000-00805f9b34fb"));
            }
            // connect blocks until linked or failed; any exception closes the half-made socket so
            // that null is returned.
            socket.connect();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                LogUtils.e("bt socket 关闭失败!");
            }
            socket = null;
            LogUtils.e("bt socket 连接失败!");
        }

        return socket;

    }

    @Override
    protected void onPostExecute(BluetoothSocket result) {
        // result may be null, which the listener must treat as a failed connect.
        if (listener != null) {
            listener.connectedBt(result);
        }
    }
}
