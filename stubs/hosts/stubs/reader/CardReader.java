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
 * its device text. What a device holds (ICCID, MCU serial, SAM id, DN, firmware version,
 * correction data) is given to it in its fields; what a client writes (I2C data, IMSI, SMSC, M1
 * blocks by sector and block, MCU secret, parameters, firmware packets) is kept and read back. The
 * DN, correction-data and firmware-version replies start with the length of what follows (the
 * clients skip that byte). The encrypted card info is the card block under SM4 with the MCU
 * secret. An APDU is answered as a card would: GET CHALLENGE (INS 0x84) with Le random bytes
 * (256 for Le 0) and 90 00, SELECT (INS 0xA4) with 90 00, another INS with 6D 00; fewer than four
 * bytes, like an MCU secret that is not 16 bytes, are refused with status 8 (the clients'
 * parameter error). Any other command gets 0x90 alone, unless refuse() set
 * another status for it. report() pushes an unsolicited report on the link.
 */
package stubs.reader;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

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

    public volatile String iccid = "89860012345678901234";
    /** Read back by getMCUSerial, which returns its last 24 bytes. */
    public volatile byte[] mcuSerial = "MCU-0123456789ABCDEFGHIJKLMNOP".getBytes(StandardCharsets.US_ASCII);
    /** 16 bytes; SDT_GetSAMIDToStr formats them. */
    public volatile byte[] samId = {1, 0, 2, 0, 3, 0, 0, 0, 4, 0, 0, 0, 5, 0, 0, 0};
    public volatile byte[] dn = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0};
    public volatile byte[] bluetoothFirmware = "BT1.02".getBytes(StandardCharsets.US_ASCII);
    public volatile byte[] correctData = {0x01, 0x02, 0x03, 0x04};
    /** Kept from the clients' writes: the IMSI record (0xff: none), SMSC, MCU secret, parameters. */
    public volatile byte[] imsi = filled(18, 0xff), smsc = new byte[10], mcuSecret = new byte[16],
            parameters = new byte[0];
    /** Where report() sends its frame: the link (serial or USB) sets it. */
    public volatile Consumer<byte[]> link;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final Map<Integer, Integer> refused = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> m1 = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private byte[] i2c = new byte[0];

    /** Answers the command (its two bytes, e.g. 0x0802) with this status from now on. */
    public void refuse(int command, int status) {
        refused.put(command, status);
    }

    /** Pushes an unsolicited report (e.g. 0x0606 card, 0x0911 temperature, 0x0913 QR code). */
    public void report(int command, byte[] data) {
        link.accept(frame((byte) 0x69, reply(new byte[]{(byte) (command >> 8), (byte) command}, 0x90, data)));
    }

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
        byte[] data = Arrays.copyOfRange(body, 2, body.length);
        int command = u16(body, 0);
        Integer status = refused.get(command);
        if (status != null) {
            return reply(body, status, new byte[0]);
        }
        switch (command) {
            case 0x2001:
            case 0x2002:
                return reply(body, cardNow != null ? 0 : body[1] == 0x01 ? 0x80 : 0x81, new byte[0]);
            case 0x3010:
                return cardNow != null ? reply(body, 0x90, cardNow) : reply(body, 0x80, new byte[0]);
            case 0x0901:
                return reply(body, 0x90, deviceInfo.getBytes(StandardCharsets.UTF_8));
            case 0x1100:
                i2c = data;
                break;
            case 0x1200:
                return reply(body, 0x90, i2c);
            case 0x0801:
                return reply(body, 0x90, iccid.getBytes(StandardCharsets.US_ASCII));
            case 0x0861:
                return reply(body, 0x90, imsi);
            case 0x0862:
                System.arraycopy(data, 0, imsi, 0, Math.min(data.length, imsi.length));
                break;
            case 0x0863:
                smsc = data;
                break;
            case 0x0864:
                return reply(body, 0x90, smsc);
            case 0x090C:
                return reply(body, 0x90, mcuSerial);
            case 0x12FF:
                return reply(body, 0x90, samId);
            case 0x0601:
            case 0x0605:
                return reply(body, 0x90, counted(dn));
            case 0x0909:
                return reply(body, 0x90, counted(bluetoothFirmware));
            case 0x0914:
                return reply(body, 0x90, counted(correctData));
            case 0x0910:
                parameters = data;
                break;
            case 0x0A05:
                if (data.length != 16) {
                    return reply(body, 8, new byte[0]);
                }
                mcuSecret = data;
                break;
            case 0x0A10:
                return cardNow != null ? reply(body, 0x90, sm4(mcuSecret, cardNow)) : reply(body, 0x80, new byte[0]);
            case 0x0610: // [sector][block][key 6]
                return reply(body, 0x90, m1.getOrDefault(block(data[0], data[1]), new byte[16]));
            case 0x0611: // [sector][16 bytes][block][key 6]
                m1.put(block(data[0], data[17]), Arrays.copyOfRange(data, 1, 17));
                break;
            case 0x0810:
            case 0x0811:
                return data.length < 4 ? reply(body, 8, new byte[0]) : reply(body, 0x90, apdu(data));
            default:
        }
        return reply(body, 0x90, new byte[0]);
    }

    private byte[] apdu(byte[] command) {
        if (command[1] == (byte) 0x84) {
            int le = command.length > 4 && command[4] != 0 ? command[4] & 0xff : 256;
            byte[] response = new byte[le + 2];
            random.nextBytes(response);
            response[le] = (byte) 0x90;
            response[le + 1] = 0x00;
            return response;
        }
        return command[1] == (byte) 0xA4 ? new byte[]{(byte) 0x90, 0x00} : new byte[]{0x6D, 0x00};
    }

    private static byte[] sm4(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", new BouncyCastleProvider());
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An M1 block's key in the store: sector and block number. */
    private static int block(byte sector, byte block) {
        return ((sector & 0xff) << 8) | (block & 0xff);
    }

    private static byte[] counted(byte[] data) {
        byte[] out = new byte[data.length + 1];
        out[0] = (byte) data.length;
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }

    private static byte[] filled(int length, int value) {
        byte[] out = new byte[length];
        Arrays.fill(out, (byte) value);
        return out;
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
