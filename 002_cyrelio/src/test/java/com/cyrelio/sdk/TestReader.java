/*
 * Stand-in for a reader client and its device, in the tests only: each command KaerReadClient
 * hands to doInBackground goes to the test's device, which answers the way the reader clients
 * hand replies back: handleDataWithCB for the steps of a relayed read (as NfcReadClient does),
 * and handleDataWithCA then cancelLatch from a receive thread for device commands (as the serial
 * and USB receive threads do).
 */
package com.cyrelio.sdk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class TestReader extends KaerReadClient {

    interface Device {
        void onCommand(TestReader reader, byte[] command);
    }

    private final Device device;

    TestReader(Device device) {
        this.device = device;
    }

    @Override
    protected void doInBackground(byte[] data) {
        device.onCommand(this, data);
    }

    @Override
    protected int checkConAvailable() {
        return 0;
    }

    @Override
    protected String getReaderName() {
        return "test-reader";
    }

    @Override
    protected String getReaderMac() {
        return "02:00:00:00:00:01";
    }

    @Override
    protected int getReaderType() {
        return 5;
    }

    @Override
    protected String getReaderVersion() {
        return "V1.0";
    }

    @Override
    protected String getSoftVersion() {
        return "V1.0";
    }

    /** The body of a command framed by getCommandA: [0x69][length][body][xor]. */
    static byte[] bodyOfA(byte[] frame) {
        int len = ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
        return Arrays.copyOfRange(frame, 3, 3 + len - 1);
    }

    /** A reply [command][status][data][xor] handed back once the caller waits for it. */
    void replyA(byte[] command, int status, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(command, 0, 2);
        out.write(status);
        out.write(data, 0, data.length);
        out.write(0);
        final byte[] reply = out.toByteArray();
        final Thread caller = Thread.currentThread();
        Thread device = new Thread(() -> {
            long end = System.nanoTime() + 5_000_000_000L;
            while (caller.getState() != Thread.State.TIMED_WAITING && System.nanoTime() < end) {
                Thread.yield();
            }
            handleDataWithCA(reply, reply.length);
            cancelLatch();
        });
        device.setDaemon(true);
        device.start();
    }

    /** One step of a relayed read answered by the card, as NfcReadClient.doInBackground does. */
    int replyB(byte[] cardMsg) {
        return handleDataWithCB(getCommandB(cardMsg), cardMsg);
    }

    /**
     * A card data frame: command echo, 0x90, text/photo(/fingerprint) lengths, the 256-byte
     * UCS-2 text block, a 1024-byte photo (bytes 0..255 repeated) and, with fingerprint, 1024
     * bytes of fingerprint data.
     */
    static byte[] cardFrame(boolean withFingerprint) {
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
