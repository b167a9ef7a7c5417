/*
 * Contract for an ID-card reader, where read() performs the read and returns a String. The getters
 * expose card fields as strings, except getTs, which returns an int, and the remaining methods
 * give CSV and picture forms.
 */
package com.elralio.idcard.android;

public interface IDCardReader {
    String getPname();
    String getSex();
    String getNation();
    String getBorn();
    String getAddr();
    String getPid();
    String getReaderid();
    String getOri();
    String getSdate();
    String getEdate();
    String getDn();
    String getBureau();
    String getNationName();
    String getSexName();
    String getSN();
    int getTs();
    String read(); //-----------------------------读取身份证信息
    String toCSVLine();
    String getPic();
}
