/*
 * Parses the client's dataTransfer buffer on a background thread. It uses the same header and
 * payload rules as the GATT notification callback, but loops until interrupted instead of
 * returning when bytes run short. Only buffer reads are done under readClient.lock. All parser
 * state lives in readClient fields, so this thread and the callback work on one shared header,
 * payloadLength and buffer.
 */
package com.cyrelio.sdk.ble;

import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.util.Arrays;

class BleReadThread extends Thread {

    /**
     * Must be assigned before start, since run dereferences it on its first pass and nothing in
     * this class sets it.
     */
    BleReadClient readClient;

    @Override
    public void run() {
        super.run();
        // The outer loop re-checks the buffer after each inner pass without waiting, so an
        // interrupt is seen only between passes.
        while (!isInterrupted()) {
            while (readClient.dataTransfer.GetDataLen() > 0) {
                if (readClient.payloadLength == -1) {
                    if (readClient.dataTransfer.GetDataLen() >= readClient.headerLength) {
                        readClient.header = new byte[readClient.headerLength];
                        // Only the ReadMultiData calls hold lock; the GetDataLen checks and the
                        // field updates run outside it.
                        synchronized (readClient.lock) {
                            readClient.dataTransfer.ReadMultiData(readClient.header, readClient.header.length);
                        }
                        if (Arrays.equals(readClient.headerB, Arrays.copyOf(readClient.header, 5))) {
                            int payload = ((readClient.header[5] & 0xFF) << 8) | (readClient.header[6] & 0xFF);
                            if (payload >= 3 && payload <= 84) {
                                readClient.payloadLength = payload;
                                readClient.timedOut = true;
                                continue;
                            } else {
                                continue;
                            }
                        } else if (Arrays.equals(readClient.headerA, Arrays.copyOf(readClient.header, 5))) {
                            readClient.payloadLength = ((readClient.header[5] & 0xFF) << 8) | (readClient.header[6] & 0xFF);
                            continue;
                        } else if (readClient.header.length == 11 && Arrays.equals(readClient.head_unicom, Arrays.copyOf(readClient.header, 8))) {
                            readClient.payloadLength = ((readClient.header[10] & 0xFF) << 8) | (readClient.header[9] & 0xFF);
                            continue;
                        } else {
                            readClient.handleDataWithCB(null, null);
                            LogUtils.w("不支持的数据头" + readClient.payloadLength + " " + ByteUtils.formatData(readClient.header));
                        }
                    }
                    // break leaves the inner loop, unlike return in the callback, and the outer
                    // loop polls the buffer again.
                    break;
                }
                if (readClient.dataTransfer.GetDataLen() < readClient.payloadLength) {
                    break;
                }
                // Example: a headerA header with bytes 5-6 of 0x00,0x00 sets payloadLength to 0;
                // the length check above passes, and this resets it to -1.
                if (readClient.payloadLength <= 0) {
                    readClient.payloadLength = -1;
                    break;
                }
                byte[] payload = new byte[readClient.payloadLength];
                synchronized (readClient.lock) {
                    readClient.dataTransfer.ReadMultiData(payload, readClient.payloadLength);
                }
                if (Arrays.equals(readClient.headerB, Arrays.copyOf(readClient.header, 5))) {
                    readClient.timedOut = false;
                    readClient.handleData(readClient.header, payload);
                    readClient.payloadLength = -1;
                } else if (Arrays.equals(readClient.headerA, Arrays.copyOf(readClient.header, 5))) {
                    readClient.handleDataWithCA(payload, readClient.payloadLength);
                    readClient.cancelLatch();
                    if (readClient.dataTransfer.GetDataLen() == 0) {
                        readClient.initBuffer();
                    } else {
                        readClient.payloadLength = -1;
                        LogUtils.w("缓冲区有数据，不执行initBuffer");
                    }
                } else if (readClient.header.length == 11 && Arrays.equals(readClient.head_unicom, Arrays.copyOf(readClient.header, 8))) {
                    readClient.handleUnicomData(readClient.header, payload, readClient.payloadLength);
                    readClient.cancelLatch();
                    readClient.initBuffer();
                }
            }
        }
    }

    /**
     * Only sets the interrupt flag; run stops after its current inner pass, and no buffer or
     * parser state is cleared.
     */
    public void stopReading() {
        interrupt();
    }
}
