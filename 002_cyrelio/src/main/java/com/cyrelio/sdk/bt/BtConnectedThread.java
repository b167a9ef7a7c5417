/*
 * Holds one Classic Bluetooth link to a reader. write sends a command. run reads the replies in
 * chunks into a DataTransfer buffer and parses them, with payloadLength -1 meaning a header is
 * awaited and headerLength chosen per command by write. Completed frames go to BtReadClient
 * handlers, and most of them call cancelLatch to release the client's waiter. closeSocket nulls
 * the socket, which ends run, and a read error reports connectionLost and may reset the client's
 * shared connection fields.
 */
package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothSocket;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.union.BtReadClient;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reads the RFCOMM socket, splits the stream into a 7-byte header (11 bytes after a unicom command)
 * and a payload, and dispatches by header type. Runs until socket is null or a read throws.
 */
class BtConnectedThread extends Thread {
    private BluetoothSocket socket;
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * Upper bound for one socket read; longer replies arrive over several reads and are joined in
     * transfer.
     */
    private byte[] readBuffer = new byte[256];

    /**
     * 接收数据的缓冲区
     */
    private DataTransfer transfer;

    private byte[] header;
    /**
     * 7 for normal commands and 11 after a unicom command; run reads it for each header.
     */
    int headerLength;

    final BtReadClient readClient;

    public BtConnectedThread(BtReadClient btReadClient, BluetoothSocket cSocket) {
        this.readClient = btReadClient;
        this.socket = cSocket;
        try {
            // If the streams cannot be opened, the error is only logged and reset is skipped.
            input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            output = new DataOutputStream(socket.getOutputStream());
            //协议头长度
            headerLength = 7;

            reset();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e("输入输出流获取失败!");
        }
    }

    /**
     * -1 while a header is awaited; otherwise the payload byte count still to be read for the kept
     * header.
     */
    private int payloadLength;

    public void run() {
        // Ends when closeSocket has nulled socket, or by the break after an IOException.
        while (socket != null) {
            try {
                int readCount = input.read(readBuffer, 0, readBuffer.length);
                //收到数据
                if (readCount > 0) {
                    transfer.AddData(readBuffer, readCount);
                    while (transfer.GetDataLen() > 0) {
                        if (payloadLength == -1) {
                            // 剩余字节不得小于包头长度
                            if (transfer.GetDataLen() < headerLength) {
                                break;
                            }
                            header = new byte[headerLength];
                            transfer.ReadMultiData(header, header.length);
                            // The A5 A5 check looks at only 2 bytes and comes first, so it wins
                            // over any headerA, headerB or unicom header that starts with those
                            // bytes.
                            if (Arrays.equals(new byte[]{(byte) 0xA5, (byte) 0xA5}, Arrays.copyOf(header, 2)))
                            {
                                // Big-endian length in bytes 5-6, e.g. 0x00,0x03 gives 3.
                                payloadLength = ((header[5] & 0xFF) << 8) | (header[6] & 0xFF);
                            } else if (Arrays.equals(readClient.headerB, Arrays.copyOf(header, 5))) {
                                int payload = ((header[5] & 0xFF) << 8) | (header[6] & 0xFF);
                                // Out-of-range lengths leave payloadLength at -1, so this header
                                // is dropped and the next 7 bytes are tried. cancelled stays
                                // true while a valid payload is pending.
                                if (payload >= 3 && payload <= 84) {
                                    payloadLength = payload;
                                    readClient.cancelled = true;
                                }
                            } else if (Arrays.equals(readClient.headerA, Arrays.copyOf(header, 5))) {
                                payloadLength = ((header[5] & 0xFF) << 8) | (header[6] & 0xFF);
                            } else if (header.length == 11 && Arrays.equals(readClient.head_unicom, Arrays.copyOf(header, 8))) {
                                // Little-endian length in bytes 9-10, e.g. 0x20,0x00 gives 32.
                                payloadLength = ((header[10] & 0xFF) << 8) | (header[9] & 0xFF);
                            } else {
                                // The unknown header's bytes are already consumed; the pass stops,
                                // and the next read resumes header parsing at the current buffer
                                // position.
                                readClient.handleDataWithCB(null, null);
                                LogUtils.w("不支持的数据头" + payloadLength + " " + ByteUtils.formatData(header));
                                break;
                            }
                        } else {
                            // 剩余字节不得小于数据区长度
                            if (transfer.GetDataLen() < payloadLength) {
                                break;
                            }
                            // 兼容payloadLength为0的情况
                            if (payloadLength <= 0) {
                                payloadLength = -1;
                                break;
                            }
                            byte[] payload = new byte[payloadLength];
                            transfer.ReadMultiData(payload, payloadLength);
                            if (Arrays.equals(new byte[]{(byte) 0xA5, (byte) 0xA5}, Arrays.copyOf(header, 2))) {
                                if (payload.length >= 2) {
                                    // The result is the second-last payload byte, e.g. a payload
                                    // ending 0x90,0x00 gives 0x90, which is -112 as a signed byte.
                                    // Payloads shorter than 2 bytes set nothing and do not release
                                    // the latch.
                                    readClient.resultCode = payload[payload.length - 2];
                                    readClient.cancelLatch();
                                }
                                // reset discards any bytes after this frame, while the headerB
                                // branch keeps them and parses on.
                                reset();
                            } else if (Arrays.equals(readClient.headerB, Arrays.copyOf(header, 5))) {
                                readClient.cancelled = false;
                                readClient.handleData(header, payload);
                                payloadLength = -1;
                            } else if (Arrays.equals(readClient.headerA, Arrays.copyOf(header, 5))) {
                                readClient.handleDataWithCA(payload, payloadLength);
                                readClient.cancelLatch();
                                // reset clears the buffer, so bytes that follow this reply are
                                // dropped.
                                reset();
                            } else if (header.length == 11 && Arrays.equals(readClient.head_unicom, Arrays.copyOf(header, 8))) {
                                readClient.handleUnicomData(header, payload, payloadLength);
                                readClient.cancelLatch();
                                reset();
                            }
                        }
                    }
                } else {
                    // A read returning 0 or -1 sleeps 20 ms and tries again; end of stream does
                    // not end the loop.
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                LogUtils.w("btConnectedThread IOException " + e.getMessage());
                if (readClient.listener != null) {
                    readClient.listener.connectionLost();
                }
                // State is cleared only if socket is still set, a connection is registered
                // and btState is 2. After closeSocket the socket is null, so only
                // connectionLost is reported.
                if (socket != null && readClient.connection != null && BtReadClient.btState == 2) {
                    BtReadClient.btState = 0;
                    readClient.retIDCard = new IDCardItem(CardCode.KT8000_BTH_Broken);
                    readClient.connection = null;
                    readClient.socket = null;
                }
                break;
            }
        }
    }

    /**
     * Puts the parser back in header state with an empty 3096-byte buffer; the constructor calls
     * it once the streams are open.
     */
    public void reset() {
        payloadLength = -1;
        transfer = new DataTransfer(3096);
    }

    public void logInputReset() {
        LogUtils.e("输入流重新赋值");
    }

    public void write(byte[] writeBuf) {
        try {
            // Resetting before sending means the reply is parsed from an empty buffer and header
            // state. The reply to a unicom command has an 11-byte header.
            reset();
            // Arrays.copyOf pads a command shorter than 8 bytes with zeros before it is compared
            // with head_unicom.
            headerLength = Arrays.equals(readClient.head_unicom, Arrays.copyOf(writeBuf, 8)) ? 11 : 7;
            output.write(writeBuf);
            LogUtils.i("蓝牙发送数据:" + ByteUtils.formatData(writeBuf, 128));
        } catch (IOException e) {
            e.printStackTrace();

            // 发送失败,关闭socket
            closeSocket();
        }
    }

    /**
     * socket becomes null only if close succeeds; if close throws, socket keeps its value and run
     * keeps looping.
     */
    public void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
            socket = null;
        } catch (IOException e) {
            LogUtils.e("socket 关闭失败!");
        }
    }

}
