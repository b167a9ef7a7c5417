package com.elralio.idcard.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Handler;
import com.elralio.idcard.unit.IDCardConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class IDCardNFCReader implements IDCardReader {
	public String pname;
	public String sex;
	public String nation;
	public String born;
	public String addr;
	public String pid;
	public String bureau;
	public String sdate;
	public String edate;
	public String pic;
	public String readerid;
	public int ts;

	private Activity activity;
	private Handler handler;
	private byte[] dataBuff = new byte[2048];
	private String appPath;
	private boolean isRunning = false;
	private String serverIP = null;
	private String serverPort = null;
	private String verifyStr = null;

	private String eqpVersion;
	private String produceDate;
	private String serialNo;
	private String token;
	private String note;
	private NfcAdapter nfcAdapter = null;
	private PendingIntent pi = null;
	private IntentFilter tagDetected = null;
	private String[][] techLists;
	private NfcB nfcbTag;
	private Tag tagFromIntent;

	public IDCardNFCReader(Activity at) {
		this.activity = at;
		appPath = activity.getFilesDir().toString().replace("files", "");
		// --- Initialize NFC ---
		nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());

		Intent intent = new Intent(activity, activity.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setPackage(activity.getPackageName());

		pi = PendingIntent.getActivity(activity, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		tagDetected = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
		// Only match ISO14443-3B tags.
		techLists = new String[][] { new String[] { android.nfc.tech.NfcB.class.getName() } };
		initSound();
	}

	public void stopNListener() {
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(activity);
		}

	}

	public void startListener() {
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(activity, pi, new IntentFilter[] { tagDetected }, techLists);

			if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(activity.getIntent().getAction())) {
				processIntent(activity.getIntent());
			}
		}
	}

	public void processIntent(Intent intent) {
		tagFromIntent = intent.getParcelableExtra((NfcAdapter.EXTRA_TAG));
	}

	public void setHandler(Handler th) {
		this.handler = th;
	}

	public boolean isRunning() {
		return isRunning;
	}

	private void log(Object o) {
		if (handler != null) {
			handler.obtainMessage(1, o).sendToTarget();
		}
	}

	private void doneProgress(int result) {
		if (handler != null) {
			handler.obtainMessage(102, result).sendToTarget();
		}
	}

	@Override
	public synchronized String read() {
		nfcbTag = null;
		isRunning = true;
		cleanInfo();
		getTerminalInfo();
		String result = readOne(0);
		isRunning = false;
		return result;

	}

	private void cleanInfo() {
		pname = null;
		sex = null;
		nation = null;
		born = null;
		addr = null;
		pid = null;
		bureau = null;
		sdate = null;
		edate = null;
		pic = null;
		readerid = null;
		ts = 0;
	}

	private byte[] transceive(byte[] cmdBuffer) throws IOException {
		return nfcbTag.transceive(cmdBuffer);
	}

	private int readFromRF(byte[] cmd) {
		// Build the frame header.
		dataBuff[0] = (byte) 0xAA;
		dataBuff[1] = (byte) 0xAA;
		dataBuff[2] = (byte) 0xAA;
		dataBuff[3] = (byte) 0x69;
		dataBuff[4] = (byte) 0x96;
		dataBuff[5] = (byte) 0x00;
		dataBuff[6] = (byte) (cmd.length + 2);
		dataBuff[7] = (byte) 0x31;
		dataBuff[8] = (byte) 0x01;
		System.arraycopy(cmd, 0, dataBuff, 9, cmd.length);
		// Compute the XOR checksum.
		byte xor = 0;
		for (int i = 6; i < dataBuff[6] + 6; i++) {
			xor = (byte) ((int) xor ^ (int) dataBuff[i]);
		}
		dataBuff[8 + cmd.length] = xor;
		return cmd.length + 9;
	}

	// Sends the terminal credentials to the verification server and, on success,
	// takes the data server address from its reply.
	private boolean verifyToken() {
		Socket socket = new Socket();
		boolean result = true;
		try {

			socket.connect(new InetSocketAddress(IDCardConfig.SERVER_HOST, Integer.parseInt(IDCardConfig.SERVER_PORT)),
					5000);
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			StringBuffer sb = new StringBuffer();
			sb.append("C__");
			sb.append("VERIFY__");
			sb.append(token);
			sb.append("__");
			sb.append(serialNo);
			sb.append("__");
			sb.append(eqpVersion);
			sb.append("__");
			sb.append(produceDate);
			sb.append("__");
			sb.append(note);
			sb.append("__");
			sb.append(IDCardConfig.ADORE_SERVER);
			sb.append("__");
			sb.append(IDCardConfig.PHONE_NUMBER);
			sb.append("__");
			sb.append(IDCardConfig.IMEI);
			OutputStream out = socket.getOutputStream();
			out.write(sb.toString().getBytes("utf-8"));
			String msgFromServer = br.readLine();
			String gbkString = new String(msgFromServer.getBytes("utf-8"), "GBK");

			if (gbkString.contains("C__VERIFY__ACCESS")) {
				verifyStr = gbkString.split("__")[3];

				String[] serverStrings = verifyStr.split("_");
				serverIP = serverStrings[0];
				serverPort = serverStrings[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			try {
				if (!socket.isClosed()) {
					socket.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private boolean getTerminalInfo() {
		if (token == null) {
			this.eqpVersion = IDCardConfig.EQP_VERSION;
			this.produceDate = IDCardConfig.PRODUCE_DATE;
			this.serialNo = IDCardConfig.SERIAL_NO;
			this.token = IDCardConfig.TOKEN;
			this.note = IDCardConfig.NOTE;
		}
		return true;
	}

}
