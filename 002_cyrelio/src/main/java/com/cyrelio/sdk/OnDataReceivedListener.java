/*
 * Receiver for raw byte arrays, with one method per data kind: card, Temp, QR code, or one of two
 * combinations.
 */
package com.cyrelio.sdk;

/**
 * 数据接收
 */
public interface OnDataReceivedListener {
    void onCardReceived(byte[] data);

    void onTempReceived(byte[] data);

    void onQRCodeReceived(byte[] data);

    void onTempAndQRCodeReceived(byte[] data);

    void onTempAndCardReceived(byte[] data);
}
