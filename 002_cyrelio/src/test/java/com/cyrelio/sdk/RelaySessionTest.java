/*
 * Drives the NfcReadClient from getInstance through a session with a local RelayServer over
 * WebSocket: connect and log in, answer the server's PING after an unusual relayed frame, send a
 * message above 64 KB, then disconnect. Other tests check the codes for a refused login and for a
 * port with nothing listening, repeated connect and disconnect rounds on the same client, and the
 * Handler messages that ClientWebSocket and WebSocketClient post for open, message and close.
 * setUp starts a new server for each test, and tearDown disconnects the client and waits for the
 * server's connections to empty before stopping it.
 */
package com.cyrelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;

import com.cyrelio.sdk.nfc.NfcReadClient;
import com.cyrelio.sdk.utils.Base64;
import com.cyrelio.websockets.WebSocketClient;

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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.relay.RelayServer;

/**
 * The relay session of a reader client (login, PING, relayed data, logout) against the relay
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RelaySessionTest {
    /**
     * Robolectric's application: connectServer takes it as its Context, and setUp writes
     * ANDROID_ID through its content resolver.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * tearDown disconnects this client after each test, so the next test starts without a
     * connection.
     */
    private final NfcReadClient client = NfcReadClient.getInstance();
    private RelayServer server;

    @Before
    public void setUp() throws Exception {
        // begin() returns the server itself, so the field holds a started server that accepts
        // user/secret. Any other password gets RelayServer.LOGIN_REFUSED back, as
        // refusedLoginOrNoServerGivesTheClientsCode checks.
        server = new RelayServer("user", "secret").begin();
        // Puts a fixed ANDROID_ID into Robolectric's secure settings before any test connects.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e0c1d2a3b4f6071");
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects first so the client starts the close. The loop below then waits at most 500
        // x 10 ms, about 5 s, for the server to drop the connection.
        client.disconnectServer();
        // stopping while a close is under way can deadlock Java-WebSocket 1.3.0's server
        for (int i = 0; i < 500 && !server.connections().isEmpty(); i++) {
            Thread.sleep(10);
        }
        server.stop();
    }

    /**
     * Checks the condition every 10 ms for at most 500 rounds, about 5 s, then asserts it once
     * more. A condition that never holds fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void connectServerLogsInAnswersPingAndDisconnects() throws Exception {
        // 0 is connectServer's success code. The login it sent is then on record at the server
        // under its cmd.
        assertEquals(0, client.connectServer(context, server.uri(), "user", "secret"));
        assertEquals(client.Connected, client.getConnect());
        // messages(cmd) lists what the server received with that cmd. Index 0 is the first
        // SEND_LOGIN.
        JSONObject login = server.messages("SEND_LOGIN").get(0);
        assertEquals("user", login.getString("name"));

        // relayed data whose body length (header byte 6) is 0x80 was read as -128, and the
        // exception ended the thread that handles the server's messages
        byte[] frame = new byte[7 + 0x80];
        // 7 + 0x80 = 135 bytes: a 7-byte header plus exactly the 128-byte body that byte 6
        // announces, with every other byte zero.
        frame[6] = (byte) 0x80;
        // The frame goes Base64-encoded in the data field of a SEND_MESSAGE that the server sends
        // to its clients.
        JSONObject msg = new JSONObject().put("type", "").put("data", Base64.encodeBytes(frame));
        server.sendToClients(new JSONObject().put("cmd", "SEND_MESSAGE").put("msg", msg).toString());
        // A PONG comes back only if the client still handles server messages after the frame
        // above, so this await checks that as well.
        server.ping();
        await(() -> server.messages("PONG").size() == 1);

        // over 64 KB the frame carries an 8-byte length
        StringBuilder pad = new StringBuilder();
        // 70000 letters, a to z repeated, take the JSON text past 65535 bytes. The echo is
        // compared letter for letter, so a misread length or payload fails the test.
        for (int i = 0; i < 70000; i++) {
            pad.append((char) ('a' + i % 26));
        }
        // Sends directly on the client's androidClient socket. The server files the message under
        // the cmd BIG.
        client.androidClient.send(new JSONObject().put("cmd", "BIG").put("pad", pad).toString());
        await(() -> server.messages("BIG").size() == 1);
        assertEquals(pad.toString(), server.messages("BIG").get(0).getString("pad"));

        // The close is awaited rather than asserted at once, since the state may change on another
        // thread.
        client.disconnectServer();
        await(() -> client.getConnect() == client.Disconnect);
    }

    @Test
    public void refusedLoginOrNoServerGivesTheClientsCode() throws Exception {
        int port;
        // Binding port 0 gets a free local port. The try closes the socket at once, so nothing
        // listens on that port when the client connects.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        // 7 is what connectServer returns when no server answers, and the state stays Disconnect.
        assertEquals(7, client.connectServer(context, "ws://127.0.0.1:" + port, "user", "secret"));
        assertEquals(client.Disconnect, client.getConnect());

        // A wrong password makes connectServer return the server's refusal code unchanged.
        assertEquals(RelayServer.LOGIN_REFUSED, client.connectServer(context, server.uri(), "user", "wrong"));
    }

    /** The old connection's close quit the new connection's read thread: NPE or 7. */
    @Test
    public void connectServerAgainAfterDisconnectServer() throws Exception {
        // Four connect and disconnect rounds on the same client, with a refused login in the
        // third. Each new connection has to survive the close of the one before it.
        String[] passwords = {"secret", "secret", "wrong", "secret"};
        int[] codes = {0, 0, RelayServer.LOGIN_REFUSED, 0};
        for (int i = 0; i < passwords.length; i++) {
            assertEquals(codes[i], client.connectServer(context, server.uri(), "user", passwords[i]));
            client.disconnectServer();
        }
    }

    @Test
    public void clientWebSocketPostsItsEventsToTheHandler() throws Exception {
        // Events go to a Handler on its own HandlerThread. Message.obtain(msg) copies each message
        // because the looper recycles msg once handleMessage returns.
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
        // poll returns null after 5 s without an event, and the test then fails on .what.
        assertEquals(ClientWebSocket.ONOPEN, events.poll(5, TimeUnit.SECONDS).what);
        // The login text gives the password under an empty key. The server's reply arrives as an
        // ONMESSAGE whose obj is the JSON text with resultCode 0.
        socket.send("{\"cmd\":\"SEND_LOGIN\",\"name\":\"user\",\"\":\"secret\"}");
        Message message = events.poll(5, TimeUnit.SECONDS);
        assertEquals(ClientWebSocket.ONMESSAGE, message.what);
        assertEquals(0, new JSONObject(message.obj.toString()).getInt("resultCode"));
        socket.closeBlocking();
        assertEquals(ClientWebSocket.ONCLOSE, events.poll(5, TimeUnit.SECONDS).what);
        thread.quitSafely();
    }

    /** onClose quit the worker thread for good: after a reconnect, sends were dropped. */
    @Test
    public void webSocketClientSendsAfterAReconnect() throws Exception {
        HandlerThread thread = new HandlerThread("events");
        thread.start();
        BlockingQueue<Message> events = new LinkedBlockingQueue<>();
        // One socket object, with null as its third argument, connects twice in the loop below.
        WebSocketClient socket = new WebSocketClient(URI.create(server.uri()), new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(Message.obtain(msg));
            }
        }, null);
        for (int i = 0; i < 2; i++) {
            // the connect thread ends just after it reports the close
            Thread.sleep(100);
            // Each round expects open, the login reply and close, in that order. The second round
            // passes only if the same object can connect again after its first close.
            socket.connect();
            assertEquals(WebSocketClient.ONOPEN, events.poll(5, TimeUnit.SECONDS).what);
            socket.send("{\"cmd\":\"SEND_LOGIN\",\"name\":\"user\",\"\":\"secret\"}");
            assertEquals(WebSocketClient.ONMESSAGE, events.poll(5, TimeUnit.SECONDS).what);
            socket.close();
            assertEquals(WebSocketClient.ONCLOSE, events.poll(5, TimeUnit.SECONDS).what);
        }
        // quitSafely lets queued events finish before the looper stops.
        thread.quitSafely();
    }
}
