package com.cyrelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.reader.CardReader;
import stubs.relay.RelayServer;

/**
 * J7: the relay session of a reader client (login, PING, relayed read, logout) against the relay
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RelaySessionTest {
    private static final byte[] ACK = {(byte) 0x90, 0x00};

    private final Context context = RuntimeEnvironment.getApplication();
    private RelayServer server;
    private TestReader reader;

    @Before
    public void setUp() throws Exception {
        server = new RelayServer("user", "secret").begin();
    }

    @After
    public void tearDown() throws Exception {
        if (reader != null) {
            reader.disconnectServer();
        }
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void connectServerLogsInAnswersPingAndDisconnects() throws Exception {
        reader = new TestReader(null);
        assertEquals(0, reader.init(reader, context, server.uri(), "user", "secret"));
        assertEquals(reader.Connected, reader.getConnect());
        JSONObject login = server.messages("SEND_LOGIN").get(0);
        assertEquals("user", login.getString("name"));
        assertEquals("02:00:00:00:00:01", login.getString("readerMac"));

        server.ping();
        await(() -> server.messages("PONG").size() == 1);

        // over 64 KB the frame carries an 8-byte length
        StringBuilder pad = new StringBuilder();
        for (int i = 0; i < 70000; i++) {
            pad.append((char) ('a' + i % 26));
        }
        reader.androidClient.send(new JSONObject().put("cmd", "BIG").put("pad", pad).toString());
        await(() -> server.messages("BIG").size() == 1);
        assertEquals(pad.toString(), server.messages("BIG").get(0).getString("pad"));

        reader.disconnectServer();
        await(() -> reader.getConnect() == reader.Disconnect);
    }

    @Test
    public void refusedLoginOrNoServerGivesTheClientsCode() throws Exception {
        reader = new TestReader(null);
        assertEquals(RelayServer.LOGIN_REFUSED, reader.init(reader, context, server.uri(), "user", "wrong"));

        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        TestReader alone = new TestReader(null);
        assertEquals(7, alone.init(alone, context, "ws://127.0.0.1:" + port, "user", "secret"));
        assertEquals(alone.Disconnect, alone.getConnect());
    }

    @Test
    public void relayedReadReturnsTheCardParsedFromTheRelayedData() throws Exception {
        byte[] card = CardReader.cardFrame(false);
        // select step, then the open step and the next one, answered as NfcReadClient does
        reader = new TestReader((r, command) -> {
            if (r.getIndex() == 2) {
                r.replyB(ACK);
            } else if (r.replyB(ACK) == 3) {
                r.replyB(card);
            }
        });
        assertEquals(0, reader.init(reader, context, server.uri(), "user", "secret"));
        reader.readBegin();
        reader.launchLatch(15);
        IDCardItem item = reader.retIDCard;
        reader.notifyResult(item);

        assertEquals(1, item.retCode);
        assertEquals("张三", item.partyName);
        assertEquals("110101199001011234", item.certNumber);
        assertEquals("北京市东城区测试路1号", item.certAddress);
        assertEquals("北京市公安局东城分局", item.certOrg);
        assertEquals("19900101", item.bornDay);
        assertEquals("20250101", item.expDate);
        assertEquals(UUID.nameUUIDFromBytes("110101199001011234".getBytes(StandardCharsets.UTF_8))
                .toString(), item.uuid);
        await(() -> server.messages("UNBINDSAMV").size() == 1);
    }

    @Test
    public void relayedReadFailuresEndTheReadAndReachTheServer() throws Exception {
        reader = new TestReader((r, command) -> r.replyB(r.getIndex() == 2 ? ACK : new byte[]{(byte) 0xff, 0x00}));
        assertEquals(0, reader.init(reader, context, server.uri(), "user", "secret"));

        // no SAM free: the server's code ends the read
        server.samAvailable = false;
        reader.readBegin();
        reader.launchLatch(15);
        assertEquals(RelayServer.NO_SAM, reader.retIDCard.retCode);
        reader.notifyResult(reader.retIDCard);

        // the card gives no answer after the SAM is bound: the result goes to the server, whose
        // RESP_READRESULT ends the 5 s wait
        server.samAvailable = true;
        reader.readBegin();
        reader.launchLatch(15);
        assertEquals(128, reader.retIDCard.retCode);
        long start = System.nanoTime();
        reader.notifyResult(reader.retIDCard);
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(4));
        assertEquals(128, server.messages("SEND_READRESULT").get(0).getInt("result"));
    }

    @Test
    public void clientWebSocketPostsItsEventsToTheHandler() throws Exception {
        HandlerThread thread = new HandlerThread("events");
        thread.start();
        BlockingQueue<Message> events = new LinkedBlockingQueue<>();
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(Message.obtain(msg));
            }
        };
        ClientWebSocket socket = new ClientWebSocket(URI.create(server.uri()), handler);
        assertTrue(socket.connectBlocking());
        assertEquals(ClientWebSocket.ONOPEN, events.poll(5, TimeUnit.SECONDS).what);
        socket.send("{\"cmd\":\"SEND_LOGIN\",\"name\":\"user\",\"\":\"secret\"}");
        Message message = events.poll(5, TimeUnit.SECONDS);
        assertEquals(ClientWebSocket.ONMESSAGE, message.what);
        assertEquals(0, new JSONObject(message.obj.toString()).getInt("resultCode"));
        socket.closeBlocking();
        assertEquals(ClientWebSocket.ONCLOSE, events.poll(5, TimeUnit.SECONDS).what);
        thread.quitSafely();
    }
}
