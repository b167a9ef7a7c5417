/*
 * Maps a device model string to a BaseKey by substring, testing KT8003, HOD, SR, ST and Emini in
 * that order; a null or empty model, or no match, gives null.
 */
package com.cyrelio.sdk.union.Keys;

import android.text.TextUtils;

public class KeyFactory {
	public BaseKey getKey(String model) {
		if(TextUtils.isEmpty(model))
			return null;
		BaseKey mBaseKey = null;
		if(model.contains("KT8003")) {
			mBaseKey = new Kaer();
		}else if(model.contains("HOD")){
			mBaseKey = new Sunnda();
		}else if(model.contains("SR")){
			mBaseKey = new Sunrise();
		}else if(model.contains("ST")){
			mBaseKey = new Senter();
		}else if(model.contains("Emini")){
			mBaseKey = new Emini();
		}
		return mBaseKey;
	}
}
