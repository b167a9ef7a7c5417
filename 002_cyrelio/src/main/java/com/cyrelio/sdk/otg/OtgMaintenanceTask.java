package com.cyrelio.sdk.otg;

import com.cyrelio.sdk.utils.LogUtils;

// The Handler twin of OtgHeartbeatThread: writes an empty packet while no read is in progress,
// then posts itself again.
class OtgMaintenanceTask implements Runnable {
	final OtgReadClient client;

	OtgMaintenanceTask(OtgReadClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		if (client.usbConnection == null) {
			return;
		}
		if (!client.readFlag && !client.readingIdCard) {
			final byte[] cmd = new byte[64];
			int transferred = client.usbConnection.bulkTransfer(client.outEndpoint, cmd, cmd.length, 1000);
			LogUtils.i("维护任务 " + transferred);
		}
		client.getHanlder().postDelayed(this, 2000);
	}
}
