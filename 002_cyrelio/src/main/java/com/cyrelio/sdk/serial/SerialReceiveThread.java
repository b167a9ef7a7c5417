/*
 * Reads the serial input stream in chunks of up to 256 bytes, queues them in the client's
 * DataTransfer and extracts as many complete frames as the queue holds. Each frame is a 7-byte
 * header followed by a body whose big-endian length sits in header bytes 5 and 6. The parse state
 * lives in the client's expectedLength and headerBuffer, so writeData can reset it before each
 * command. headerB frames go to handleData; A_pre frames go to the DM or CA handler by byte 4,
 * then release the client's latch and reset the state.
 */
package com.cyrelio.sdk.serial;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.util.Arrays;

class SerialReceiveThread extends Thread {
    /**
     * Bytes read since the last write; used only in the log.
     */
    private int totalRead;
    final SerialReadClient client;

    public SerialReceiveThread(SerialReadClient serialReadClient) {
        super();
        this.client = serialReadClient;
        resetState();
    }

    @Override
    public void run() {
        super.run();
        while (!isInterrupted()) {
            int currentRead = 0;
            try {
                byte[] buffer = new byte[256];
                if (client.inputStream != null) {
                    // A -1 at end of stream is added to totalRead but never queued.
                    currentRead = client.inputStream.read(buffer, 0, buffer.length);
                } else {
                    LogUtils.w("ReadThread  run mFileInputStream == null");
                    break;
                }
                totalRead += currentRead;
                if (currentRead > 0) {
                    LogUtils.d(currentRead + "，currentRead" + totalRead + "," + Thread.currentThread().getName() + ",data:" + ByteUtils.formatData(Arrays.copyOf(buffer, currentRead)));
                    client.dataTransfer.AddData(buffer, currentRead);
                    // Keeps parsing while bytes remain, and breaks out when a header or body is
                    // incomplete.
                    while (client.dataTransfer.GetDataLen() > 0) {
                        if (client.expectedLength == -1) {

                            if (client.dataTransfer.GetDataLen() >= 7) {
                                client.headerBuffer = new byte[7];
                                client.dataTransfer.ReadMultiData(client.headerBuffer, client.headerBuffer.length);
                                if (Arrays.equals(client.headerB, Arrays.copyOf(client.headerBuffer, 5))) {
                                    int frameLength = ((client.headerBuffer[5] & 0xFF) << 8) | (client.headerBuffer[6] & 0xFF);
                                    // A headerB length outside 3 to 84 leaves expectedLength at
                                    // -1, so the header is dropped and the next 7 bytes are read
                                    // as a header; 0x00, 0x20 gives 32, which is accepted.
                                    if (frameLength >= 3 && frameLength <= 84) {
                                        client.expectedLength = frameLength;
                                    }
                                    continue;
                                }else if (Arrays.equals(client.A_pre, Arrays.copyOf(client.headerBuffer, client.A_pre.length))) {
                                    client.expectedLength = ((client.headerBuffer[5] & 0xFF) << 8) | (client.headerBuffer[6] & 0xFF);
                                    LogUtils.i("数据长度:"+client.expectedLength);
                                    continue;
                                } else {
                                    // resetState discards every queued byte, so the inner loop
                                    // ends; the log then shows -1.
                                    resetState();
                                    LogUtils.w("不支持的数据头"+client.expectedLength+ " " + ByteUtils.formatData(client.headerBuffer));
                                    continue;
                                }
                            } else {
                                break;
                            }
                        }
                        if (client.dataTransfer.GetDataLen() < client.expectedLength) {
                            break;
                        } else {
                            // A zero-length body resets the parse state and leaves any remaining
                            // bytes for the next read.
                            if (client.expectedLength <= 0) {
                                client.expectedLength = -1;
                                break;
                            }
                        }
                        byte[] dataArr = new byte[client.expectedLength];
                        client.dataTransfer.ReadMultiData(dataArr, client.expectedLength);
                        // After a headerB frame only the parse state is reset, so further queued
                        // frames are still parsed in this pass.
                        if (Arrays.equals(client.headerB, Arrays.copyOf(client.headerBuffer, 5))) {
                            client.handleData(client.headerBuffer, dataArr);
                            client.expectedLength = -1;
                            continue;
                        } else if (Arrays.equals(client.A_pre, Arrays.copyOf(client.headerBuffer, client.A_pre.length))) {
                            LogUtils.d("串口回复数据 " + ByteUtils.formatData(dataArr));
                            // resetState below discards whatever follows an A_pre frame in the
                            // queue.
                            client.readFlag = false;
                            switch (client.headerBuffer[4]) {
                                case 0X40:
                                    client.handleDataWithDM(Arrays.copyOf(dataArr, client.expectedLength), client.expectedLength);
                                    break;
                                case 0x69:
                                    client.handleDataWithCA(dataArr, client.expectedLength);
                                    break;
                                default:
                            }
                            client.cancelLatch();
                            resetState();
                        }
                    }
                }

                // Sleeps 10 ms between reads.
                Thread.sleep(10);
            } catch (IOException e) {
                LogUtils.e("SerialReadClient IOEXception e " + e.getMessage());
                // An IOException closes the port and ends the thread; an interrupt ends it and
                // leaves the port open. Other exceptions are logged and the loop continues.
                client.closeSerialPort();
                break;
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                LogUtils.e("SerialReadClient InterruptedException e " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Clears the parse state and replaces the queue with an empty one, dropping every unread byte.
     */
    private void resetState() {
        client.expectedLength = -1;
        client.dataTransfer = new DataTransfer(3096);
    }

    /**
     * Resets before writing so that leftover reply bytes cannot join the new reply. Write errors
     * are only logged, so callers keep their preset status values.
     */
    public void writeData(byte[] command) {
        resetState();
        try {
            LogUtils.i("write " + ByteUtils.formatData(command));
            totalRead = 0;
            client.outputStream.write(command, 0, command.length);
        } catch (Exception e) {
            LogUtils.e("write:" + e.getMessage());
            e.printStackTrace();
        }
    }
}
