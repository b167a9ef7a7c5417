/*
 * A reader model's Bluetooth name prefix and its 24-byte 3DES device key, which BtReadClient XORs
 * with the reader's random to make the session key. The code gives none of the device keys, so
 * getKey() returns null in every model and BtReadClient.readCard ends with 163 there.
 */
package com.cyrelio.sdk.union.Keys;

public abstract class BaseKey {
	/**
	 * 蓝牙名称前缀
	 */
	public abstract String getName();

	/**
	 * 24字节设备密钥
	 */
	public abstract byte[] getKey();
}
