/*
 * Posted after each command sent to the reader during a relayed read and removed on each reply;
 * if it runs, the exchange stalled and the read ends with KT8000_Timeout.
 */
package com.cyrelio.sdk;

import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

class CommandTimeoutTask implements Runnable {
    final KaerReadClient client;

    CommandTimeoutTask(KaerReadClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        LogUtils.w("command timeout");
        client.returnData(new IDCardItem(CardCode.KT8000_Timeout));
    }
}
