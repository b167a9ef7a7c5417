/*
 * Reader model whose Bluetooth names start "SR"; it supplies no device key.
 */
package com.cyrelio.sdk.union.Keys;

public class Sunrise extends BaseKey {
	@Override
	public String getName() {
		return "SR";
	}

	@Override
	public byte[] getKey() {
		// 设备密钥不在代码中
		return null;
	}
}
