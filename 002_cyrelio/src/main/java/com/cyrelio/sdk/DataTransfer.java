/*
 * A byte FIFO that the frame parsers fill with what the link delivers and empty from the front,
 * one header or body at a time. The capacity is where the buffer starts; it grows as needed.
 */
package com.cyrelio.sdk;

import java.util.Arrays;

public class DataTransfer {
    private byte[] buffer;
    private int length;

    public DataTransfer(int capacity) {
        buffer = new byte[Math.max(capacity, 16)];
    }

    public synchronized void AddData(byte[] src, int len) {
        if (length + len > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + len));
        }
        System.arraycopy(src, 0, buffer, length, len);
        length += len;
    }

    public synchronized int GetDataLen() {
        return length;
    }

    /**
     * 从头部取出len个字节
     *
     * @return 实际取出的字节数
     */
    public synchronized int ReadMultiData(byte[] dst, int len) {
        len = Math.min(len, length);
        System.arraycopy(buffer, 0, dst, 0, len);
        System.arraycopy(buffer, len, buffer, 0, length - len);
        length -= len;
        return len;
    }

    public synchronized void ClearData() {
        length = 0;
    }
}
