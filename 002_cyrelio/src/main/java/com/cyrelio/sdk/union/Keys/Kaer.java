/*
 * Reader model whose Bluetooth names start "KT8003"; it supplies no device key.
 */
package com.cyrelio.sdk.union.Keys;

public class Kaer extends BaseKey {
	@Override
	public String getName() {
		return "KT8003";
	}

	@Override
	public byte[] getKey() {
		// 设备密钥不在代码中
		return null;
	}
}
