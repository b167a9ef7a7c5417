package com.cyrelio.sdk.otg;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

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
		// The loop runs until the client's connection or endpoint is cleared. Each pass writes
		// with the ones it read, so another thread clearing them cannot make the write throw.
		// While readFlag is set it only sleeps, so heartbeat writes never go out during a read.
		UsbDeviceConnection connection;
		UsbEndpoint endpoint;
		while ((connection = client.usbConnection) != null && (endpoint = client.outEndpoint) != null){
			try {
				if (client.readFlag) {
					Thread.sleep(3000);
					continue;
				}
				final byte[] cmd = new byte[64];
				int transferred =  connection.bulkTransfer(endpoint, cmd, cmd.length, 1000);
				LogUtils.i("维护线程 "+transferred);
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
