/*
 * RFC 6455 framing for WebSocketClient: masked client frames (text, binary, pong, close) and the
 * reader loop that turns the server's frames into onMessage calls, answers pings and stops at the
 * close frame.
 */
package com.cyrelio.websockets;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

class HybiParser {
    /**
     * Opcode values from the low four bits of a frame's first byte, as RFC 6455 defines them.
     */
    static final int OP_CONTINUATION = 0x0;
    static final int OP_TEXT = 0x1;
    static final int OP_BINARY = 0x2;
    static final int OP_CLOSE = 0x8;
    static final int OP_PING = 0x9;
    static final int OP_PONG = 0xA;

    private final WebSocketClient client;
    /**
     * Source of the 4-byte mask that every outgoing frame needs.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * 收到关闭帧后的状态码和原因；没有关闭帧时为 -1
     */
    int closeCode = -1;
    /**
     * Text that followed the code in the close frame; empty when there was none.
     */
    String closeReason = "";

    HybiParser(WebSocketClient client) {
        this.client = client;
    }

    /**
     * Text is sent as UTF-8 in a single text frame.
     */
    byte[] frame(String data) {
        return frame(OP_TEXT, data.getBytes(StandardCharsets.UTF_8));
    }

    byte[] frame(byte[] data) {
        return frame(OP_BINARY, data);
    }

    byte[] closeFrame(int code, String reason) {
        // The payload is the code as two big-endian bytes followed by the UTF-8 reason, so
        // closeFrame(1000, "") carries 03 E8.
        byte[] text = reason.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[2 + text.length];
        payload[0] = (byte) (code >> 8);
        payload[1] = (byte) code;
        System.arraycopy(text, 0, payload, 2, text.length);
        return frame(OP_CLOSE, payload);
    }

    /**
     * 一帧(FIN 置位)，客户端发出的数据必须加掩码
     */
    byte[] frame(int opcode, byte[] payload) {
        int length = payload.length;
        // Lengths up to 125 fit in the second byte, lengths up to 65535 take 2 extra bytes after
        // marker 126, and larger ones take 8 after 127. For example, 300 bytes gives FE (mask bit
        // plus 126), then 01 2C.
        int lengthBytes = length <= 125 ? 0 : (length <= 0xFFFF ? 2 : 8);
        byte[] frame = new byte[2 + lengthBytes + 4 + length];
        // FIN is always set, because outgoing messages are never split into fragments.
        frame[0] = (byte) (0x80 | opcode);
        if (lengthBytes == 0) {
            frame[1] = (byte) (0x80 | length);
        } else {
            frame[1] = (byte) (0x80 | (lengthBytes == 2 ? 126 : 127));
            for (int i = 0; i < lengthBytes; i++) {
                // The length is written big-endian; the long cast lets the 8-byte form shift by up
                // to 56 bits, where an int shift would wrap.
                frame[2 + i] = (byte) ((long) length >>> (8 * (lengthBytes - 1 - i)));
            }
        }
        int maskStart = 2 + lengthBytes;
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        System.arraycopy(mask, 0, frame, maskStart, 4);
        for (int i = 0; i < length; i++) {
            // Each payload byte is XORed with mask byte i mod 4, so the receiver undoes it with
            // the same four bytes.
            frame[maskStart + 4 + i] = (byte) (payload[i] ^ mask[i % 4]);
        }
        return frame;
    }

    /**
     * 读帧直到收到关闭帧(返回)或流结束(返回，closeCode 为 -1)
     */
    void start(WsDataInputStream stream) throws IOException {
        // Collects the fragments of one message until a frame with FIN arrives.
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = OP_TEXT;
        closeCode = -1;
        while (true) {
            int b0 = stream.read();
            // End of stream between frames ends the loop normally and leaves closeCode at -1.
            if (b0 == -1) {
                return;
            }
            boolean fin = (b0 & 0x80) != 0;
            int opcode = b0 & 0x0F;
            int b1 = stream.readUnsignedByte();
            long length = b1 & 0x7F;
            // 126 and 127 announce a 16-bit or 64-bit big-endian length.
            if (length == 126) {
                length = stream.readUnsignedShort();
            } else if (length == 127) {
                length = stream.readLong();
            }
            // A 64-bit length with its top bit set reads as negative; both that case and any
            // length beyond the int range are refused.
            if (length < 0 || length > Integer.MAX_VALUE) {
                throw new IOException("Bad frame length " + length);
            }
            // A masked frame from the server is still accepted and unmasked here.
            byte[] mask = (b1 & 0x80) != 0 ? stream.readBytes(4) : null;
            byte[] payload = stream.readBytes((int) length);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
            }
            switch (opcode) {
                case OP_TEXT:
                case OP_BINARY:
                    // A new text or binary frame drops any unfinished fragments and starts a new
                    // message, and continuation frames add to it.
                    messageOpcode = opcode;
                    message.reset();
                    // fall through
                case OP_CONTINUATION:
                    message.write(payload, 0, payload.length);
                    if (fin) {
                        // Text is decoded only once the message is whole, so UTF-8 sequences split
                        // across fragments decode correctly.
                        if (messageOpcode == OP_TEXT) {
                            client.onMessage(new String(message.toByteArray(),
                                    StandardCharsets.UTF_8));
                        } else {
                            client.onMessage(message.toByteArray());
                        }
                        message.reset();
                    }
                    break;
                case OP_PING:
                    // A ping is answered at once with a pong carrying the same payload.
                    client.sendFrame(frame(OP_PONG, payload));
                    break;
                case OP_CLOSE:
                    // A close frame with no code gives 1005; payload 03 E8 gives 1000.
                    closeCode = payload.length >= 2
                            ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 1005;
                    closeReason = payload.length > 2
                            ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                    // Returning leaves the reply to the caller, which sends it only if it still
                    // owns the socket.
                    return;
                default:
                    // OP_PONG 和保留的操作码不处理
                    break;
            }
        }
    }

    /**
     * DataInputStream supplies the big-endian short and long reads that the frame header needs.
     */
    static class WsDataInputStream extends DataInputStream {
        WsDataInputStream(InputStream in) {
            super(in);
        }

        byte[] readBytes(int length) throws IOException {
            byte[] buffer = new byte[length];
            // readFully blocks until every byte arrives and throws EOFException if the stream ends
            // first.
            readFully(buffer);
            return buffer;
        }
    }
}
