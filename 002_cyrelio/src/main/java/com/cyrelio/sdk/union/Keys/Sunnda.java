/*
 * Reader model whose Bluetooth names start "HOD"; it supplies no device key.
 */
package com.cyrelio.sdk.union.Keys;

public class Sunnda extends BaseKey {
	@Override
	public String getName() {
		return "HOD";
	}

	@Override
	public byte[] getKey() {
		// 设备密钥不在代码中
		return null;
	}
}
