/*
 * Reads an identity card over NFC-B by relaying its exchanges through a remote server. Each card
 * step takes a stored frame or a server reply, strips it to its payload, sends that to the card
 * with transceive, wraps the card's answer in the shared dataBuff and forwards it to the server.
 * startListener arms foreground dispatch, processIntent stores the discovered Tag, and read then
 * runs readOne. readOne first asks a verification server for the data server address and a token
 * string, then drives the card and server exchange and parses the server's last reply into the
 * public fields. Progress and log messages go to an optional Handler, and a successful read
 * returns "0".
 */
package com.elralio.idcard.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.dornevio.BYYJ;
import com.elralio.idcard.android.data.NationCodeInfo;
import com.elralio.idcard.android.tools.ImgBase64Utils;
import com.elralio.idcard.unit.IDCardConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Results of the most recent read live in the public fields, which cleanInfo resets at the start
 * of every read; the getters return the same fields.
 */
public class IDCardNFCReader implements IDCardReader {
    public String pname;//姓名
    public String sex_name;//性别名称
    public String sex;//性别代码
    public String nation_name;//民族名称
    public String nation;//民族代码
    public String born;//出生日期
    public String addr;//住址
    public String pid;//证件号
    public String bureau;//签发机关
    public String sdate;//起始日期
    public String edate;//截止日期

    /**
     * pic holds a Base64 JPEG or "" when NEED_PHOTO is false; ori holds Base64 of a 1295-byte
     * block or "" when NEED_ORI is false.
     */
    public String pic;//图片
    public String ori;//原始数据
    public String readerid;//读卡器标识
    public String dn;     //卡号
    /**
     * Milliseconds spent in a successful readOne; it stays 0 after any failure, because only the
     * success path assigns it.
     */
    public int ts;//识别时间

    /**
     * Rows of prebuilt frames indexed by step; readOne works on a per-read copy and uses rows 1,
     * 2, 5, 9 and 11 to 126.
     */
    private static byte[][] CARD_TRAN_TEMPLATE;
    private byte[][] template = null;
    /**
     * Data-server connection opened by connSocket for one read, then closed and nulled in
     * readOne's finally block.
     */
    private Socket socket;

	private Activity activity;
	private Handler handler;
	/**
	 * Single working buffer shared by readFromRF and readSocket. Each call overwrites it, so
	 * readOne copies what it needs into template rows or new arrays before the next exchange.
	 */
	private byte[] dataBuff = new byte[2048];
	private String appPath;
	private boolean isRunning = false;
	/**
	 * Filled from the verification reply and never cleared, so a stored address stays in use for
	 * later reads even when a later verification fails.
	 */
	private String serverIP = null;
	private String serverPort = null;
	/**
	 * Text after the third "__" of the verification reply; readOne sends its UTF-8 bytes to the
	 * data server as the token frame.
	 */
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
	private SoundPool soundPool = null;
	private int successSoundId = 0;

	public IDCardNFCReader(Activity at) {
		this.activity = at;
		// Every occurrence of "files" is removed, so "/x/app/files" becomes "/x/app/", the prefix
		// for temporary photo files.
		appPath = activity.getFilesDir().toString().replace("files", "");
		// --- Initialize NFC ---
		nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());

		// SINGLE_TOP makes a tag seen while this activity is on top go to the existing instance
		// rather than a new one.
		Intent intent = new Intent(activity, activity.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setPackage(activity.getPackageName());

		// FLAG_MUTABLE lets the system add the tag extra to this intent when it fires.
		pi = PendingIntent.getActivity(activity, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		tagDetected = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
		// Only match ISO14443-3B tags.
		techLists = new String[][] { new String[] { NfcB.class.getName() } };
		// Sounds load once here; playSuccessWav plays only if this loaded a success sound.
		initSound();
	}

	public void stopNListener() {
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(activity);
		}

	}

	/**
	 * When the activity was itself started by a tech-discovered intent, its tag is stored at once
	 * so a following read can use it. Without an NFC adapter nothing happens.
	 */
	public void startListener() {
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(activity, pi, new IntentFilter[] { tagDetected }, techLists);

			if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(activity.getIntent().getAction())) {
				processIntent(activity.getIntent());
			}
		}
	}

	/**
	 * Only remembers the tag and does no card I/O. The next read uses whichever tag was stored
	 * last.
	 */
	public void processIntent(Intent intent) {
		tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	}

	public void setHandler(Handler th) {
		this.handler = th;
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Sent with what 1 and the object in obj; nothing is sent when no handler is set.
	 */
	private void log(Object o) {
		if (handler != null) {
			handler.obtainMessage(1, o).sendToTarget();
		}
	}

	/**
	 * The percentage travels boxed as an Integer in obj, with what 102.
	 */
	private void doneProgress(int result) {
		if (handler != null) {
			handler.obtainMessage(102, result).sendToTarget();
		}
	}

	@Override
	public synchronized String read() {
		// The previous read's finally closes nfcbTag without nulling it. Resetting it here means a
		// failure before NfcB.get leaves no old tag for the error handlers to close.
		nfcbTag = null;
		isRunning = true;
		cleanInfo();
		// Credentials must be loaded before readOne, because verifyToken sends them.
		getTerminalInfo();
		String result = readOne(0);
		// Reached on every return of readOne, since readOne catches its exceptions.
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
		sex_name = null;
		nation_name = null;
		ori = null;
		dn = null;
		ts = 0;
	}

	/**
	 * nfcbTag must be connected; the raw card reply is returned unchanged.
	 */
	private byte[] transceive(byte[] cmdBuffer) throws IOException {
		return nfcbTag.transceive(cmdBuffer);
	}

	/**
	 * Wraps cmd into dataBuff behind a fixed 9-byte header whose byte 6 is cmd.length+2, and
	 * returns cmd.length+9. A 4-byte cmd gives length byte 6 and a return of 13. Callers pass the
	 * card's reply here, so afterwards dataBuff holds the framed card answer.
	 */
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
		// Starts at the length byte and covers dataBuff[6] bytes; with length 6 it XORs indices 6
		// to 11.
		for (int i = 6; i < dataBuff[6] + 6; i++) {
			xor = (byte) (xor ^ dataBuff[i]);
		}
		dataBuff[8 + cmd.length] = xor;
		return cmd.length + 9;
	}

	// Sends the terminal credentials to the verification server and, on success,
	// takes the data server address from its reply.
	private boolean verifyToken() {
		// A local socket, separate from the socket field, used for this one exchange and closed in
		// finally.
		Socket socket = new Socket();
		// True unless an exception occurs. A reply without the access marker also gives true but
		// leaves serverIP and serverPort unchanged.
		boolean result = true;
		try {

			// Waits at most 5000 ms to connect; a non-numeric port throws NumberFormatException,
			// which the catch turns into false.
			socket.connect(new InetSocketAddress(IDCardConfig.SERVER_HOST, Integer.parseInt(IDCardConfig.SERVER_PORT)),
					5000);
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			StringBuffer sb = new StringBuffer();
			// Null credential fields append as the text "null". The request ends without a line
			// terminator.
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
			// No read timeout is set, so this waits for a line or for the server to close. On
			// close it returns null, the getBytes call below throws, and the result becomes false.
			String msgFromServer = br.readLine();
			// The line is turned back into UTF-8 bytes and decoded again as GBK before matching.
			String gbkString = new String(msgFromServer.getBytes("utf-8"), "GBK");

			if (gbkString.contains("C__VERIFY__ACCESS")) {
				// A reply "C__VERIFY__ACCESS__h_9000" splits on "__" into four parts. Part 3,
				// "h_9000", splits on "_" into host "h" and port "9000". A reply with fewer parts
				// throws and gives false.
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

	/**
	 * Copies credentials from IDCardConfig only while token is null, so once a non-null token is
	 * loaded the fields are kept. It always returns true.
	 */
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

    /**
     * Each card step is readFromRF(transceive(getRFCmd(x))). Framed card replies go to the server
     * with bytes 3 and 4 set to fixed per-step values. Server replies get bytes 3 and 4 set to
     * 0x69 and 0x96 before going to the card. Returns "0" on success, "" on a refused or
     * unexpected reply, or a fixed prompt string on tag and I/O errors.
     */
    private synchronized String readOne(int callNum)
    {
        long t = System.currentTimeMillis();
        try
        {
            // Uses the tag last stored by processIntent, so one must be stored before read is
            // called.
            nfcbTag = NfcB.get(tagFromIntent);

            nfcbTag.connect();

            // A fresh copy for each read, because readOne writes into rows 2, 12, 13, 14, 16 and
            // 17.
            creatTemplate();
            // 发送RF 0
            readFromRF(transceive(getRFCmd(template[1])));

            this.template[2][0] = -86;
            readFromRF(transceive(getRFCmd(this.template[5])));
            doneProgress(5);

            // Its result is not checked. A failed verification shows up only as connSocket
            // returning false when no server address was ever stored.
            verifyToken();

            boolean bConn=	connSocket();
            if (!bConn)
            {
                // Returns without contacting the server; finally still closes the tag.
                return "";
            }

            /* send token */
            byte[] byteToken = this.verifyStr.getBytes("utf-8");
            byte[] request = new byte[8 + byteToken.length];
            request[0] = -86;//0xaa;
            request[1] = -86;//0xaa;
            request[2] = -86;//0xaa;
            request[3] = 5; /*token*/
            request[4] = 0;
            request[5] = 0;

            request[6] = (byte)(byteToken.length + 1);
            System.arraycopy(byteToken, 0, request, 7, byteToken.length);

            writeSocket(request);

            // The answer lands in dataBuff, and a byte 4 of 7 or 6 ends the read with "".
            readSocket();


            if (this.dataBuff[4] == 7)
            {
                return "";
            }
            if (this.dataBuff[4] == 6){
                return "";
            }

            doneProgress(10);
            readFromRF(transceive(getRFCmd(this.template[9])));

            // Copied into row 12 before another exchange overwrites dataBuff. replyLen must not
            // exceed the row's length, or arraycopy throws and the generic catch returns "".
            int replyLen = readFromRF(transceive(getRFCmd(this.template[11])));
            System.arraycopy(this.dataBuff, 0, this.template[12], 0, replyLen);
            //判断指令正确否
            if (this.dataBuff[6] != 0x25){
                writeSocket(new byte[]{});
                return "";
            }

            doneProgress(20);

            StringBuilder diannum = new StringBuilder();

            // Bytes 9 to 24 of row 12 become dn as 16 uppercase hex pairs, each followed by a
            // space, 48 characters in all.
            for (int iIndex = 0; iIndex < 16; iIndex++){
                diannum.append(displayHex(this.template[12][(9 + iIndex)]).toUpperCase()).append(" ");
            }

            dn=diannum.toString().toUpperCase();
            // The whole row 12 is sent at its template length, not replyLen, with bytes 3 and 4
            // set to 1 and 0x0C. Working on a copy leaves row 12 itself unchanged.
            int frameLen = this.template[12].length;
            byte[] frame = new byte[frameLen];
            System.arraycopy(this.template[12], 0, frame, 0, frameLen);
            frame[3] = 1;
            frame[4] = 0xc;
            writeSocket(frame);


            // The server reply becomes a card frame stored in row 13; frameLen must fit that row
            // or the copy throws.
            frameLen = readSocket();

            this.dataBuff[3] = 0x69;
            this.dataBuff[4] = -106;
            System.arraycopy(this.dataBuff, 0, this.template[13], 0, frameLen);

            // Rows 14 and 16 each hold a card reply sent on with bytes 3 and 4 set to (2, 0x0E)
            // and then (2, 0x10), with no server read between them.
            replyLen = readFromRF(transceive(getRFCmd(this.template[13])));
            System.arraycopy(this.dataBuff, 0, this.template[14], 0, replyLen);
            frameLen = this.template[14].length;
            frame = new byte[frameLen];
            System.arraycopy(this.template[14], 0, frame, 0, frameLen);
            frame[3] = 2;
            frame[4] = 0xe;
            writeSocket(frame);

            replyLen = readFromRF(transceive(getRFCmd(this.template[15])));
            System.arraycopy(this.dataBuff, 0, this.template[16], 0, replyLen);
            frameLen = this.template[16].length;
            frame = new byte[frameLen];
            System.arraycopy(this.template[16], 0, frame, 0, frameLen);
            frame[3] = 2;
            frame[4] = 0x10;
            writeSocket(frame);

            // The server's answer to both frames becomes row 17 and goes to the card; the card's
            // reply is framed but not forwarded.
            frameLen = readSocket();
            this.dataBuff[3] = 0x69;
            this.dataBuff[4] = -106;
            System.arraycopy(this.dataBuff, 0, this.template[17], 0, frameLen);
            readFromRF(transceive(getRFCmd(this.template[17])));

            doneProgress(30);

            // collect the card's data packets
            byte[][] citizens = new byte[50][];
            int packetCount = 0;
            // Odd ii from 19 to 125, 54 steps, each sending row ii to the card. Progress is sent
            // for multiples of 5 above 30: ii 35 gives 32, ii 125 gives 77.
            for (int ii = 19; ii < 126; ii += 2){
                if ((ii % 5 == 0) && (ii > 30)){
                    doneProgress((ii - 30) / 2 + 30);
                }

                int len = readFromRF(transceive(getRFCmd(this.template[ii])));
                // Only replies whose next row starts with 0xBB are kept. From row 88 on, a reply
                // ending in 0x99 whose bytes 9 to 15 are all zero ends collection without being
                // kept. Each kept reply gets byte 3 set to 4 and byte 4 set to ii+1.
                if (this.template[(ii + 1)][0] == -69){
                    if ((ii + 1 >= 88) && (this.dataBuff[(len - 1)] == -103)){
                        if ((this.dataBuff[9] == 0) && (this.dataBuff[10] == 0) && (this.dataBuff[11] == 0) && (this.dataBuff[12] == 0) && (this.dataBuff[13] == 0)
                                && (this.dataBuff[14] == 0) && (this.dataBuff[15] == 0)){
                            break;
                        }
                    }
                    citizens[packetCount] = new byte[len];
                    System.arraycopy(this.dataBuff, 0, citizens[packetCount], 0, len);
                    citizens[packetCount][3] = 4;
                    citizens[packetCount][4] = (byte)(ii + 1);
                    packetCount++;
                }
            }

            /* send all collected packets, split into 1173-byte frames */
            byte[] sendAll = new byte[IDCardConfig.MTU];
            sendAll[0] = -86;
            sendAll[1] = -86;
            sendAll[2] = -86;
            sendAll[3] = 3;
            sendAll[4] = (byte) packetCount;
            sendAll[5] = 0;
            sendAll[6] = 0;
            int totoalPos = 7;

            byte[] curSend = sendAll;

            for (int i = 0; i < packetCount; i++){
                // With an MTU of 1000 and 950 bytes used, a 60-byte packet gives 1010 > 1000, so
                // the buffer is sent and the packet starts the next one at offset 0.
                if (citizens[i].length + totoalPos > curSend.length){
                    writeSocket(curSend);
                    SystemClock.sleep(50L);

                    curSend = new byte[IDCardConfig.MTU];
                    totoalPos = 0;
                }
                System.arraycopy(citizens[i], 0, curSend, totoalPos, citizens[i].length);
                totoalPos += citizens[i].length;
            }

            // totoalPos is at least 7 here, so the last buffer is always sent, again at full MTU
            // length.
            if (totoalPos > 0)
            {
                writeSocket(curSend);
            }
            doneProgress(70);

            // The server answers the batch with one card frame; the card's reply goes back with
            // bytes 3 and 4 set to 2 and 0x0E.
            replyLen = readSocket();
            this.dataBuff[3] = 0x69;
            this.dataBuff[4] = -106;
            frame = new byte[replyLen];
            System.arraycopy(this.dataBuff, 0, frame, 0, replyLen);

            replyLen = readFromRF(transceive(getRFCmd(frame)));
            byte[] rfReply = new byte[replyLen];
            System.arraycopy(this.dataBuff, 0, rfReply, 0, replyLen);

            rfReply[3] = 2;
            rfReply[4] = 0xe;
            writeSocket(rfReply);
            doneProgress(90);

            // This final reply is the record parsed below: readerid at 0, text fields from 36 to
            // 255 and the photo from 292 to replyLen.
            replyLen = readSocket();

            try
            {
                if (IDCardConfig.NEED_ORI){
                    // A fixed 14-byte header plus 1281 bytes from offset 36 gives 1295 bytes,
                    // encoded as Base64 without line breaks.
                    byte[] ori = new byte[1295];
                    ori[0] = -86;
                    ori[1] = -86;
                    ori[2] = -86;
                    ori[3] = -106;
                    ori[4] = 0x69;
                    ori[5] = 5;
                    ori[6] = 0x8;
                    ori[7] = 0;
                    ori[8] = 0;
                    ori[9] = -112;
                    ori[10] = 1;
                    ori[11] = 0;
                    ori[12] = 0x4;
                    ori[13] = 0;
                    System.arraycopy(this.dataBuff, 36, ori, 14, 1281);
                    this.ori = Base64.encodeToString(ori, Base64.NO_WRAP);
                }
                else
                    this.ori = "";
            } catch (Exception e){
                e.printStackTrace();
            }

            if (IDCardConfig.NEED_PHOTO){
                // A 1316-byte reply gives 1024 photo bytes. A replyLen under 292 makes the size
                // negative, and the generic catch returns "".
                byte[] photo = new byte[replyLen - 292];
                System.arraycopy(this.dataBuff, 292, photo, 0, photo.length);

                long ft = System.nanoTime();
                // The bytes go to a temporary file named appPath plus System.nanoTime, which is
                // deleted after Wlt2Bmp returns. The Bitmap is stored as a Base64 JPEG at quality
                // 80.
                writeFile(this.appPath + ft, photo);
                BYYJ wlt = new BYYJ();
                Bitmap bitmap = wlt.Wlt2Bmp(photo);
                deleteTempFile(this.appPath + ft);
                this.pic = ImgBase64Utils.bitmapToBase64(bitmap, "JPEG", 80);
            }else
                this.pic="";

            playSuccessWav();
            // Fields sit at fixed, adjoining offsets, for example pname 36 to 65 and pid 158 to
            // 193. Swapped fields decode as "Unicode", which Java reads as big-endian UTF-16 when
            // there is no byte-order mark.
            this.readerid = getString(this.dataBuff, 0, 36, false, "utf-8");

            this.pname = getString(this.dataBuff, 36, 30, true, "Unicode");
            if ("1".equals(this.sex = getString(this.dataBuff, 66, 2, false, "utf-8")))
                this.sex_name="";
            else
                this.sex_name="";
            this.nation = getString(this.dataBuff, 68, 4, false, "utf-8");
            this.nation_name = NationCodeInfo.lstMZ.get(nation);
            this.born = getString(this.dataBuff, 72, 16, false, "utf-8");
            this.addr = getString(this.dataBuff, 88, 70, true, "Unicode");
            this.pid = getString(this.dataBuff, 158, 36, false, "utf-8");
            this.bureau = getString(this.dataBuff, 194, 30, true, "Unicode");
            this.sdate = getString(this.dataBuff, 224, 16, false, "utf-8");
            this.edate = getString(this.dataBuff, 240, 16, true, "Unicode");
            doneProgress(100);

        }  catch (TagLostException e) {
            // Caught ahead of IOException because it is a subclass. Retries only for a negative
            // callNum, after 500 ms, with callNum one higher.
            Log.d("", "TagLostException");
            e.printStackTrace();
            try
            {
                if (nfcbTag != null)
                {
                    nfcbTag.close();
                    nfcbTag=null;
                }
                writeSocket(new byte[] {});
            } catch (IOException e1) {
            }

            if (callNum < 0)
            {
                SystemClock.sleep(500L);
                return readOne(callNum + 1);
            }

            return "请调整位置保持身份证稳定,不要晃动动身份证.";
        }catch (IOException e)
        {
            try
            {
                if (nfcbTag != null)
                {
                    nfcbTag.close();
                    nfcbTag=null;
                }
                writeSocket(new byte[] {});
            } catch (IOException e1) {
                Log.d("", e1.toString());
            }
            return "请调整位置保持身份证稳定,不要晃动动身份证.";
        }
        catch (IllegalStateException e)
        {
            try
            {
                if (nfcbTag != null)
                {
                    nfcbTag.close();
                    nfcbTag=null;
                }
                writeSocket(new byte[] {});
            } catch (IOException e1) {
                Log.d("", e1.toString());
            }
            return "请调整位置保持身份证稳定,不要晃动动身份证.";
        }
        catch (Exception e)
        {
            try
            {
                if (nfcbTag != null)
                {
                    nfcbTag.close();
                    nfcbTag=null;
                }
                writeSocket(new byte[] {});
            } catch (IOException e1) {
            }

            if (callNum < 0)
            {
                SystemClock.sleep(1000L);
                return readOne(callNum + 1);
            }
            return "";
        }
        finally
        {
            // Runs on every exit, including the early "" returns. It clears the socket field so
            // the next read reconnects, but leaves nfcbTag set.
            try
            {
                if (nfcbTag != null) {
                    nfcbTag.close();
                }

                if (this.socket != null) {
                    this.socket.close();
                }
                this.socket = null;
            }
            catch (Exception ignored)
            {
            }
        }

        // Reached only when the try block completed normally.
        this.ts = (int)(System.currentTimeMillis() - t);

        return "0";
    }

    /**
     * The delete result is ignored, so a leftover file goes unreported.
     */
    private void deleteTempFile(String path) {
        File file = new File(path);
        file.delete();
        file = null;
    }

    private void writeFile(String fileName, byte[] data) throws IOException {

        // Errors are only printed here, so no IOException ever leaves this method.
        try (FileOutputStream fout = new FileOutputStream(fileName)) {
            fout.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void writeSocket(byte[] cmd) throws IOException {
        // Writes nothing when no socket has been connected.
        if (socket != null && socket.getOutputStream() != null) {
            socket.getOutputStream().write(cmd);
            socket.getOutputStream().flush();
        }
    }

    private byte[] getRFCmd(byte[] comandBuff) {
        // Strips a 9-byte header and 1 trailing byte, so the input must hold at least 10 bytes. A
        // 20-byte frame yields bytes 9 to 18, which is 10 bytes.
        byte[] rfCmdBuff = new byte[comandBuff.length - 10];
        System.arraycopy(comandBuff, 9, rfCmdBuff, 0, rfCmdBuff.length);
        return rfCmdBuff;
    }

    /**
     * 读Socket数据
     */
    private int readSocket() throws IOException {
        // Overwrites the shared 2048-byte dataBuff. Returns the count read, or -1 at end of
        // stream.
        return socket.getInputStream().read(dataBuff);
    }

    /**
     * 连接到目标主机.
     */
    private boolean connSocket() {
        // Returns false without creating a socket when the IP or port is null or empty.
        if (serverIP == null || serverIP.length() <= 0 || serverPort == null || serverPort.length() <= 0)
            return false;
        // No connect timeout is given, so connect waits without a time limit. A non-numeric port
        // throws NumberFormatException, which is not caught here and reaches readOne's generic
        // catch.
        try {
            socket = new Socket();
            // TCP_NODELAY makes each small frame leave at once instead of waiting to be coalesced.
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            socket.connect(new InetSocketAddress(serverIP, Integer.parseInt(serverPort)));
        } catch (SocketTimeoutException e) {
            // Socket连接超时[SocketTimeoutException]
            log("SocketTimeoutException:" + e.toString());
            return false;
        } catch (IOException e) {
            log("exception:" + e.toString());
            return false;
        }

        return true;
    }

    private String displayHex(byte b) {
        // Masking stops sign extension. (byte)0xAB is -85, and the mask turns it into 171, giving
        // "ab".
        int v = b & 0xFF;
        String hv = Integer.toHexString(v);
        if (hv.length() == 1)
            hv = "0" + hv;
        return hv;
    }

    public String displayHexes(byte[] bytes) {
        String[] hexDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte _byte : bytes) {
            // Gives uppercase pairs, each followed by a space. {0x0A, 0xFF} becomes "0A FF ".
            hex.append(hexDigits[(_byte & 0xf0) >> 4]).append(hexDigits[_byte & 0x0f]).append(" ");
        }
        return hex.toString();
    }

    /**
     * 去除0x00和空格字节
     */
    private byte[] toShort(byte[] arr) {
        byte[] kept = new byte[arr.length];
        int i, j = 0;
        // Drops 0x00 and 0x20 anywhere in the array, not only at the ends. The result is shortened
        // to the j bytes kept.
        for (i = 0; i < kept.length; i++) {
            if (arr[i] == 0x00 || arr[i] == 0x20)
                continue;
            kept[j++] = arr[i];
        }
        byte[] result = new byte[j];
        System.arraycopy(kept, 0, result, 0, j);
        return result;
    }

    /**
     * 读取特定的文字信息
     */
    private String getString(byte[] arr, int pos, int len, boolean swapBytes, String charset) {
        String str = " ";
        byte[] temp;
        try {
            temp = new byte[len];
            System.arraycopy(arr, pos, temp, 0, temp.length);
            if (swapBytes) {
                // The bytes are pair-swapped before decoding with the given charset.
                toBigEndian(temp);
            }
            str = new String(temp, charset);
            str = str.trim();
            // The trimmed text is re-encoded with the platform default charset. Every 0x00 and
            // 0x20 byte is then removed, including inner spaces, and the result is decoded as
            // UTF-8.
            temp = toShort(str.getBytes());
            return new String(temp, "utf-8");
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
        }
        // Any failure, including pos+len past the end of arr, yields "" rather than an exception.
        return "";
    }

    /**
     * 字节序转换
     */
    private void toBigEndian(byte[] arr) {
        int max;
        // With an odd length the last byte is left in place. For 5 bytes only the pairs (0,1) and
        // (2,3) swap, in place.
        if (arr.length % 2 == 1) {
            max = arr.length - 1;
        } else {
            max = arr.length;
        }
        byte temp;
        for (int i = 0; i < max; i += 2) {
            temp = arr[i];
            arr[i] = arr[i + 1];
            arr[i + 1] = temp;
        }
    }

    private void creatTemplate() {
        // A deep copy, so later edits to template never change the shared static rows.
        // CARD_TRAN_TEMPLATE must already be set.
        template = new byte[CARD_TRAN_TEMPLATE.length][];
        for (int i = 0; i < CARD_TRAN_TEMPLATE.length; i++) {
            template[i] = new byte[CARD_TRAN_TEMPLATE[i].length];
            System.arraycopy(CARD_TRAN_TEMPLATE[i], 0, template[i], 0, CARD_TRAN_TEMPLATE[i].length);
        }
    }

    /**
     * serialNo comes from IDCardConfig and is null until the first read loads it.
     */
    @Override
    public String getSN() {
        return serialNo;
    }

    @Override
    public String getPname() {
        return pname;
    }

    @Override
    public String getSex() {
        return sex;
    }

    @Override
    public String getSexName() {
        return sex_name;
    }

    @Override
    public String getNation() {
        return nation;
    }

    @Override
    public String getNationName() {
        return nation_name;
    }

    @Override
    public String getBorn() {
        return born;
    }

    @Override
    public String getAddr() {
        return addr;
    }

    @Override
    public String getPid() {
        return pid;
    }

    @Override
    public String getBureau() {
        return bureau;
    }

    @Override
    public String getSdate() {
        return sdate;
    }

    @Override
    public String getEdate() {
        return edate;
    }

    @Override
    public String getPic() {
        return pic;
    }

    @Override
    public String getOri() {
        return ori;
    }

    @Override
    public String getReaderid() {
        return readerid;
    }

    @Override
    public String getDn() {
        return dn;
    }

    @Override
    public int getTs() {
        return ts;
    }

    @Override
    public String toCSVLine() {
        // Null fields print as "null" and values are not quoted or escaped.
        return pname + ",`" + pid + "," + sex_name + "," + nation_name + "," + born + "," + addr + "," + bureau + "," + sdate + "," + edate;
    }

    private void initSound() {
        // Loads the raw sounds the host names in IDCardConfig; none are loaded when unset.
        if (IDCardConfig.R_SUCCESS_WAV_ID == null && IDCardConfig.R_FAILED_WAV_ID == null)
            return;
        // At most one sound plays at a time.
        soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        if (IDCardConfig.R_SUCCESS_WAV_ID != null)
            successSoundId = soundPool.load(activity, IDCardConfig.R_SUCCESS_WAV_ID, 1);
        if (IDCardConfig.R_FAILED_WAV_ID != null)
            soundPool.load(activity, IDCardConfig.R_FAILED_WAV_ID, 1);
    }

    private void playSuccessWav() {
        // successSoundId stays 0 when no success sound is configured, which skips playback;
        // otherwise it plays at full volume, once, at normal rate.
        if (soundPool != null && successSoundId != 0)
            soundPool.play(successSoundId, 1f, 1f, 0, 0, 1f);
    }
}
