/*
 * Stand-in for the ID-card reader device behind the USB and serial links: it takes the bytes a
 * client writes, cuts them into command frames and computes each reply frame. A command frame is
 * [type][length 2][body][xor] (KaerReadClient.getCommandA_pre) or, for the firmware packets,
 * [length 2][0x05 0x01][total 2][index 2][data][sum][xor] (buildUpdatePacket): the frame headers
 * are blank in this code, so nothing comes before them. A reply is a 7-byte header
 * ([0..3] zeros where the blank header would be, [4] the command's type, [5..6] the body length)
 * and the body [command 2][status][data][xor].
 * It answers: search and select with status 0 when it holds a card, 0x80 / 0x81 when not (the
 * clients' "go on" code is 0: the reply they compare with first is blank); the read command
 * (0x30 0x10) with 0x90 and the card block it was given; the device-info command (0x09 0x01) with
 * its device text; the I2C write (0x11 0x00) by keeping its data, the I2C read (0x12 0x00) with
 * it; each firmware packet by keeping its data; anything else with 0x90.
 */
package stubs.reader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CardReader {

    /** The card's data after the status byte (lengths, text, photo, fingerprint); null: no card. */
    public volatile byte[] card;
    /**
     * The device-info text, "type_version_id". The markers parseDeviceInfo and checkUpdate look
     * for are blank, so they take the first field as the version and read the number after its
     * first character (here 1.00).
     */
    public volatile String deviceInfo = "R1.00_1.00_020000000001";
    /** The data of each firmware packet received, in order. */
    public final List<byte[]> firmware = Collections.synchronizedList(new ArrayList<byte[]>());

    /** Every command frame received, in order. */
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<byte[]>());

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte[] i2c = new byte[0];

    /** Takes written bytes; returns the replies to the complete frames among them (maybe none). */
    public synchronized byte[] receive(byte[] data, int length) {
        pending.write(data, 0, length);
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        byte[] buf = pending.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 3) {
            boolean typed = isType(buf[pos]);
            int start = typed ? pos + 1 : pos;
            int end = start + 2 + u16(buf, start);
            if (end > buf.length) {
                break;
            }
            commands.add(Arrays.copyOfRange(buf, pos, end));
            byte[] body = Arrays.copyOfRange(buf, start + 2, Math.max(start + 2, end - 1));
            byte[] reply = typed ? answer(body) : answerUpdate(body);
            if (reply != null) {
                byte[] out = frame(typed ? buf[pos] : 0x69, reply);
                replies.write(out, 0, out.length);
            }
            pos = end;
        }
        pending.reset();
        pending.write(buf, pos, buf.length - pos);
        return replies.toByteArray();
    }

    private static boolean isType(byte b) {
        return b == 0x69 || b == 0x40 || b == 0x50 || b == 0x60;
    }

    private byte[] answer(byte[] body) {
        if (body.length < 2) {
            return null;
        }
        byte[] cardNow = card;
        if (body[0] == 0x20 && (body[1] == 0x01 || body[1] == 0x02)) {
            return reply(body, cardNow != null ? 0 : body[1] == 0x01 ? 0x80 : 0x81, new byte[0]);
        } else if (body[0] == 0x30 && body[1] == 0x10) {
            return cardNow != null ? reply(body, 0x90, cardNow) : reply(body, 0x80, new byte[0]);
        } else if (body[0] == 0x09 && body[1] == 0x01) {
            return reply(body, 0x90, deviceInfo.getBytes(StandardCharsets.UTF_8));
        } else if (body[0] == 0x11 && body[1] == 0x00) {
            i2c = Arrays.copyOfRange(body, 2, body.length);
        } else if (body[0] == 0x12 && body[1] == 0x00) {
            return reply(body, 0x90, i2c);
        }
        return reply(body, 0x90, new byte[0]);
    }

    /** A firmware packet: [0x05 0x01][total][index][data][sum]. */
    private byte[] answerUpdate(byte[] body) {
        if (body.length < 7 || body[0] != 0x05 || body[1] != 0x01) {
            return null;
        }
        firmware.add(Arrays.copyOfRange(body, 6, body.length - 1));
        return reply(body, 0x90, new byte[0]);
    }

    private static byte[] reply(byte[] command, int status, byte[] data) {
        byte[] body = new byte[3 + data.length + 1];
        body[0] = command[0];
        body[1] = command[1];
        body[2] = (byte) status;
        System.arraycopy(data, 0, body, 3, data.length);
        for (int i = 0; i < body.length - 1; i++) {
            body[body.length - 1] ^= body[i];
        }
        return body;
    }

    private static byte[] frame(byte type, byte[] body) {
        byte[] out = new byte[7 + body.length];
        out[4] = type;
        out[5] = (byte) (body.length >> 8);
        out[6] = (byte) body.length;
        System.arraycopy(body, 0, out, 7, body.length);
        return out;
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    /**
     * A card data frame: command echo, 0x90, text/photo(/fingerprint) lengths, the 256-byte
     * UCS-2 text block, a 1024-byte photo (bytes 0..255 repeated) and, with fingerprint, 1024
     * bytes of fingerprint data.
     */
    public static byte[] cardFrame(boolean withFingerprint) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        out.write(withFingerprint ? 0x10 : 0x01);
        out.write(0x90);
        out.write(new byte[]{0x01, 0x00, 0x04, 0x00}, 0, 4);
        if (withFingerprint) {
            out.write(new byte[]{0x04, 0x00}, 0, 2);
        }
        byte[] text = new byte[256];
        Arrays.fill(text, (byte) 0x20);
        for (int i = 1; i < text.length; i += 2) {
            text[i] = 0;
        }
        put(text, 0, 30, "张三");
        put(text, 30, 2, "1");
        put(text, 32, 4, "01");
        put(text, 36, 16, "19900101");
        put(text, 52, 70, "北京市东城区测试路1号");
        put(text, 122, 36, "110101199001011234");
        put(text, 158, 30, "北京市公安局东城分局");
        put(text, 188, 16, "20150101");
        put(text, 204, 16, "20250101");
        out.write(text, 0, text.length);
        for (int i = 0; i < 1024; i++) {
            out.write(i);
        }
        if (withFingerprint) {
            out.write(new byte[1024], 0, 1024);
        }
        return out.toByteArray();
    }

    private static void put(byte[] text, int start, int max, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(bytes, 0, text, start, Math.min(bytes.length, max));
    }
}
