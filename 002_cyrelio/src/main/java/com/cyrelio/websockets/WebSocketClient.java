/*
 * WebSocket client that keeps network work off the caller's thread. Connecting runs a ConnectTask
 * on its own thread, while frames built by HybiParser are written by SendFrameTask one at a time
 * on a single HandlerThread. Events go back to the caller's Handler as messages tagged with the
 * ON* codes. The socket field is the shared connection state: sends read it under lock, and isOpen
 * only checks that it is non-null. Once the worker thread has quit, connect creates a new one.
 */
package com.cyrelio.websockets;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class WebSocketClient {

    /**
     * Message what codes sent to the caller's Handler. ONMESSAGE carries a String or a byte[] as
     * obj, ONERROR carries the Exception, and ONOPEN and ONCLOSE carry no payload.
     */
    public static final int ONOPEN = 0x20;
    public static final int ONCLOSE = 0x21;
    public static final int ONERROR = 0x22;
    public static final int ONMESSAGE = 0x23;

    URI uri;
    private Handler handler;
    Map headers;

    private Thread thread;
    private HandlerThread handlerThread;

    private Handler workerHandler;

    final Object lock = new Object();

    /**
     * Static, so setTrustManagers changes trust for every client in the process; null lets
     * SSLContext use its default trust managers.
     */
    private static TrustManager[] trustManagers;
    Socket socket;
    HybiParser parser;

    public void setTrustManagers(TrustManager[] tm) {
        trustManagers = tm;
    }


    public WebSocketClient(URI uri, Handler handler, Map headers) {
        this.uri = uri;
        this.handler=handler;
        this.headers = headers;
        this.parser = new HybiParser(this);
        handlerThread = new HandlerThread("websocket-thread");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());

        LogUtils.i("URI = "+uri);
    }

    public Handler getHandler(){
        return handler;
    }

    public boolean isOpen() {
        return this.socket != null;
    }

    public void connect() {
        // A second connect is ignored while an earlier connect thread is still alive.
        if (thread != null && thread.isAlive())
            return;
        if (handlerThread == null) {
            handlerThread = new HandlerThread("websocket-thread");
            handlerThread.start();
            workerHandler = new Handler(handlerThread.getLooper());
        }

        thread = new Thread(new ConnectTask(this));
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    public void close() {
        if(socket!=null){
            // Queued behind any pending sends. Without a socket only the worker thread is stopped.
            workerHandler.post(new CloseTask(this));
        }else if(handlerThread!=null){
            handlerThread.quitSafely();
            handlerThread = null;
        }
    }

    public void send(String data) {
        sendFrame(parser.frame(data));
    }

    public void send(byte[] data) {
        sendFrame(parser.frame(data));
    }

    /**
     * Returns the line without \r or \n, or null if the stream ends before a \n. Each byte becomes
     * one char, so only single-byte text is read as sent.
     */
    String readLine(HybiParser.WsDataInputStream inputStream) throws IOException {
        int next = inputStream.read();
        if (next == -1) return null;
        StringBuilder sb = new StringBuilder("");
        while (next != '\n' ) {
            if (next != '\r')
                sb.append((char) next);
            next = inputStream.read();
            if (next == -1) return null;
        }
        return sb.toString();
    }

    final String generateKey() {
        byte[] nonce = new byte[16];
        for (int i = 0; i < 16; i++) {
            nonce[i] = (byte) (Math.random() * 256);
        }
        // Base64.DEFAULT appends a newline, which trim removes; the 16 bytes encode to 24
        // characters.
        return Base64.encodeToString(nonce, Base64.DEFAULT).trim();
    }

    String computeAcceptKey(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // For the handshake check, the SHA-1 of the sent key plus the protocol's fixed GUID,
            // Base64-encoded, must match the value the server returns.
            md.update((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes());
            byte[] digest = md.digest();
            return Base64.encodeToString(digest, Base64.DEFAULT).trim();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    // 处理器方式
    void sendFrame(final byte[] frame) {
        // Posting instead of writing here lets send be called from any thread, including the main
        // thread.
        workerHandler.post(new SendFrameTask(this, frame));
    }

    public void onOpen() {
        handler.obtainMessage(ONOPEN).sendToTarget();
    }


    public void onMessage(String message) {
        handler.obtainMessage(ONMESSAGE,message).sendToTarget();
    }

    public void onMessage(byte[] data) {
        handler.obtainMessage(ONMESSAGE,data).sendToTarget();
    }

    public void onClose(int code, String reason) {
        handler.obtainMessage(ONCLOSE).sendToTarget();
        if(handlerThread!=null){
            // After the worker thread quits, later send or close posts are no longer run until
            // connect starts a new one.
            handlerThread.quitSafely();
            handlerThread = null;
        }
    }

    public void onError(Exception error) {
        handler.obtainMessage(ONERROR,error).sendToTarget();
    }

    final SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers, null);
        return context.getSocketFactory();
    }
}
