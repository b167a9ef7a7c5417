/*
 * Reads identity cards through a Bluetooth LE reader. It extends KaerReadClient with a GATT link
 * and an optional server link. connectBle opens or reuses the GATT connection, waits on
 * launchLatch for status, and then fetches device info. readCert chooses from the device type and
 * software version between three paths: server relay, local commands, or a BtUnicomProto command.
 * Every path clears the inherited retIDCard, waits, and falls back to an IDCardItem built from the
 * last return code.
 */
package com.cyrelio.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cyrelio.read.sdk.BuildConfig;
import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.bt.BtUnicomProto;
import com.cyrelio.sdk.bt.DeviceType;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.FileUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.lang.reflect.Field;
import java.util.Arrays;

public class BleReadClient extends KaerReadClient {

    /**
     * Created on the first getInstance call.
     */
    private static BleReadClient instance;

    public static BleReadClient getInstance() {
        if (instance == null) {
            instance = new BleReadClient();
        }
        return instance;
    }

    private int serverPort = 6888;

    /**
     * 服务的uuid
     */
    final String serviceUuid = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
    /**
     * 发送数据的uuid
     */
    final String notifyCharUuid = "49535343-1E4D-4BD9-BA61-23C647249616";
    /**
     * 接收数据的uuid
     */
    final String writeCharUuid = "49535343-8841-43F4-A8D4-ECBE34729BB3";

    /**
     * The standard Bluetooth LE Client Characteristic Configuration descriptor UUID.
     */
    final String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
    private BluetoothManager bluetoothManager;
    private boolean secure;
    BluetoothDevice device;
    private String serverHost;
    private String serverUrl;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    Context appContext;

    /**
     * Holds the result of connectBle. It is set to 2 before the wait, and any value other than 0
     * afterwards counts as a failed connection.
     */
    int status = 0;

    private DeviceType.Device deviceType;

    private BleReadThread pendingTask;
    DataTransfer dataTransfer;
    byte[] header;

    Object lock = new Object();
    int payloadLength;
    /**
     * Normally 7. readCertWithUnicom sets it to 11 while its command is outstanding.
     */
    int headerLength = 7;

    KEBleCallback callback = null;
    /**
     * Cleared before each relayed read. If it is set after the wait and the result still has code
     * 2, the read becomes 188.
     */
    boolean timedOut;
    int reconnectCount;
    BluetoothGattCallback gattCallback = new BleGattCallback(this);

    public int connectBle(Context context, String deviceMac) {
        // Returns 8 for bad arguments and 186 when there is no adapter or remote device. Both
        // happen before any connection is attempted.
        if (context == null || TextUtils.isEmpty(deviceMac)) {
            return CardCode.KT8000_ParamError;
        }
        this.appContext = context;

        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            return CardCode.KT8000_BTH_Unconnceted;
        }

        BluetoothDevice deviceTmp = adapter.getRemoteDevice(deviceMac);
        if (deviceTmp == null) {
            return CardCode.KT8000_BTH_Unconnceted;
        }

        // The type taken from the device name decides which path readCert takes.
        deviceType = DeviceType.getDeviceType(deviceTmp.getName());
        reconnectCount = 0;

        // Switching to a different MAC closes the old GATT first, also when the old device's link
        // has dropped.
        if (device != null && !device.getAddress().equals(deviceTmp.getAddress())) {
            if (isOpened() || gatt != null) {
                disconnectBle();
            }
        }

        // For the same device with a kept GATT, a link that is already connected returns 0 at
        // once, skipping the wait and the device-info fetch. Otherwise the existing GATT object
        // reconnects.
        if (device != null && device.getAddress().equals(deviceTmp.getAddress()) && gatt != null) {
            if (isOpened()) {
                LogUtils.i("蓝牙已连接");
                return 0;
            }
            LogUtils.i("deviceGatt.connect()");
            gatt.connect();

        } else {
            device = deviceTmp;
            status = 186;
            // From Lollipop on, the four-argument overload asks for LE transport. autoConnect is
            // false on both branches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LogUtils.i("above Lollipop");

                gatt = deviceTmp.connectGatt(context, false, gattCallback,
                        BluetoothDevice.TRANSPORT_LE);
            } else {
                LogUtils.i("below Lollipop");
                gatt = deviceTmp.connectGatt(context, false, gattCallback);
            }
        }

        // Because status is set to 2 before launchLatch(10), a wait in which nothing changes
        // status returns 2 and tears the link down.
        status = 2;
        launchLatch(10);
        if (status == 0) {
            // A read task left over from an earlier connection is stopped before the new link is
            // used.
            if (pendingTask != null) {
                pendingTask.stopReading();
                pendingTask = null;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Device info is fetched once per connection. disconnectBle clears it, so the next
            // connect fetches it again.
            if (mDeviceInfo == null) {
                getDeviceInfo();
            }
        } else {

            disconnectBle();
        }
        return status;
    }

    public void setKEBleCallback(KEBleCallback callback) {
        this.callback = callback;
    }

    public boolean isOpened() {
        if (bluetoothManager != null) {
            int connectionState = bluetoothManager.getConnectionState(device,
                    BluetoothProfile.GATT);
            return connectionState == BluetoothProfile.STATE_CONNECTED;
        }

        return false;
    }

    public void disconnectBle() {
        if (gatt != null) {
            // Nulling gatt makes the next connectBle create a new connection with connectGatt
            // instead of calling connect on the old object.
            gatt.close();
            gatt = null;
        }

        if (pendingTask != null) {
            pendingTask.stopReading();
            pendingTask = null;
        }
        mDeviceInfo = null;
    }

    public int connectServer(Context context, String serverHost, int serverPort, String account,
                             String password, boolean secure) {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.account = account;
        this.password = password;
        this.secure = secure;
        String url = (secure ? "wss" : "ws") + "://" + serverHost + ":" + serverPort;
        return connectServer(context, url, account, password);
    }

    public int connectServer(Context context, String url, String account, String password) {
        if (TextUtils.isEmpty(url))
            return CardCode.KT8000_ParamError;
        // The URL is kept so the read paths can reconnect with the stored account and password
        // when checkReadClientStatus reports 7.
        this.serverUrl = url;
        return super.init(this, context, url, account, password);
    }

    public IDCardItem readCert() {
        if (deviceType == DeviceType.Device.KT8003) {
            LogUtils.i("readCard KT8003");
            return readCertWithNet();
        } else {
            if (mDeviceInfo == null)
                getDeviceInfo();
            // softVersion chooses the KT8000 path. The text after the first V is split on dots,
            // and the first two parts give major*100+minor. So V1.49 gives 149 and uses
            // readCert(0), while V1.48 gives 148 and uses readCert(1). Both parts must be plain
            // integers or Integer.parseInt throws. A single part leaves value at 0, and a version
            // without V or a dot falls back to readCert(1).
            if (mDeviceInfo.softVersion.contains("V")) {
                String smallVersion = mDeviceInfo.softVersion.substring(mDeviceInfo.softVersion.indexOf("V") + 1);
                if (smallVersion.contains(".")) {
                    String[] version = smallVersion.split("\\.");
                    int value = 0;
                    if (version.length > 1) {
                        value = Integer.parseInt(version[0]) * 100 + Integer.parseInt(version[1]);
                    }
                    LogUtils.i("readCert KT8000 " + value);
                    if (value > 148) {
                        return readCert(0);
                    } else {
                        return readCert(1);
                    }
                }
            }

            return readCert(1);
        }
    }

    public IDCardItem readCert(int readType) {
        // KT8003 ignores readType. Each branch stores its result in retIDCard, which is what gets
        // returned. Any other device type gives 163.
        if (deviceType == DeviceType.Device.KT8003) {
            LogUtils.i("readCard KT8003");
            readCertWithNet();
        } else if (deviceType == DeviceType.Device.KT8000) {
            LogUtils.i("readCard KT8000");
            if (readType == 0) {
                // 蓝牙不发射方式读卡
                readCertWithoutNet();
            } else {
                // 联通蓝牙方式读卡
                readCertWithUnicom();
            }
        } else {
            retIDCard = new IDCardItem(CardCode.KT8000_DeviceNotSupport);
        }
        return retIDCard;
    }

    /**
     * 蓝牙透传方式读卡
     */
    public IDCardItem readCertWithNet() {
        int ret = 0;
        // Both result fields are cleared so that a card from an earlier read is not returned.
        lastIDCard = null;
        retIDCard = null;
        ret = checkReadClientStatus();
        if (ret == 7) {
            ret = connectServer(context, serverUrl, account, password);
        }

        if (ret == 0) {
            ret = checkConAvailable();
            if (ret == 0) {
                if (mDeviceInfo == null) {
                    getDeviceInfo();
                }
                timedOut = false;
                readBegin();
                // retIDCard holds code 2 during launchLatch(15). If it still has code 2 and
                // timedOut is set afterwards, the result becomes 188; otherwise whatever retIDCard
                // now holds is returned.
                retIDCard = new IDCardItem(CardCode.KT8000_Timeout);
                launchLatch(15);
                if (retIDCard.retCode == 2 && timedOut) {
                    retIDCard = new IDCardItem(CardCode.KT8000_BTH_BLOCK);
                }
            }

        }

        // A failed check leaves retIDCard null, so the result carries that step's code.
        // notifyResult runs for every outcome.
        if (retIDCard == null) {
            retIDCard = new IDCardItem(ret);
        }
        notifyResult(retIDCard);
        return retIDCard;
    }

    /**
     * 蓝牙不透传方式读取二代证（不需要联网)
     */
    public IDCardItem readCertWithoutNet() {
        int ret = 0;
        lastIDCard = null;
        retIDCard = null;
        ret = checkConAvailable();

        if (ret != 0) {
            retIDCard = new IDCardItem(ret);
        } else {

            readFlag = true;
            ret = searchIDCardWithoutNet();
            LogUtils.i("searchIDCardWithoutNet " + ret);
            // Only a first search result of 2 is retried, and only once. Other codes skip the
            // retry.
            if (ret == 2) {
                LogUtils.w("searchIDCardWithoutNet Timeout ");
                FileUtils
                        .writeFile("searchIDCardWithoutNet first Timeout " + ret + ", 描述:"
                                + CardCode.errorCodeDescription(ret));
                ret = searchIDCardWithoutNet();
                if (ret != 0) {
                    LogUtils.e("searchIDCardWithoutNet " + ret);
                    FileUtils.writeFile("searchIDCardWithoutNet second ret " + ret
                            + ", 描述:" + CardCode.errorCodeDescription(ret));
                }
            }
            // Select runs only after a successful search, and the read only after a successful
            // select. The first non-zero code becomes the result unless retIDCard is already set.
            if (ret == 0) {
                ret = selectIDCardWithoutNet();
                LogUtils.i("selectIDCardWithoutNet " + ret);
                if (ret == 0) {
                    ret = readIDCardWihoutNet();

                } else {
                    LogUtils.w("selectIDCardWithoutNet " + ret);
                    FileUtils.writeFile("selectIDCardWithoutNet ret " +
                            ret + ",    描述:"
                            + CardCode.errorCodeDescription(ret));
                }
            }
        }
        if (retIDCard == null) {
            retIDCard = new IDCardItem(ret);
        }
        // readFlag is cleared on every path. Unlike the relayed read, this path does not call
        // notifyResult.
        readFlag = false;
        return retIDCard;
    }


    /**
     * 联通蓝牙方式读取二代证 （不联网，蓝牙联通通信）
     */

    public IDCardItem readCertWithUnicom() {
        int ret = 0;
        retIDCard = null;
        ret = checkConAvailable();

        if (ret == 0) {
            // ret is preset to 2, so if no card arrives during launchLatch(5), the returned item
            // carries 2.
            ret = 2;
            byte[] command = BtUnicomProto.FormatDownLinkData((byte) 10, (byte) 4, null);
            // 读卡期间切换到联通协议状态
            headerLength = 11;
            doInBackground(command);
            launchLatch(5);
            // headerLength goes back to 7 after the wait, whatever the outcome.
            headerLength = 7;
        }

        if (retIDCard == null) {
            retIDCard = new IDCardItem(ret);
        }
        return retIDCard;
    }


    /**
     * 免卡模式
     */
    public IDCardItem readCertWithoutSearch() {
        int ret = 0;
        retIDCard = null;
        ret = checkReadClientStatus();
        if (ret == 7) {
            ret = connectServer(context, serverUrl, account, password);
        }

        if (ret == 0) {
            ret = checkConAvailable();
            if (ret == 0) {
                if (mDeviceInfo == null) {
                    getDeviceInfo();
                }
                timedOut = false;
                // Same flow as readCertWithNet, but with is8016 set for the read and a wait of 10.
                // readFlag and is8016 are both reset before returning.
                is8016 = true;
                readBegin();
                retIDCard = new IDCardItem(CardCode.KT8000_Timeout);
                launchLatch(10);

                if (retIDCard.retCode == 2 && timedOut) {
                    retIDCard = new IDCardItem(CardCode.KT8000_BTH_BLOCK);
                }
            }
        }

        if (retIDCard == null) {
            retIDCard = new IDCardItem(ret);
        }
        notifyResult(retIDCard);
        readFlag = false;
        is8016 = false;
        return retIDCard;
    }

    /**
     * 联通协议回复：校验后取出卡数据（BLE只发读卡这一条联通命令）
     *
     * @param buf     帧头
     * @param payload 载荷
     */
    final void handleUnicomData(byte[] buf, byte[] payload, int length) {
        byte[] data = new byte[buf.length + payload.length];
        System.arraycopy(buf, 0, data, 0, buf.length);
        System.arraycopy(payload, 0, data, buf.length, payload.length);
        if (!BtUnicomProto.is_checksum_ok(data)) {
            retIDCard = new IDCardItem(0x10);
        } else if (payload[3] != 0) {
            retIDCard = new IDCardItem(payload[3]);
        } else if (payload[13] == -112) {
            retIDCard = new IDCardItem(Arrays.copyOfRange(payload, 11, payload.length));
        } else {
            retIDCard = new IDCardItem(payload[13]);
        }
    }

    final void initBuffer() {
        // Runs before every write. It sets payloadLength back to -1 and replaces the DataTransfer
        // with a new one of 3096.
        payloadLength = -1;
        dataTransfer = new DataTransfer(3096);
    }

    @Override
    protected void doInBackground(byte[] data) {
        LogUtils.i("KEBle writeData " + ByteUtils.byteToHexString(data));

        // Writes are serialised on this. The loop polls the busy flag every 30 ms for up to 3 s,
        // then writes once and returns. If the deadline passes, or writeCharacteristic stays null,
        // the method returns without writing. The result of writeCharacteristic is only logged.
        synchronized (this) {
            long timeout = System.currentTimeMillis() + 3 * 1000;
            while (System.currentTimeMillis() <= timeout) {
                if (isDeviceBusy(gatt)) {
                    LogUtils.w("writeCharacteristic device is Busy");
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    initBuffer();
                    if (writeCharacteristic != null) {
                        writeCharacteristic.setValue(data);
                        boolean state = gatt.writeCharacteristic(writeCharacteristic);
                        LogUtils.i("writeCharacteristic " + state);
                        return;
                    }
                }
            }
        }

    }

    //检查ble设备是否正在忙碌中
    private boolean isDeviceBusy(BluetoothGatt gatt) {
        boolean isDeviceBusy = false;
        try {
            // Reads BluetoothGatt's private mDeviceBusy through reflection. Any of the caught
            // failures, including a null gatt, reports not busy, so the write goes ahead.
            isDeviceBusy = (Boolean) readField(gatt, "mDeviceBusy");
            Log.e("bledebug", "isDeviceBusy:" + isDeviceBusy);
        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("NullPointerException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            LogUtils.e("IllegalAccessException: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            LogUtils.e("NoSuchFieldException: " + e.getMessage());
        }
        return isDeviceBusy;
    }

    public Object readField(Object target, String fieldName)
            throws IllegalAccessException, NoSuchFieldException {
        Class<?> klass = target.getClass();
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = klass.getDeclaredField(fieldName);//得到类中的某个字段
        field.setAccessible(true);
        return field.get(target);
    }

    @Override
    protected int checkConAvailable() {
        int ret = 186;
        // Returns 0 only when there is a GATT object and a connected link; otherwise 186.
        if (gatt != null && isOpened()) {
            ret = 0;
        }
        return ret;
    }

    @Override
    protected String getReaderName() {
        if (device != null) {
            return device.getName();
        }
        return "";
    }

    @Override
    protected String getReaderMac() {
        if (device != null) {
            // Removing the colons turns the colon-separated MAC into a 12-character hex string.
            return device.getAddress().replaceAll(":", "");
        }
        return "";
    }

    @Override
    protected int getReaderType() {
        return 32;
    }

    @Override
    protected String getReaderVersion() {
        if (mDeviceInfo != null) {
            return mDeviceInfo.data;
        }
        return "";
    }

    @Override
    protected String getSoftVersion() {
        return BuildConfig.SOFTVERSION;
    }

}
