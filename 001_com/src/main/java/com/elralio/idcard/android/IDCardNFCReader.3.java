package com.elralio.idcard.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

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

    public String pic;//图片
    public String ori;//原始数据
    public String readerid;//读卡器标识
    public String dn;//读卡模式
    public int ts;//识别时间

    private static byte[][] CARD_TRAN_TEMPLATE;
    private byte[][] template = null;
    private byte[] dataBuff = new byte[2048];
    private Socket socket;

    private String serialNo;// 卡片序列号
    private String serverIP = null;// 配置Server的IP地址
    private String serverPort = null;

    private void deleteTempFile(String pic) {
        File file = new File(pic);
        // The file is removed only when the JVM exits, not now.
        file.deleteOnExit();
        file = null;
    }

    private void writeFile(String fileName, byte[] data) throws IOException {

        // Errors are only printed here, so no IOException ever leaves this method.
        try {
            FileOutputStream fout = new FileOutputStream(fileName);
            fout.write(data);
            fout.close();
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
        try {
            socket = new Socket();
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
        byte[] b = new byte[arr.length];
        int i, j = 0;
        // Drops 0x00 and 0x20 anywhere in the array, not only at the ends. The result is shortened
        // to the j bytes kept.
        for (i = 0; i < b.length; i++) {
            if (arr[i] == 0x00 || arr[i] == 0x20)
                continue;
            b[j++] = arr[i];
        }
        byte[] arr2 = new byte[j];
        System.arraycopy(b, 0, arr2, 0, j);
        return arr2;
    }

    /**
     * 读取特定的文字信息
     */
    private String getString(byte[] arr, int pos, int len, boolean isPname, String charset) {
        String str = " ";
        byte[] temp;
        try {
            temp = new byte[len];
            System.arraycopy(arr, pos, temp, 0, temp.length);
            if (isPname) {
                // Name bytes are pair-swapped before decoding with the given charset.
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
        return pname + ",`" + pid + "," + sex_name + "," + nation_name + "," + born + "," + addr + "," + bureau + "," + sdate + "," + edate;
    }

    private void initSound() {
    }

    private void playSuccessWav() {

    }
}
