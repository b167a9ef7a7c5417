/*
 * The result of one card read. Built from a result code alone (an error or a placeholder), or from
 * the card's data frame: [0..1] command echo, [2] status (0x90 = OK), [3..4] text length, [5..6]
 * photo length, [7..8] fingerprint length (only in the reply to the 0x30 0x10 read), then the
 * text block, the WLT photo and the fingerprint data.
 */
package com.cyrelio.sdk;

import android.graphics.Bitmap;

import com.cyrelio.sdk.utils.IDCardUtils;

/**
 * 身份证信息
 */
public class IDCardItem {
    /**
     * 1 = 读卡成功, 2 = 超时, 其他为 CardCode 中的错误码
     */
    public int retCode;

    public String partyName, gender, genderCode, nation, nationCode, bornDay, certAddress,
            certNumber, certOrg, effDate, expDate, englishName, idCardType, passNumber,
            numberOfIssues, dn, uuid, nfcSignature, timeTag, timestamp, procId, contentSign,
            photoSign, contentSignFields, photoSignFields, readUUID, picBase64, collectKey,
            deviceId, factoryId, Device_status, serialNumber;

    /**
     * 照片。WLT 照片需要解码库才能变成位图，解码前为 null。
     */
    public Bitmap picBitmap;

    /**
     * 原始 WLT 照片数据(1024字节)
     */
    public byte[] picData;

    public IDCardItem(int retCode) {
        this.retCode = retCode;
    }

    /** A status byte from a reply: the codes are unsigned (0x80 = 128). */
    public IDCardItem(byte status) {
        this(status & 0xff);
    }

    public IDCardItem(byte[] cardBody) {
        IDCardUtils.getIDCardData(this, cardBody);
        retCode = 1;
    }
}
