/*
 * Singleton reader client that talks to a card reader over a serial device, built on
 * KaerReadClient. openSerialPort opens the device, running chmod through su when the device lacks
 * read or write permission. It then starts a SerialReceiveThread that parses replies into this
 * object's shared fields and sets serialState to 2, which the read and command paths check first.
 * Commands go out through doInBackground via the receive thread, and the caller then calls
 * launchLatch; the thread calls cancelLatch once handleDataWithCA or handleDataWithDM has stored a
 * status or result. Offline reads run search, select and read in order.
 */
package com.cyrelio.sdk.serial;

import android.content.Context;
import android.text.TextUtils;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.serialport.SerialPort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SerialReadClient extends KaerReadClient {

    private static SerialReadClient instance = new SerialReadClient();
    InputStream inputStream;
    OutputStream outputStream;

    /**
     * Body length the receive thread still needs, or -1 while it waits for a 7-byte header; the
     * thread sets and reads it.
     */
    int expectedLength;

    /**
     * Queue of received bytes; the receive thread replaces it with an empty one before each write.
     */
    DataTransfer dataTransfer;

    /**
     * Last header read by the receive thread, used to pick the handler for the body that follows.
     */
    byte[] headerBuffer;

    private int baudRate;
    private String devicePath;

    private SerialPort serialPort;
    private SerialReceiveThread receiveThread;

    /**
     * Only 0 (closed) and 2 (open) are set here.
     */
    private int serialState = 0;
    private boolean withoutNet;

    private final int maxRetries = 3;

    /**
     * First two bytes of every finger-module command, also matched against replies in
     * handleDataWithCA.
     */
    private final byte[] fingerPrefix = {10, 3};
    /**
     * fingerStatus and cryptStatus are preset to 2 before a command and overwritten by the reply
     * handler, so 2 remains when no reply is handled.
     */
    private int fingerStatus;
    private int cryptStatus;
    /**
     * Reply payload stored by handleDataWithDM; null means no payload arrived.
     */
    private byte[] cryptData;


    private SerialReadClient() {
        super();
    }

    public int getSerialState() {
        return this.serialState;
    }


    public static SerialReadClient getInstance() {
        return instance;
    }

    public int connectServer(Context context, String ip, int port, String account, String password, boolean isWss) {
        this.account = account;
        this.password = password;
        return connectServer(context, (isWss ? "wss" : "ws") + "://" + ip + ":" + port, account, password);
    }

    public int connectServer(Context context, String url, String appid, String appkey) {
        if (TextUtils.isEmpty(url)){
            // An empty url returns 8 without calling init.
            return CardCode.KT8000_ParamError;
        }
        return super.init(instance, context, url, appid, appkey);
    }

    public int openSerialPort() {
        return openSerialPort("/dev/ttyS3", 115200);
    }

    public int openSerialPort(String device, int baudrate) {
        int result = 0;
        // The same device at the same baud rate while already open returns 0 without reopening.
        if (device.equals(devicePath) && this.baudRate == baudrate && serialState == 2) {
            return result;
        }
        this.devicePath = device;
        this.baudRate = baudrate;

        File dev = new File(device);
        if (dev.canRead() && dev.canWrite()) {

        } else {
            // On a device that is not readable and writable, su runs chmod 666; result becomes 5
            // if su exits non-zero, the permissions are still missing or su cannot run.
            try {
                Process su = Runtime.getRuntime().exec("/system/bin/su");
                // Quote the path so the root shell sees it as a single argument.
                String quotedPath = "'" + dev.getAbsolutePath().replace("'", "'\\''") + "'";
                String cmd = "chmod 666 " + quotedPath + "\n" + "exit\n";
                su.getOutputStream().write(cmd.getBytes());

                if ((su.waitFor() != 0) || !dev.canRead() || !dev.canWrite()) {
                    result = 5;
                }
            } catch (Exception e) {
                LogUtils.e("su.waitFor " + e.getMessage());
                result = 5;
            }
        }
        // The open is tried even when result is already 5. An exception leaves serialState
        // unchanged and gives 1 unless result is already 5.
        try {
            LogUtils.i("device:" + dev.getAbsolutePath() + ", baudrate:" + baudrate);
            serialPort = new SerialPort(dev.getAbsolutePath(), baudrate);

            if (serialPort == null) {
                result = 1;
            } else {
                inputStream = serialPort.getInputStream();
                outputStream = serialPort.getOutputStream();
                receiveThread = new SerialReceiveThread(this);
                receiveThread.start();
                // The state is set to 2 only after both streams and the receive thread exist;
                // device info is fetched only when none is held yet.
                serialState = 2;
                if (mDeviceInfo == null) {
                    getDeviceInfo();
                }
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            if (result == 0) {
                result = 1;
            }
        }
        return result;
    }


    @Override
    public int searchIDCardWithoutNet() {
        return super.searchIDCardWithoutNet();
    }

    /**
     * Each step goes on when it returns 0 or 2. Reply handlers may set retIDCard during the read;
     * if nothing did, the last return code is wrapped below. readFlag and withoutNet are cleared
     * on every path.
     */
    public IDCardItem readCertWithoutNet() {
        withoutNet = true;
        retIDCard = null;
        setInstance(this);
        int ret = checkConAvailable();
        if (ret != 0) {
            retIDCard = new IDCardItem(ret);
        } else {
            readFlag = true;
            ret = searchIDCardWithoutNet();
            LogUtils.i("searchIDCardWithoutNet " + ret);
            if (ret != 0 && ret != 2) {
                LogUtils.w("searchIDCardWithoutNet " + ret + ", 描述:" + CardCode.errorCodeDescription(ret));
            } else {
                ret = selectIDCardWithoutNet();
                LogUtils.i("selectIDCardWithoutNet " + ret);
                if (ret != 0 && ret != 2) {
                    LogUtils.w("selectIDCardWithoutNet " + ret + ", 描述:" + CardCode.errorCodeDescription(ret));
                } else {
                    ret = readIDCardWihoutNet();
                }
            }
        }
        if (retIDCard == null) {
            retIDCard = new IDCardItem(ret);
        }
        readFlag = false;
        withoutNet = false;
        return retIDCard;
    }

    /**
     * If startNetRead fails, its code is wrapped. Otherwise retIDCard is whatever the reply
     * handlers left, which starts as a timeout item. notifyResult gets the result in both cases.
     */
    public IDCardItem readCertWithNet() {
        retIDCard = null;
        int ret = startNetRead();
        if (ret != 0) {
            retIDCard = new IDCardItem(ret);
        }
        notifyResult(retIDCard);
        return retIDCard;
    }

    public IDCardItem readCardWithSync() {
       return readCertWithNet();
    }

    private int startNetRead(){
        if (serialState != 2) {
            return CardCode.KT8000_SERIAL_Unconnected;
        } else {
            LogUtils.i("连接设备成功");
        }

        // The wake-up command is written five times, and each writeData resets the receive state,
        // so only bytes arriving after the last write are parsed.
        int readRet = checkReadClientStatus();
        if (readRet==0) {
            for (int i = 0; i < 5; i++) {
                receiveThread.writeData(cmd_wakeup);
            }
            if (mDeviceInfo == null || TextUtils.isEmpty(mDeviceInfo.deviceType)){
                getDeviceInfo();
            }
            readBegin();
            // Timeout result preset so that it stands unless a reply handler replaces it.
            retIDCard = new IDCardItem(CardCode.KT8000_Timeout);
            launchLatch();
        }
        return readRet;
    }

    /**
     * After the wake-up writes, sends fingerPrefix plus the opcode byte, giving 10, 3, 1 or 10, 3,
     * 0; any other opcode returns unsupported without sending. The result is 2 without a reply, 0
     * for a 0x90 reply, or else the reply's status byte.
     */
    public int fingerModuleOper(int opcode) {
        int readRet = checkConAvailable();
        if (readRet == 0) {
            for (int i = 0; i < 5; i++) {
                receiveThread.writeData(cmd_wakeup);
            }
            byte[] sendData = new byte[3];
            System.arraycopy(fingerPrefix, 0, sendData, 0, fingerPrefix.length);
            if (opcode == 1) {
                sendData[2] = 0x01;
            } else if (opcode == 0) {
                sendData[2] = 0x00;
            } else {
                return CardCode.KT8000_Unsupport_Operation;
            }
            fingerStatus = 2;
            doInBackground(getCommandA(sendData));
            launchLatch();
            // After a successful opcode 1, waits 500 ms before returning.
            if (opcode == 1 && fingerStatus == 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return fingerStatus;
        } else {
            return readRet;
        }
    }

    /**
     * The command is cmd_i2c_writecrypt followed by the first lenth bytes of data; Arrays.copyOf
     * pads with zeros when lenth exceeds data.length. Subtype 0x40 routes the reply to
     * handleDataWithDM, which sets cryptStatus.
     */
    public int I2C_WriteCrypt(byte[] data, int lenth) {
        int readRet = checkConAvailable();
        if (readRet == 0) {
            cryptStatus = 2;
            ByteBuffer buffer = ByteBuffer.allocate(lenth + cmd_i2c_writecrypt.length);
            buffer.put(cmd_i2c_writecrypt);
            buffer.put(Arrays.copyOf(data, lenth));
            doInBackground(getCommandA_pre(buffer.array(),(byte) 0x40));
            launchLatch(5);
        } else {
            cryptStatus = readRet;
        }
        return cryptStatus;
    }

    /**
     * Sends cmd_i2c_readcrypt plus the flag byte and copies any payload into recvData, which must
     * be at least as long as the payload. Returns 0 with a payload and 2 without, or the
     * checkConAvailable code when the port is not usable.
     */
    public int I2C_ReadCrypt(byte[] recvData, int flag) {
        int readRet = checkConAvailable();
        if (readRet == 0) {
            cryptData = null;
            ByteBuffer buffer = ByteBuffer.allocate(3);
            buffer.put(cmd_i2c_readcrypt);
            buffer.put((byte)flag);
            doInBackground(getCommandA_pre(buffer.array(),(byte) 0X40));
            launchLatch(5);
            if (cryptData!=null) {
                System.arraycopy(cryptData, 0, recvData, 0, cryptData.length);
                readRet = 0;
            } else {
                readRet = 2;
            }
        }
        return readRet;
    }

    @Override
    public boolean handleDataWithCA(byte[] data, int length) {
        if (!super.handleDataWithCA(data, length)) {
            if (Arrays.equals(fingerPrefix, Arrays.copyOf(data, 2))) {
                fingerStatus = data[2];
                if (data[2] == (byte) 0x90) {
                    fingerStatus = 0;
                }
            } else {
                if (length >= 3) {
                    if(length>1000){
                        retIDCard = new IDCardItem(data);
                    }else{
                        retIDCard = new IDCardItem(data[2] & 0xFF);
                    }
                }
            }
        }
        return true;
    }

    protected void handleDataWithDM(byte[] data, int length) {
        LogUtils.i(length + " handleDataWithDM " + ByteUtils.formatData(data, 64));
        try {
            // 0x90 at index 2 means success. The payload is bytes 3 through length-2, dropping the
            // last byte, so length 10 gives six bytes; when length is 4 or less, the status is set
            // with no payload. Any other status byte is stored as a signed value, and index errors
            // are caught and printed.
            if (data[2] == (byte) 0x90) {
                cryptStatus = 0;
                if (length>4) {
                    cryptData = Arrays.copyOfRange(data, 3, length-1);
                }
            } else {
                cryptStatus = data[2];
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Interrupting the receive thread ends its loop. The state drops to 0, so checkConAvailable
     * then returns 225. Always returns true.
     */
    public boolean closeSerialPort() {
        if (receiveThread != null) {
            receiveThread.interrupt();
        }
        if (serialPort != null) {
            serialPort.close();
            serialPort =null;
        }
        readFlag = false;
        serialState = 0;
        LogUtils.i("closeSerialPort");
        return true;
    }

    @Override
    protected void doInBackground(byte[] cmdBytes) {
        if (receiveThread != null) {
            receiveThread.writeData( cmdBytes);
        } else {
            handleDataWithCB(null, null);
        }
    }

    @Override
    protected int checkConAvailable(){
        int ret = 0;
        if (serialState != 2) {
            ret = 225;
        }else if (inputStream == null){
            ret = 9;
        }
        return ret;
    }

    @Override
    protected String getReaderMac() {
        // Decodes the device id bytes with the platform default charset, or returns "" when there
        // is no device info.
        if (mDeviceInfo != null) {
            return new String(mDeviceInfo.id);
        } else {
            return "";
        }
    }

    @Override
    protected int getReaderType() {
        return 33;
    }

    @Override
    protected String getReaderVersion() {
        if (mDeviceInfo != null) {
            return mDeviceInfo.data;
        } else {
            return "";
        }
    }

    @Override
    protected String getSoftVersion(){
        return "android_5.8.9_202005071641";
    }

    @Override
    protected String getReaderName() {
        if (mDeviceInfo != null) {
            return mDeviceInfo.data;
        } else {
            return "";
        }
    }

}
