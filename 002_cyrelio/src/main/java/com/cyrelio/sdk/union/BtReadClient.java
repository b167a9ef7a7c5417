/*
 * Drives an identity-card and SIM reader over a Bluetooth RFCOMM socket and adapts it to the
 * read-client base class. Each request method checks the connection, picks a connection mode (3
 * for encrypted frames, 7 to delegate to the base class, 11 for raw protocol frames), writes a
 * frame and blocks on the latch. The reader thread then hands replies to handleReceived or
 * handleUnicomData, which fill shared fields such as dInfo, responseBytes, iccid or imsiData
 * before the waiting method reads them. Card reads in mode 3 first need a session key built from a
 * device key and a device random.
 */
package com.cyrelio.sdk.union;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.cyrelio.sdk.DeviceInfo;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.bt.BtUnicomProto;
import com.cyrelio.sdk.bt.IBtConnectListener;
import com.cyrelio.sdk.bt.OnBluetoothListener;
import com.cyrelio.sdk.union.Keys.BaseKey;
import com.cyrelio.sdk.union.Keys.KeyFactory;
import com.cyrelio.sdk.utils.Base64;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.sdk.utils.ThreeDes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class BtReadClient extends KaerReadClient implements
		IBtConnectListener {

	/**
	 * Notified of connection results from connectBt and connectedBt; it may be null.
	 */
	public OnBluetoothListener listener;

	public void setBluetoothListener(OnBluetoothListener listener) {
		this.listener = listener;
	}

	/**
	 * Static, so it is shared by every instance; 0 means disconnected and 2 means connected.
	 */
	public static int btState = 0;

	public int getBtState() {
		return btState;
	}

	private BluetoothDevice device;
	/*
	 * 蓝牙SOCKET
	 */
	public BluetoothSocket socket;

	/**
	 * Status returned by handleDataWithCB for the last decrypted 0x13 frame; it picks the
	 * follow-up command and feeds the extra-byte check.
	 */
	private int lastStatus;

	/**
	 * Cleared by readAndWait; when set after a read that returned code 2, readCard reports the
	 * card as blocked.
	 */
	public boolean cancelled;

	int sequence;

	/**
	 * Private so that instances come only from getInstance; it also resets the shared state.
	 */
	private BtReadClient() {
		btState = 0;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	private String defaultPrefix = "";

	private int port = 7443;

	private String tag = getClass().getSimpleName();

	/**
	 * 蓝牙通信单例
	 */
	private static BtReadClient instance;

	/**
	 * Lazy and unsynchronized, so the first call must not race with another thread.
	 */
	public static BtReadClient getInstance() {
		if (instance == null) {
			instance = new BtReadClient();
		}
		return instance;
	}

	/**
	 * Builds "<prefix>://ip:port", with the prefix chosen by isnet, and hands it to the URL
	 * overload.
	 */
	public int connectServer(Context context, String ip, int port, String account,
			String password, boolean isnet) {
		String url = isnet ? "" : "";

		url += "://" + ip + ":" + port;
		return connectServer(context, url, account, password);
	}

	/**
	 * Passes the singleton to the base init, so only instances obtained through getInstance should
	 * be used.
	 */
	public int connectServer(Context context, String server, String account,
			String password) {

		if (TextUtils.isEmpty(server)) {
			return CardCode.KT8000_ParamError;
		}

		return super.init(instance, context, server, account, password);
	}

	public BtConnectionThread connection;

	@Override
	public DeviceInfo getDeviceInfo() {
		// dInfo is cleared before the write so that a stale reply cannot be parsed if this request
		// times out.
		byte[] data;
		dInfo = null;
		int errCode = checkConAvailable();
		if (errCode != 0) {
			return null;
		}
		LogUtils.d("");
		// When the name check passes, the device is served by the base class in mode 7 with
		// emptyKey as the session key; otherwise mode 3 is used and sessionKey is dropped until
		// readCard derives a new one.
		if (device.getName().contains("")) {
			connection.mode = 7;
			sessionKey = emptyKey;
			return super.getDeviceInfo();
		} else {
			sessionKey = null;
			connection.mode = 3;
		}

		// Sends command 1 as a plain frame (BB 01 00 01) and waits up to 2 s for the 0x11 reply,
		// which sets dInfo.
		data = buildFrame((byte) 1, new byte[] {});
		connection.write(data);

		launchLatch(2);

		if (dInfo != null) {
			return parseDeviceInfo(dInfo);
		}

		return null;

	}

	/**
	 * Prefix the device name must start with, taken from the key found for the device type.
	 */
	private String keyName;

	private byte[] deviceKey;

	/**
	 * Key for frames of type 3 and 0x13 replies; null makes 0x13 content pass through undecrypted.
	 */
	private byte[] sessionKey;

	private String iccid;

	private byte[] responseBytes;
	public int resultCode;

	@Override
	public String readICCID() {
		byte[] data;

		int errCode = checkConAvailable();

		if (errCode == 0) {
			iccid = null;
			if (device.getName().contains("")) {
				connection.mode = 7;
				iccid = super.readICCID();
				connection.mode = 3;
			} else {
				// Preset to code 2 so that a timeout without an 03 0F reply returns "2";
				// handleUnicomData overwrites it with the ICCID or a status.
				iccid = 2 + "";
				data = BtUnicomProto.FormatDownLinkData((byte) 3,
						(byte) 15, null);
				connection.mode = 11;
				this.doInBackground(data);
				launchLatch(5); 
				connection.mode = 3;
			}
		} else {
			iccid = errCode + "";
		}

		return iccid;
	}

	private byte[] imsiData = null;

	@Override
	public int ReadIMSI(byte slot, byte[] sim, byte[] IMSI, byte[] imsi_len,
			byte[] SMSC, byte[] smsc_len) {
		byte[] data;

		int errCode = checkConAvailable();

		if (errCode == 0) {
			imsiData = null;
			if (device.getName().contains("")) {
				connection.mode = 7;
				errCode = super.ReadIMSI(slot, sim, IMSI, imsi_len, SMSC,
						smsc_len);
				connection.mode = 3;
			} else {
				errCode = 2;
				// Slots 2 and 3 map to 0 and 1 for the device; other values are sent as they are.
				byte qslot = slot;
				if (slot == 2) {
					qslot = 0;
				} else if (slot == 3) {
					qslot = 1;
				}
				data = BtUnicomProto.FormatDownLinkData((byte) 3,
						(byte) 10,
						new byte[]{qslot});
				connection.mode = 11;
				this.doInBackground(data);
				launchLatch(5); // 发送指令，等待响应，计时5s
				connection.mode = 3;
				// imsiData holds either one status byte, returned unsigned, or the record: sim
				// flag, IMSI length, IMSI, SMSC length, SMSC.
				if (imsiData != null) {
					if (imsiData.length == 1) {
						return imsiData[0] & 0xff;
					} else {
						try {
							sim[0] = imsiData[0];
							if (imsiData[0] == 0x01) {
								imsi_len[0] = imsiData[1];
								if (imsi_len[0] > 0) {
									// The IMSI starts at index 2, or 5 when the length is 18; 15
									// bytes are always copied. With length 15 the IMSI fills
									// 2..16, the SMSC length is at 17 and the SMSC starts at 18.
									System.arraycopy(imsiData, 2 + (imsi_len[0] == 18 ? 3 : 0), IMSI, 0, 15);
								}
								smsc_len[0] = imsiData[1+imsi_len[0]+1];
								if(smsc_len[0] > 0) {
									System.arraycopy(imsiData, imsi_len[0]+3, SMSC, 0, smsc_len[0]);
								}
							}
							// A short or malformed record throws inside the try, and the method
							// then returns the preset 2.
							return 1;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

		}

		return errCode;
	}

	private int writeImsiResult, writeSmscResult;

	@Override
	public int WriteIMSI(byte[] IMSI, byte[] ICCID) {
		byte[] data;

		writeImsiResult = checkConAvailable();

		if (writeImsiResult == 0) {
			if (device.getName().contains("")) {
				connection.mode = 7;
				writeImsiResult = super.WriteIMSI(IMSI, ICCID);
				connection.mode = 3;
			} else {
				// Stays 2 if no 03 0B reply arrives; the reply sets 1 on success or the device
				// status.
				writeImsiResult = 2;
				// Fixed 40-byte body: IMSI length, IMSI, ICCID length or 0, with zeros after; the
				// whole array is sent, so IMSI and ICCID together must fit in 38 bytes.
				ByteBuffer bytebuf = ByteBuffer.allocate(40);

				bytebuf.put((byte) IMSI.length);
				bytebuf.put(IMSI);

				if (ICCID != null) {
					bytebuf.put((byte) ICCID.length);
					bytebuf.put(ICCID);
				} else {
					bytebuf.put((byte) 0);
				}
				
				data = BtUnicomProto.FormatDownLinkData((byte) 3,
						(byte) 11, bytebuf.array());
				LogUtils.i("WriteIMSI " + ByteUtils.formatData(data, 100));

				connection.mode = 11;
				this.doInBackground(data);
				launchLatch(5); // 发送指令，等待响应，计时5s
				connection.mode = 3;
			}
		}

		return writeImsiResult;
	}

	@Override
	public int WriteSMSC(String SMSC, byte numType) {
		byte[] data;

		writeSmscResult = checkConAvailable();
		if (writeSmscResult == 0) {

			if (device.getName().contains("")) {
				connection.mode = 7;
				writeSmscResult = super.WriteSMSC(SMSC, numType);
				connection.mode = 3;
			} else {
				writeSmscResult = 2; 
				// An empty SMSC sends nothing and returns 2.
				if 	(!TextUtils.isEmpty(SMSC)) {

					SMSC = "+86"+SMSC;			
					ByteBuffer bytebuf = ByteBuffer.allocate(20);
				 
					// The length is written as two little-endian bytes, then one byte per char.
					// For example, "13800138000" becomes "+8613800138000": bytes 0E 00 followed by
					// 14 ASCII bytes. The 20-byte buffer holds at most 18 characters, including
					// the prefix.
					bytebuf.put((byte) (SMSC.length()&0xff));
					bytebuf.put((byte) ((SMSC.length()>>8)&0xff));
					char[] array = SMSC.toCharArray(); 
					LogUtils.i("WriteSMSC array.length" + array.length);
					for (int i = 0; i < array.length; i++) {
						bytebuf.put((byte) array[i]);
					}						
					data = BtUnicomProto.FormatDownLinkData((byte) 3,
							(byte) 12, bytebuf.array());							
					LogUtils.i("" + ByteUtils.formatData(data, 100));
					connection.mode = 11;
					this.doInBackground(data);
					launchLatch(5); // 发送指令，等待响应，计时5s
					connection.mode = 3;
					
				}  
			}
		}
 		
		return writeSmscResult;
	}

	/**
	 * 解析设备信息
	 * @param dString
	 * @return
	 */
	protected DeviceInfo parseDeviceInfo(String dString) {

		if (dString != null) {
			mDeviceInfo = new DeviceInfo((byte) 1);
			LogUtils.i("" + dString);
			// Expected form is type_version_id; the version fills both soft and hardware version.
			String[] pos = dString.split("_");
			mDeviceInfo.deviceType = pos[0];
			if(pos.length > 1) {
				mDeviceInfo.softVersion = mDeviceInfo.hardwareVersion = pos[1];
			}				

			mDeviceInfo.retCode = 0;

			if (pos.length > 2) {
				// Left-pads the id with '0' and keeps the last 16 characters: "1234" gives
				// "0000000000001234", and a longer id keeps only its tail.
				StringBuilder bidebuf = new StringBuilder(
						"0000000000000000");
				bidebuf.append(pos[2]);

				mDeviceInfo.id = ByteUtils.getBytes(bidebuf.substring(
						bidebuf.length() - 16, bidebuf.length()), "UTF-8");
			}

			return mDeviceInfo;
		}
		return null;
	}

	protected String dInfo;
	public static long TIME = 0;

	/**
	 * Sends command 2; the 0x12 reply, decrypted with deviceKey, is stored in responseBytes.
	 * Returns null when not connected or on timeout.
	 */
	private byte[] requestRandom() {
		responseBytes = null;

		int errCode = checkConAvailable();

		if (errCode == 0) {
			byte[] data = buildFrame((byte) 2, new byte[] {});

			LogUtils.d("");
			connection.write(data);

			launchLatch(5);
		}

		return responseBytes;
	}

	/**
	 * Sends command 4 with the status byte; an 0x14 reply sets resultCode to 0, so -1 means no
	 * reply or not connected.
	 */
	private int queryStatus(byte status) {
		resultCode = -1;
		int errCode = checkConAvailable();

		if (errCode == 0) {

			byte[] data = buildFrame((byte) 4, new byte[] { status });

			LogUtils.d("");
			connection.write(data);

			launchLatch(5);
		}

		return resultCode;

	}

	/**
	 * Session key for the mode-7 path in getDeviceInfo.
	 */
	private byte[] emptyKey = { (byte) 0xff, (byte) 0xff, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
			(byte) 0xff };

	private byte[] findDeviceKey(String type) {

		if (TextUtils.isEmpty(type)) {
			return null;
		}

		// Returns null for an empty or unknown type; the side effect on keyName is read later by
		// readCard.
		BaseKey key = new KeyFactory().getKey(type);
		if (key == null) {
			return null;
		}
		keyName = key.getName();

		return key.getKey();
	}

	/**
	 * Frame layout: BB, cmd, one length byte, content, then a checksum byte; content over 255
	 * bytes cannot be described by the length byte.
	 */
	byte[] buildFrame(byte cmd, byte[] content) {

		// 加密
		if (cmd == 3) {
			byte inputBy[];
			int input_len = content.length;
			// Pads to a multiple of 8 with the pad count as the value, always adding at least one
			// byte. For 13 bytes: 13 % 8 = 5, so 3 bytes of 0x03 give 16; for 16 bytes a full
			// block of 0x08 is added.
			int padding_byte = input_len % 8; // 最后一个数据块的字符数

			// 填充
			int padding_total = 8 - padding_byte;
			inputBy = new byte[padding_total + input_len];

			System.arraycopy(content, 0, inputBy, 0, content.length);
			// 填充数据
			for (int i = content.length; i < inputBy.length; i++) {
				inputBy[i] = (byte) padding_total;
			}

			LogUtils.i("" + ByteUtils.formatData(inputBy));

			// Encryption needs sessionKey to be set, so type 3 frames only work after readCard has
			// derived it.
			content = ThreeDes.encryptMode(sessionKey, inputBy);
			LogUtils.i("" + ByteUtils.formatData(content));
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write((byte) 0xBB);// 帧头
		bos.write(cmd);// 消息类型
		bos.write((byte) content.length);// 数据长度
		bos.write(content, 0, content.length);// 数据

		byte[] msg = bos.toByteArray();
		int sum = 0;
		// The checksum is the low byte of the sum of all bytes after the BB header, summed as
		// signed bytes, including cmd and length.
		for (int i = 1; i < msg.length; i++) {
			sum += msg[i];
		}

		// 校验
		bos.write((byte) (sum % 256));

		return bos.toByteArray();
	}

	public IDCardItem readCard() {
		DeviceInfo deviceInfo = this.getDeviceInfo();
		if (deviceInfo == null
				|| TextUtils.isEmpty(deviceInfo.deviceType)) {
			LogUtils.e("未获取到设备信息");
			return new IDCardItem(CardCode.KT8000_DeviceNotSupport);
		}

		// Mode 3 was chosen by getDeviceInfo; the mode-7 path skips key setup.
		if (connection.mode == 3) {
			deviceKey = findDeviceKey(deviceInfo.deviceType);
			if (deviceKey == null) {
				LogUtils.e("未获取到对应的设备秘钥");
				return new IDCardItem(CardCode.KT8000_DeviceNotSupport);
			}

			if (device == null) {
				return new IDCardItem(CardCode.KT8000_DeviceNotSupport);
			}

			if (!device.getName().startsWith(keyName)) {
				LogUtils.i("" + keyName + "" + device.getName());
				return new IDCardItem(CardCode.KT8000_DeviceNotSupport);
			}

			// 1.发送 0x02 指令到蓝牙设备，获取 random
			byte[] bytes = requestRandom();
			// The random must have at least 24 bytes; the session key is deviceKey XOR the random,
			// byte by byte, and any failure inside the loop is ignored.
			if (bytes != null && bytes.length >= 24) {
				sessionKey = new byte[deviceKey.length];
				// 2.生成通信秘钥
				try {
					for (int i = 0; i < deviceKey.length; i++) {
						sessionKey[i] = (byte) (deviceKey[i] ^ bytes[i]);
					}
				} catch (Exception e) {
					// random 长度不足时忽略
				}

				// 发送指令检查状态
				int ret = queryStatus((byte) 1);
				// The device must answer status query 1 before reading; otherwise the result is
				// 0xC0.
				if (ret != 0) {
					return new IDCardItem(0xC0);
				}
			} else {
				return new IDCardItem(CardCode.KT8000_RandonNumFailed);
			}
		}

		retIDCard = null;
		int code = readAndWait();
		LogUtils.i("" + code);

		if (code != 0) {
			retIDCard = new IDCardItem(code);
		}

		// Code 2 while still connected resets the connection thread; when cancelled, the result
		// becomes the blocked code.
		if (retIDCard.retCode == 2) {
			if (btState == 2) {
				connection.reset();
			}

			if (cancelled) {
				retIDCard = new IDCardItem(CardCode.KT8000_BTH_BLOCK);
			}
		}

		notifyResult(retIDCard);

		// Status query 2 after notifying closes the mode-3 session on the device.
		if (connection.mode == 3) {
			queryStatus((byte) 2);
		}

		return retIDCard;

	}

	/**
	 * Returns 186 when not connected and 187 without a socket. Otherwise it presets a timeout
	 * result, which remains if the read ends the latch wait without a card.
	 */
	private int readAndWait() {
		int code = checkReadClientStatus();

		if (code == 0) {
			if (btState != 2) {
				code = 186;
			} else if (socket == null) {
				code = 187;
			} else {
				cancelled = false;
				setReadTypeFlag(connection.mode == 3);
				readBegin();
				retIDCard = new IDCardItem(CardCode.KT8000_Timeout);
				launchLatch();
			}
		}

		return code;
	}

	public boolean connectBt(final BluetoothDevice device) {

		// Bonding is requested through reflection because createBond is called by name; a failed
		// call returns false.
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			try {
				LogUtils.i("");
				Method createBondMethod = BluetoothDevice.class
						.getMethod("createBond");
				createBondMethod.invoke(device);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.e("createBond " + e.getMessage());
				return false;
			}
		}

		// The bond request completes asynchronously, so this returns false until the device is
		// actually bonded.
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			return false;
		}

		// A new socket is opened only in state 0; when already connected, true is returned without
		// changes.
		if (btState == 0) {
			this.device = device;

			String MY_BLUETOOTH_SERVER_UUID = "";

			int sdkInt = Integer.valueOf(Build.VERSION.SDK);
			// 建立SOCKET连接
			try {
				// API 10 及以下使用安全连接
				if (sdkInt <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					socket = device
							.createRfcommSocketToServiceRecord(UUID
									.fromString(MY_BLUETOOTH_SERVER_UUID));
				} else {
					socket = device
							.createInsecureRfcommSocketToServiceRecord(UUID
									.fromString(MY_BLUETOOTH_SERVER_UUID));
				}
				socket.connect();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.i("exception " + e.getMessage());
				socket = null;
				LogUtils.e("");
				return false;
			}

			// Any old reader thread is cancelled before the new one starts, so only one thread
			// reads the socket.
			btState = 2;
			if (connection != null) {
				connection.cancel();
				connection = null;
			}

			connection = new BtConnectionThread(this, socket);
			connection.start();

			try {
				// Gives the new thread time to start before listeners are told that the connection
				// is up.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (listener != null) {
				listener.connectResult(true);
			}

		} else {
			LogUtils.i("蓝牙已连接，不需要再次操作");

			return true;
		}

		return true;
	}

	public boolean disconnectBt() {
		// Returns false when not connected; the socket itself is left to the connection thread's
		// cancel.
		if (btState == 2 && connection != null) {
			btState = 0;

			connection.cancel();
			connection = null;
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void connectedBt(BluetoothSocket socket) {

		if (socket == null) {
			btState = 0;
			if (listener != null) {
				listener.connectResult(false);
			}
		} else {
			btState = 2;

			this.socket = socket;

			// 重新建立连接线程

			if (connection != null) {
				connection.cancel();
				connection = null;
			}
			connection = new BtConnectionThread(this, this.socket);
			connection.start();

			if (listener != null) {
				listener.connectResult(true);
			}
		}
	}

	void handleReceived(byte[] buf, byte[] data) {
		// buf[1] is the message type, and the last byte of data is dropped before use. Every
		// branch except 0x13 ends the caller's wait.
		switch (buf[1]) {
		case 17:
			if (data != null) {
				LogUtils.i("bt receive 0x11 " + ByteUtils.formatData(data));
				dInfo = new String(data, 0, data.length - 1);
			}
			cancelLatch();
			break;
		case 18:
			LogUtils.i("bt receive 0x12 "
					+ ByteUtils.formatData(data, 256));
			byte[] encrypted = Arrays.copyOf(data, data.length - 1);
			byte[] decrypt = ThreeDes.decryptMode(deviceKey, encrypted);
			LogUtils.i("bt receive 0x12 decrypt "
					+ ByteUtils.formatData(decrypt, 256));
			responseBytes = decrypt;
			cancelLatch();
			break;
		case 19: // 密文返回

			byte[] content = Arrays.copyOf(data, data.length - 1);

			if (sessionKey != null) {
				LogUtils.i("" + ByteUtils.formatData(content, 256));
				byte[] decryptData = ThreeDes.decryptMode(sessionKey, content);
				if(decryptData != null) {
					LogUtils.i("" + ByteUtils.byteToHexString(decryptData));
				} else {
					LogUtils.i("解密字符串为null");
					break;
				}
				// The last decrypted byte gives the padding count; values outside 1..8 drop the
				// frame.
				byte padding_total = decryptData[decryptData.length - 1];
				if (padding_total < 1 || padding_total > 8) {
					break;
				}

				byte[] after = Arrays.copyOf(decryptData, decryptData.length
						- padding_total);

				// Adds one zero byte after the data unless the check on seed, value and lastStatus
				// holds.
				byte[] after2 = new byte[after.length
						+ (seed < value && lastStatus + 1 == number ? 0 : 1)];

				System.arraycopy(after, 0, after2, 0, after.length);

				lastStatus = handleDataWithCB(getCommandB(after2), after2);

				LogUtils.i("bt receive 0x13 " + lastStatus + " "
						+ ByteUtils.formatData(after));

				// Statuses 3 and 5 send an empty command; status 7 and above sends the
				// Base64-decoded entry nCmdArr[status - 7] when that index exists.
				if (lastStatus == 3) {
					byte[] command = new byte[] {};

					this.doInBackground(command);
				} else if (lastStatus == 5) {
					byte[] command = new byte[] {};

					this.doInBackground(command);

				} else if (lastStatus >= 7) {
					try {
						if (lastStatus - 7 < nCmdArr.length) {
							byte[] command = Base64
									.decode(nCmdArr[lastStatus
											- 7]);
							this.doInBackground(command);

						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {

				handleDataWithCB(null, content);
			}

			break;
		case 20:

			LogUtils.i("bt receive 0x14 " + ByteUtils.formatData(data));
			resultCode = 0;

			cancelLatch();
			break;
		default:
			LogUtils.e("" + ByteUtils.formatData(data));

			cancelLatch();
			break;
		}

	}

	/**
	 * @param buf 帧头
	 * @param payload 载荷
	 */
	public final void handleUnicomData(byte[] buf, byte[] payload, int length) {

		// Header and payload are joined so the checksum covers the whole frame; a bad checksum
		// sets retIDCard to 0x10.
		byte[] data = new byte[buf.length + payload.length];

		System.arraycopy(buf, 0, data, 0, buf.length);
		System.arraycopy(payload, 0, data, buf.length, payload.length);

		boolean ret = BtUnicomProto.is_checksum_ok(data);
		LogUtils.i("handleDataWithUnicom is_checksum_ok " + ret);
		if (!ret) {
			retIDCard = new IDCardItem(0x10);
			return;
		}

		// payload[1..2] give the command class and payload[3] the status, where 0 means success.
		byte bit_1_2_cmd_class[] = Arrays.copyOfRange(payload, 1, 3);

		if (Arrays.equals(bit_1_2_cmd_class, new byte[] {})) {
			if (payload[3] == 0) {
				if (payload[13] == -112) {
					retIDCard = new IDCardItem(Arrays.copyOfRange(payload, 11,
							payload.length));
				} else {
					retIDCard = new IDCardItem(payload[13]);
				}
			} else {
				// 出错
				retIDCard = new IDCardItem(payload[3]);
			}
		} else if (Arrays.equals(bit_1_2_cmd_class, new byte[] { 0x03, 0x0F })) {
			if (payload[3] == 0) {
				try {
					// payload[4] is the unsigned ICCID length, and the text starts at offset 5.
					iccid = new String(payload, 5, payload[4] & 0xff, "UTF-8");
					LogUtils.i("readICCIDString " + iccid);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			} else {
				iccid = payload[3] + "";
			}
		} else if (Arrays.equals(bit_1_2_cmd_class, new byte[] { 0x03, 0x0A })) {
			if (payload[3] == 0) {
				// Keeps everything after the status byte; ReadIMSI parses it.
				imsiData = Arrays.copyOfRange(payload, 4, payload.length); 
			} else { 
				imsiData = new byte[] { payload[3] };
			}

		} else if (Arrays.equals(bit_1_2_cmd_class, new byte[] { 0x03, 0x0b })) {
			if (payload[3] == 0) {
				writeImsiResult = 1; 
			} else { 
				writeImsiResult = payload[3] & 0xff;
			}

		} else if (Arrays.equals(bit_1_2_cmd_class, new byte[] { 0x03, 0x0c })) {
			if (payload[3] == 0) {
				writeSmscResult = 1; 
			} else { 
				writeSmscResult = payload[3] & 0xff;
			}

		}
	}

	@Override
	protected synchronized void doInBackground(byte[] request) {
		if (request.length > 5
				&& Arrays.equals(headerA, Arrays.copyOf(request, 5))
				|| connection.mode == 11) {
			connection.write(request);
		} else { 
			if (connection.mode == 3) {
				connection.write(buildFrame((byte) 3, request));
			} else {
				connection.write(getCommandB(request));
			}
		}
	}

	@Override
	protected int checkConAvailable() {
		// Not being connected takes precedence over a missing socket.
		if (btState != 2) {
			return CardCode.KT8000_BTH_Unconnceted;
		}

		if (socket == null) {
			return CardCode.KT8000_BTH_Broken;
		}

		return 0;
	}

	@Override
	protected String getReaderMac() {

		try {
			if(device == null) {
				return "";
			}
			// Removes the colons and drops the first six hex digits, leaving the last six of the
			// twelve; any failure gives an empty string.
			String macResult = device.getAddress().replaceAll(":", "");
			return macResult.substring(6);
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	protected int getReaderType() {
		return 2;
	}

	@Override
	protected String getReaderVersion() {
		// Empty until parseDeviceInfo has run.
		return this.mDeviceInfo == null ? "" : mDeviceInfo.hardwareVersion;
	}

	@Override
	protected String getSoftVersion() {
		return "android_5.8.9_202005071641";
	}

	@Override
	protected String getReaderName() {
		if(device != null) {
			return device.getName();
		}
		
		return "";
		
	}
}
