/*
 * Stand-in for the relay server that reader clients log in to (KaerReadClient.init): a WebSocket
 * server on 127.0.0.1 (ephemeral port) speaking the client's JSON. It checks the login against the
 * account and password it was built with, hands out a session token, sends PING on request,
 * names a device for SEND_GETSAMVSERVER, binds and unbinds a SAM number, and answers
 * SEND_READRESULT. It has no SAM: where a relayed read returns a card, the card is the data frame
 * ([0..1] command, [2] 0x90, text length 256, photo length 1024, UCS-2 text, photo) found in the
 * bytes the client relayed, parsed here. Messages are plain text (no AES: that is port 6891 only).
 */
package stubs.relay;

import com.elralio.idcard.android.data.NationCodeInfo;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RelayServer extends WebSocketServer {

    /** resultCode of a refused login (the client's KT8000_LoginCMSError). */
    public static final int LOGIN_REFUSED = 178;
    /** resultCode when no SAM is free (the client's KT8000_ClaimRemoteSAMVError). */
    public static final int NO_SAM = 105;

    private final String account, password;
    /** False makes SEND_GETSAMVSERVER fail with NO_SAM. */
    public volatile boolean samAvailable = true;
    /** Every JSON message received, in order. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final AtomicLong counter = new AtomicLong();
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();

    private static class Session {
        String sessionToken, deviceToken;
        long samvID;
        boolean cardSent;
    }

    public RelayServer(String account, String password) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.account = account;
        this.password = password;
    }

    /** Starts the server and waits until its port is bound. */
    public RelayServer begin() throws InterruptedException {
        start();
        for (int i = 0; i < 500 && getPort() <= 0; i++) {
            Thread.sleep(10);
        }
        return this;
    }

    /**
     * Waits (up to 5 s) for the clients to finish closing first: Java-WebSocket 1.3.0's stop()
     * can deadlock with a client's close that is still in progress.
     */
    @Override
    public void stop() throws IOException, InterruptedException {
        for (int i = 0; i < 500 && !connections().isEmpty(); i++) {
            Thread.sleep(10);
        }
        super.stop();
    }

    public String uri() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** Sends PING to every client; each answers PONG. */
    public void ping() {
        sendToClients("{\"cmd\":\"PING\"}");
    }

    /** Sends the given message to every client. */
    public void sendToClients(String message) {
        for (WebSocket conn : connections()) {
            conn.send(message);
        }
    }

    /** The received messages whose cmd (or msg.type for SEND_MESSAGE) is the given one. */
    public List<JSONObject> messages(String cmdOrType) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (received) {
            for (JSONObject json : received) {
                JSONObject msg = json.optJSONObject("msg");
                if (cmdOrType.equals(json.optString("cmd"))
                        || (msg != null && cmdOrType.equals(msg.optString("type", null)))) {
                    list.add(json);
                }
            }
        }
        return list;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        sessions.put(conn, new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject json = new JSONObject(message);
            received.add(json);
            Session session = sessions.get(conn);
            String cmd = json.optString("cmd");
            JSONObject reply = new JSONObject();
            if ("SEND_LOGIN".equals(cmd)) {
                // the client writes the password under the key it holds for it
                boolean ok = account.equals(json.optString("name"))
                        && password.equals(json.optString(""));
                reply.put("cmd", "RESP_LOGIN");
                reply.put("resultCode", ok ? 0 : LOGIN_REFUSED);
                if (ok) {
                    session.sessionToken = UUID.randomUUID().toString();
                    reply.put("sessionToken", session.sessionToken);
                }
            } else if ("SEND_GETSAMVSERVER".equals(cmd)) {
                reply.put("cmd", "RESP_GETSAMVSERVER");
                if (samAvailable && session.sessionToken != null) {
                    long n = counter.incrementAndGet();
                    session.deviceToken = "device-" + n;
                    reply.put("resultCode", 0);
                    reply.put("deviceToken", session.deviceToken);
                    reply.put("deviceMac", String.format("02:00:00:00:%02X:%02X", (n >> 8) & 0xff, n & 0xff));
                } else {
                    reply.put("resultCode", NO_SAM);
                }
            } else if ("SEND_MESSAGE".equals(cmd)) {
                reply = onRelayMessage(session, json.getJSONObject("msg"));
            } else if ("SEND_READRESULT".equals(cmd)) {
                reply.put("cmd", "RESP_READRESULT");
                reply.put("resultCode", 0);
                String number = json.has("cardNum") ? json.optString("cardNum") : json.optString("idNum", null);
                if (json.optInt("result") == 0x90 && number != null) {
                    reply.put("uuid", UUID.nameUUIDFromBytes(number.getBytes(StandardCharsets.UTF_8)).toString());
                    reply.put("timestamp", String.valueOf(System.currentTimeMillis()));
                }
            } else {
                reply = null; // PONG and anything else need no answer
            }
            if (reply != null) {
                conn.send(reply.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject onRelayMessage(Session session, JSONObject msg) throws JSONException {
        String type = msg.optString("type");
        JSONObject out = new JSONObject();
        JSONObject reply = new JSONObject();
        if ("BINDSAMV".equals(type)) {
            // the SAM number travels under the key the client reads it from
            session.samvID = session.deviceToken == null ? 0 : counter.incrementAndGet();
            session.cardSent = false;
            out.put("type", "BINDSAMV");
            out.put("", session.samvID);
            if (session.samvID == 0) {
                reply.put("resultCode", NO_SAM);
            }
        } else if ("UNBINDSAMV".equals(type)) {
            session.samvID = 0;
            session.deviceToken = null;
            out.put("type", "UNBINDSAMV");
        } else if (session.samvID != 0 && !session.cardSent) {
            // relayed reader data ("data") or the pre-read log (one entry per step)
            JSONObject card = null;
            Iterator<String> keys = msg.keys();
            while (card == null && keys.hasNext()) {
                String key = keys.next();
                if (!"type".equals(key)) {
                    card = findCard(msg.optString(key));
                }
            }
            if (card == null) {
                return null;
            }
            session.cardSent = true;
            out.put("type", "");
            out.put("parsed", card);
        } else {
            return null;
        }
        reply.put("cmd", "SEND_MESSAGE");
        reply.put("from", session.deviceToken);
        reply.put("msg", out);
        return reply;
    }

    /** Parses the first card data frame inside the Base64 text, or returns null. */
    static JSONObject findCard(String base64) throws JSONException {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (int p = 0; p + 7 + 256 + 1024 <= data.length; p++) {
            if (data[p + 2] == (byte) 0x90 && u16(data, p + 3) == 256 && u16(data, p + 5) == 1024) {
                int t = p + (data[p + 1] == 0x10 ? 9 : 7);
                if (t + 256 + 1024 > data.length) {
                    continue;
                }
                JSONObject card = new JSONObject();
                card.put("name", text(data, t, 30));
                card.put("nationCode", text(data, t + 32, 4));
                card.put("nation", NationCodeInfo.lstMZ.get(text(data, t + 32, 4)));
                card.put("birthday", text(data, t + 36, 16));
                card.put("address", text(data, t + 52, 70));
                card.put("cardNum", text(data, t + 122, 36));
                card.put("authority", text(data, t + 158, 30));
                card.put("effectDate", text(data, t + 188, 16));
                card.put("expireDate", text(data, t + 204, 16));
                card.put("uuid", UUID.nameUUIDFromBytes(text(data, t + 122, 36)
                        .getBytes(StandardCharsets.UTF_8)).toString());
                return card;
            }
        }
        return null;
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    private static String text(byte[] b, int start, int len) {
        return new String(b, start, len, StandardCharsets.UTF_16LE).trim();
    }
}
