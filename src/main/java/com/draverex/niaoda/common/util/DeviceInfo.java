/*
 * Static helpers that return the OS release string and device model from Build, and the display
 * metrics from the application context's resources.
 */
package com.draverex.niaoda.common.util;

import android.os.Build;
import android.util.DisplayMetrics;

import com.draverex.niaoda.common.ELApplication;

/**
 * 取得设备信息
 * 
 */
public class DeviceInfo {
	// 类名称
	private static String className = DeviceInfo.class.getSimpleName();

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private DeviceInfo(){
	}

	/***
	 * 取得OS 版本
	 * 
	 * @return
	 */
	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/***
	 * 取得设备型号
	 * 
	 * @return
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * 取得DisplayMetrics
	 * 
	 * @return
	 */
	public static DisplayMetrics getDisplayMetrics() {
		DisplayMetrics dm = ELApplication.getAppContext().getResources().getDisplayMetrics();
		return dm;
	}

}
