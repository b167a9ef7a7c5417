/*
 * Stand-in for a reader client and its device, in the tests only: each command KaerReadClient
 * hands to doInBackground goes to the test's device, which answers the way the reader clients
 * hand replies back: handleDataWithCB for the steps of a relayed read (as NfcReadClient does),
 * and handleDataWithCA then cancelLatch from a receive thread for device commands (as the serial
 * and USB receive threads do).
 */
package com.cyrelio.sdk;

import java.io.ByteArrayOutputStream;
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
}
