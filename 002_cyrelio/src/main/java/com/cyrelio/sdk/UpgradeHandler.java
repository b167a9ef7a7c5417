/*
 * Handles the two results of an upgrade download. 4097 starts an UpdateTask on the downloaded
 * file, and 4098 forwards the failure text to the client's callerHandler as 4100.
 */
package com.cyrelio.sdk;

import android.os.Handler;
import android.os.Message;

import com.cyrelio.sdk.serial.update.UpdateArmHelper;
import com.cyrelio.sdk.utils.LogUtils;

class UpgradeHandler extends Handler {

    final KaerReadClient client;

    UpgradeHandler(KaerReadClient client) {
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case UpdateArmHelper.DOWNLOAD_SUCCESS:
                LogUtils.i("升级文件下载成功 ");
                // 下载成功后升级设备
                UpdateTask updateTask = new UpdateTask(client);
                // The path comes from msg.obj. 1024 is passed as text because UpdateTask parses it
                // back as the frame length.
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
