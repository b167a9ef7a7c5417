/*
 * Wraps the native library "wlt2bmp", whose private methods cover a serial port and the conversion
 * of WLT data into image bytes. Only Wlt2Bmp is public. It passes the WLT buffer to native code,
 * decodes the returned bytes with BitmapFactory and returns a mutable ARGB_8888 copy, or null when
 * the native call returns null.
 */
package com.dornevio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BYYJ {
	@SuppressWarnings("unused")
	private native Boolean UartOpen(String devicename);
	@SuppressWarnings("unused")
	private native Boolean UartClose();
	@SuppressWarnings("unused")
	private native int UartWrite(byte[] data);
	@SuppressWarnings("unused")
	private native byte[] UartRead();
	@SuppressWarnings("unused")
	private native byte[] GetBitmapBuffer(byte[] WltData);
	
	static{
    	// Loading in the static block means the library is linked when the class initialises,
    	// before any native method can be called.
    	System.loadLibrary("wlt2bmp");
	 }
	
	private Boolean closeUart(){
		return UartClose();
	}
	
	private Boolean openUart(String devicename){
		return UartOpen(devicename);
	}
	
	private int writeUart(byte[] data){
		return UartWrite(data);
	}
	
	private byte[] readUart(){
		return UartRead();
	}
	
	public final Bitmap Wlt2Bmp(byte[] WltData) {
        byte[] bmpData = GetBitmapBuffer(WltData);
        Bitmap photo = null;
        if (bmpData != null) {
	        photo = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length);
			// The copy is made mutable and is forced to ARGB_8888, whatever config the decoder
			// chose.
			photo = photo.copy(Bitmap.Config.ARGB_8888, true);
        }
        
		return photo;
	}
}
