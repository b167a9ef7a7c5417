/*
 * Maps a reader's Bluetooth name to a device type by substring match, and maps a type back to its
 * name string.
 */
package com.cyrelio.sdk.bt;

import android.text.TextUtils;

/**
 * 读卡器设备类型,根据名称判断
 *
 */
public class DeviceType {

	public enum Device {
		KT8000, KT8003
	}

	/**
	 * 通过设备名称获取设备类型
	 * @param name
	 * @return
	 * 		返回设备类型
	 */
	public static Device getDeviceType(String name){
		// Null, empty or unmatched names give KT8000; the KT8000 group is tested first, so a name
		// containing both KT8001 and KT8016 also gives KT8000.
		Device dType = Device.KT8000;  //默认
		if(!TextUtils.isEmpty(name)){
			if(name.contains("KT8000") || name.contains("KT8001") || name.contains("KT8006")){
				dType = Device.KT8000;
			}else if(name.contains("KT8003") || name.contains("KT8016")){
				dType = Device.KT8003;
			}
		}
		
		return dType;
	}
	
	/**
	 * 获取设备名称
	 * @param dType
	 * @return
	 * 		设备名称
	 */
	public static String getDeviceTypeName(Device dType){
		String dName = "未知设备";
		 switch (dType) {
		case KT8000:
			dName = "KT8000";
			break;
		case KT8003:
			dName = "KT8003";
			break;
		}
		
		return dName;
	}

}
