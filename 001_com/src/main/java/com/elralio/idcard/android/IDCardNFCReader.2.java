package com.elralio.idcard.android;

import android.graphics.Bitmap;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.dornevio.BYYJ;
import com.elralio.idcard.android.data.NationCodeInfo;
import com.elralio.idcard.android.tools.ImgBase64Utils;
import com.elralio.idcard.unit.IDCardConfig;
import java.io.IOException;
import java.net.Socket;

public class IDCardNFCReader implements IDCardReader {

    public String readerid;
    public String pname;    /*姓名*/
    public String sex;      /*性别*/
    public String sex_name;/*性别*/
    public String nation;    /*民族*/
    public String nation_name;/*民族*/
    public String born;      /*出生日期*/
    public String addr;     /*地址*/
    public String pid;       /*公民身份证号码*/
    public String bureau;    /*签发机关*/
    public String sdate;    /*起始日期*/
    public String edate;    /*截至日期*/
    public int ts;      /*耗时*/
    public String pic;	/*照片*/
    public String ori;
    public String dn;     //卡号

    private Tag tagFromIntent=null;
    private NfcB nfcbTag=null;
    private byte[][] template = null;
    private Socket socket;
    /*缓冲区*/
    private byte[] dataBuff = new byte[2048];
    private String verifyStr = null;

    private String appPath;


    private synchronized String readOne(int callNum)
    {
        long t = System.currentTimeMillis();
        try
        {
            nfcbTag = NfcB.get(tagFromIntent);

            nfcbTag.connect();

            creatTemplate();
            // 发送RF 0
            readFromRF(transceive(getRFCmd(template[1])));

            this.template[2][0] = -86;
            readFromRF(transceive(getRFCmd(this.template[5])));
            doneProgress(5);

            verifyToken();

            boolean bConn=	connSocket();
            if (!bConn)
            {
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

            int iLen7 = readFromRF(transceive(getRFCmd(this.template[11])));
            System.arraycopy(this.dataBuff, 0, this.template[12], 0, iLen7);
            //判断指令正确否
            if (this.dataBuff[6] != 0x25){
                writeSocket(new byte[]{});
                return "";
            }

            doneProgress(20);

            StringBuilder diannum = new StringBuilder();

            for (int iIndex = 0; iIndex < 16; iIndex++){
                diannum.append(displayHex(this.template[12][(9 + iIndex)]).toUpperCase()).append(" ");
            }

            dn=diannum.toString().toUpperCase();
            int sLen12 = this.template[12].length;
            byte[] buffAF = new byte[sLen12];
            System.arraycopy(this.template[12], 0, buffAF, 0, sLen12);
            buffAF[3] = 1;
            buffAF[4] = 0xc;
            writeSocket(buffAF);


            sLen12 = readSocket();

            this.dataBuff[3] = 0x69;
            this.dataBuff[4] = -106;
            System.arraycopy(this.dataBuff, 0, this.template[13], 0, sLen12);

            iLen7 = readFromRF(transceive(getRFCmd(this.template[13])));
            System.arraycopy(this.dataBuff, 0, this.template[14], 0, iLen7);
            sLen12 = this.template[14].length;
            buffAF = new byte[sLen12];
            System.arraycopy(this.template[14], 0, buffAF, 0, sLen12);
            buffAF[3] = 2;
            buffAF[4] = 0xe;
            writeSocket(buffAF);

            iLen7 = readFromRF(transceive(getRFCmd(this.template[15])));
            System.arraycopy(this.dataBuff, 0, this.template[16], 0, iLen7);
            sLen12 = this.template[16].length;
            buffAF = new byte[sLen12];
            System.arraycopy(this.template[16], 0, buffAF, 0, sLen12);
            buffAF[3] = 2;
            buffAF[4] = 0x10;
            writeSocket(buffAF);

            sLen12 = readSocket();
            this.dataBuff[3] = 0x69;
            this.dataBuff[4] = -106;
            System.arraycopy(this.dataBuff, 0, this.template[17], 0, sLen12);
            readFromRF(transceive(getRFCmd(this.template[17])));

            doneProgress(30);

            // collect the card's data packets
            byte[][] citizens = new byte[50][];
            int fristTime = 0;
            for (int ii = 19; ii < 126; ii += 2){
                if ((ii % 5 == 0) && (ii > 30)){
                    doneProgress((ii - 30) / 2 + 30);
                }

                int kk = readFromRF(transceive(getRFCmd(this.template[ii])));
                if (this.template[(ii + 1)][0] == -69){
                    if ((ii + 1 >= 88) && (this.dataBuff[(kk - 1)] == -103)){
                        if ((this.dataBuff[9] == 0) && (this.dataBuff[10] == 0) && (this.dataBuff[11] == 0) && (this.dataBuff[12] == 0) && (this.dataBuff[13] == 0)
                                && (this.dataBuff[14] == 0) && (this.dataBuff[15] == 0)){
                            break;
                        }
                    }
                    citizens[fristTime] = new byte[kk];
                    System.arraycopy(this.dataBuff, 0, citizens[fristTime], 0, kk);
                    citizens[fristTime][3] = 4;
                    citizens[fristTime][4] = (byte)(ii + 1);
                    fristTime++;
                }
            }

            /* send all collected packets, split into 1173-byte frames */
            byte[] sendAll = new byte[1173];
            sendAll[0] = -86;
            sendAll[1] = -86;
            sendAll[2] = -86;
            sendAll[3] = 3;
            sendAll[4] = (byte) fristTime;
            sendAll[5] = 0;
            sendAll[6] = 0;
            int totoalPos = 7;

            byte[] curSend = sendAll;

            for (int i = 0; i < fristTime; i++){
                if (citizens[i].length + totoalPos > curSend.length){
                    writeSocket(curSend);
                    SystemClock.sleep(50L);

                    curSend = new byte[1173];
                    totoalPos = 0;
                }
                System.arraycopy(citizens[i], 0, curSend, totoalPos, citizens[i].length);
                totoalPos += citizens[i].length;
            }

            if (totoalPos > 0)
            {
                writeSocket(curSend);
            }
            doneProgress(70);

            iLen7 = readSocket();
            this.dataBuff[3] = 0x69;
            this.dataBuff[4] = -106;
            buffAF = new byte[iLen7];
            System.arraycopy(this.dataBuff, 0, buffAF, 0, iLen7);

            iLen7 = readFromRF(transceive(getRFCmd(buffAF)));
            byte[] buff40 = new byte[iLen7];
            System.arraycopy(this.dataBuff, 0, buff40, 0, iLen7);

            buff40[3] = 2;
            buff40[4] = 0xe;
            writeSocket(buff40);
            doneProgress(90);

            iLen7 = readSocket();

            try
            {
                if (IDCardConfig.NEED_ORI){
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
                    this.ori = Base64.encodeToString(ori, 2);
                }
                else
                    this.ori = "";
            } catch (Exception e){
                e.printStackTrace();
            }

            if (IDCardConfig.NEED_PHOTO){
                byte[] photo = new byte[iLen7 - 292];
                System.arraycopy(this.dataBuff, 292, photo, 0, photo.length);

                long ft = System.nanoTime();
                writeFile(this.appPath + ft + "", photo);
                BYYJ wlt = new BYYJ();
                Bitmap bitmap = wlt.Wlt2Bmp(photo);
                this.pic = ImgBase64Utils.bitmapToBase64(bitmap, "JPEG", 80);
            }else
                this.pic="";

            IDCardNFCReader.this.playSuccessWav();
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
            catch (Exception localException1)
            {
            }
        }

        this.ts = (int)(System.currentTimeMillis() - t);

        return "0";
    }
}
