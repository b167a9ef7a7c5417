/*
 * Reader model whose Bluetooth names start "ST"; it supplies no device key.
 */
package com.cyrelio.sdk.union.Keys;

public class Senter extends BaseKey {
	@Override
	public String getName() {
		return "ST";
	}

	@Override
	public byte[] getKey() {
		// 设备密钥不在代码中
		return null;
	}
}
