/*
 * Runs on the looper passed in and turns ClientWebSocket events into client state changes and
 * callbacks. It also relays upgrade-download results in the same way as UpgradeHandler. STATE is 2
 * after a connection opens and login is sent, and 0 after close or error.
 */
package com.cyrelio.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrelio.sdk.serial.update.UpdateArmHelper;
import com.cyrelio.sdk.utils.AESSecurity;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;

/**
 * 通信消息处理
 */
class ClientHandler extends Handler {
    final KaerReadClient client;

    public ClientHandler(KaerReadClient client, Looper mainLooper) {
        super(mainLooper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case ClientWebSocket.ONOPEN:
                LogUtils.i("websocket open");
                // initResult is set before sendLogin runs, and STATE becomes 2 only after the
                // login is sent. onConnectChange reports 1 for open and 2 for close.
                client.initResult = CardCode.KT8000_Timeout;
                client.sendLogin(client.account, client.password);
                client.STATE = client.Connected;
                if (client.clientCallback != null) {
                    client.clientCallback.onConnectChange(1);
                }
                break;
            case ClientWebSocket.ONCLOSE:
                client.STATE = client.Disconnect;
                LogUtils.i("websocket close");
                if (client.clientCallback != null) {
                    client.clientCallback.onConnectChange(2);
                }

                // This connection's read thread is stopped on close, and dropped unless a later
                // connection has already put its own in its place.
                getLooper().quitSafely();
                if (client.readThread == getLooper().getThread()) {
                    client.readThread = null;
                }

                break;
            case ClientWebSocket.ONERROR:
                client.STATE = client.Disconnect;
                // An error only resets STATE and returns an IDCardItem with code 3. It does not
                // call onConnectChange.
                client.returnData(new IDCardItem(CardCode.KT8000_TranslateError));
                break;
            case ClientWebSocket.ONMESSAGE:
                try {
                    String ret = msg.obj.toString();
                    // Frames are AES-decrypted with aesKey only when serverPort is 6891; on other
                    // ports the text is passed on unchanged. An IOException from decrypting or
                    // handling drops the message after printing it.
                    if (client.serverPort == 6891) {
                        ret = AESSecurity.decrypt(ret, client.aesKey);
                    }
                    LogUtils.i("收到数据");
                    client.handleServerMessage(ret);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case UpdateArmHelper.DOWNLOAD_SUCCESS:
                LogUtils.i("升级文件下载成功 ");
                // 下载成功后升级设备
                UpdateTask updateTask = new UpdateTask(client);
                updateTask.execute(msg.obj.toString(), String.valueOf(1024));
                break;
            case UpdateArmHelper.DOWNLOAD_ERROR:
                LogUtils.e("升级文件下载失败 ");
                client.callerHandler.obtainMessage(UpdateArmHelper.UPDATE_ERROR, msg.obj.toString())
                        .sendToTarget();
                break;
        }
    }
}
