/*
 * Exposes native ID-card module calls (open, close, version, card info, random key); the static
 * block loads their library when the class is first used.
 */
package com.cyrelio.sdk.nativepackage;

public class KTIDCard {
	static
	{
		System.loadLibrary("");
	}

	public static native int openIDCard(int mode,String auth, String magic);
	public static native int closeIDCard();
	public static native int getIDCardVersion(byte[] pInfo);
	public static native int getIdCardInfo(byte[] pInfo, byte[] image, byte[] pOther);
	public static native int setRandomKey(String key);
}
