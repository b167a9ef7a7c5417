package com.cyrelio.sdk.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.utils.Base64;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.util.Arrays;

/**
 * NFC Android read client. If you read ID cards over NFC, use this class instance
 * (getInstance()).<br>
 *
 * <br>
 * <h3>Precautions</h3>
 * <ul>
 * <li>If the tag should not be reconnected after a read, call
 * setTagNeedReconnect(false)
 * </ul>
 **/
public class NfcReadClient extends KaerReadClient {


	NfcB nfcTag;

	private static NfcReadClient instance;

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
	private IntentFilter[] techFilters = new IntentFilter[]{techFilter};
	private String[][] techLists = new String[][]{new String[]{NfcB.class.getName()}};


	/**
	 * Whether the tag is reconnected after a finished read; off on Centerm, weipass and
	 * basewin devices, can be set with setTagNeedReconnect(boolean)
	 */
	private boolean tagNeedReconnect = true;


	@Override
	protected void returnData(IDCardItem idCardItem) {
		if (nfcTag != null && nfcTag.isConnected()) {
			try {
				LogUtils.w("mTag.close()");
				nfcTag.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.returnData(idCardItem);
	}

	public static NfcReadClient getInstance() {
		if (instance == null) {
			instance = new NfcReadClient();
		}
		return instance;
	}


	private NfcReadClient() {
		// single instance
		setNeedFingerPrint(false);
	}


	public IDCardItem readCardWithIntent(Intent intent) {
		String manufacturer = Build.MANUFACTURER;

		String display = Build.DISPLAY;
		if (display == null) {
			display = "";
		}
		appendPadding = "Centerm".equals(manufacturer) || "basewin".equals(manufacturer);
		tagNeedReconnect = "Centerm".equals(manufacturer) || "weipass".equals(manufacturer) || "basewin".equals(manufacturer) ? false : true;
		retIDCard = null;
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			//Tag is not support TypeB
			if (!Arrays.asList(tag.getTechList()).contains("android.nfc.tech.NfcB")) {
				retIDCard = new IDCardItem(CardCode.KT8000_NFC_NFCB_NotDiscover);
				return retIDCard;
			}
			nfcTag = NfcB.get(tag);
			int sendRet = startNetRead();
			if (sendRet != 0) {
				retIDCard = new IDCardItem(sendRet);
			}
			notifyResult(retIDCard);
			LogUtils.i("readCardWithIntent notifyResult end");
		} else {
			retIDCard = new IDCardItem(CardCode.KT8000_NFC_TECH_NotDiscover);
		}
		return retIDCard;
	}


	/**
	 * Authorizes at the server side and initializes the card reader. The server
	 * url is built from host and port.
	 *
	 * @param host
	 *            Server address
	 * @param port
	 *            Server port
	 * @param account
	 *            Account
	 * @param password
	 *            Password
	 * @param ssl
	 *            Scheme selector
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
	public int connectServer(Context context, String url, String username, String password) {
		if (TextUtils.isEmpty(url)) {
			return CardCode.KT8000_ParamError;
		}
		return super.init(instance, context, url, username, password);
	}

	/**
	 * This method call activity.onResume() after use,use to add nfc dispatch
	 *
	 * @param mContext
	 * @return If true, NFC is available and enabled
	 */
	public boolean enableDispatch(Context mContext) {
		boolean nfcEnabled;
		nfcEnabled = checkNfcEnable(mContext);
		pendingIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, mContext.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		if (nfcEnabled) {
			nfcAdapter.enableForegroundDispatch((Activity) mContext, pendingIntent, new IntentFilter[]{}, null);
		}
		return nfcEnabled;
	}

	/**
	 * This method call activity.onPause() after use,use to remove nfc dispatch
	 *
	 * @param mContext
	 * @return If true, NFC is available and enabled
	 */
	public boolean disableDispatch(Context mContext) {
		boolean nfcEnabled;
		nfcEnabled = checkNfcEnable(mContext);
		if (nfcEnabled) {
			nfcAdapter.disableForegroundDispatch((Activity) mContext);
		}
		readFlag = false;
		return nfcEnabled;
	}

	/**
	 * This method use to check nfc have
	 *
	 * @param mContext
	 * @return If true, NFC is available and enabled
	 */
	public boolean checkNfcEnable(Context mContext) {
		nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
		if (null == nfcAdapter) {
			return false;
		} else if (!nfcAdapter.isEnabled()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * @return 0 if the tag is connected and reading has started, else an error code
	 */
	private int startNetRead() {
		int retCode = checkReadClientStatus();
		if (retCode == 0) {
			if (nfcTag == null) {
				retCode = CardCode.KT8000_NFC_NULL_TAG;
			} else {
				try {
					nfcTag.connect();
					if (nfcTag.isConnected()) {
						// The card is read on this thread, so the result can come before readBegin returns.
						retIDCard = new IDCardItem(CardCode.KT8000_Timeout);
						readBegin();
						if (retIDCard.retCode == CardCode.KT8000_Timeout) {
							launchLatch();
						}
					} else {
						retCode = CardCode.KT8000_NFC_NULL_TAG;
					}
				} catch (Exception e) {
					LogUtils.e("readCert connect tag exception", e);
					e.printStackTrace();
					retCode = CardCode.KT8000_NFC_NULL_TAG;
				}
			}
		} else {
			LogUtils.i("checkReadClientStatus " + retCode);
			nfcTag = null;
		}
		return retCode;
	}


	/**
	 * reconnect task
	 */
	Runnable reconnectTask = new Runnable() {
		@Override
		public void run() {
			LogUtils.w("need reconnect tag ");
			try {
				nfcTag.connect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	boolean reconnectPending;

	private boolean appendPadding; //on some devices one extra byte is appended to the card's response data

	@Override
	protected void doInBackground(byte[] command) {
		byte[] cardMsg = null;
		try {
			reconnectPending = false;
			// send command
			cardMsg = sendCommand(command);
			// receive handleByCommandType
			if (cardMsg != null) {
				byte[] type = getCommandB(cardMsg);
				int result = handleDataWithCB(type, cardMsg);
				if (result == 3) {
					//next
					cardMsg = sendCommand(new byte[]{});
					type = getCommandB(cardMsg);
					handleDataWithCB(type, cardMsg);
					return;
				} else if (result == 5) {
					//finish
					cardMsg = sendCommand(new byte[]{});
					type = getCommandB(cardMsg);
					handleDataWithCB(type, cardMsg);
					reconnectPending = true;
					if (tagNeedReconnect) {
						getHanlder().postDelayed(reconnectTask, 60);
					}
					return;
				} else if (result == 7) {
					//reconnect card
					removeCallbacks();

					if (!Arrays.equals(cmd_correct, cardMsg)) {
						return;
					}
					for (int i = 0; i < nCmdArr.length; i++) {
						cardMsg = sendCommand(Base64.decode(nCmdArr[i]));

						byte[] commandA = Base64.decode(nCmdArr[i]);
						if (commandA[0] == -128 && commandA[1] == -80) {
							int dataLen = commandA[commandA.length - 1];
							if (dataLen + 3 != cardMsg.length) {
								cardMsg = sendCommand(commandA);
								LogUtils.w("重复一次命令");
							}

							if (dataLen + 3 != cardMsg.length) {
								LogUtils.e("第二次数据不正确");
								readResult(CardCode.KT8000_NFC_TagLost, null);
								return;
							}

						}
						result = handleDataWithCB(getCommandB(cardMsg), cardMsg);
						if (result == nCmdArr.length + 7) {
							return;
						}
					}
				}
			}
		} catch (TagLostException e) {
			e.printStackTrace();
			LogUtils.e("lost tag");
			readResult(CardCode.KT8000_NFC_TagLost, null);
		} catch (IOException e) {
			e.printStackTrace();
			readResult(CardCode.KT8000_NFC_TagLost, null);
		}catch (NullPointerException e){
			e.printStackTrace();
			readResult(CardCode.KT8000_NFC_TagLost, null);
		}catch (Exception e) {
			e.printStackTrace();
			readResult(CardCode.KT8000_NFC_TagLost, null);
		}
	}

	private byte[] sendCommand(byte[] command) throws IOException {
		LogUtils.i("cmd " + ByteUtils.formatData(command));
		byte[] result = nfcTag.transceive(command);
		LogUtils.i("result " + ByteUtils.formatData(result));
		if (result != null && appendPadding) { // append one zero byte to the response
			byte[] newResult = new byte[result.length + 1];
			System.arraycopy(result, 0, newResult, 0, result.length);
			return newResult;
		}
		return result;
	}

	/**
	 * @param tagNeedReconnect whether to reconnect
	 */
	public void setTagNeedReconnect(boolean tagNeedReconnect) {
		this.tagNeedReconnect = tagNeedReconnect;
	}

	@Override
	protected int checkConAvailable() {
		return CardCode.KT8000_Unsupport_Operation;
	}


	public void removeCallbacks() {
		try {
			getHanlder().removeCallbacks(reconnectTask);
			reconnectPending = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getReaderMac() {
		String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

		if (TextUtils.isEmpty(imei)) {
			try {
				imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return imei;
	}

	@Override
	protected int getReaderType() {
		return 36;
	}

	@Override
	protected String getReaderVersion() {
		if (context != null) {
			return context.getPackageName();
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
		return Build.MODEL;
	}


}
