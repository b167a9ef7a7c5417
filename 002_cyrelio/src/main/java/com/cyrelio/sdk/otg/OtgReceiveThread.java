/*
 * Reads bulk-in transfers from the client's USB connection into the client's shared DataTransfer
 * queue and splits that stream into frames. Each frame is a 7-byte header, then a body whose
 * length comes from header bytes 5 and 6 or is fixed at 57. expectedLength holds the parse state,
 * with -1 meaning a header is awaited; resetBuffer restores it and empties the queue, and sendData
 * calls it before each write so every reply is parsed from a fresh header. Complete frames are
 * routed by header type to the client's handlers, packet buffer or latch, and closeConnection
 * clears the fields that end the receive and heartbeat loops.
 */
package com.cyrelio.sdk.otg;

import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.util.Arrays;

class OtgReceiveThread extends Thread {
	/**
	 * Body length still awaited for the current frame, or -1 while the next 7-byte header has not
	 * been read.
	 */
	private int expectedLength;

	private int availableLength;

	final OtgReadClient client;

	public OtgReceiveThread(OtgReadClient client) {
		super();
		this.client = client;
		resetBuffer();
	}

	@Override
	public void run() {
		// The loop stops once closeConnection nulls usbConnection or the thread is interrupted;
		// the 3000 ms timeout lets it recheck both. Any exception disconnects the client.
		while (client.usbConnection != null && !isInterrupted()) {
			try {
				int dataLen = client.usbConnection.bulkTransfer(client.inEndpoint, client.reportBuffer, client.reportBuffer.length, 3000);
				if (dataLen > 0) {
					LogUtils.i("dataLen " + dataLen + "///" + ByteUtils.formatData(Arrays.copyOf(client.reportBuffer, dataLen), 100));
					// Only the first dataLen bytes of the shared reportBuffer are queued.
					// processBuffer handles at most one header and one frame per transfer, so
					// extra bytes wait for the next transfer.
					client.dataTransfer.AddData(client.reportBuffer, dataLen);
					processBuffer();
				}
			} catch (Exception e) {
				LogUtils.d("run "+e.getMessage());
				client.disconnectOtg();
			}
		}
	}


	public void sendData(final byte[] sendData) {
		// Drops any partial frame so the reply to this command is parsed from its own header.
		resetBuffer();
		int length = sendData.length;
		int transferred =  client.usbConnection.bulkTransfer(client.outEndpoint, sendData, length, 5000);
		LogUtils.i(transferred+" Otg send: " + ByteUtils.formatData(sendData));
	}

	/**
	 * Errors from release or close are only logged, and the fields are cleared in either case.
	 */
	public void closeConnection() {
		if (client.usbConnection != null) {
			try {
				client.usbConnection.releaseInterface(client.usbInterface);
				client.usbConnection.close();
			} catch (Exception e){
				LogUtils.d("cancel "+e.getMessage());
			}
			client.inEndpoint = null;
			client.outEndpoint = null;
			client.usbConnection = null;
		}
	}

	public void resetBuffer() {
		expectedLength = -1;
		client.dataTransfer.ClearData();
	}

	private void processBuffer() {
		if (expectedLength == -1) {
			if (parseHeader()) {
				handleFrame();
			}
		} else handleFrame();
	}

	private boolean parseHeader() {
		availableLength = client.dataTransfer.GetDataLen();
		if (availableLength >= 7) {
			client.dataTransfer.ReadMultiData(client.headerBuffer, client.headerBuffer.length);
			// Bytes 5 and 6 form a big-endian length: 0x01, 0x2C gives 300. ackBuffer then takes
			// the header's leading bytes for comparison with the known headers.
			expectedLength = ((client.headerBuffer[5] & 0xFF) << 8) | (client.headerBuffer[6] & 0xFF);
			LogUtils.i(" head array " + ByteUtils.formatData(client.headerBuffer));
			System.arraycopy(client.headerBuffer, 0, client.ackBuffer,  0, client.ackBuffer.length);
			// headerC and headerD frames always carry a 57-byte body; for them bytes 5 and 6 hold
			// the total packet count and the packet index, which handleFrame reads.
			if (Arrays.equals(client.headerC, client.ackBuffer) || Arrays.equals(client.headerD, client.ackBuffer)) {
				expectedLength = 57;
				return true;
			} else if (Arrays.equals(client.headerB, client.ackBuffer)) {
				return true;
			} else if (Arrays.equals(client.A_pre, Arrays.copyOf(client.headerBuffer, client.A_pre.length))) {
				switch (client.headerBuffer[4]) {
					case 0x69:
						LogUtils.i("A类头 ");
						break;
					case 0X60:
						LogUtils.i("健康卡 ");
						break;
					case 0X40:
						LogUtils.i("DM ");
						break;
					default:

				}
				return true;
			} else {
				LogUtils.w("不符合协议格式" + ByteUtils.formatData(client.headerBuffer));
				// After resetBuffer, expectedLength is -1, so returning true only runs handleFrame
				// as a no-op.
				resetBuffer();
				return true;
			}
		}
		return false;
	}

	/**
	 * index is 1-based, so with packageLen 57 the index 3 needs 171 bytes. The long product keeps
	 * large values from wrapping.
	 */
	private boolean fitsPacketBuffer(int index, int packageLen) {
		return client.packetBuffer != null && index >= 1
				&& (long) index * packageLen <= client.packetBuffer.length;
	}

	private void handleFrame() {
		availableLength = client.dataTransfer.GetDataLen();
		// Returns without consuming anything until the whole body is queued; a later transfer
		// calls this again.
		if (expectedLength > 0 && availableLength >= expectedLength) {
			byte[] data = new byte[expectedLength];
			client.dataTransfer.ReadMultiData(data, data.length);
			int packageLen = expectedLength;
			// Parse state is reset before dispatch, but headerBuffer and ackBuffer still hold this
			// frame's header for the checks below.
			resetBuffer();
			LogUtils.i("data=" + ByteUtils.formatData(data));
			if (Arrays.equals(client.headerB, client.ackBuffer)) {
				client.handleData(client.headerBuffer,
						Arrays.copyOf(data, packageLen));
			} else if(Arrays.equals(client.headerC, client.ackBuffer)) {
				// For headerC, the packet buffer is sized from the first packet as 57 times the
				// total and is allocated only while null. The latch is released when the index
				// reaches the total, as with packet 4 of 4.
				client.totalPackets = client.headerBuffer[5] & 0xFF;
				client.packetIndex = client.headerBuffer[6] & 0xFF;
				if(client.packetBuffer==null){
					client.packetBuffer = new byte[packageLen*client.totalPackets];
					LogUtils.i("idcardPack.length = " + client.packetBuffer.length);
				}
				if (!fitsPacketBuffer(client.packetIndex, packageLen)) {
					LogUtils.w("packet out of range " + client.packetIndex + "/" + client.totalPackets);
					return;
				}
				client.receivedPackets.add(client.packetIndex);
				System.arraycopy(data, 0, client.packetBuffer, (client.packetIndex - 1) * packageLen, packageLen);
				if(client.packetIndex== client.totalPackets){
					client.cancelLatch();
				}
			}else if (Arrays.equals(client.headerD, client.ackBuffer)) {
				// For headerD, a single packet is copied only if it fits, its index is recorded
				// regardless, and the latch is released after it.
				client.lostPacketStatus=0;
				client.totalPackets = client.headerBuffer[5] & 0xFF;
				client.packetIndex = client.headerBuffer[6] & 0xFF;
				if(fitsPacketBuffer(client.packetIndex, packageLen)){
					System.arraycopy(data, 0, client.packetBuffer, (client.packetIndex - 1) * packageLen, packageLen);
				}
				client.receivedPackets.add(client.packetIndex);
				client.cancelLatch();
			} else if (Arrays.equals(client.A_pre, Arrays.copyOf(client.headerBuffer, client.A_pre.length))) {
				// Subtype 0x60 keeps the body minus its last byte, while 0x40 and 0x69 go to their
				// handlers. Every A_pre frame releases the latch.
				switch (client.headerBuffer[4]) {
					case 0X60:
						client.m1CardData = Arrays.copyOf(data, packageLen- 1);
						break;
					case 0X40:
						client.handleDataWithDM(Arrays.copyOf(data, packageLen), packageLen);
						break;
					case 0x69:
						client.handleDataWithCA(Arrays.copyOf(data, packageLen), packageLen);
						break;
					default:

				}
				client.cancelLatch();
			}
		}
	}

}
