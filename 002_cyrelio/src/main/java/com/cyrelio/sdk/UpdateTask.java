/*
 * Sends an upgrade file to the reader frame by frame, off the main thread, and reports progress
 * and the outcome through the client. onPreExecute reports 10, then doInBackground splits the file
 * with readUpdateFile and sends each frame. onPostExecute posts 4099 on success, or 4100 with the
 * code and its description on failure. readFlag stays true from the start of sending until
 * handleResult clears it.
 */
package com.cyrelio.sdk;

import android.os.AsyncTask;

import com.cyrelio.sdk.serial.update.UpdateArmHelper;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import java.util.List;

class UpdateTask extends AsyncTask<String, Integer, Integer> {

    final KaerReadClient client;

    UpdateTask(KaerReadClient client) {
        this.client = client;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (client.clientCallback != null) {
            client.clientCallback.updateProgress(10);
        }

    }

    @Override
    protected Integer doInBackground(String... strings) {
        return sendUpdateData(strings);
    }

    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        handleResult(integer);
    }

    protected Integer sendUpdateData(String... strings) {
        String filePath = strings[0];
        int frameLen = Integer.parseInt(strings[1]);
        List<byte[]> updateData = client.readUpdateFile(filePath, frameLen);
        // A file that readUpdateFile cannot split returns 9 without setting readFlag.
        if (updateData == null) {
            return CardCode.KT8000_OpenFileError;
        }
        LogUtils.i("updateData.size " + updateData.size());

        int frameCount = updateData.size();
        int retCode = client.checkConAvailable();
        client.readFlag = true;
        // If the connection check fails, its code is returned and no frame is sent.
        if (retCode == 0) {
            try {
                for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                    retCode = client.sendUpdateData(frameCount, frameIndex + 1,
                            updateData.get(frameIndex));
                    if (retCode != 0) {
                        // On a failed frame the loop jumps to the index the client reports. With
                        // updateDataIndex 5, frameIndex becomes 4, the loop's ++ makes it 5, and
                        // the next call sends list item 5 as frame number 6. An index of -1, or
                        // one past the list, ends the loop with the failing code.
                        if (client.updateDataIndex == -1 || client.updateDataIndex - 1 >= frameCount) {
                            break;
                        }
                        // 从设备要求的位置继续发送
                        frameIndex = client.updateDataIndex - 1;
                    }
                    // Progress climbs from 10 towards 100. With 50 frames, frameIndex 25 reports
                    // 10 + 45 = 55, and the last frame reports 98.
                    publishProgress((int) (10 + 90.0 * frameIndex / frameCount));
                }

            } catch (Exception e) {
                e.printStackTrace();
                retCode = CardCode.KT8000_TranslateError;
            }

        }
        return retCode;
    }

    protected void handleResult(Integer integer) {
        super.onPostExecute(integer);
        client.readFlag = false;
        if (integer == 0) {
            client.callerHandler.sendEmptyMessage(UpdateArmHelper.UPDATE_SUCCESS);
        } else {
            client.callerHandler.obtainMessage(UpdateArmHelper.UPDATE_ERROR, integer, integer, CardCode
                    .errorCodeDescription(integer)).sendToTarget();
        }
    }

    protected void reportProgress(Integer... values) {
        super.onProgressUpdate(values);
        if (client.clientCallback != null) {
            client.clientCallback.updateProgress(values[0]);
        }
    }
}
