/*
 * Posted with the select step and removed when the reader answers it; if it runs, no card
 * answered and the read ends with KT8000_FindCardError.
 */
package com.cyrelio.sdk;

import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

class SearchTimeoutTask implements Runnable {
    final KaerReadClient client;

    SearchTimeoutTask(KaerReadClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        LogUtils.w("search card timeout");
        client.returnData(new IDCardItem(CardCode.KT8000_FindCardError));
    }
}
