package com.cyrelio.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cyrelio.sdk.nfc.NfcReadClient;
import com.cyrelio.sdk.otg.OtgReadClient;
import com.cyrelio.sdk.serial.SerialReadClient;
import com.cyrelio.sdk.serial.update.UpdateArmHelper;
import com.cyrelio.sdk.union.BtReadClient;
import com.cyrelio.sdk.utils.AESSecurity;
import com.cyrelio.sdk.utils.Base64;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.CommonUtil;
import com.cyrelio.sdk.utils.IDCardUtils;
import com.cyrelio.sdk.utils.ImageBase64;
import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.websockets.WebSocketClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the transport and reader identity through the abstract methods; everything
 * else, including the socket session, timeout tasks and per-command result fields, lives here and
 * is shared by every call on the instance.
 */
public abstract class KaerReadClient {

    /**
     * Prefix bytes written ahead of the type byte in getCommandA_pre.
     */
    public final byte[] A_pre = {};

    protected Context context = null;

    /**
     * The concrete client, set by init or setInstance; instanceof checks on it pick timeouts,
     * retry limits, whether commands are wrapped in a headerB frame and whether progress is
     * reported.
     */
    private KaerReadClient readerClient;
    protected WebSocketClient androidClient;

    /**
     * Connection states; STATE is compared against Connected before results are sent and in
     * checkReadClientStatus.
     */
    public final int Disconnect = 0;
    public final int Connecting = 1;
    public final int Connected = 2;
    protected int STATE = Disconnect;
    /**
     * Created in init on readThread's looper; before init it is null, so any method that posts or
     * removes a timeout task would throw until init has run.
     */
    private Handler callbackHandler;
    HandlerThread readThread;

    /**
     * Last percentage passed to the callback; reset to 0 by prepareRead and only ever raised by
     * updateProgress.
     */
    private int progress;
    private OnDataReceivedListener dataListener;

    private String serverHost;
    /**
     * serverPort comes from parseServerUri and is -1 when the URI has no explicit port; initResult
     * is preset by init and overwritten by the login reply.
     */
    int serverPort, initResult;

    /**
     * sessionToken is stored from the login reply and sent as the from field of every SEND_MESSAGE
     * envelope.
     */
    protected String account, password, sessionToken;

    /**
     * is8016 makes a read start by asking the server for a SAMV before touching the device; flag
     * is raised while a server command relayed to the device is in flight; retError records a
     * retry requested during that time so it can run once the relay ends.
     */
    protected boolean is8016, flag, retError;
    /**
     * Busy marker raised for a whole read and around most blocking commands; while true,
     * checkReadClientStatus and several commands refuse with KT8000_READ_UNFINISHED.
     */
    public boolean readFlag;

    /**
     * hasParsedResult is set when the server delivers an already parsed card, which makes
     * notifyResult skip sending the result back; readTypeFlag makes a read begin with a search
     * step before select.
     */
    private boolean hasParsedResult, readTypeFlag;
    protected boolean needFingerPrint = true;
    /**
     * phase is 1 for search, 2 for select and 3 for the open or pre-read stage; receivedBytes
     * accumulates reply sizes for progress; the write results start at 0xffff until a command sets
     * them.
     */
    private int catchValue, phase,
            receivedBytes, writeSmscResult = 0xffff, writeImsiResult = 0xffff, powerOnResult;
    /**
     * number is the sequence byte written by getCommandA5A5 and is reseeded to 0..22 when a SAMV
     * is bound; value becomes 5 when the DN read at step 4 repeats the previous one and 10
     * otherwise.
     */
    protected int number, value;

    /**
     * Holds the result of the current read; returnData stores it, readIDCardWihoutNet presets it
     * to a timeout item, and handleDataWithCA replaces it from an offline reply.
     */
    public IDCardItem retIDCard = null;

    /**
     * Last successfully decoded card, kept after retIDCard is replaced by a later read.
     */
    protected IDCardItem lastIDCard = null;

    /**
     * Only one latch exists at a time; each launchLatch replaces it, so cancelLatch always
     * releases the most recent waiter.
     */
    private CountDownLatch latch;
    /**
     * Receives update status messages; set by both checkUpdate overloads.
     */
    Handler callerHandler;

    /**
     * stepLog collects the Base64 frame of each step keyed by step number until it is flushed to
     * the server; preReadLog keeps the log captured at step 4 so a retry can replay it instead of
     * reopening the card.
     */
    private JSONObject stepLog, preReadLog;

    /**
     * transNum increments on every request that carries it; stepIndex is the step whose device
     * reply is expected next.
     */
    private int transNum, stepIndex;
    protected int type;

    /**
     * Identifier of the SAMV bound for this read; 0 means none is bound, and notifyResult and
     * disconnectServer reset it to 0.
     */
    protected long samvID;

    /**
     * Both come from the RESP_GETSAMVSERVER reply and are cleared when RESP_READRESULT arrives, so
     * each read must request them again.
     */
    private String deviceToken, deviceMac;

    /**
     * Stamped when the open or pre-read stage begins and when a relayed device command is
     * accepted.
     */
    private long startTime;

    /**
     * Key handed to AESSecurity.encrypt for outgoing text when serverPort is 6891.
     */
    String aesKey = "YOUR_AES_KEY_16B";
    /**
     * Hex text of the first 16 bytes of the step-4 reply; sent with each read result and compared
     * on the next read to set value.
     */
    private String dnCode;

    /**
     * Counts failed attempts of the current read; reset by prepareRead, and any nonzero value
     * makes beginReadCard skip straight to the open or pre-read stage.
     */
    private int retryCount;

    /**
     * Platform default trust managers, installed on the WebSocket client before it connects.
     */
    private TrustManager[] trustManagers = defaultTrustManagers();
    static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Initialising the factory with a null KeyStore loads the system CA store; because a field
     * initializer calls this, a GeneralSecurityException here aborts construction of the client as
     * an IllegalStateException.
     */
    private static TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posted 2 seconds after a SAMV server is granted and removed when BINDSAMV arrives or the
     * read ends through returnData.
     */
    private Runnable seedTask = new SeedTask(this);

    /**
     * Random value from 0 to 99 set just before seedTask is posted.
     */
    protected int seed;

    /**
     * Only the length matters in the shown code: its 37 entries put the last step at 37 + 7 = 44,
     * and a stepIndex above that ends the step chain in handleDataWithCB.
     */
    public String[] nCmdArr = {"", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", ""};

    protected final byte[] cmd_correct = {};

    public final byte[] headerA = {};

    public final byte[] headerB = {};

    public final byte[] headerC = {};

    public final byte[] headerD = {};

    protected final byte[] DM = {};

    public final byte[] head_unicom = {0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55};

    // i2c写指令
    protected final byte[] cmd_i2c_writecrypt = {0x11, 0x00};

    // i2c读指令
    protected final byte[] cmd_i2c_readcrypt = {0x12, 0x00};

    /**
     * preReadCmd is sent to the server at step 4 and on a retry that replays the saved log;
     * searchStepCmd and selectStepCmd start phases 1 and 2.
     */
    private byte[] preReadCmd = {};

    private byte[] searchStepCmd = {};

    private byte[] selectStepCmd = {};

    /**
     * First device command of the open stage, sent at step 3 when no pre-read log is saved.
     */
    protected byte[] cmd_open = {};

    /**
     * A server-sent headerB command is forwarded to the device only when its second byte equals
     * ackCode1 or ackCode3.
     */
    private byte ackCode1 = (byte) 0x88, ackCode2 = (byte) 0x84, ackCode3 = (byte) 0x82;

    protected String keepParam;
    //唤醒设备
    protected final byte[] cmd_wakeup = {};

    //唤醒等待时间
    protected final int wakeup_time = 1000;

    /**
     * Offline full read; its reply with status 0x90 becomes a decoded IDCardItem in
     * handleDataWithCA.
     */
    protected byte[] cmd_read_with_fp = {0x30, 0x10};

    /**
     * Test variant of the read; a 0x90 reply yields a bare success item without card data.
     */
    protected byte[] cmd_read_with_fp_test = {0x30, '3'};

    // 0x05升级命令包
    protected byte[] cmd_update = {0x05, 0x01};

    // 读DN号
    protected byte[] cmd_read_dn = {0x06, 0x01};
    /**
     * DN read variant used by searchCardByDn; its reply fills the same dnResult as cmd_read_dn.
     */
    protected byte[] cmd_read_dn_8002 = {0x06, 0x05};

    /**
     * Unsolicited card data pushed by the device and handed to the data listener.
     */
    protected byte[] cmd_receive_card_data = {0x06, 0x06};

    // 读取体温卡数据
    protected byte[] cmd_read_cardtemp_data = {0x06, 0x07};


    /**
     * M1 read opcode; readM1Card appends section, block and the 6-byte key to make a 10-byte
     * command.
     */
    protected byte[] cmd_read_m1 = {0x06, 16};

    // 写M1卡
    protected byte[] cmd_write_m1 = {0x06, 17};

    protected byte[] cmd_read_chipnumber = {0x07,0x06};

    protected byte[] cmd_read_s1 = {0x07, 16};

    protected byte[] cmd_read_h1 = {0x07, 17};

    protected byte[] cmd_read_c1 = {0x07, 34};

    // 读ICCID包
    protected byte[] cmd_read_iccid = {8, 0x01};

    // 模块通电
    protected byte[] cmd_power_on = {8, 0x02};

    // 模块断电
    protected byte[] cmd_power_off = {8, 0x04};

    // APDU数据包
    protected byte[] cmd_apdu = {8, 0x10};

    // APDU大数据包
    protected byte[] cmd_apdu_large = {8, 0x11};

    //读取健康证卡号
    protected byte[] cmd_read_health_no = {0x08, 0x20};

    // 读IMSI包
    protected byte[] cmd_read_imsi = {8, 0x61};

    // 写IMSI包
    protected byte[] cmd_write_imsi = {8, 0x62};

    // 写SMSC包
    protected byte[] cmd_write_smsc = {8, 0x63};

    // 读SMSC包
    protected byte[] cmd_read_smsc = {8, 0x64};

    // 读取设备版本号
    protected byte[] cmd_read_dinfo = {9, 0x01};

    // 读取设备SN号
    protected byte[] cmd_read_sn = {9, 0x02};

    //关闭蓝牙
    protected byte[] cmd_close_ble = {9, 0x05};

    protected byte[] cmd_change_pin = {9, 0x06};

    // 设备休眠
    protected byte[] cmd_device_sleep = {9, 0x07};

    // 读取蓝牙固件版本
    protected byte[] cmd_read_btfw_version = {9, 0x09};

    protected byte[] cmd_fp_power = {9, 0x0A};

    // 读取设备序列号
    protected byte[] cmd_read_serial = {9, 0x0C};

    // 设备控制tick
    protected byte[] cmd_tick = {9, 0x0E};

    // 获取设备授权
    protected byte[] cmd_get_authority = {9, 0x0F};

    // 设备配置参数
    protected byte[] cmd_configuration_parameter = {9, 0x10};

    // 接收温度数据
    protected byte[] cmd_receive_temp_data = {9, 0x11};

    // 数据丢包
    protected byte[] cmd_lost_pack = {9, 0x12};

    // 接收二维码
    protected byte[] cmd_receive_qrcode_data = {9, 0x13};

    // 读纠错信息
    protected byte[] cmd_read_correct_data = {9, 0x14};

    // 接收温度和二维码数据
    protected byte[] cmd_receive_temp_and_qrcode_data = {9, 0x15};

    // 请求接收离线数据
    protected byte[] cmd_request_offline_data = {9, 0x16};

    // 接收体温和卡号
    protected byte[] cmd_receive_card_and_qrcode_data = {9, 0x17};

    // 清除离线数据
    protected byte[] cmd_clear_offline_data = {9, 0x18};

    // 更新MCU存储密钥
    protected byte[] cmd_sm4_update = {10, 0x05};

    // 读取安全模块存储敏感数据
    protected byte[] cmd_read_sm4data = {10, 0x10};

    // 重置SAM
    protected byte[] cmd_reset_sam = {0x10, (byte) 0xFF};

    // 获取SAM状态
    protected byte[] cmd_get_sam_status = {0x11, (byte) 0xFF};

    // 获取SAM ID
    protected byte[] cmd_get_sam_id = {0x12, (byte) 0xFF};

    /**
     * Same two bytes as cmd_get_sam_id.
     */
    protected byte[] cmd_read_samno = {0x12, (byte) 0xFF};

    SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.CHINA);

    /**
     * Returns fixed SDK version values; static, so it needs no instance or connection.
     */
    public static VersionInfo getVersionInfo() {
        VersionInfo version = new VersionInfo();
        version.setVersionName("5.8.9");
        version.setVersionCode(56);
        version.setVersionDetail("android_5.8.9_202005071641");
        return version;
    }

    /**
     * Switches LogUtils debug output, which is static and so affects every client.
     */
    public void enableLog(boolean isEnable) {
        LogUtils.setDebug(isEnable);
    }

    protected OnClientCallback clientCallback;

    public boolean isNeedFingerPrint() {
        return needFingerPrint;
    }

    public void setNeedFingerPrint(boolean needFingerPrint) {
        this.needFingerPrint = needFingerPrint;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        this.dataListener = listener;
    }

    public void setCatchValue(int catchValue) {
        this.catchValue = catchValue;
    }

    /**
     * Returns the timeout handler, which is null until init has run.
     */
    public Handler getHanlder() {
        return callbackHandler;
    }

    protected int getIndex() {
        return stepIndex;
    }


    public int getConnect() {
        return STATE;
    }


    public void setClientCallback(OnClientCallback clientCallback) {
        this.clientCallback = clientCallback;
    }

    /**
     * Posted 3 seconds after each wrapped command and each accepted step, and removed on the next
     * device reply or by returnData.
     */
    private Runnable commandTimeoutTask = new CommandTimeoutTask(this);

    /**
     * Created per select step for readers other than NFC when no search step preceded; cleared
     * once select replies.
     */
    Runnable searchTimeoutTask;

    /**
     * Single exit of every read path: cancels all pending timeout tasks so none fires after the
     * result, stores the item and releases the waiting caller.
     */
    protected void returnData(IDCardItem item) {
        LogUtils.i("return Data");
        if (searchTimeoutTask != null) {
            callbackHandler.removeCallbacks(searchTimeoutTask);
        }
        if (commandTimeoutTask != null) {
            callbackHandler.removeCallbacks(commandTimeoutTask);
        }
        if (seedTask != null) {
            callbackHandler.removeCallbacks(seedTask);
        }
        retIDCard = item;
        cancelLatch();
    }

    /**
     * Runs after a read finishes: when a SAMV is bound it unbinds it (reporting retIDCard's code),
     * and unless the server already sent a parsed card it sends the decoded card and waits up to 5
     * seconds for RESP_READRESULT, which adds the signature fields to retIDCard.
     */
    protected void notifyResult(IDCardItem item) {
        readFlag = false;
        if (STATE == Connected) {
            if (samvID != 0) {
                LogUtils.i("notifyResult ");
                // Copied because samvID is cleared before the sends, yet both the unbind and the
                // result message need the bound id.
                long boundSamvID = samvID;
                samvID = 0;
                sendUnbindSamv(boundSamvID);
                if (!hasParsedResult) {
                    clientSendReadResult(item, boundSamvID);
                    launchLatch(5);
                }
            } else if (samvID == 0) {
                LogUtils.i("notifyResult samvID client= 0 ");
            }
        } else {
            LogUtils.i("notifyResult STATE Disconnected ");
        }
    }

    /**
     * Variant for results carrying a signature and content; it neither checks nor clears samvID
     * and sends no unbind, and sendKtReadResult reads samvID itself.
     */
    protected void notifyResult(IDCardItem item, String encryptSign, String contentInfo) {
        if (STATE == Connected) {
            LogUtils.i("notifyKTIDCardResult ");
            sendKtReadResult(item, encryptSign, contentInfo);
            launchLatch(5);
        } else {
            LogUtils.w("notifyKTIDCardResult STATE Disconnected ");
        }
    }

    /**
     * Clearing samvID first keeps a later notifyResult from trying to unbind on a closed session.
     */
    public void disconnectServer() {
        samvID = 0;
        if (androidClient != null) {
            androidClient.close();
            androidClient = null;
        }
    }


    /**
     * 解析URI中的主机和端口
     *
     * @param uriString
     */
    private void parseServerUri(String uriString) {
        try {
            URI uri = URI.create(uriString);
            serverHost = uri.getHost();
            serverPort = uri.getPort();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }


    protected void setInstance(KaerReadClient instance) {
        this.readerClient = instance;
    }

    /**
     * Returns KT8000_ParamError without side effects when any argument is empty; otherwise it
     * starts a HandlerThread for timeout tasks, connects on a new thread and blocks up to 10
     * seconds, returning initResult, which keeps KT8000_ConnectServerError if no login reply
     * released the latch.
     */
    protected int init(KaerReadClient instance, Context context, String serverUri, String account, String password) {
        if (TextUtils.isEmpty(serverUri) || TextUtils.isEmpty(account)
                || TextUtils.isEmpty(password)) {
            return CardCode.KT8000_ParamError;
        }

        readThread = new HandlerThread("read_card");
        readThread.start();
        // All timeout tasks run on this thread's looper, apart from the calling thread that blocks
        // in launchLatch.
        callbackHandler = new ClientHandler(this, readThread.getLooper());

        this.readerClient = instance;
        this.context = context;
        this.account = account;
        this.password = password;
        parseServerUri(serverUri);
        new Thread(new ClientRunnable(this, serverUri)).start();
        initResult = CardCode.KT8000_ConnectServerError;
        launchLatch(10);
        LogUtils.i(initResult + "");
        return initResult;
    }


    /**
     * The trust managers are installed before connect() so they are in place for the TLS
     * handshake.
     */
    void connectWebSocket(String uriString) {
        androidClient = new WebSocketClient(URI.create(uriString), callbackHandler, null);
        androidClient.setTrustManagers(trustManagers);
        androidClient.connect();
        LogUtils.i("clientSocket.connect()");
    }

    /**
     * A fresh single-count latch is made per wait; the await result is ignored, so callers tell a
     * timeout from a reply only by whether their result field still holds its preset timeout
     * value, and an interrupt simply ends the wait early.
     */
    protected void launchLatch(int timeout, TimeUnit unit) {
        latch = new CountDownLatch(1);
        try {
            LogUtils.i("launchLatch start " + timeout);
            latch.await(timeout, unit);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected void launchLatch(int timeout) {
        launchLatch(timeout, TimeUnit.SECONDS);
    }

    protected void launchLatch() {
        launchLatch(10);
    }

    /**
     * Safe before any wait has started; counting down an already released latch has no effect.
     */
    public void cancelLatch() {
        try {
            if (latch != null) {
                latch.countDown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passed to UpdateArmHelper by checkUpdate to receive update progress.
     */
    private Handler updateHandler = new UpgradeHandler(this);

    /**
     * Returns 0 when connected and idle, KT8000_ConnectServerError when not connected, and
     * KT8000_READ_UNFINISHED while a read is running.
     */
    protected int checkReadClientStatus() {
        if (STATE != Connected) {
            return CardCode.KT8000_ConnectServerError;
        }
        if (readFlag) {
            return CardCode.KT8000_READ_UNFINISHED;
        }
        return 0;
    }

    /**
     * Progress only moves forward and never past 100, and NFC readers report none; the callback
     * fires once per point, so going from 40 to 43 calls it with 41, 42 and 43, while a request
     * for 101 is ignored entirely.
     */
    private synchronized void updateProgress(int percent) {
        if (readerClient != null && readerClient instanceof NfcReadClient) {
            return;
        }
        if (progress >= percent || percent > 100) {
            return;
        }
        int cnt = progress;
        for (int i = cnt; i < percent; i++) {
            if (clientCallback != null) {
                clientCallback.updateProgress(++cnt);
            }
        }
        progress = percent;
    }

    private void reportProgress(int progress) {
        updateProgress(progress);
    }

    protected void readBegin() {
        prepareRead();
        beginReadCard();
    }

    /**
     * Clears retry state and the saved pre-read log so the first attempt goes through SAMV binding
     * or the search and select steps.
     */
    private void prepareRead() {
        if (clientCallback != null) {
            clientCallback.preExcute(System.currentTimeMillis());
        }
        progress = 0;
        readFlag = true;
        retryCount = 0;
        preReadLog = null;
    }

    /**
     * Error codes end the read at once, and a zero code with a null result is ignored; otherwise
     * byte 2 is the status, with 0x90 giving a decoded card, and any other status retries up to 3
     * times (2 for Bluetooth), so the fourth failure on a non-Bluetooth reader ends the read with
     * that status as the code.
     */
    public void readResult(int errorCode, byte[] result) {
        if (readerClient instanceof NfcReadClient) {
            ((NfcReadClient) readerClient).removeCallbacks();
        }
        if (errorCode != 0) {
            LogUtils.i("readResult code:" + errorCode);
            returnData(new IDCardItem(errorCode));
            return;
        }
        if (result == null) {
            return;
        }
        if (result[2] == (byte) 0x90) {
            IDCardItem item = new IDCardItem(result);
            if (progress != 100) {
                updateProgress(100);
            }
            LogUtils.i("");
            lastIDCard = item;
            returnData(item);
        } else {
            LogUtils.w(ByteUtils.formatData(result));
            int maxRetryCount = 3;
            if (readerClient instanceof BtReadClient) {
                maxRetryCount = 2;
            }
            if (retryCount < maxRetryCount) {
                retryCount++;
                // While a relayed server command is still in flight the retry is only recorded;
                // handleDataWithCB or a PREREAD message starts it once the relay ends.
                if (!flag) {
                    beginReadCard();
                } else {
                    retError = true;
                }
            } else {
                returnData(new IDCardItem(result[2]));
            }
        }
    }

    /**
     * True makes reads start with a search step and disables the select timeout.
     */
    protected void setReadTypeFlag(boolean flag) {
        readTypeFlag = flag;
    }

    private byte[] lastData;

    private void clearLastData() {
        lastData = null;
    }

    /**
     * Resets per-attempt state and picks the entry point: on the first attempt an 8016 reader asks
     * the server for a SAMV first, while other readers search or select on the device and request
     * the SAMV after the select reply; any retry goes straight to the open or pre-read stage.
     */
    private void beginReadCard() {
        LogUtils.i("begin read card");
        retError = false;
        flag = false;
        hasParsedResult = false;
        clearLastData();
        receivedBytes = 0;
        if (retryCount == 0) {
            if (is8016) {
                sendGetSamvServer();
            } else if (readTypeFlag) {
                sendSearchStep();
            } else {
                sendSelectStep();
            }
        } else {
            sendOpenOrPreRead();
        }
    }

    /**
     * The device reply lands in the phase 1 branch of handleDataWithCB, which moves on to select.
     */
    private void sendSearchStep() {
        phase = 1;
        stepIndex = 1;
        sendCommand(searchStepCmd);
    }

    /**
     * When no search step preceded and the reader is not NFC, a search timeout is armed, 1500 ms
     * by default or 2500 ms for OTG and serial readers, and cancelled when select replies.
     */
    private void sendSelectStep() {
        phase = 2;
        stepIndex = 2;
        if (!(readerClient instanceof NfcReadClient) && !readTypeFlag) {
            searchTimeoutTask = new SearchTimeoutTask(this);
            long time = 1500;
            if (readerClient instanceof OtgReadClient || readerClient instanceof SerialReadClient) {
                time = 2500;
            }
            callbackHandler.postDelayed(searchTimeoutTask, time);
        }

        sendCommand(selectStepCmd);
    }

    /**
     * Starts a fresh step log; without a saved pre-read log it sends cmd_open to the device as
     * step 3, otherwise it replays the log to the server and sends preReadCmd there as step 5,
     * skipping the device open.
     */
    private void sendOpenOrPreRead() {
        phase = 3;
        stepLog = new JSONObject();
        startTime = System.currentTimeMillis();
        if (preReadLog == null) {
            stepIndex = 3;
            sendCommand(cmd_open);
        } else {
            stepIndex = 5;
            clientPreRead(preReadLog);
            sendMsg(preReadCmd);
        }
    }

    /**
     * NFC and Bluetooth readers get the body unframed with no command timeout; others get a
     * headerB frame and a 3-second timeout, removed first so that only one is ever pending.
     */
    private void sendCommand(byte[] data) {
        if ((readerClient instanceof NfcReadClient)
                || (readerClient instanceof BtReadClient)) {
            doInBackground(data);
        } else {
            callbackHandler.removeCallbacks(commandTimeoutTask);
            callbackHandler.postDelayed(commandTimeoutTask, 3000);
            doInBackground(getCommandB(data));
        }
    }

    /**
     * Sends raw bytes to the device; replies come back asynchronously through handleData,
     * handleDataWithCB or handleDataWithCA.
     */
    protected abstract void doInBackground(byte[] data);

    /**
     * Every blocking command calls this first and passes on any nonzero value as its result.
     */
    protected abstract int checkConAvailable();

    protected abstract String getReaderName();

    protected abstract String getReaderMac();

    /**
     * The reader type, MAC, hardware version and software version are all reported in the login
     * message.
     */
    protected abstract int getReaderType();

    protected abstract String getReaderVersion();

    protected abstract String getSoftVersion();

    /**
     * Scales received bytes against 2115, so 423 bytes gives 100 * 423 / 2115 = 20 percent.
     */
    private synchronized void reportResultProgress(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        receivedBytes += bytes.length;
        reportProgress(100 * receivedBytes / 2115);
    }

    /**
     * 将发往设备的数据包装
     *
     * @param body
     * @return
     */
    protected synchronized byte[] getCommandB(byte[] body) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // 数据头
        stream.write(headerB, 0, headerB.length);
        // 长度
        byte[] len = getBytes(body.length + 1);
        stream.write(len, 0, len.length);
        // 数据
        stream.write(body, 0, body.length);
        // 异或校验码
        byte[] tmp = stream.toByteArray();
        byte code = 0;
        for (int i = 5; i < tmp.length; i++) {
            code ^= tmp[i];
        }
        stream.write(code);
        return stream.toByteArray();
    }

    /**
     * Same layout as getCommandA_pre with type byte 0x69; every blocking device command is framed
     * this way.
     */
    protected synchronized byte[] getCommandA(byte[] body) {
        return getCommandA_pre(body, (byte) 0x69);
    }

    /**
     * Layout is A_pre, the type byte, a two-byte big-endian length of body plus one, the body,
     * then an XOR of every byte from index 5 on.
     */
    protected synchronized byte[] getCommandA_pre(byte[] body, byte type_id) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // 数据头
        stream.write(A_pre, 0, A_pre.length);
        // 数据头
        stream.write(type_id);
        // 长度
        byte[] len = getBytes(body.length + 1);
        stream.write(len, 0, len.length);
        // 数据
        stream.write(body, 0, body.length);
        // 异或校验码
        byte[] tmp = stream.toByteArray();
        byte code = 0;
        for (int i = 5; i < tmp.length; i++) {
            code ^= tmp[i];
        }
        stream.write(code);
        return stream.toByteArray();
    }

    /**
     * The length field counts the whole frame: two A5 bytes, sequence, upcount, two length bytes
     * and the checksum make 7, so a 3-byte body gives length 10 and a 10-byte frame; a null body
     * is sent as none.
     */
    protected synchronized byte[] getCommandA5A5(byte upcount, byte[] body) {
        int bodyLen = 0;
        if (body != null) {
            bodyLen = body.length;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // 数据头
        stream.write((byte) 0xA5);
        stream.write((byte) 0xA5);

        // The sequence byte keeps only the low 8 bits of number, so it wraps from FF to 00 while
        // the field keeps counting.
        stream.write((byte) number++);
        // 数据头
        stream.write(upcount);
        // 长度
        byte[] len = getBytes(bodyLen + 7);
        stream.write(len, 0, len.length);
        // 数据
        if (bodyLen > 0) {
            stream.write(body, 0, body.length);
        }
        // 异或校验码
        byte code = 0;
        byte[] tmp = stream.toByteArray();
        // Unlike the A and B frames, this checksum starts right after the two A5 bytes, so it
        // covers sequence, upcount, length and body.
        for (int i = 2; i < tmp.length; i++) {
            code ^= tmp[i];
        }
        stream.write(code);
        return stream.toByteArray();
    }

    /**
     * Big-endian low 16 bits, so 300 becomes 01 2C and anything above 65535 loses its high bits.
     */
    protected byte[] getBytes(int data) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((data >> 8) & 0xff);
        bytes[1] = (byte) (data & 0xff);
        return bytes;
    }

    /**
     * Path for device replies in the server-driven read: counts the bytes for progress and
     * forwards the reply to the server; a null reply is logged and dropped.
     */
    protected synchronized void onPostExecute(byte[] bytes) {
        if (bytes == null) {
            LogUtils.w("");
            return;
        }
        reportResultProgress(bytes);
        sendMsg(bytes);
    }

    /**
     * Base64-wraps raw bytes and sends them to the server inside a SEND_MESSAGE envelope.
     */
    protected synchronized void sendMsg(byte[] data) {
        String msgData = Base64.encodeBytes(data);
        sendReadData(msgData);
    }

    private void sendJson(JSONObject object) {
        sendEncryptedText(object.toString());
    }

    /**
     * Text is AES-encrypted only when the server port is 6891; when there is no client or the
     * socket is not open the message is dropped with a log line, and send failures are logged
     * rather than thrown.
     */
    private void sendEncryptedText(String data) {
        try {
            if (androidClient != null) {
                if (serverPort == 6891 && data != null) {
                    data = AESSecurity.encrypt(data, aesKey);
                }
                LogUtils.i("send data ");
                if (androidClient.isOpen()) {
                    androidClient.send(data);
                } else {
                    LogUtils.w("clientSendMsg androidClient.isOpen() false ");
                }
            } else {
                LogUtils.w("androidClient==null");
            }
        } catch (Exception e) {
            LogUtils.e("clientSendMsg " + e.getMessage());
        }
    }

    /**
     * Each login consumes a transNum; the control object carries parse mode 3 and the value set by
     * setCatchValue.
     */
    void sendLogin(String userName, String userPassword) {
        JSONObject object = new JSONObject();
        try {
            object.put("cmd", "SEND_LOGIN");
            object.put("transNum", transNum++);
            object.put("role", "client");
            object.put("name", userName);
            object.put("", userPassword);
            object.put("readerType", getReaderType());
            object.put("readerMac", getReaderMac());
            object.put("readerVersion", getReaderVersion());
            object.put("softwareVersion", getSoftVersion());
            JSONObject control = new JSONObject();
            control.put("parse", 3);
            control.put("catch", catchValue);
            object.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(object);
    }

    /**
     * Answers a server PING; it carries no transNum.
     */
    private void sendPong() {
        JSONObject object = new JSONObject();
        try {
            object.put("cmd", "PONG");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(object);
    }

    /**
     * keepParam is attached once and then cleared, so it applies only to the next SAMV request.
     */
    private void sendGetSamvServer() {
        JSONObject object = new JSONObject();
        try {
            object.put("cmd", "SEND_GETSAMVSERVER");
            object.put("transNum", transNum++);
            if (!TextUtils.isEmpty(keepParam)) {
                JSONObject keepJson = new JSONObject();
                keepJson.put("serialNumber", keepParam);
                keepJson.put("keepParam", keepParam);
                object.put("cloudReadCert", keepJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(object);
        keepParam = null;
    }

    /**
     * A retCode of 1 is reported as result 0x90 with the card fields and reader id, and dnCode is
     * replaced by an empty string if no DN was read; any other code is sent alone as the result.
     */
    protected void clientSendReadResult(IDCardItem item, long samvID) {
        JSONObject object = new JSONObject();
        try {
            object.put("cmd", "SEND_READRESULT");
            object.put("transNum", transNum++);
            object.put("deviceToken", deviceToken);
            object.put("deviceMac", deviceMac);
            object.put("", samvID);

            LogUtils.i("clientSendReadResult retCode " + item.retCode);
            if (item.retCode == 1) {
                object.put("result", 0x90);
                if (dnCode == null) {
                    dnCode = "";
                }
                object.put("", dnCode);
                object.put("readerId", getReaderName());
                // This branch sends the full field set with the photo as Base64, the other the
                // shorter card-name set.
                if ("".equals(account)) {
                    object.put("address", item.certAddress);
                    object.put("birthday", item.bornDay);
                    object.put("effectDate", item.effDate);
                    object.put("englishName", item.englishName);
                    object.put("expireDate", item.expDate);
                    object.put("gender", item.gender);
                    object.put("genderCode", item.genderCode);
                    object.put("idNum", item.certNumber);
                    object.put("idType", item.idCardType);
                    object.put("issueOrg", item.certOrg);
                    object.put("name", item.partyName);
                    object.put("nation", item.nation);
                    object.put("nationCode", item.nationCode);
                    object.put("passNum", item.passNumber);
                    object.put("signCount", item.numberOfIssues);
                    object.put("imageBase64", ImageBase64
                            .replaceBlank(ImageBase64.bitmapToBase64(item.picBitmap)));
                } else {
                    object.put("cardName", item.partyName);
                    object.put("cardNum", item.certNumber);
                    object.put("cardAddress", item.certAddress);
                    object.put("", item.gender);
                    object.put("period", item.effDate + "-"
                            + item.expDate.trim());
                    object.put("authority", item.certOrg);
                    object.put("birth", item.bornDay);
                    object.put("ethnicity", item.nation);
                    if ("".equals(account)) {
                        object.put("imageBase64", ImageBase64
                                .replaceBlank(ImageBase64.bitmapToBase64(item.picBitmap)));
                    }
                }
            } else {
                object.put("result", item.retCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(object);
    }

    /**
     * 给服务端发送读卡数据
     *
     * @param item
     */
    private void sendKtReadResult(IDCardItem item, String encryptSign, String contentInfo) {
        JSONObject object = new JSONObject();
        try {
            object.put("cmd", "SEND_READRESULT");
            object.put("transNum", transNum++);
            object.put("deviceToken", deviceToken);
            object.put("deviceMac", deviceMac);
            object.put("", samvID);

            LogUtils.i("clientSendReadResult retCode " + item.retCode);
            if (item.retCode == 1) {
                object.put("result", 0x90);
                if (dnCode == null) {
                    dnCode = "";
                }
                object.put("", dnCode);
                object.put("readerId", getReaderName());

                object.put("cardName", item.partyName);
                object.put("cardNum", item.certNumber);
                object.put("cardAddress", item.certAddress);
                object.put("", item.gender);
                object.put("period", item.effDate + "-"
                        + item.expDate.trim());
                object.put("authority", item.certOrg);
                object.put("birth", item.bornDay);
                object.put("ethnicity", item.nation);
                object.put("encryptSign", encryptSign);
                object.put("contentInfo", contentInfo);
                object.put("pictureInfo", Base64.encodeBytes(item.picData));
                object.put("passNum", item.passNumber);
                object.put("signCount", item.numberOfIssues);
                if (!TextUtils.isEmpty(keepParam)) {
                    JSONObject keepJson = new JSONObject();
                    keepJson.put("serialNumber", keepParam);
                    keepJson.put("keepParam", keepParam);
                    object.put("cloudReadCert", keepJson);
                }
            } else {
                object.put("result", item.retCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(object);
        keepParam = null;
    }

    /**
     * Envelope shared by every relayed message; it carries deviceToken and sessionToken.
     */
    private JSONObject newMessageObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("cmd", "SEND_MESSAGE");
        object.put("", deviceToken);
        object.put("from", sessionToken);
        return object;
    }

    /**
     * The reply comes back as a SEND_MESSAGE of type BINDSAMV and, on success, moves the read to
     * the open or pre-read stage.
     */
    private void sendBindSamv(String samCode) {
        try {
            JSONObject object = newMessageObject();

            JSONObject msg = new JSONObject();
            msg.put("type", "BINDSAMV");
            msg.put("userName", account);
            object.put("msg", msg);
            sendJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When a read result exists it is reported, with retCode 1 mapped to 0x90.
     */
    private void sendUnbindSamv(long samv_id) {
        try {
            JSONObject object = newMessageObject();

            JSONObject msg = new JSONObject();
            msg.put("type", "UNBINDSAMV");
            msg.put("", samv_id);
            if (retIDCard != null) {
                int result = retIDCard.retCode;
                msg.put("readResult", result == 1 ? 0x90
                        : result);
            }
            object.put("msg", msg);
            sendJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds the type and current samvID to the caller's object before wrapping it, so the passed
     * log itself gains those keys.
     */
    protected void clientPreRead(JSONObject data) {
        try {
            JSONObject object = newMessageObject();
            data.put("type", "PREREAD");
            data.put("", samvID);
            object.put("msg", data);
            sendJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The current samvID travels with every data frame so the server can route it to the bound
     * SAMV.
     */
    private void sendReadData(String data) {
        try {
            JSONObject object = newMessageObject();

            JSONObject msg = new JSONObject();
            msg.put("type", "");
            msg.put("", samvID);
            msg.put("data", data);
            object.put("msg", msg);
            sendJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Dispatches on cmd; a JSON error is logged and the message dropped, so a malformed message
     * never releases a waiting latch.
     */
    void handleServerMessage(String message) throws IOException {
        try {
            JSONObject json = new JSONObject(message);
            String cmd = json.getString("cmd");
            if ("PING".equals(cmd)) {
                sendPong();

            } else if ("RESP_LOGIN".equals(cmd)) {
                // The result code defaults to KT8000_LoginCMSError when absent, and releasing the
                // latch lets init return it.
                sessionToken = CommonUtil.GetJsonStringValue(json,
                        "sessionToken");
                initResult = CommonUtil.GetJsonIntValue(json, "resultCode",
                        CardCode.KT8000_LoginCMSError);
                cancelLatch();

            } else if ("RESP_GETSAMVSERVER".equals(cmd)) {
                deviceToken = CommonUtil.GetJsonStringValue(json, "deviceToken");
                deviceMac = CommonUtil.GetJsonStringValue(json, "deviceMac");
                // With a token the seed task is armed and the SAMV bound; without one the read
                // ends with the server's code, defaulting to KT8000_ClaimRemoteSAMVError.
                if (!TextUtils.isEmpty(deviceToken)) {
                    seed = (int) (Math.random() * 100);
                    callbackHandler.removeCallbacks(seedTask);
                    callbackHandler.postDelayed(seedTask, 2000);
                    sendBindSamv(sessionToken);
                } else {
                    LogUtils.i("GetSamvServerError ");
                    returnData(new IDCardItem(CommonUtil.GetJsonIntValue(json, "resultCode",
                            CardCode.KT8000_ClaimRemoteSAMVError)));
                }

            } else if ("RESP_READRESULT".equals(cmd)) {
                LogUtils.i("RESP_READRESULT");
                deviceToken = null;
                deviceMac = null;
                // Only a successful card is enriched, either from a parsed block or from the
                // individual signature fields; the latch is released either way so notifyResult
                // stops waiting.
                if (retIDCard != null
                        && retIDCard.retCode == 1) {
                    String data = CommonUtil.GetJsonStringValue(json, "data");
                    if (json.has("parsed")) {
                        LogUtils.i("resp_readresult hasParsed");
                        parseParsedResult(retIDCard, json, data);
                    } else {
                        String uuid = CommonUtil.GetJsonStringValue(json, "uuid");
                        String nfcSignature = CommonUtil.GetJsonStringValue(json, "nfcSignature");
                        String timeTag = CommonUtil.GetJsonStringValue(json, "timeTag");
                        String timestamp = CommonUtil.GetJsonStringValue(json, "timestamp");
                        String procId = CommonUtil.GetJsonStringValue(json, "procId");
                        String contentSign = CommonUtil.GetJsonStringValue(json, "contentSign");
                        String photoSign = CommonUtil.GetJsonStringValue(json, "photoSign");
                        String contentSignFields = CommonUtil.GetJsonStringValue(json, "contentSignFields");
                        String photoSignFields = CommonUtil.GetJsonStringValue(json, "photoSignFields");
                        retIDCard.dn = dnCode;
                        retIDCard.uuid = uuid;
                        retIDCard.nfcSignature = nfcSignature;
                        retIDCard.timeTag = timeTag;
                        retIDCard.timestamp = timestamp;
                        retIDCard.procId = procId;
                        retIDCard.contentSign = contentSign;
                        retIDCard.photoSign = photoSign;
                        retIDCard.contentSignFields = contentSignFields;
                        retIDCard.photoSignFields = photoSignFields;
                    }
                }
                LogUtils.i("resp_readresult");
                cancelLatch();

            } else if ("RESP_MESSAGE".equals(cmd)) {
                // 无需处理
            } else if ("SEND_MESSAGE".equals(cmd)) {
                JSONObject msg = json.getJSONObject("msg");
                String type = CommonUtil.GetJsonStringValue(msg, "type");
                if ("BINDSAMV".equals(type)) {
                    callbackHandler.removeCallbacks(seedTask);
                    // A zero id means the binding failed and the read ends with the server's code,
                    // defaulting to 105; otherwise the A5A5 sequence is reseeded and the read
                    // enters the open or pre-read stage.
                    samvID = CommonUtil.GetJsonLongValue(msg, "",
                            0L);
                    if (samvID != 0) {
                        number = (int) (Math.random() * 23);
                        sendOpenOrPreRead();
                    } else {
                        LogUtils.i("BindSamv error");
                        returnData(new IDCardItem(CommonUtil.GetJsonIntValue(json, "resultCode",
                                105)));
                    }

                } else if ("UNBINDSAMV".equals(type)) {
                    LogUtils.i("resp_unbind");
                    samvID = 0;

                } else if ("".equals(type)) {
                    String data = CommonUtil.GetJsonStringValue(msg, "data");
                    // A parsed card ends the read directly and marks hasParsedResult so
                    // notifyResult will not send the result back; otherwise the Base64 data is a
                    // frame for handleCommandResponse.
                    if (msg.has("parsed")) {
                        hasParsedResult = true;
                        IDCardItem item = new IDCardItem(1);
                        parseParsedResult(item, msg, data);
                        if (progress != 100) {
                            updateProgress(100);
                        }
                        LogUtils.i("");
                        lastIDCard = item;
                        if (readerClient instanceof NfcReadClient) {
                            ((NfcReadClient) readerClient).removeCallbacks();
                        }
                        returnData(item);
                    } else if (!TextUtils.isEmpty(data)) {
                        handleCommandResponse(Base64.decode(data));
                    }

                } else if ("PREREAD".equals(type)) {
                    // The server acknowledged a pre-read; a retry recorded while a relay was in
                    // flight starts now.
                    if (!flag && retError) {
                        beginReadCard();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the parsed fields onto the item, then, if raw data is present, decodes a frame whose
     * bytes 5 and 6 give the body length (05 00 means 1280 bytes from index 7) and fills the item
     * from the body when the header is headerA and the status byte is 0x90; any exception is
     * logged and leaves the fields set so far.
     */
    private void parseParsedResult(IDCardItem item, JSONObject msg, String data) {
        try {
            JSONObject card = msg.getJSONObject("parsed");
            item.partyName = CommonUtil.GetJsonStringValue(card, "name");
            item.certNumber = CommonUtil.GetJsonStringValue(card, "cardNum");
            item.certAddress = CommonUtil.GetJsonStringValue(card, "address");

            item.certOrg = CommonUtil.GetJsonStringValue(card, "authority");
            item.idCardType = CommonUtil.GetJsonStringValue(card, "cardType");
            item.nationCode = CommonUtil.GetJsonStringValue(card, "nationCode");
            item.nation = CommonUtil.GetJsonStringValue(card, "nation");
            item.genderCode = CommonUtil.GetJsonStringValue(card,
                    "");
            item.gender = CommonUtil.GetJsonStringValue(card, "");
            item.bornDay = CommonUtil.GetJsonStringValue(card, "birthday");
            item.effDate = CommonUtil.GetJsonStringValue(card, "effectDate");
            item.expDate = CommonUtil.GetJsonStringValue(card, "expireDate");
            item.timestamp = CommonUtil.GetJsonStringValue(card, "timestamp");
            item.readUUID = CommonUtil.GetJsonStringValue(card, "readUUID");
            item.uuid = CommonUtil.GetJsonStringValue(card, "uuid");
            item.procId = CommonUtil.GetJsonStringValue(card, "procId");
            item.contentSign = CommonUtil.GetJsonStringValue(card, "contentSign");
            item.photoSign = CommonUtil.GetJsonStringValue(card, "photoSign");
            item.contentSignFields = CommonUtil.GetJsonStringValue(card, "contentSignFields");
            item.photoSignFields = CommonUtil.GetJsonStringValue(card, "photoSignFields");
            item.nfcSignature = CommonUtil.GetJsonStringValue(card, "nfcSignature");
            item.timeTag = CommonUtil.GetJsonStringValue(card, "timeTag");
            String imageBase64 = CommonUtil.GetJsonStringValue(card, "imageBase64");
            if (!TextUtils.isEmpty(imageBase64)) {
                item.picBitmap = ImageBase64.base64ToBitmap(imageBase64);
                item.picBase64 = imageBase64;
            }
            item.passNumber = CommonUtil.GetJsonStringValue(card, "passNum");
            item.englishName = CommonUtil.GetJsonStringValue(card, "englishName");
            item.numberOfIssues = CommonUtil.GetJsonStringValue(card, "signCount");
            item.collectKey = CommonUtil.GetJsonStringValue(card, "");
            item.deviceId = CommonUtil.GetJsonStringValue(card, "Device_id");

            item.factoryId = CommonUtil.GetJsonStringValue(card, "factory_id");

            item.Device_status = "";
            item.dn = CommonUtil.GetJsonStringValue(card, "");
            item.serialNumber = CommonUtil.GetJsonStringValue(card, "serialNumber");
            LogUtils.i("item.dn :" + item.dn);
            LogUtils.i("" + dnCode);

            if (!TextUtils.isEmpty(data)) {
                byte[] frame = Base64
                        .decode(data);
                byte[] head = Arrays.copyOf(frame, 7);
                byte[] content = Arrays.copyOfRange(frame, 7, 7 + (head[5] & 0xff)
                        * 256 + (head[6] & 0xff));
                if (Arrays.equals(Arrays.copyOf(head, 5), headerA)
                        && content[2] == (byte) 0x90) {
                    IDCardUtils.getIDCardData(item, content);
                }
            }
        } catch (Exception e) {
            LogUtils.e("analyseData Exception " + e.getMessage());
        }
    }


    /**
     * Splits the frame into a 7-byte head and a body sized by bytes 5 and 6, and ignores a body
     * identical to the previous one; headerA carries the final read result, while headerB carries
     * a device command whose trailing checksum is dropped before forwarding.
     */
    private synchronized void handleCommandResponse(byte[] response) {
        byte[] head = Arrays.copyOf(response, 7);
        byte[] body = Arrays.copyOfRange(response, 7, 7 + (head[5] & 0xff) * 256 + (head[6] & 0xff));

        LogUtils.i(ByteUtils.formatData(body));
        if (Arrays.equals(lastData, body)) {
            return;
        }
        lastData = body;
        byte[] header = Arrays.copyOfRange(response, 0, 5);
        if (Arrays.equals(header, headerA)) {
            readResult(0, body);
        } else if (Arrays.equals(header, headerB)) {
            byte[] command = new byte[body.length - 1];
            System.arraycopy(body, 0, command, 0, command.length);
            try {
                // Only one relayed command is accepted at a time, and only when its ack byte
                // matches; flag is cleared when handleDataWithCB finishes the chain.
                if (!flag) {
                    byte ackcode = command[1];
                    if (ackCode1 == ackcode || ackCode3 == ackcode) {
                        startTime = System.currentTimeMillis();
                        flag = true;
                        sendCommand(command);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only headerB frames are handled: the frame is rebuilt from head and body and the body's
     * trailing checksum byte is dropped; anything else returns 0 untouched.
     */
    public synchronized int handleData(byte[] head, byte[] body) {
        // 获取一条命令结果数据
        byte[] temp = new byte[5];
        System.arraycopy(head, 0, temp, 0, temp.length);
        if (Arrays.equals(headerB, temp)) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(head, 0, head.length);
            stream.write(body, 0, body.length);
            temp = stream.toByteArray();
            return handleDataWithCB(temp, Arrays.copyOf(body, body.length - 1));
        }
        return 0;
    }


    /**
     * Step machine for device replies in the server-driven read; it returns the index of the step
     * just handled, or -1 on a null frame, and a null frame on a serial reader before the open
     * stage also ends the read.
     */
    public int handleDataWithCB(byte[] frame, byte[] body) {
        if (frame == null) {
            flag = false;
            if (phase < 3 && readerClient instanceof SerialReadClient) {
                readResult(0, new byte[]{});
            }
            return -1;
        }

        // A two-byte body beginning with FF is the device's find-card failure and ends the read
        // with KT8000_FindCardError.
        if (body != null && (body.length != 2 || body[0] != (byte) 0xff)) {
            if (phase == 1) {
                LogUtils.i("search card "
                        + ByteUtils.formatData(frame));
                sendSelectStep();
                return stepIndex - 1;
            }

            // The select reply stops the search timeout and asks the server for a SAMV; the card
            // is then opened after BINDSAMV.
            if (phase == 2 || stepIndex == 2) {
                LogUtils.i("select card "
                        + ByteUtils.formatData(frame));
                if (searchTimeoutTask != null) {
                    callbackHandler.removeCallbacks(searchTimeoutTask);
                    searchTimeoutTask = null;
                }
                sendGetSamvServer();
                return stepIndex - 1;
            }

            try {
                callbackHandler.removeCallbacks(commandTimeoutTask);
                // With fingerprints off on an NFC reader, the step-11 reply may have one byte
                // cleared and be reframed before it is logged.
                if (!needFingerPrint && stepIndex == 11 && body.length >= 5) {
                    if ((readerClient instanceof NfcReadClient)
                            && Arrays.equals(new byte[]{},
                            Arrays.copyOfRange(body, body.length - 5, body.length - 3))) {
                        body[body.length - 5] = 0;
                        frame = getCommandB(body);
                    }
                }
                stepLog.put(String.valueOf(stepIndex), Base64.encodeBytes(frame));
                // These steps flush the collected log to the server as a pre-read and start a new
                // one; step 4 also records the DN, sends preReadCmd and saves the log so a retry
                // can resume from it.
                if (stepIndex == 4 || stepIndex == 6 || stepIndex == 9 || stepIndex == 16 || stepIndex == 30 || stepIndex == 44) {
                    clientPreRead(stepLog);
                    if (stepIndex == 4) {
                        if (body.length > 16) {
                            String data = ByteUtils.byteToHexString(Arrays.copyOf(body, 16));
                            // Repeating the previous DN sets value to 5, a new one sets 10, and
                            // the new DN then replaces the old.
                            value = data.equals(dnCode) ? 5 : 10;
                            dnCode = data;
                        }
                        sendMsg(preReadCmd);
                        preReadLog = stepLog;
                    }
                    stepLog = new JSONObject();
                } else if (stepIndex == 5) {
                    stepLog = new JSONObject();
                    sendMsg(frame);
                } else if (stepIndex == 7) {
                    // Step 7 is forwarded unless it matches cmd_correct.
                    if (!Arrays.equals(cmd_correct, body)) {
                        sendMsg(frame);
                    }
                } else if (stepIndex == 31) {
                    if (!needFingerPrint) {
                        if (readerClient instanceof NfcReadClient) {
                            frame = new byte[]{0x00, 0x00, 0x00, 0x00};
                        }
                    }
                    if (Arrays.equals(frame, new byte[]{})) {
                        stepIndex = nCmdArr.length + 7;
                    }
                } else if (stepIndex == 32) {
                    if (!needFingerPrint) {
                        if (readerClient instanceof NfcReadClient) {
                            body = new byte[83];
                        }
                    }
                    if (body.length == 83 && Arrays.equals(new byte[]{},
                            Arrays.copyOf(body, 5))) {
                        stepIndex = nCmdArr.length + 7;
                    }
                }
                stepIndex++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (body != null) {
                // 已接收的字节数增加
                receivedBytes += body.length;
            }
            // Progress is refreshed every third step against 2200 bytes, so 1100 received bytes
            // gives 50 percent.
            if (stepIndex % 3 == 0) {
                updateProgress(receivedBytes * 100 / 2200);
            }
            // The timeout is re-armed while the chain continues; it stops after step 6, after the
            // last step and at step 7 unless the reply matched cmd_correct, and stopping clears
            // flag and runs any recorded retry.
            if (stepIndex != 7 && stepIndex <= nCmdArr.length + 7
                    && (stepIndex != 8 || Arrays.equals(cmd_correct, body))) {
                callbackHandler.postDelayed(commandTimeoutTask, 3000);
            } else {
                flag = false;
                if (retError) {
                    beginReadCard();
                }
            }
            return stepIndex - 1;
        } else {
            LogUtils.w("handleDataWithCB findCard Error");
            readResult(CardCode.KT8000_FindCardError, null);
            return nCmdArr.length + 7;
        }
    }

    /**
     * Offline search and select commands used when no server is involved.
     */
    private final byte[] searchCardCmd = {0x20, 0x01}, selectCardCmd = {0x20, 0x02};

    /**
     * commandFlag names the pending offline or SAM command (1 search, 2 select, 3 read, 4 reset, 5
     * status, 6 id) so handleDataWithCA can route replies it cannot match by opcode.
     */
    private int commandFlag, resetSamResult, samStatusResult, authorityResult, powerOffResult;

    private byte[] searchResult, selectResult;

    /**
     * Waits 1.2 seconds on OTG readers and 3 seconds otherwise; returns 2 when no reply arrived, 0
     * when the three captured bytes equal a fixed pattern, else the third byte as an unsigned
     * value.
     */
    protected int searchIDCardWithoutNet() {
        commandFlag = 1;
        searchResult = null;
        byte[] command = getCommandA(searchCardCmd);
        doInBackground(command);
        if (readerClient instanceof OtgReadClient) {
            launchLatch(1200, TimeUnit.MILLISECONDS);
        } else {//3000
            launchLatch(3);
        }
        commandFlag = 0;
        if (Arrays.equals(new byte[]{}, searchResult)) {
            return 0;
        }
        return searchResult == null ? 2 : searchResult[2] & 0xff;
    }

    /**
     * Same contract as searchIDCardWithoutNet, with a 1-second wait for OTG readers.
     */
    protected int selectIDCardWithoutNet() {
        commandFlag = 2;
        selectResult = null;
        byte[] command = getCommandA(selectCardCmd);
        doInBackground(command);
        if (readerClient instanceof OtgReadClient) {
            launchLatch(1);
        } else {
            launchLatch(3);
        }
        commandFlag = 0;
        if (Arrays.equals(new byte[]{}, selectResult)) {
            return 0;
        }
        return selectResult == null ? 2 : selectResult[2] & 0xff;
    }

    /**
     * Presets a timeout item so a missing reply returns KT8000_Timeout; handleDataWithCA replaces
     * it when the reply arrives within 2 seconds (OTG) or 5.
     */
    protected int readIDCardWihoutNet() {
        commandFlag = 3;
        retIDCard = new IDCardItem(CardCode.KT8000_Timeout);
        byte[] command = getCommandA(cmd_read_with_fp);
        doInBackground(command);
        if (readerClient instanceof OtgReadClient) {

            launchLatch(2);
        } else {
            launchLatch(5);
        }
        commandFlag = 0;
        return retIDCard.retCode;
    }

    /**
     * Any transport error from checkConAvailable is returned as is; otherwise the status reply
     * gives 0 for 0x90 or the device status, and no reply within 2 seconds leaves KT8000_Timeout.
     */
    public int SDT_ResetSAM() {
        commandFlag = 4;
        resetSamResult = checkConAvailable();
        if (resetSamResult == 0) {
            resetSamResult = CardCode.KT8000_Timeout;
            byte[] command = getCommandA(cmd_reset_sam);
            readFlag = true;
            doInBackground(command);
            launchLatch(2);
            readFlag = false;
        }
        commandFlag = 0;
        return resetSamResult;
    }

    public int SDT_GetSAMStatus() {
        commandFlag = 5;
        samStatusResult = checkConAvailable();
        if (samStatusResult == 0) {
            samStatusResult = CardCode.KT8000_Timeout;
            byte[] command = getCommandA(cmd_get_sam_status);
            readFlag = true;
            doInBackground(command);
            launchLatch(2);
            readFlag = false;
        }
        commandFlag = 0;
        return samStatusResult;
    }

    private byte[] samIdResult;

    /**
     * A one-byte reply is a device error code; a longer one is formatted into pSAMID and gives 0;
     * no reply keeps KT8000_Timeout.
     */
    public int SDT_GetSAMIDToStr(char[] pSAMID) {
        if (pSAMID == null) {
            return CardCode.KT8000_ParamError;
        }

        int result = checkConAvailable();
        if (result == 0) {
            commandFlag = 6;

            samIdResult = null;
            result = CardCode.KT8000_Timeout;
            byte[] command = getCommandA(cmd_get_sam_id);
            readFlag = true;
            doInBackground(command);
            launchLatch(2);
            readFlag = false;
            if (samIdResult != null) {
                if (samIdResult.length == 1) {
                    result = samIdResult[0];
                } else {
                    formatSamId(samIdResult, pSAMID);
                    result = 0;
                }
            }
        }
        commandFlag = 0;
        return result;
    }

    /**
     * Combines bytes little-endian: data[0] + data[1] * 256 for the first value, and each of three
     * four-byte groups from index 4 weighs its bytes by 1, 256, 65536 and 16777216; the parts are
     * joined with hyphens and copied into samId, which must be at least as long as the text.
     */
    private void formatSamId(byte[] data, char[] samId) {
        String samIdS = "";
        int value = data[0] + data[1] * 256;
        samIdS += String.format("", value);
        value = data[2] + data[3] * 256;
        samIdS += String.format("", value);
        long value2;
        for (int i = 0; i < 3; i++) {
            value2 = Long.valueOf(String.format("", data[4 * i + 4]),
                    16)
                    + Long.valueOf(
                    String.format("", data[4 * i + 5]), 16)
                    * 256
                    + Long.valueOf(
                    String.format("", data[4 * i + 6]), 16)
                    * 256
                    * 256
                    + Long.valueOf(
                    String.format("", data[4 * i + 7]), 16)
                    * 256 * 256 * 256;
            if (i == 1) {
                samIdS += "-" + String.format("", value2);
            } else {
                samIdS += "-" + value2;
            }
        }
        char[] temp = samIdS.toCharArray();
        for (int i = 0; i < temp.length; i++) {
            samId[i] = temp[i];
        }
    }

    /**
     * Same preset, send and wait pattern as the SAM commands; the reply sets 0 for 0x90 or the
     * device status.
     */
    public int getDeviceAuthority() {
        authorityResult = checkConAvailable();
        if (authorityResult == 0) {
            authorityResult = CardCode.KT8000_Timeout;
            byte[] command = getCommandA(cmd_get_authority);
            readFlag = true;
            doInBackground(command);
            launchLatch(2);
            readFlag = false;
        }
        return authorityResult;
    }

    private byte[] apduResult;

    /**
     * The command is cmd_apdu followed by the APDU, framed and sent, waiting up to 10 seconds; a
     * one-byte reply is a device error, a longer one is copied into response, which must be large
     * enough, with its length in responseLen[0].
     */
    public int sendApduCommand(byte[] apdu, byte[] response,
                               short[] responseLen) {
        LogUtils.i("sendApduCommand begin");
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }
        if (apdu == null || response == null || responseLen == null) {
            return -1;
        }
        readFlag = true;
        retCode = CardCode.KT8000_Timeout;
        byte[] command = new byte[apdu.length + cmd_apdu.length];
        System.arraycopy(cmd_apdu, 0, command, 0, cmd_apdu.length);
        System.arraycopy(apdu, 0, command, cmd_apdu.length, apdu.length);
        apduResult = null;
        command = getCommandA(command);
        doInBackground(command);
        launchLatch(10);
        readFlag = false;
        if (apduResult != null) {
            if (apduResult.length == 1) {
                retCode = apduResult[0];
            } else {
                retCode = 0;
                System.arraycopy(apduResult, 0, response, 0, apduResult.length);
                System.arraycopy(new short[]{(short) apduResult.length}, 0, responseLen, 0, 1);
            }
        }
        LogUtils.i("sendApduCommand end " + retCode);
        return retCode;
    }

    /**
     * Same contract as sendApduCommand but with the large-APDU opcode; handleDataWithCA fills
     * apduResult for both.
     */
    public int sendLargeApduCommand(byte[] apdu, byte[] response, short[] responseLen) {
        LogUtils.i("sendLargeApduCommand begin");
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }
        if (apdu == null || response == null || responseLen == null) {
            return -1;
        }
        readFlag = true;
        retCode = CardCode.KT8000_Timeout;
        byte[] command = new byte[apdu.length + cmd_apdu_large.length];
        System.arraycopy(cmd_apdu_large, 0, command, 0, cmd_apdu_large.length);
        System.arraycopy(apdu, 0, command, cmd_apdu_large.length, apdu.length);
        apduResult = null;
        command = getCommandA(command);
        doInBackground(command);
        launchLatch(10);
        readFlag = false;
        if (apduResult != null) {
            if (apduResult.length == 1) {
                retCode = apduResult[0];
            } else {
                retCode = 0;
                System.arraycopy(apduResult, 0, response, 0, apduResult.length);
                System.arraycopy(new short[]{(short) apduResult.length}, 0,
                        responseLen, 0, 1);
            }
        }
        LogUtils.i("sendLargeApduCommand end " + retCode);
        return retCode;
    }

    /**
     * 读取卡SN
     *
     * @param sn          卡SN
     * @param responseLen 参数长度
     * @return 结果码
     */
    public int getCardSN(byte[] sn, short[] responseLen) {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }

        if (sn == null || responseLen == null) {
            return -1;
        }

        byte[] apdu1 = {};
        byte[] apdu2 = {};
        byte[] apdu3 = {};

        byte[] response = new byte[100];
        short[] responseLen2 = new short[1];

        int result = sendApduCommand(apdu1, response, responseLen2);
        if (result == 0) {
            result = sendApduCommand(apdu2, response, responseLen2);
        }

        // 获取响应数据
        if (result == 0) {
            result = sendApduCommand(apdu3, response, responseLen2);
        }

        if (result == 0) {
            System.arraycopy(apduResult, 0, sn, 0, 10);
            System.arraycopy(new short[]{10}, 0, responseLen, 0, 1);
        }
        return result;
    }

    /**
     * 读取ICCID
     *
     * @param iccid       ICCID
     * @param responseLen 参数长度
     * @return 结果码
     */
    public int getICCIDData(byte[] iccid, short[] responseLen) {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }

        if (iccid == null || responseLen == null) {
            return -1;
        }

        byte[] apdu1 = {};
        byte[] apdu2 = {};
        byte[] apdu3 = {};

        byte[] response = new byte[100];
        short[] responseLen2 = new short[1];

        int result = sendApduCommand(apdu1, response, responseLen2);
        if (result == 0) {
            result = sendApduCommand(apdu2, response, responseLen2);
        }

        // 获取响应数据
        if (result == 0) {
            result = sendApduCommand(apdu3, response, responseLen2);
        }

        if (result == 0) {
            System.arraycopy(apduResult, 0, iccid, 0, 10);
            System.arraycopy(new short[]{10}, 0, responseLen, 0, 1);
        }
        return result;
    }

    /**
     * 模块通电
     *
     * @return 是否成功
     */
    public int cardPowerOn() {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }

        if (readFlag) {
            return CardCode.KT8000_READ_UNFINISHED;
        }

        readFlag = true;
        powerOnResult = CardCode.KT8000_Timeout;
        byte[] cmd = getCommandA(cmd_power_on);
        LogUtils.i(ByteUtils.formatData(cmd, 100));
        doInBackground(cmd);
        int time = 5;
        if (readerClient instanceof OtgReadClient) {
            time = 10;
        }
        launchLatch(time);
        readFlag = false;

        LogUtils.i(retCode + "");
        return powerOnResult;
    }

    /**
     * 模块断电
     *
     * @return 是否成功
     */
    public int cardPowerOff() {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }

        if (readFlag) {
            return CardCode.KT8000_READ_UNFINISHED;
        }

        readFlag = true;
        powerOffResult = CardCode.KT8000_Timeout;
        byte[] cmd = getCommandA(cmd_power_off);
        LogUtils.i(ByteUtils.formatData(cmd, 100));
        doInBackground(cmd);
        int time = 5;
        if (readerClient instanceof OtgReadClient) {
            time = 10;
        }

        launchLatch(time);
        readFlag = false;
        return powerOffResult;
    }


    /**
     * 通过DN查找卡
     */
    public int searchCardByDn() {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }
        dnResult = null;
        retCode = CardCode.KT8000_Timeout;
        byte[] command = getCommandA(cmd_read_dn_8002);
        doInBackground(command);
        int time = 2;
        if (readerClient instanceof OtgReadClient) {
            time = 5;
        }
        launchLatch(time);
        if (dnResult != null) {
            if (dnResult.length == 1) {
                retCode = dnResult[0];
            } else {
                retCode = 0;
            }
        }
        return retCode;
    }

    /**
     * 获取DN码
     *
     * @return DN码，失败时为单字节错误码
     */
    public byte[] getDnCode() {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return new byte[]{(byte) retCode};
        }
        dnResult = null;
        retCode = CardCode.KT8000_Timeout;
        byte[] command = getCommandA(cmd_read_dn);
        doInBackground(command);
        int time = 2;
        if (readerClient instanceof OtgReadClient) {
            time = 5;
        }
        launchLatch(time);
        if (dnResult != null) {
            return dnResult;
        }
        return new byte[]{(byte) retCode};
    }

    private byte[] dnResult;

    private byte[] serialResult;

    /**
     * 获取MCU序列号
     *
     * @return 序列号末24字节，失败时为单字节错误码
     */
    public synchronized byte[] getMCUSerial() {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return new byte[]{(byte) retCode};
        }
        serialResult = null;
        retCode = CardCode.KT8000_Timeout;
        byte[] command = getCommandA(cmd_read_serial);
        doInBackground(command);
        int time = 2;
        if (readerClient instanceof OtgReadClient) {
            time = 5;
        }
        launchLatch(time);
        if (serialResult != null) {
            if (serialResult.length > 24) {
                return Arrays.copyOfRange(serialResult, serialResult.length - 24,
                        serialResult.length);
            } else if (serialResult.length == 1) {
                return serialResult;
            } else {
                return new byte[]{0x3F};
            }
        }
        return new byte[]{(byte) retCode};
    }

    private int mcuSecretResult;

    /**
     * 更新MCU密钥
     *
     * @return 更新结果
     */
    public int updateMCUSecret(byte[] secretkey) {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }
        mcuSecretResult = CardCode.KT8000_Timeout;
        byte[] command = new byte[cmd_sm4_update.length + secretkey.length];
        System.arraycopy(cmd_sm4_update, 0, command, 0, cmd_sm4_update.length);
        System.arraycopy(secretkey, 0, command, cmd_sm4_update.length,
                secretkey.length);
        command = getCommandA(command);
        doInBackground(command);
        int time = 2;
        if (readerClient instanceof OtgReadClient) {
            time = 5;
        }
        launchLatch(time);
        return mcuSecretResult;
    }

    private byte[] encryptedInfoResult;

    /**
     * 读取加密敏感数据
     *
     * @return 加密数据
     */
    public byte[] getEncryptCardInfo() {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return new byte[]{(byte) retCode};
        }
        encryptedInfoResult = null;
        retCode = CardCode.KT8000_Timeout;
        byte[] command = getCommandA(cmd_read_sm4data);
        doInBackground(command);
        int time = 2;
        if (readerClient instanceof OtgReadClient) {
            time = 5;
        }
        launchLatch(time);
        if (encryptedInfoResult != null) {
            return encryptedInfoResult;
        }
        return new byte[]{(byte) retCode};
    }

    /**
     * 读M1卡
     *
     * @param nSectionNum 扇区号 0-63
     * @param nWordNum    块号
     * @param pKey        6字节密钥
     * @param result      16字节读取结果
     * @return 结果码
     */
    public int readM1Card(byte nSectionNum, byte nWordNum, byte[] pKey,
                          byte[] result) {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }
        m1ReadResult = null;
        retCode = CardCode.KT8000_Timeout;
        if (nSectionNum < 0 || nSectionNum > 0x3F) {
            return CardCode.KT8000_ParamError;
        }
        if (pKey == null || pKey.length != 6) {
            return CardCode.KT8000_ParamError;
        }
        if (result == null || result.length != 16) {
            return CardCode.KT8000_ParamError;
        }
        byte[] command = new byte[10];
        System.arraycopy(cmd_read_m1, 0, command, 0, cmd_read_m1.length);
        command[2] = nSectionNum;
        command[3] = nWordNum;
        System.arraycopy(pKey, 0, command, 4, pKey.length);
        command = getCommandA(command);
        doInBackground(command);
        launchLatch(2);
        if (m1ReadResult != null) {
            if (m1ReadResult.length == 1) {
                retCode = m1ReadResult[0];
            } else {
                retCode = 0;
                System.arraycopy(m1ReadResult, 0, result, 0, m1ReadResult.length);
            }
        }
        return retCode;
    }

    private byte[] m1ReadResult;

    private int m1WriteResult;

    /**
     * 写M1卡
     *
     * @param nSectionNum 扇区号 0-63
     * @param nWordNum    块号
     * @param pKey        6字节密钥
     * @param result      16字节写入数据
     * @return 结果码
     */
    public int writeM1Card(byte nSectionNum, byte nWordNum, byte[] pKey,
                           byte[] result) {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }
        m1WriteResult = CardCode.KT8000_Timeout;

        if (nSectionNum < 0 || nSectionNum > 0x3F) {
            return CardCode.KT8000_ParamError;
        }
        if (pKey == null || pKey.length != 6) {
            return CardCode.KT8000_ParamError;
        }
        if (result == null || result.length != 16) {
            return CardCode.KT8000_ParamError;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(cmd_write_m1, 0, cmd_write_m1.length);
        stream.write(nSectionNum);
        stream.write(result, 0, result.length);
        stream.write(nWordNum);
        stream.write(pKey, 0, pKey.length);
        byte[] command = getCommandA(stream.toByteArray());
        doInBackground(command);
        launchLatch(2);
        return m1WriteResult;
    }

    private int tickResult;

    /**
     * 设备控制tick
     *
     * @param flag 控制值，大于2时按2处理
     * @return 控制结果
     */
    public int deviceTickControl(int flag) {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }
        if (flag > 2) {
            flag = 2;
        }

        tickResult = CardCode.KT8000_Timeout;
        byte[] data = new byte[cmd_tick.length + 1];
        System.arraycopy(cmd_tick, 0, data, 0, cmd_tick.length);
        data[data.length - 1] = (byte) flag;
        data = getCommandA(data);
        doInBackground(data);
        launchLatch(500, TimeUnit.MILLISECONDS);
        return tickResult;
    }

    private int configResult;

    /**
     * 配置设备参数
     *
     * @param data 参数数据
     * @return 配置结果
     */
    public int configrationParameter(byte[] data) {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }

        if (data == null) {
            configResult = CardCode.KT8000_ParamError;
        } else {
            try {

                byte[] command = new byte[cmd_configuration_parameter.length
                        + data.length];
                System.arraycopy(cmd_configuration_parameter, 0, command, 0,
                        cmd_configuration_parameter.length);
                System.arraycopy(data, 0, command,
                        cmd_configuration_parameter.length, data.length);
                configResult = CardCode.KT8000_Timeout;
                command = getCommandA(command);
                LogUtils.i("configrationParameter:" + ByteUtils.byteToHexString(command));
                doInBackground(command);
                launchLatch(500, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return configResult;
    }


    private byte[] correctDataResult;

    /**
     * On success returns the reply from index 4 up to but not including the trailing byte.
     */
    public byte[] readCorrectData() {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return new byte[]{(byte) retCode};
        }
        correctDataResult = null;
        retCode = CardCode.KT8000_Timeout;
        byte[] command = getCommandA(cmd_read_correct_data);
        doInBackground(command);
        launchLatch(5);
        if (correctDataResult != null) {
            return correctDataResult;
        }
        return new byte[]{(byte) retCode};
    }


    private int offlineRequestResult;

    /**
     * The device reply sets 0 for 0x90 or its status; the offline data itself arrives later
     * through the data listener.
     */
    public int requestOfflineData() {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }
        offlineRequestResult = CardCode.KT8000_Timeout;
        byte[] command = getCommandA(cmd_request_offline_data);
        doInBackground(command);
        launchLatch(2);
        return offlineRequestResult;
    }

    private int offlineClearResult;

    public int clearOfflineData() {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }
        offlineClearResult = CardCode.KT8000_Timeout;
        byte[] command = getCommandA(cmd_clear_offline_data);
        doInBackground(command);
        launchLatch(2);
        return offlineClearResult;
    }

    protected byte[] bluetoothFirmwareData = null;

    /**
     * Success data is cut from the reply the same way as readCorrectData.
     */
    public byte[] readBluetoothFirmwareVersion() {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return new byte[]{(byte) retCode};
        }
        bluetoothFirmwareData = null;
        retCode = CardCode.KT8000_Timeout;
        byte[] command = getCommandA(cmd_read_btfw_version);
        doInBackground(command);
        launchLatch(5);
        if (bluetoothFirmwareData != null) {
            return bluetoothFirmwareData;
        }
        return new byte[]{(byte) retCode};
    }

    /**
     * 读ICCID
     */
    private String iccidResult = null;

    /**
     * Results come back as text: a transport code, 208 when busy, 2 when no reply came, the device
     * status in decimal, or the ICCID itself; a successful reply longer than 5 characters is
     * followed by a 500 ms pause before returning.
     */
    public String readICCID() {

        int retCode = checkConAvailable();
        if (retCode != 0) {
            return String.valueOf(retCode);
        }

        iccidResult = "2";

        if (readFlag) {
            iccidResult = "208";
            return iccidResult;
        }

        readFlag = true;
        byte[] command = getCommandA(cmd_read_iccid);
        doInBackground(command);
        int time = 5;
        if (readerClient instanceof OtgReadClient) {
            time = 10;
        }
        launchLatch(time);
        readFlag = false;

        if (iccidResult != null && iccidResult.length() > 5) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return iccidResult;
    }

    /**
     * hex字节转ASCII码字节
     *
     * @param bytes hex字节
     * @return ASCII码字节
     */
    private byte[] bytesToHexDigits(byte[] bytes) {
        byte[] hexDigits = new byte[18];
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == (byte) 0xff) {
                hexDigits[i * 2] = 0x46;
                hexDigits[i * 2 + 1] = 0x46;
                continue;
            }
            // 加256再求余，防止为负数
            hexDigits[i * 2 + 1] = (byte) ((bytes[i] + 256) % 256 / 16 + 48);
            hexDigits[i * 2] = (byte) ((bytes[i] + 256) % 256 % 16 + 48);
        }
        return hexDigits;
    }

    private int imsiResult = 0xffff;

    private byte[] imsiData = null;

    /**
     * 读IMSI
     *
     * @param nRet              nRet
     * @param ret85_bPlantFlag0 ret85_bPlantFlag0
     * @param ret85_szImsi0_1   ret85_szImsi0_1
     * @param ret85_cImsiLen0   ret85_cImsiLen0
     * @param ret85_szImsi0_2   ret85_szImsi0_2
     * @param ret85_cImsiLen1   ret85_cImsiLen1
     * @return retCode
     */
    public int ReadIMSI(byte nRet, byte[] ret85_bPlantFlag0,
                        byte[] ret85_szImsi0_1, byte[] ret85_cImsiLen0, byte[] ret85_szImsi0_2,
                        byte[] ret85_cImsiLen1) {

        // An all-FF reply means no IMSI: the plant flag is 0 and 1 is returned; otherwise the flag
        // is 1, the first 9 bytes unpack to 18 digits whose first 3 are skipped, leaving 15, and
        // nRet 3 also unpacks the second IMSI from bytes 9 to 17.
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }

        imsiResult = CardCode.KT8000_Timeout;
        imsiData = null;
        if (readFlag) {
            imsiResult = CardCode.KT8000_READ_UNFINISHED;
            return imsiResult;
        }
        readFlag = true;
        byte[] command = new byte[cmd_read_imsi.length + 1];
        System.arraycopy(cmd_read_imsi, 0, command, 0, cmd_read_imsi.length);
        command[command.length - 1] = nRet;
        command = getCommandA(command);
        doInBackground(command);
        int time = 5;
        if (readerClient instanceof OtgReadClient) {
            time = 10;
        }
        launchLatch(time);
        readFlag = false;
        if (imsiData != null) {
            for (int i = 0; i < imsiData.length; i++) {
                if (imsiData[i] != (byte) 0xff) {
                    ret85_bPlantFlag0[0] = 0x01;
                    break;
                } else if (i == imsiData.length - 1) {
                    ret85_bPlantFlag0[0] = 0x00;
                    return 1;
                }
            }

            // Reverses packImsi: its first byte 0x08 unpacks to 8 and 0, the next to 9 and the
            // first IMSI digit, so skipping three digits leaves the 15 IMSI digits.
            byte[] bytesTemp1 = new byte[9];
            System.arraycopy(imsiData, 0, bytesTemp1, 0, 9);
            byte[] bytesTemp = bytesToHexDigits(bytesTemp1);
            ret85_cImsiLen0[0] = 15;
            System.arraycopy(bytesTemp, 3, ret85_szImsi0_1, 0,
                    ret85_szImsi0_1.length);
            if (nRet == 3) {
                System.arraycopy(imsiData, 9, bytesTemp1, 0, 9);
                bytesTemp = bytesToHexDigits(bytesTemp1);
                ret85_cImsiLen1[0] = 15;
                System.arraycopy(bytesTemp, 3, ret85_szImsi0_2, 0,
                        ret85_szImsi0_2.length);
            }
            return 1;
        }
        return imsiResult;
    }

    // ASCII字节转hex字节
    private byte[] asciiDigitsToBytes(byte[] hexDigits) {
        byte[] bytes = new byte[hexDigits.length];
        for (int i = 0; i < hexDigits.length; i++) {
            bytes[i] = (byte) (hexDigits[i] - 0x30);

        }
        return bytes;
    }

    /**
     * Prefixes the nibbles 8, 0 and 9 to 15 digits and packs each pair low nibble first, so the
     * first byte is 0 * 16 + 8 = 0x08; the input must hold at least 15 digits.
     */
    private byte[] packImsi(byte[] imsi) {
        byte[] dcbyte = asciiDigitsToBytes(imsi);
        byte[] szImsi = new byte[18];
        szImsi[0] = 8;
        szImsi[1] = 0;
        szImsi[2] = 9;

        System.arraycopy(dcbyte, 0, szImsi, 3, 0x0F);
        byte[] chars_tmp = new byte[9];
        for (int i = 0; i < chars_tmp.length; i++) {
            // 要存到IMSI中的值的算法 压缩格式
            chars_tmp[i] = (byte) (szImsi[i * 2 + 1] * 16 + szImsi[i * 2]);
        }
        return chars_tmp;
    }

    /**
     * 写IMSI
     *
     * @param ret85_szImsi0_1 ret85_szImsi0_1
     * @param ret85_szImsi0_2 ret85_szImsi0_2
     * @return retCode
     */
    public int WriteIMSI(byte[] ret85_szImsi0_1, byte[] ret85_szImsi0_2) {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }
        writeImsiResult = CardCode.KT8000_Timeout;
        if (readFlag) {
            writeImsiResult = CardCode.KT8000_READ_UNFINISHED;
            return writeImsiResult;
        }
        readFlag = true;

        byte[] data_temp = new byte[]{};
        byte[] chars_tmp = packImsi(ret85_szImsi0_1);

        if (ret85_szImsi0_2 != null) {
            byte[] chars_tmp_1 = packImsi(ret85_szImsi0_2);
            data_temp = new byte[chars_tmp.length + chars_tmp_1.length];
            System.arraycopy(chars_tmp, 0, data_temp, 0, chars_tmp.length);
            System.arraycopy(chars_tmp_1, 0, data_temp, chars_tmp.length,
                    chars_tmp_1.length);
        } else {
            data_temp = new byte[chars_tmp.length];
            System.arraycopy(chars_tmp, 0, data_temp, 0, chars_tmp.length);
        }
        byte[] command = new byte[cmd_write_imsi.length + data_temp.length];
        System.arraycopy(cmd_write_imsi, 0, command, 0, cmd_write_imsi.length);
        System.arraycopy(data_temp, 0, command, cmd_write_imsi.length,
                data_temp.length);
        command = getCommandA(command);
        doInBackground(command);
        int time = 5;
        if (readerClient instanceof OtgReadClient) {
            time = 10;
        }
        launchLatch(time);
        readFlag = false;
        return writeImsiResult;
    }


    /**
     * 编码传到BCD压缩形式
     *
     * @param str 待编码字符串
     * @return 编码后字符串
     */
    private static byte[] packSmscBcd(byte[] str) {
        byte[] dst = new byte[6];
        for (int i = 0; i < dst.length; i++) {
            if (i != dst.length - 1) {
                dst[i] = (byte) ((str[i * 2] - 0x30) * 16 + str[i * 2 + 1] - 0x30);

            } else {
                dst[i] = (byte) (0xF0 + str[i * 2 + 1] - 0x30);
            }
        }
        return dst;
    }


    /**
     * 将 BCD 压缩方式保存的BCD解压缩成 ASCII
     *
     * @param str 压缩前字符串
     * @return 压缩后字符串
     */

    private static byte[] unpackSmscBcd(byte[] str) {
        byte[] dst = new byte[12];
        for (int i = 0; i < str.length; i++) {
            dst[i * 2] = (byte) (str[i] & 0x0F);
            dst[i * 2 + 1] = (byte) ((str[i] & 0xF0) >> 4);
        }
        return dst;
    }

    /**
     * 写SMSC号码
     *
     * @param smscNum   smscNum
     * @param encryption encryption
     * @return retCode
     */
    public int WriteSMSC(String smscNum, byte encryption) {

        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode;
        }
        writeSmscResult = CardCode.KT8000_Timeout;
        if (readFlag) {
            writeSmscResult = CardCode.KT8000_READ_UNFINISHED;
            return writeSmscResult;
        }
        readFlag = true;

        byte[] data_temp = new byte[]{};
        smscNum = smscNum + "";

        try {
            byte[] sc;
            byte[] chars_tmp_1 = smscNum.getBytes("UTF-8");
            sc = new byte[chars_tmp_1.length];
            for (int i = 0; i < chars_tmp_1.length; i = i + 2) {
                sc[i] = chars_tmp_1[i + 1];
                sc[i + 1] = chars_tmp_1[i];
            }
            data_temp = new byte[]{};
            sc = packSmscBcd(sc);
            System.arraycopy(sc, 0, data_temp, 4, sc.length);
            byte[] command = new byte[cmd_write_smsc.length + data_temp.length];
            System.arraycopy(cmd_write_smsc, 0, command, 0, cmd_write_smsc.length);
            System.arraycopy(data_temp, 0, command, cmd_write_smsc.length,
                    data_temp.length);
            command = getCommandA(command);
            doInBackground(command);
            int time = 5;
            if (readerClient instanceof OtgReadClient) {
                time = 10;
            }
            launchLatch(time);
            readFlag = false;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return writeSmscResult;
    }

    private byte[] smscResult;

    /**
     * On status 0x90 the 6 bytes from index 6 are unpacked and the first 11 of the 12 nibbles
     * joined as decimal digits, so 0x31 contributes 13; a device failure returns the status as
     * signed decimal and no reply returns 2.
     */
    public String readSMSC() {
        int retCode = checkConAvailable();
        if (retCode != 0) {
            return retCode + "";
        }

        if (readFlag) {
            return CardCode.KT8000_READ_UNFINISHED + "";
        }
        readFlag = true;
        smscResult = null;
        byte[] command = getCommandA(cmd_read_smsc);
        doInBackground(command);
        int time = 5;
        if (readerClient instanceof OtgReadClient) {
            time = 10;
        }
        launchLatch(time);
        readFlag = false;
        LogUtils.i("readSMSC readSMSCResult" + ByteUtils.formatData(smscResult, 100));
        if (smscResult != null) {
            if (smscResult[2] == (byte) 0x90) {
                try {
                    byte[] tmp = new byte[6];
                    System.arraycopy(smscResult, 6, tmp, 0, tmp.length);
                    tmp = unpackSmscBcd(tmp);
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < tmp.length - 1; i++) {
                        stringBuilder.append(tmp[i]);
                    }
                    return stringBuilder.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    return "2";
                }
            } else {
                return smscResult[2] + "";
            }
        } else {
            return "2";
        }
    }

    protected byte[] deviceInfoData = null;

    private String snResult = null;

    protected DeviceInfo mDeviceInfo;

    /**
     * The transport code is 1 for Bluetooth, 2 NFC, 3 OTG, 4 serial and 5 otherwise; the wait is 2
     * seconds, or 500 ms for OTG readers.
     */
    public DeviceInfo getDeviceInfo() {

        mDeviceInfo = new DeviceInfo((byte) (readerClient instanceof BtReadClient
                ? 0x01
                : (readerClient instanceof NfcReadClient ? 0x02
                : (readerClient instanceof OtgReadClient ? 0x03
                : (readerClient instanceof SerialReadClient ? 0x04
                : 0x05)))));

        int retCode = checkConAvailable();
        if (retCode != 0) {
            mDeviceInfo.retCode = retCode;
            return mDeviceInfo;
        }

        mDeviceInfo.retCode = CardCode.KT8000_Timeout;
        if (readFlag) {
            mDeviceInfo.retCode = CardCode.KT8000_READ_UNFINISHED;
            return mDeviceInfo;
        }

        readFlag = true;
        deviceInfoData = null;
        byte[] command = getCommandA(cmd_read_dinfo);
        doInBackground(command);
        int time = 2 * 1000;
        if (readerClient instanceof BtReadClient) {
            time = 2 * 1000;
        }
        if (readerClient instanceof OtgReadClient) {
            time = 500;
        }
        launchLatch(time, TimeUnit.MILLISECONDS);
        if (deviceInfoData != null) {
            LogUtils.i("bt receive 0x11 " + ByteUtils.formatData(deviceInfoData));
            parseDeviceInfo(deviceInfoData);
        }
        readFlag = false;
        return mDeviceInfo;
    }

    /**
     * Splits the reply text on underscores: the first part becomes both device type and hardware
     * version, the second the software version; the id is the last segment appended to 16 zeros
     * with its last 12 characters taken, so a segment under 12 characters yields twelve zeros.
     */
    protected void parseDeviceInfo(byte[] deviceInfoData) {
        try {
            if (deviceInfoData != null) {
                LogUtils.i("" + new String(deviceInfoData));
                String data = new String(deviceInfoData);
                mDeviceInfo.data = data;
                String[] infos = data.split("_");
                mDeviceInfo.deviceType = infos[0];
                mDeviceInfo.hardwareVersion = infos[0];
                if (infos.length > 1) {
                    mDeviceInfo.softVersion = infos[1];
                }
                mDeviceInfo.retCode = 0;
                StringBuilder id = new StringBuilder("0000000000000000");
                int index = data.lastIndexOf("_");
                if (index != data.length() - 1) {
                    String idTmp = data.substring(index + 1);
                    if (idTmp.length() >= 12) {
                        LogUtils.i("" + idTmp);
                        id.append(idTmp);
                    } else {
                        LogUtils.i("" + idTmp);
                    }
                }
                mDeviceInfo.id = ByteUtils.getBytes(id.substring(id.length() - 12,
                        id.length()), "UTF-8");
                index = data.indexOf("");
                if (index != -1) {
                    if (data.indexOf("_", index) != -1) {
                        mDeviceInfo.softVersion = data.substring(index,
                                data.indexOf("_", index));
                    } else {
                        mDeviceInfo.softVersion = data.substring(index);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A device-info failure is posted to the caller's handler as UPDATE_ERROR; otherwise the
     * version text is scaled by 100 and handed with updateHandler to UpdateArmHelper, and text
     * that is not a number makes Float.parseFloat throw.
     */
    public void checkUpdate(Context context, Handler handler, String updatePath) {
        this.callerHandler = handler;
        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo.retCode != 0) {
            callerHandler.obtainMessage(UpdateArmHelper.UPDATE_ERROR,
                    "本地版本获取超时").sendToTarget();
            return;
        }
        String verStr = deviceInfo.softVersion;
        if (!TextUtils.isEmpty(verStr)) {
            verStr = verStr.substring(verStr.indexOf("") + 1);
        }
        LogUtils.i("checkUpdate DeviceInfo " + deviceInfo.toString()
                + "" + verStr);
        new UpdateArmHelper(context, Float.parseFloat(verStr) * 100,
                updateHandler).checkUpdate(true, updatePath);
    }

    /**
     * An empty path is reported as KT8000_ParamError through the caller's handler; otherwise
     * UpdateTask runs with the path and tcontrol as text.
     */
    public void checkUpdate(Context context, Handler handler, String updatePath, int tcontrol) {
        this.callerHandler = handler;
        if (TextUtils.isEmpty(updatePath)) {
            int error = CardCode.KT8000_ParamError;
            callerHandler.obtainMessage(UpdateArmHelper.UPDATE_ERROR, error, error,
                    CardCode.errorCodeDescription(error)).sendToTarget();
            return;
        }
        new UpdateTask(this).execute(updatePath, String.valueOf(tcontrol));
    }

    private int updateResult;

    /**
     * Reset to -1 before each send and set from a failed reply to the packet index the device
     * asked for.
     */
    int updateDataIndex = -1;

    /**
     * 读取升级文件并按包大小切分
     *
     * @param file    升级文件路径
     * @param pkgSize 每包大小
     * @return 数据包列表
     */
    List readUpdateFile(String file, int pkgSize) {
        LogUtils.i("readUpdateFile path = " + file);
        List list = new ArrayList<byte[]>();
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            int len;
            byte[] bytes = new byte[pkgSize];
            while ((len = in.read(bytes, 0, bytes.length)) > 0) {
                if (len != bytes.length) {
                    bytes = Arrays.copyOfRange(bytes, 0, len);
                }
                list.add(bytes);
                bytes = new byte[pkgSize];
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    /**
     * Tries each packet up to three times with 5-second waits and stops at the first reply of any
     * status, so three silent attempts return KT8000_Timeout after about 15 seconds.
     */
    int sendUpdateData(int total, int index, byte[] bytes) {
        // 发送更新包
        byte[] command = buildUpdatePacket(total, index, bytes);
        int tryCount = 0;
        int result = CardCode.KT8000_Timeout;
        while (tryCount < 3) {
            // 设备响应了这条命令，一轮流程结束；否则发送3次超时返回当前结果
            updateResult = CardCode.KT8000_Timeout;
            updateDataIndex = -1;
            doInBackground(command);
            launchLatch(5);
            if (updateResult != CardCode.KT8000_Timeout) {
                result = updateResult;
                break;
            }
            tryCount++;
        }
        LogUtils.i("sendUpdateData" + index + ", result " + result);
        return result;
    }

    /**
     * Layout is headerA, a length of data plus 8, the update opcode, total, index, data, then a
     * sum byte and an XOR byte; the sum starts at index 9, covering total, index and data, so
     * total 3, index 1 and data 10 sum to 0x14.
     */
    private byte[] buildUpdatePacket(int total, int index, byte[] bytes) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // 数据头
        stream.write(headerA, 0, headerA.length);
        // 长度
        byte[] len = getBytes(bytes.length + 2 + 2 + 2 + 1 + 1);
        stream.write(len, 0, len.length);
        // 数据
        stream.write(cmd_update, 0, cmd_update.length);
        try {
            stream.write(getBytes(total));
            stream.write(getBytes(index));
        } catch (Exception e) {
            e.printStackTrace();
        }
        stream.write(bytes, 0, bytes.length);
        // 校验
        byte[] tmp = stream.toByteArray();
        byte code = 0x00;
        byte code2 = 0x00;
        // 求和从第10个字节开始，即前两包序号
        for (int i = 5; i < tmp.length; i++) {
            if (i > 8) {
                code2 += tmp[i];
            }
            code ^= tmp[i];
        }
        byte[] sendByte = new byte[tmp.length + 2];
        System.arraycopy(tmp, 0, sendByte, 0, tmp.length);
        // 求和并求余
        sendByte[sendByte.length - 2] = (byte) (code2 % 256);
        // 异或
        code = (byte) (code ^ sendByte[sendByte.length - 2]);
        sendByte[sendByte.length - 1] = code;

        return sendByte;
    }

    /**
     * Routes a device reply by its two opcode bytes, with byte 2 as the status (0x90 success) and
     * any payload from index 3 of length len - 4; replies no opcode matches fall back to
     * commandFlag, and false is returned when nothing claims the reply, since this method does not
     * release the latch itself.
     */
    public boolean handleDataWithCA(byte[] result, int len) {
        boolean handled = true;
        byte[] head = Arrays.copyOf(result, 2);
        if (Arrays.equals(cmd_update, head)) {
            // Success becomes 0; otherwise the raw status is kept and bytes 3 and 4 give the
            // packet index the device wants.
            updateResult = result[2] & 0xff;
            if (result[2] == (byte) 0x90) {
                updateResult = 0;
            } else {
                LogUtils.w("updateDataIndex " + updateDataIndex);
                updateDataIndex = ((result[3] & 0xFF) << 8) + (result[4] & 0xFF);
            }
        } else if (Arrays.equals(cmd_receive_card_data, head)) {
            // Pushed data reaches the listener only on 0x90 and only if one is set; failures are
            // just logged.
            if (result[2] == (byte) 0x90) {
                byte[] cardBytes = new byte[len - 4];
                System.arraycopy(result, 3, cardBytes, 0, cardBytes.length);
                if (dataListener != null) {
                    dataListener.onCardReceived(cardBytes);
                }
            } else {
                LogUtils.i("卡号上报失败" + (result[2] & 0xFF));
            }
        } else if (Arrays.equals(cmd_receive_temp_data, head)) {
            if (result[2] == (byte) 0x90) {
                byte[] tempBytes = new byte[len - 4];
                System.arraycopy(result, 3, tempBytes, 0, tempBytes.length);
                if (dataListener != null) {
                    dataListener.onTempReceived(tempBytes);
                }
            } else {
                LogUtils.i("温度上报失败" + (result[2] & 0xFF));
            }
        } else if (Arrays.equals(cmd_receive_qrcode_data, head)) {
            if (result[2] == (byte) 0x90) {
                byte[] qrCodeBytes = new byte[len - 4];
                System.arraycopy(result, 3, qrCodeBytes, 0, qrCodeBytes.length);
                if (dataListener != null) {
                    dataListener.onQRCodeReceived(qrCodeBytes);
                }
            } else {
                LogUtils.i("二维码上报失败" + (result[2] & 0xFF));
            }
        } else if (Arrays.equals(cmd_receive_temp_and_qrcode_data, head)) {
            if (result[2] == (byte) 0x90) {
                byte[] tempAndQRCodeBytes = new byte[len - 4];
                System.arraycopy(result, 3, tempAndQRCodeBytes, 0,
                        tempAndQRCodeBytes.length);
                if (dataListener != null) {
                    dataListener.onTempAndQRCodeReceived(tempAndQRCodeBytes);
                }
            } else {
                LogUtils.i("温度和二维码上报失败" + (result[2] & 0xFF));
            }
        } else if (Arrays.equals(cmd_request_offline_data, head)) {
            if (result[2] == (byte) 0x90) {
                offlineRequestResult = 0;
            } else {
                offlineRequestResult = result[2];
            }
            LogUtils.i("requestOfflineDataRet " + offlineRequestResult);
        } else if (Arrays.equals(cmd_receive_card_and_qrcode_data, head)) {
            if (result[2] == (byte) 0x90) {
                byte[] tempAndCardBytes = new byte[len - 4];
                System.arraycopy(result, 3, tempAndCardBytes, 0,
                        tempAndCardBytes.length);
                if (dataListener != null) {
                    dataListener.onTempAndCardReceived(tempAndCardBytes);
                }
            } else {
                LogUtils.i("温度和卡号上报失败" + (result[2] & 0xFF));
            }
        } else if (Arrays.equals(cmd_clear_offline_data, head)) {
            if (result[2] == (byte) 0x90) {
                offlineClearResult = 0;
            } else {
                offlineClearResult = result[2];
            }
            LogUtils.i("clearOfflineDataRet " + offlineClearResult);
        } else if (Arrays.equals(cmd_read_iccid, head)) {
            if (result[2] == (byte) 0x90) {
                try {
                    // The ICCID is the payload as UTF-8 text; a failure stores the signed status
                    // as decimal text.
                    iccidResult = new String(result, 3, len - 4, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                iccidResult = result[2] + "";
            }
        } else if (Arrays.equals(cmd_read_imsi, head)) {
            if (result[2] == (byte) 0x90) {
                imsiData = new byte[len - 4];
                System.arraycopy(result, 3, imsiData, 0, len - 4);
            } else {
                imsiResult = result[2];
            }
        } else if (Arrays.equals(cmd_write_imsi, head)) {
            if (result[2] == (byte) 0x90) {
                writeImsiResult = 1;
            } else {
                writeImsiResult = result[2];
            }
        } else if (Arrays.equals(cmd_write_smsc, head)) {
            if (result[2] == (byte) 0x90) {
                writeSmscResult = 1;
            } else {
                writeSmscResult = result[2];
            }
        } else if (Arrays.equals(cmd_read_smsc, head)) {
            smscResult = result;
        } else if (Arrays.equals(cmd_read_dinfo, head)) {
            if (result[2] == (byte) 0x90) {
                deviceInfoData = new byte[len - 4];
                System.arraycopy(result, 3, deviceInfoData, 0,
                        deviceInfoData.length);
            } else {
                deviceInfoData = null;
            }
        } else if (Arrays.equals(cmd_read_sn, head)) {
            if (result[2] == (byte) 0x90) {
                try {
                    snResult = new String(result, 3, len - 4, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                snResult = result[2] + "";
            }
        } else if (Arrays.equals(cmd_apdu, head) || Arrays.equals(cmd_apdu_large, head)) {
            LogUtils.i("" + ByteUtils.formatData(result, 100));
            if (result[2] == (byte) 0x90) {
                apduResult = new byte[len - 4];
                System.arraycopy(result, 3, apduResult, 0, len - 4);
            } else {
                apduResult = new byte[]{result[2]};
            }
        } else if (Arrays.equals(cmd_power_on, head)) {
            LogUtils.i("cmd_power_on " + ByteUtils.formatData(result, 100));
            if (result[2] == (byte) 0x90) {
                powerOnResult = 0;
            } else {
                powerOnResult = result[2];
            }
        } else if (Arrays.equals(cmd_power_off, head)) {
            LogUtils.i("cmd_power_off " + ByteUtils.formatData(result, 100));
            if (result[2] == (byte) 0x90) {
                powerOffResult = 0;
            } else {
                powerOffResult = result[2];
            }
        } else if (Arrays.equals(cmd_read_with_fp, head)) {
            if (result[2] == (byte) 0x90) {
                // The whole reply minus its trailing byte is decoded as card data.
                retIDCard = new IDCardItem(Arrays.copyOf(result, result.length - 1));
            } else {
                retIDCard = new IDCardItem(result[2]);
            }
        } else if (Arrays.equals(cmd_read_with_fp_test, head)) {
            if (result[2] == (byte) 0x90) {
                retIDCard = new IDCardItem(1);
            } else {
                retIDCard = new IDCardItem(result[2]);
            }
        } else if (Arrays.equals(cmd_read_dn, head) || Arrays.equals(cmd_read_dn_8002, head)) {
            if (result[2] == (byte) 0x90) {
                // The DN runs from index 4 up to but not including the trailing byte.
                dnResult = Arrays.copyOfRange(result, 4, result.length - 1);
            } else {
                dnResult = new byte[]{result[2]};
            }
        } else if (Arrays.equals(cmd_read_serial, head)) {
            if (result[2] == (byte) 0x90) {
                serialResult = new byte[len - 4];
                System.arraycopy(result, 3, serialResult, 0, len - 4);
            } else {
                serialResult = new byte[]{result[2]};
            }
            LogUtils.i("MCUSerial " + ByteUtils.byteToHexString(serialResult));
        } else if (Arrays.equals(cmd_sm4_update, head)) {
            if (result[2] == (byte) 0x90) {
                mcuSecretResult = 0;
            } else {
                mcuSecretResult = result[2];
            }
            LogUtils.i("update MCU secret  updateMCUSecretRet:" + mcuSecretResult);
        } else if (Arrays.equals(cmd_read_sm4data, head)) {
            if (result[2] == (byte) 0x90) {
                encryptedInfoResult = new byte[len - 4];
                System.arraycopy(result, 3, encryptedInfoResult, 0, len - 4);
            } else {
                encryptedInfoResult = new byte[]{result[2]};
            }
            LogUtils.i("encryptCardInfo " + ByteUtils.byteToHexString(encryptedInfoResult));
        } else if (Arrays.equals(cmd_get_authority, head) || Arrays.equals(new byte[]{}, head)) {
            if (result[2] == (byte) 0x90) {
                authorityResult = 0;
            } else {
                authorityResult = result[2];
            }
            LogUtils.i("deviceAuthorityRet " + authorityResult);
        } else if (Arrays.equals(cmd_read_m1, head)) {
            // 读m1卡数据
            if (result[2] == (byte) 0x90) {
                m1ReadResult = new byte[len - 4];
                System.arraycopy(result, 3, m1ReadResult, 0, len - 4);
            } else {
                m1ReadResult = new byte[]{result[2]};
            }
            LogUtils.i("readM1Card return " + ByteUtils.byteToHexString(m1ReadResult));
        } else if (Arrays.equals(cmd_write_m1, head)) {
            // 写m1卡数据
            if (result[2] == (byte) 0x90) {
                m1WriteResult = 0;
            } else {
                m1WriteResult = result[2];
            }
            LogUtils.i(m1WriteResult + "");
        } else if (Arrays.equals(cmd_tick, head)) {
            if (result[2] == (byte) 0x90) {
                tickResult = 0;
            } else {
                tickResult = result[2];
            }
            LogUtils.i("deviceControlTick ret " + tickResult);
        } else if (Arrays.equals(cmd_configuration_parameter, head)) {
            if (result[2] == (byte) 0x90) {
                configResult = 0;
            } else {
                configResult = result[2];
            }
            LogUtils.i("configrationParameter ret " + configResult);
        } else if (Arrays.equals(cmd_read_correct_data, head)) {
            if (result[2] == (byte) 0x90) {
                correctDataResult = Arrays.copyOfRange(result, 4,
                        (result.length - 1));
            } else {
                correctDataResult = new byte[]{result[2]};
            }
            LogUtils.i("cmd_read_correct_data ret " + ByteUtils.byteToHexString(correctDataResult));
        } else if (Arrays.equals(cmd_read_btfw_version, head)) {
            if (result[2] == (byte) 0x90) {
                bluetoothFirmwareData = Arrays.copyOfRange(result, 4,
                        (result.length - 1));
            } else {
                bluetoothFirmwareData = new byte[]{result[2]};
            }
            LogUtils.i("cmd_read_btfw_version ret " + ByteUtils.byteToHexString(bluetoothFirmwareData));
        } else if (commandFlag == 1) {
            LogUtils.i(" commandFlag 1 " + len);
            // Only the first three bytes are kept, and commandFlag is cleared so a later unmatched
            // reply is not captured again.
            searchResult = Arrays.copyOf(result, 3);
            commandFlag = 0;
        } else if (commandFlag == 2) {
            LogUtils.i(" commandFlag 2 " + len);
            selectResult = Arrays.copyOf(result, 3);
            commandFlag = 0;
        } else if (commandFlag == 3) {
            LogUtils.i(" commandFlag 3 " + len);
            LogUtils.d("result:"+ByteUtils.byteToHexString(result));
            // Replies longer than 1000 bytes are treated as full card data, anything shorter as an
            // error status in byte 2.
            if (len > 1000) {
                retIDCard = new IDCardItem(result);
            } else {
                retIDCard = new IDCardItem(result[2]);
            }
            commandFlag = 0;
        } else if (commandFlag == 4) {
            LogUtils.i("cmd_reset_sam " + ByteUtils.formatData(result, 100));
            if (result[2] == (byte) 0x90) {
                resetSamResult = 0;
            } else {
                resetSamResult = result[2];
            }
        } else if (commandFlag == 5) {
            LogUtils.i("cmd_get_sam_status " + ByteUtils.formatData(result, 100));
            if (result[2] == (byte) 0x90) {
                samStatusResult = 0;
            } else {
                samStatusResult = result[2];
            }
        } else if (commandFlag == 6) {
            LogUtils.i("cmd_get_sam_id " + ByteUtils.formatData(result, 100));
            if (result[2] == (byte) 0x90) {
                samIdResult = new byte[len - 4];
                System.arraycopy(result, 3, samIdResult, 0, len - 4);
            } else {
                samIdResult = new byte[]{result[2]};
            }
        } else if (head[0] == 0x0 && head[1] == 0x0) {
            if (result[2] == 0x21) {
                LogUtils.i("");
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        return handled;
    }


}
