/*
 * Reader model whose Bluetooth names start "Emini"; it supplies no device key.
 */
package com.cyrelio.sdk.union.Keys;

public class Emini extends BaseKey {
	@Override
	public String getName() {
		return "Emini";
	}

	@Override
	public byte[] getKey() {
		// 设备密钥不在代码中
		return null;
	}
}
