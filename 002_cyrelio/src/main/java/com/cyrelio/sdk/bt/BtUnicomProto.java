/*
 * Frames of the reader's "unicom" link, laid out as the clients build and parse them:
 *   [0..7]  8 x 0x55 (KaerReadClient.head_unicom)
 *   [8]     frame type: 0x01 command to the reader, 0x02 reply from it
 *   [9..10] length of the rest of the frame, low byte first
 *   [11..]  [0] sequence number (the reply echoes it), [1] command class, [2] command,
 *           in a reply [3] status (0 = OK), then the data
 *   last    checksum: XOR of every byte after the 8 x 0x55; it is counted in the length
 */
package com.cyrelio.sdk.bt;

import java.util.Arrays;

public class BtUnicomProto {

    private static final int HEAD_LEN = 8;

    private static byte sequence;

    /**
     * 组下行帧
     *
     * @param cmdClass 命令类
     * @param cmd      命令
     * @param data     数据，可为null
     */
    public static synchronized byte[] FormatDownLinkData(byte cmdClass, byte cmd, byte[] data) {
        int dataLen = data == null ? 0 : data.length;
        int len = 3 + dataLen + 1;
        byte[] frame = new byte[HEAD_LEN + 3 + len];
        Arrays.fill(frame, 0, HEAD_LEN, (byte) 0x55);
        frame[8] = 0x01;
        frame[9] = (byte) (len & 0xff);
        frame[10] = (byte) ((len >> 8) & 0xff);
        frame[11] = sequence++;
        frame[12] = cmdClass;
        frame[13] = cmd;
        if (data != null) {
            System.arraycopy(data, 0, frame, 14, dataLen);
        }
        frame[frame.length - 1] = checksum(frame);
        return frame;
    }

    /**
     * @param frame 帧头加载荷的整帧
     */
    public static boolean is_checksum_ok(byte[] frame) {
        if (frame == null || frame.length < HEAD_LEN + 4) {
            return false;
        }
        return frame[frame.length - 1] == checksum(frame);
    }

    private static byte checksum(byte[] frame) {
        byte sum = 0;
        for (int i = HEAD_LEN; i < frame.length - 1; i++) {
            sum ^= frame[i];
        }
        return sum;
    }
}
