/*
 * Posted when the server has named a SAM (RESP_GETSAMVSERVER) and removed when BINDSAMV arrives;
 * if it runs, the SAM was not bound in time and the read ends with KT8000_BindRemoteSAMVError.
 */
package com.cyrelio.sdk;

import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

class SeedTask implements Runnable {
    final KaerReadClient client;

    SeedTask(KaerReadClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        LogUtils.w("bind samv timeout");
        client.returnData(new IDCardItem(CardCode.KT8000_BindRemoteSAMVError));
    }
}
