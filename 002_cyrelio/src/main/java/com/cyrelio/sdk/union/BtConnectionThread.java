/*
 * Reads a Bluetooth socket on its own thread, splits the incoming byte stream into frames and
 * hands each complete frame to the owning BtReadClient, while write() writes requests straight to
 * the socket. Incoming bytes collect in a DataTransfer, and pendingLength switches the parser
 * between reading a fixed-size header and waiting for the body length that header announced. The
 * leading bytes of the header pick both the frame form and the client callback that receives the
 * body. The fields cancelled, sequence, retIDCard and connection on the client are the state
 * shared with it.
 */
package com.cyrelio.sdk.union;

import android.bluetooth.BluetoothSocket;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.utils.Base64;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 蓝牙连接线程，用于发送数据和接收返回数据
 */
class BtConnectionThread extends Thread {
	private BluetoothSocket socket;
	private DataInputStream inputStream;
	private DataOutputStream outputStream;
	/**
	 * Holds one read of up to 2048 bytes; its length also sizes every DataTransfer that reset()
	 * creates.
	 */
	private byte[] buffer = new byte[2048];

	/**
	 * Holds the last header read; it is kept after the header step because the body step tests it
	 * again to pick the handler.
	 */
	private byte[] header;
	/**
	 * Sets how many bytes are taken as one header. It is package-visible and not final, and the
	 * length guards in run() tie 6 to the A5 A5 form, 7 to client.headerB and client.headerA, and 11 to
	 * client.head_unicom, so at 3 only the 0xBB form can match.
	 */
	int mode = 3;
	/**
	 * Is -1 while a header is awaited; otherwise it is the body length still to arrive.
	 */
	private int pendingLength;
	private DataTransfer dataTransfer;
	final BtReadClient client;

	public BtConnectionThread(BtReadClient client, BluetoothSocket socket) {
		this.client = client;
		this.socket = socket;
		try {
			inputStream = new DataInputStream(new BufferedInputStream(
					socket.getInputStream()));
			outputStream = new DataOutputStream(socket.getOutputStream());
			// Starts the parser waiting for a header with an empty buffer; this is skipped when
			// getting a stream fails.
			reset();
		} catch (IOException e) {
			e.printStackTrace();
			LogUtils.e("输入输出流获取失败!");
        }
    }

    @Override
    public void run() {
        // Runs until cancel clears socket or an IOException breaks out of the loop.
        while (socket != null) {
            try {
                // Blocks until bytes arrive; only positive counts are parsed.
                int len = inputStream.read(buffer, 0, buffer.length);
                if (len > 0) {
                    dataTransfer.AddData(buffer, len);
                    // Keeps cutting frames while buffered bytes remain; each break waits for the
                    // next read to supply more.
                    while (dataTransfer.GetDataLen() > 0) {
                        if (pendingLength == -1) {
                            if (dataTransfer.GetDataLen() >= mode) {
                                header = new byte[mode];
                                dataTransfer.ReadMultiData(header, header.length);
                                // In the A5 A5 form the body length is big-endian in bytes 4 and
                                // 5, and the 0xFFFF mask removes the sign extension of header[4],
                                // so bytes 0x81 0x00 give 33024 rather than a negative value.
                                if (header.length >= 6
                                        && Arrays.equals(new byte[]{(byte) 0xA5, (byte) 0xA5}, Arrays.copyOf(header, 2))) {
                                    pendingLength = 0x0000FFFF & (header[4] << 8 | (header[5] & 0xFF));
                                } else if (header[0] == (byte) 0xbb) {
                                    // In the 0xBB form the body length is byte 2 plus one, so 0x05
                                    // gives 6. A zero byte gives 1, which is rejected and leaves
                                    // pendingLength at -1, so the next bytes are read as a new
                                    // header.
                                    int length = header[2] & 0xff;
                                    length += 1;
                                    if (length > 1) {
                                        pendingLength = length;
                                        // cancelled stays true while a body is awaited and is
                                        // cleared when that body is handled.
                                        client.cancelled = true;
                                    } else {
                                        LogUtils.i("数据部分长度不能为0");
                                    }
                                } else if (header.length >= 7
                                        && Arrays.equals(client.headerB, Arrays.copyOf(header, 5))) {
                                    int tempLength = 0x0000FFFF & ((header[5] << 8) | (header[6] & 0xFF));
                                    // Lengths outside 3..84 drop the header: pendingLength stays
                                    // -1 and the following bytes are read as a header.
                                    if (tempLength >= 3
                                            && tempLength <= 84) {
                                        pendingLength = tempLength;
                                        client.cancelled = true;
                                    }
                                } else if (header.length >= 7
                                        && Arrays.equals(client.headerA, Arrays.copyOf(header, 5))) {
                                    pendingLength = 0x0000FFFF & (((header[5] << 8) | (header[6] & 0xFF)));
                                } else if (header.length == 11
                                        && Arrays.equals(client.head_unicom, Arrays.copyOf(header, 8))) {
                                    // The client.head_unicom form stores the length low byte
                                    // first, so byte 9 = 0x10 and byte 10 = 0x01 give 272.
                                    pendingLength = 0x0000FFFF & (((header[10] << 8) | (header[9] & 0xFF)));
                                } else {
                                    // For an unknown header the client is told through
                                    // handleDataWithCB(null, null) and parsing waits for more
                                    // input; the header bytes are already consumed.
                                    client.handleDataWithCB(null, null);
                                    LogUtils.e("不支持的数据头" + pendingLength + " " + ByteUtils.formatData(header));
                                    break;
                                }
                            } else {
                                break;
                            }
                        } else if (dataTransfer.GetDataLen() >= pendingLength) {
                            // A zero length announces no body, so the parser goes back to waiting
                            // for a header.
                            if (pendingLength <= 0) {
                                pendingLength = -1;
                                break;
                            }
                            byte[] data = new byte[pendingLength];
                            dataTransfer.ReadMultiData(data, pendingLength);
                            if (Arrays.equals(client.headerB, Arrays.copyOf(header, 5))) {
                                client.cancelled = false;
                                LogUtils.i("bt receive 0x13 " + (client.sequence + 1) + " " + ByteUtils.formatData(data));
                                // handleData returns the next step number. The checks below map 3
                                // and 5 to fixed commands and 7 onward to entries of
                                // client.nCmdArr, so step 8 uses nCmdArr[1].
                                client.sequence = client.handleData(header, data);
                                // Only pendingLength is cleared here, so bytes already buffered
                                // after this frame are kept for the next header.
                                pendingLength = -1;
                                byte[] cmd = null;
                                if (client.sequence == 3) {
                                    cmd = new byte[]{(byte) 0x80, (byte) 0xB0, 0x00,
                                            0x00, 0x20};
                                } else if (client.sequence == 5) {
                                    cmd = new byte[]{(byte) 0x80, (byte) 0x84, 0x00,
                                            0x00, 0x08};
                                } else if (client.sequence >= 7
                                        && client.sequence < client.nCmdArr.length + 7) {
                                    cmd = Base64.decode(client.nCmdArr[client.sequence - 7]);
                                }
                                // The chosen command is framed with type 3 by client.buildFrame
                                // and only logged here.
                                if (cmd != null) {
                                    LogUtils.i("bt send data :"
                                            + ByteUtils.formatData(client.buildFrame((byte) 3, cmd)));
                                }
                            } else if (Arrays.equals(client.headerA,
                                    Arrays.copyOf(header, 5))) {
                                LogUtils.i("蓝牙回复数据 " + ByteUtils.formatData(data));
                                client.handleDataWithCA(data, pendingLength);
                                client.cancelLatch();
                                // reset() here also drops any bytes buffered after this frame in
                                // the same read.
                                reset();
                            } else if (header[0] == (byte) 0xbb) {
                                client.cancelled = false;
                                client.handleReceived(header, data);
                                reset();
                            } else if (header.length == 11
                                    && Arrays.equals(client.head_unicom, Arrays.copyOf(header, 8))) {
                                LogUtils.i("蓝牙回复数据  " + ByteUtils.formatData(data, 256));
                                client.handleUnicomData(header, data, pendingLength);
                                client.cancelLatch();
                                reset();
                            }
                        } else {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                LogUtils.e("IOException " + e.getMessage());
				// A broken link is reported only when the socket is still set, a connection exists
				// and btState is 2. In that case the state drops to 0, the listener gets false and
				// retIDCard carries KT8000_BTH_Broken.
				if (socket != null && client.connection != null
						&& BtReadClient.btState == 2) {
					BtReadClient.btState = 0;
					if (client.listener != null) {
						client.listener.connectResult(false);
					}
					client.retIDCard = new IDCardItem(CardCode.KT8000_BTH_Broken);
					client.connection = null;
				}
				// Any read error ends the thread.
				break;
			}
		}
	}

	public void reset() {
		pendingLength = -1;
		// A new DataTransfer discards all unread bytes.
		dataTransfer = new DataTransfer(buffer.length);
	}

	/**
	 * 输入流被重新初始化
	 */
	public void onStreamReset() {
		LogUtils.e("输入流重新赋值");
	}

	/**
	 * 发送数据
	 *
	 * @param bytes 数据
	 */
	public void write(byte[] bytes) {
		try {
			// Clears buffered input and returns to header parsing before the request goes out, so
			// the reply is parsed from an empty buffer.
			reset();
			// Arrays.copyOf pads inputs shorter than 5 bytes with zeros before the prefix compare.
			// Frames starting with client.headerA or client.headerB are logged as buildFrame(1, empty) rather
			// than as their raw bytes.
			if (Arrays.equals(client.headerA, Arrays.copyOf(bytes, 5))
					|| Arrays.equals(client.headerB, Arrays.copyOf(bytes, 5))) {
				LogUtils.i("bt send data :"
						+ ByteUtils.formatData(client.buildFrame((byte) 1,
						new byte[]{})));
			} else {
				LogUtils.i("bt send data :" + ByteUtils.formatData(bytes, 100));
			}
			outputStream.write(bytes, 0, bytes.length);
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
            // A failed write closes the socket, which ends the run() loop.
            cancel();
        }
    }

    /**
     * 关闭连接
     */
    public void cancel() {
        try {
            if (socket != null)
                socket.close();
            // Clearing socket stops run(), and once run() sees null its error branch skips the
            // broken-link report.
            socket = null;
        } catch (IOException e) {
            LogUtils.e("socket 关闭失败!");
        }
    }
}
