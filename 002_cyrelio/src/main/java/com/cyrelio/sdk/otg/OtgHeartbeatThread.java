package com.cyrelio.sdk.otg;

import com.cyrelio.sdk.utils.LogUtils;

// Keeps the USB link alive by writing an empty packet while no read is in progress.
class OtgHeartbeatThread extends Thread {
	final OtgReadClient client;
	OtgHeartbeatThread(OtgReadClient client) {
		super();
		this.client = client;
	}

	@Override
	public void run() {
		super.run();
		// The loop runs until the client's connection is cleared. While readFlag is set it only
		// sleeps, so heartbeat writes never go out during a read.
		while (client.usbConnection!=null){
			try {
				if (client.readFlag) {
					Thread.sleep(3000);
					continue;
				}
				final byte[] cmd = new byte[64];
				int conduitIndex =  client.usbConnection.bulkTransfer(client.outEndpoint, cmd, cmd.length, 1000);
				LogUtils.i("维护线程 "+conduitIndex);
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
