/*
 * Holds a mutable package-name field and getters that return fixed size and info strings.
 */
package com.dalmeria.appinfo;

public class AppInfo {
	public static String APK_PACKAGE_NAME = ""; // apk的包名

	// 总的资源大小
	public static final String getITotalSize() {
		// Returned as a decimal string, so callers must parse it before doing arithmetic.
		return "374309998";
	}

	// APK大小
	public static final String getIApkSize() {
		return "56840458";
	}

	// 汉化版游戏信息, 默认为空
	public static final String getHanHuaInfo() {
		return "";
	}
}
