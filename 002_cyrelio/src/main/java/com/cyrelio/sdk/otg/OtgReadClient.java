/*
 * Drives an ID-card reader attached over USB OTG through one shared instance. connectDevice finds
 * the USB device whose vendor and product IDs match the configured pair, claims interface 0, sorts
 * its endpoints, starts a receive thread and sets otgState to 2. Most request methods then build a
 * command, hand it to that thread through doInBackground and block in launchLatch while reply
 * handlers such as handleDataWithCA and handleDataWithDM write status fields, which the method
 * returns afterwards. Cards are read either through the server, after connectServer, or locally by
 * search, select and read steps, with retries and re-requests of missing packets. disconnectOtg,
 * or a detach broadcast for the matched device, ends the connection.
 */
package com.cyrelio.sdk.otg;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.FileUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <h1>OtgReadClient</h1>
 *
 * <h3>Notice:</h3>
 * <p>
 * This class is singleton ,must use instance method. this lib must be use sync
 * interface, do not use in the UI thread.
 * </p>
 * <ul>
 * <li>OtgReadClient.getInstance().connectDevice(context);
 * <li>OtgReadClient.getInstance().connectServer(context, url, account,
 * password)
 * <li>OtgReadClient.getInstance().disconnectOtg()
 * </ul>
 **/
public class OtgReadClient extends KaerReadClient {
    // otg
    UsbManager usbManager;
    /**
     * Set by connectDevice's search; after a failed search it may hold the last listed device
     * rather than a match, so later code compares its IDs again before using it.
     */
    private UsbDevice usbDevice = null;
    UsbInterface usbInterface = null;

    private static OtgReadClient instance;

    /**
     * Allocated once in the constructor with a size of 3072; the three buffers below get fixed
     * sizes of 7, 5 and 64 bytes.
     */
    DataTransfer dataTransfer;
    byte[] headerBuffer;
    byte[] ackBuffer;
    byte[] reportBuffer;

    private OtgReadClient() {
        otgState = 0;
        dataTransfer = new DataTransfer(3072);
        headerBuffer = new byte[7];
        ackBuffer = new byte[5];
        reportBuffer = new byte[64];
    }

    /**
     * Returns 0 when not connected and 2 once connectDevice has claimed the interface; these are
     * the only two values this class assigns.
     */
    public int getOtgState() {
        return otgState;
    }

    /**
     * Opened and claimed in connectDevice; the two endpoints are taken from interface 0 during the
     * same call.
     */
    UsbDeviceConnection usbConnection = null;
    UsbEndpoint inEndpoint;
    UsbEndpoint outEndpoint;
    /**
     * Defaults that connectDevice matches against; setVidPid replaces them for later connection
     * attempts.
     */
    private int vendorId = 0x5000;
    private int productId = 0x500;

    // 0 未连接, 2 已连接
    private int otgState = 0;
    /**
     * Static, so it outlives any context; created by connectDevice, used by doInBackground to
     * send, and interrupted, closed and nulled by disconnectOtg.
     */
    private static OtgReceiveThread receiveThread;

    //是否开启维护线程
    private boolean maintenanceEnabled;

    // 指纹模块供电回调变量
    private int fpPowerStatus;
    /**
     * Set to 2 before an I2C write as a "no reply yet" mark; handleDataWithDM overwrites it with 0
     * or the reply's status byte, so a returned 2 means nothing arrived before the wait ended.
     */
    private int cryptStatus;
    /**
     * Payload of the last successful I2C read reply; I2C_ReadCrypt clears it before sending so
     * that stale data is never copied out.
     */
    private byte[] i2cReadData;
	/**
	 * Guards unregisterReceiver so that disconnectServer and disconnectOtg can both run without
	 * unregistering the detach receiver twice, which Android rejects with an exception.
	 */
	private boolean receiverRegistered = false;

    /**
     * Removed from the handler by cancelMaintenanceTask.
     */
    Runnable maintenanceTask = new OtgMaintenanceTask(this);

    @Override
    protected void returnData(IDCardItem idCardItem) {
        super.returnData(idCardItem);
    }

    /**
     * Creates the single instance on first call; connectServer passes this same instance to init.
     */
    public static OtgReadClient getInstance() {
        if (instance == null) {
            instance = new OtgReadClient();
        }
        return instance;
    }

    /**
     * Authorizes at the server side and initializes the card reader. The server
     * url is built from host and port.
     *
     * @param host     Server address
     * @param port     Server port
     * @param account  Account
     * @param password Password
     * @param ssl      Scheme selector
     * @return and server side for authorization, 0 is successful
     */
    public int connectServer(Context context, String host, int port, String account, String password, boolean ssl) {
        this.account = account;
        this.password = password;
        String url = (ssl ? "" : "") + "://" + host + ":" + port;
        return connectServer(context, url, account, password);
    }

    /**
     * @return 8 if the url is empty, else the authorization result
     */
    public int connectServer(Context context, String url, String account, String password) {
        // A null or empty url fails with the parameter error before init is reached.
        if (TextUtils.isEmpty(url)) {
            return CardCode.KT8000_ParamError;
        }
        return super.init(instance, context, url, account, password);
    }


    /**
     * 检测LCD是否可以进行显示
     *
     * @return 0, 已发送检测命令; 217, 设备未连接
     */
    public int checkLCDStatus() {
        // Only a connected reader is accepted; the empty command is handed to the receive thread
        // and 0 is returned at once, without waiting for any reply.
        if (otgState != 2) {
            return CardCode.KT8000_OTG_Unconnected;
        }
        doInBackground(new byte[]{});
        return 0;
    }


    private final byte[] sbkCommandPrefix = {0x12, 0x00};

    /**
     * 读取SBK数据
     */
    public void readSBKWith8310() {
        if (checkConAvailable() == 0) {
            // The command built from the prefix has byte 4 overwritten before sending; the call
            // then blocks in launchLatch(5), and no result is returned here.
            byte[] command = getCommandA(sbkCommandPrefix);
            command[4] = 0x50;
            doInBackground(command);
            launchLatch(5);
        }
    }

    private final byte[] m1CommandPrefix = {0x01, 0x00};

    /**
     * Cleared before each M1 request; readM1Card returns whatever it holds after the wait, so null
     * means nothing was stored or the reader was not connected.
     */
    byte[] m1CardData;

    public byte[] readM1Card() {
        if (checkConAvailable() == 0) {
            byte[] command = getCommandA_pre(m1CommandPrefix, (byte) 0x60);
            m1CardData = null;
            doInBackground(command);
            launchLatch(5);
        }
        return m1CardData;
    }

    public int fpPowerControl(int value) {
        // Starts from the connection check, so an unconnected reader returns that error code;
        // otherwise 2 marks a pending reply until handleDataWithCA writes 0 or the reply's status
        // byte.
        fpPowerStatus = checkConAvailable();
        if (fpPowerStatus == 0) {
            fpPowerStatus = 2;
            // Three bytes fit only because cmd_fp_power is two bytes long followed by the value
            // byte; a longer prefix would overflow the buffer.
            ByteBuffer commandM = ByteBuffer.allocate(3);
            commandM.put(cmd_fp_power);
            commandM.put((byte) value);

            byte[] command = getCommandA(commandM.array());
            doInBackground(command);
            launchLatch(5);
        }
        return fpPowerStatus;
    }


    /**
     * <B>读证，走网络</B>
     *
     * @return 读证返回信息， error code = retCode
     */
    public IDCardItem readCertWithNet() {
        // On success, startNetRead leaves retIDCard as a Timeout placeholder unless a result
        // replaced it during the wait; on failure the error code is wrapped in an item. Both cases
        // go through notifyResult before returning.
        retIDCard = null;
        int sendRet = startNetRead();
        if (sendRet != 0) {
            retIDCard = new IDCardItem(sendRet);
        }
        notifyResult(retIDCard);
        return retIDCard;
    }

    /**
     * Per-attempt packet bookkeeping, reset at the start of every readCertWithBD attempt;
     * packetBuffer minus its first 7 bytes becomes the card data once checkPackets passes.
     */
    int totalPackets;
    int packetIndex;
    ArrayList<Integer> receivedPackets;
    byte[] packetBuffer;

    /**
     * 读取证卡，不走网络套用
     *
     * @return 身份证信息或者校验码
     */
    public IDCardItem readCertWithBD() {
        // Makes at most 3 attempts and stops early on code 128 or 129, or once every packet is
        // present. When an attempt did not end with code 1 and 1 to 4 packets are missing, up to 3
        // rounds re-request just those packets; a nonzero reply ends a round early. With 5 or more
        // missing, or a total of 0, no re-request happens and the next attempt starts.
        setInstance(this);
        IDCardItem ret = null;
        for (int i = 0; i <= 2; i++) {
            totalPackets = 0;
            packetIndex = 0;
            packetBuffer = null;
            receivedPackets = new ArrayList<>();
            missedPackets = null;
            ret = readCardOnce();
            if (ret.retCode == 128 || ret.retCode == 129) {
                break;
            }
            if (checkPackets()) {
                byte[] data = Arrays.copyOfRange(packetBuffer, 7, packetBuffer.length);
                ret = new IDCardItem(data);
                break;
            } else {
                // missedPackets is never null here because checkPackets just rebuilt it; each
                // later checkPackets call rebuilds it again, so the next round asks only for
                // packets still absent, e.g. total 10 with 9 missing requests only packet 9.
                if (ret.retCode != 1 && missedPackets.size() > 0 && missedPackets.size() <= 4) {
                    for (int k = 0; k <= 2; k++) {
                        for (int l = 0; l < missedPackets.size(); l++) {
                            int r = requestLostPacket(missedPackets.get(l));
                            LogUtils.w("lostPackets ret " + r);
                            if (r != 0) {
                                break;
                            }
                        }
                        if (checkPackets()) {
                            byte[] data = Arrays.copyOfRange(packetBuffer, 7, packetBuffer.length);
                            return new IDCardItem(data);
                        } else {
                            // Reported only if every re-request round fails; a later outer attempt
                            // may still overwrite it.
                            ret = new IDCardItem(CardCode.KT8000_OTG_PacketLost);
                        }
                    }
                }
            }
        }

        return ret;
    }


    /**
     * 读取证卡，不走网络套用
     *
     * @return 身份证信息或者校验码
     */
    public IDCardItem readCertWithoutNet() {
        // Makes up to 3 attempts and stops at the first with code 1; each failure is written to a
        // file and logged with its attempt number, and the last result is returned.
        setInstance(this);
        IDCardItem ret = null;
        for (int i = 0; i <= 2; i++) {
            ret = readCardOnce();
            if (ret == null) {
                ret = new IDCardItem(CardCode.KT8000_ReadCardFailed);
            }
            if (ret.retCode == 1) {
                break;
            } else {
                FileUtils.writeFile("readCertWithoutNet 第 " + (i + 1) + "" + ret.retCode + "" + CardCode.errorCodeDescription(ret.retCode));
                LogUtils.e("readCertWithoutNet 第 " + (i + 1) + "" + ret.retCode);
            }
        }
        return ret;
    }

    /**
     * True only while readIDCardWihoutNet runs; cancelMaintenanceTask also clears it.
     */
    boolean readingIdCard;

    /**
     * Runs the three local steps in order, each only if the previous one returned an accepted
     * code: 0, 128 or 2 after search, and 0, 129 or 2 after select. If nothing stored an item in
     * retIDCard during the steps, the code of the last step run is wrapped instead. readFlag is
     * cleared on every path.
     */
    private IDCardItem readCardOnce() {
        retIDCard = null;
        int sendRet = checkConAvailable();
        if (sendRet != 0) {
            retIDCard = new IDCardItem(sendRet);
        } else {
            readFlag = true;
            sendRet = searchIDCardWithoutNet();
            LogUtils.i("searchIDCardWithoutNet " + sendRet);
            if (sendRet == 0 || sendRet == 128 || sendRet == 2) {
                // 选卡
                sendRet = selectIDCardWithoutNet();
                LogUtils.i("selectIDCardWithoutNet " + sendRet);
                if (sendRet == 0 || sendRet == 129 || sendRet == 2) {
                    readingIdCard = true;
                    //读信息
                    sendRet = readIDCardWihoutNet();
                    readingIdCard = false;
                } else {
                    LogUtils.w("selectIDCardWithoutNet " + sendRet + "" + CardCode.errorCodeDescription(sendRet));
                }
            } else {
                LogUtils.w("searchIDCardWithoutNet " + sendRet + "" + CardCode.errorCodeDescription(sendRet));
            }
        }
        if (retIDCard == null) {
            retIDCard = new IDCardItem(sendRet);
        }
        readFlag = false;
        return retIDCard;
    }

    /**
     * 1-based numbers of absent packets, rebuilt by every checkPackets call.
     */
    private ArrayList<Integer> missedPackets;

    int lostPacketStatus;

    /**
     * Marks the status 2, sends cmd_lost_pack plus the packet number cast to one byte, so numbers
     * above 255 keep only their low 8 bits (300 becomes 44), and waits in launchLatch(1).
     * readCertWithBD treats any nonzero return as the end of a re-request round.
     */
    private int requestLostPacket(int num) {
        int sendRet = checkConAvailable();
        if (sendRet == 0) {
            lostPacketStatus = 2;
            ByteBuffer commandM = ByteBuffer.allocate(3);
            commandM.put(cmd_lost_pack);
            commandM.put((byte) num);

            byte[] command = getCommandA(commandM.array());
            LogUtils.i("getLostPackets " + num);
            doInBackground(command);
            LogUtils.i("getLostPackets doInBackground ");
            launchLatch(1);
        }
        return lostPacketStatus;
    }

    /**
     * Same as readCertWithNet.
     */
    public IDCardItem readCardWithSync() {
        return readCertWithNet();
    }

    private int startNetRead() {
        // Needs a connected reader and a passing client status; device info is fetched only when
        // missing or its type is empty, so disconnectOtg, which clears it, forces a fresh fetch.
        if (otgState != 2) {
            return CardCode.KT8000_OTG_Unconnected;
        }
        LogUtils.i("连接设备成功");
        int retCode = checkReadClientStatus();
        if (retCode == 0) {
            if (mDeviceInfo == null || TextUtils.isEmpty(mDeviceInfo.deviceType)) {
                getDeviceInfo();
            }
            readBegin();
            // Placeholder that stays as the answer unless a result replaces it during the 15-unit
            // wait.
            retIDCard = new IDCardItem(CardCode.KT8000_Timeout);
            launchLatch(15);
        }
        return retCode;
    }

    public int I2C_WriteCrypt(byte[] value, int len) {
        int ret = checkConAvailable();
        if (ret == 0) {
            cryptStatus = 2;

            // Buffer size is len plus the prefix length; Arrays.copyOf pads with zeros when len
            // exceeds value.length, e.g. a 4-byte value with len 6 sends two trailing zeros, and a
            // negative len throws.
            ByteBuffer commandM = ByteBuffer.allocate(len + cmd_i2c_writecrypt.length);
            commandM.put(cmd_i2c_writecrypt);
            commandM.put(Arrays.copyOf(value, len));

            byte[] command = getCommandA_pre(commandM.array(), (byte) 0x40);
            doInBackground(command);
            launchLatch(5);

        } else {
            cryptStatus = ret;
        }
        return cryptStatus;
    }

    /**
     * Returns 0 only when a reply stored data, 2 when none arrived, or the connection error; a
     * reply with a failure status leaves i2cReadData null and so also yields 2.
     */
    public int I2C_ReadCrypt(byte[] value, int len) {
        int ret = checkConAvailable();
        if (ret == 0) {
            ret = 2;
            this.i2cReadData = null;

            ByteBuffer commandM = ByteBuffer.allocate(3);
            commandM.put(cmd_i2c_readcrypt);
            commandM.put((byte) len);

            byte[] command = getCommandA_pre(commandM.array(), (byte) 0x40);
            doInBackground(command);
            launchLatch(5);
            if (this.i2cReadData != null) {
                ret = 0;
                // Copies the whole reply payload, so value must be at least as long as
                // i2cReadData, or arraycopy throws.
                System.arraycopy(this.i2cReadData, 0, value, 0, this.i2cReadData.length);
            }
        }
        return ret;
    }


    /**
     * Connects the USB device with the configured VID and PID and starts the
     * receive thread.
     *
     * @param context
     *
     * @return 0, connect success <br>
     *          217, no USB device<br>
     *          218, no USB permission<br>
     *          219, device with VID and PID not found<br>
     *          221, device could not be opened or its interface claimed<br>
     */
    public int connectDevice(Context context) {
		// An empty device list returns 217 even if a connection already exists, because that check
		// comes before the otgState check; an existing connection otherwise returns 0 without
		// searching.
		usbDevice = null;
        this.context = context;
        LogUtils.i("");
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usblist = usbManager.getDeviceList();
        if (usblist.size() <= 0) {
            return CardCode.KT8000_OTG_Unconnected;
        }

        LogUtils.i("get device  list  = " + usblist.size());
        if (otgState == 2) {
            LogUtils.i("设备已连接，不用重新连接");
            return 0;
        }

        Iterator<UsbDevice> iterator = usblist.values().iterator();
        // Stops at the first device whose IDs match; if none matches, usbDevice ends as the last
        // listed device and the ID check below rejects it.
        while (iterator.hasNext()) {
            usbDevice = iterator.next();
            if (usbDevice == null) {
                continue;
            }
            int vendorId = usbDevice.getVendorId();
            int productId = usbDevice.getProductId();
            int interfaceCount = usbDevice.getInterfaceCount();
            LogUtils.i("get device  list  = " + vendorId + "" + productId + ", " + interfaceCount);
            if (vendorId == this.vendorId && productId == this.productId) {
                break;
            }
        }
        PendingIntent pIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);

        if (usbDevice != null && usbDevice.getVendorId() == this.vendorId && usbDevice.getProductId() == this.productId) {
            int interCount = usbDevice.getInterfaceCount();
            LogUtils.i("interfaceCount:" + interCount);
            try {
                if (interCount > 0) {
                    usbInterface = usbDevice.getInterface(0);
                    LogUtils.i("usbinterface[0].getEndpointCount() = " + usbInterface.getEndpointCount());
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint point = usbInterface.getEndpoint(i);
                        LogUtils.i("endpoint[0][" + i + "].getDirection() = " + point.getDirection() + ",point.getType =" + point.getType());
                        // IN endpoints go to inEndpoint and every other direction to outEndpoint;
                        // with several of one kind, the last one seen wins.
                        if (point.getDirection() == UsbConstants.USB_DIR_IN) {
                            inEndpoint = point;
                        } else {
                            outEndpoint = point;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e("getInterface " + e.getMessage());
            }

            // requestPermission only starts the system prompt and returns at once, so the next
            // check usually still fails on first use and the caller must call again once
            // permission is granted.
            if (!usbManager.hasPermission(usbDevice)) {
                LogUtils.i("manager has not Permission,request2");
                usbManager.requestPermission(usbDevice, pIntent);
            }

            if (usbManager.hasPermission(usbDevice)) {
                usbConnection = usbManager.openDevice(usbDevice);
                if (usbConnection != null && usbInterface != null) {
                    // Passing true forces the claim, detaching any kernel driver bound to the
                    // interface.
                    if (usbConnection.claimInterface(usbInterface, true)) {
                        // Threads and the detach receiver are started only on the change from 0 to
                        // 2; the heartbeat thread also needs the maintenance flag to be set
                        // beforehand.
                        if (otgState == 0) {
                            otgState = 2;
                            receiveThread = new OtgReceiveThread(this);
                            receiveThread.start();
							receiverRegistered = true;
                            IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
                            context.registerReceiver(usbDetachReceiver, usbFilter);
                            if (this.maintenanceEnabled) {
                                LogUtils.i("需要开启维护线程");
                                OtgHeartbeatThread keepAliveThread = new OtgHeartbeatThread(this);
                                keepAliveThread.start();
                            }
                        }
                        return 0;
                    } else {
                        // Failed claims and failed opens both close and drop the connection so
                        // that a retry starts from a clean handle.
                        usbConnection.close();
                        usbConnection = null;
                        return CardCode.KT8000_OTG_ClaimInterfaceError;
                    }
                } else {
                    if (usbConnection != null) {
                        usbConnection.close();
                        usbConnection = null;
                    }
                    return CardCode.KT8000_OTG_ClaimInterfaceError;
                }
            } else {
                return CardCode.KT8000_OTG_PermissionDenied;
            }
        } else {
            return CardCode.KT8000_OTG_Unmatched;
        }
    }

    /**
     * Exceptions from reaching the handler are caught and printed, so this never throws.
     */
    final void cancelMaintenanceTask() {
        try {
            getHanlder().removeCallbacks(maintenanceTask);
            readingIdCard = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置VID PID
     *
     * @param vid
     * @param pid
     */
    public void setVidPid(int vid, int pid) {
        // Affects only later connectDevice calls, and only when no connection exists, since a
        // connected client returns early.
        vendorId = vid;
        productId = pid;
    }

	/**
	 * Read only when connectDevice makes a new connection; changing it afterwards does not start
	 * or stop the heartbeat thread.
	 */
	public void openMaintenanecThread(boolean openThread){
    	maintenanceEnabled = openThread;
	}

    @Override
    public void disconnectServer() {
		// Also unregisters the detach receiver, but leaves otgState and the receive thread as they
		// are, so USB commands still work.
		super.disconnectServer();
    	if (receiverRegistered){
    		receiverRegistered = false;
    		context.unregisterReceiver(usbDetachReceiver);
		}
    }

    /**
     * Clears device info so the next network read fetches it again; returns true only when a
     * connection was actually torn down.
     */
    public boolean disconnectOtg(){
		mDeviceInfo = null;
		if (receiverRegistered){
			receiverRegistered = false;
			context.unregisterReceiver(usbDetachReceiver);
		}
		if (otgState == 2) {
			if (receiveThread != null) {
				receiveThread.interrupt();
				receiveThread.closeConnection();
				receiveThread = null;
			}
			otgState = 0;
			return true;
		}
		return false;
	}

    private BroadcastReceiver usbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Ignores detach events for other USB devices, reacting only to the one
                // connectDevice selected.
                if (device != null && device.equals(usbDevice)) {
                    LogUtils.e("get device on------Disconnect");
					disconnectOtg();
                }
            }
        }
    };



    @Override
    public boolean handleDataWithCA(byte[] data, int dataLen) {
        // Replies beginning with the two bytes of cmd_fp_power answer fpPowerControl: byte 2 equal
        // to -112 means success (status 0), any other byte becomes the status as a signed value.
        // Such replies must be at least 3 bytes long. Returning true marks the reply as handled;
        // all others go to the parent handler.
        if (Arrays.equals(Arrays.copyOf(data, 2), cmd_fp_power)) {
            if (data[2] == -112) {
                fpPowerStatus = 0;
            } else {
                fpPowerStatus = data[2];
            }
            return true;
        } else {
            return super.handleDataWithCA(data, dataLen);
        }
    }

    /**
     * A status byte of -112 sets cryptStatus to 0 and, when dataLen exceeds 4, keeps bytes 3 up to
     * but not including dataLen - 1; e.g. dataLen 8 keeps bytes 3 to 6. A too-short reply throws
     * inside the try, leaving the pending status unchanged.
     */
    protected void handleDataWithDM(byte[] vData, int dataLen) {
        LogUtils.i(dataLen + " handleDataWithDM " + ByteUtils.formatData(vData, 64));
        try {
            if (vData[2] == -112) {
                cryptStatus = 0;
                if (dataLen > 4) {
                    this.i2cReadData = Arrays.copyOfRange(vData, 3, dataLen - 1);
                }
            } else {
                cryptStatus = vData[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that commands from different threads reach the receive thread one at a time;
     * without a receive thread the exception is only logged, and the caller just waits out its
     * latch.
     */
    @Override
    protected synchronized void doInBackground(byte[] command) {
        try {
			receiveThread.sendData(command);
        } catch (Exception e) {
            LogUtils.e("doInBackground " + e.getMessage());
        }
    }

    @Override
    protected int checkConAvailable() {
        // Only state 2 counts as connected.
        if (otgState != 2) {
            return CardCode.KT8000_OTG_Unconnected;
        }
        return 0;
    }

    /**
     * Compares only the count of received packets with the total; on a mismatch it lists every
     * absent number, e.g. total 5 with 1, 2 and 4 received gives missed packets 3 and 5. A total
     * of 0 returns false with an empty list.
     */
    private boolean checkPackets() {
        missedPackets = new ArrayList<>();
        if (totalPackets == 0) {
            return false;
        }
        if (receivedPackets.size() == totalPackets) {
            LogUtils.i("checkPack success ");
            return true;
        }
        //lost packet
        for (int i = 1; i <= totalPackets; i++) {
            if (!receivedPackets.contains(i)) {
                missedPackets.add(i);
                LogUtils.w("checkPack missedPack " + i);
            }
        }
        return false;
    }

    @Override
    protected String getReaderMac() {
        // Built from the device info that startNetRead fetches; empty before that fetch or after
        // disconnectOtg.
        if (mDeviceInfo != null) {
            return new String(mDeviceInfo.id);
        } else {
            return "";
        }
    }

    @Override
    protected int getReaderType() {
        return 31;
    }

    @Override
    protected String getReaderVersion() {
        // Reports the same device info field as getReaderName.
        if (mDeviceInfo != null) {
            return mDeviceInfo.data;
        } else {
            return "";
        }
    }

    @Override
    protected String getSoftVersion() {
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
