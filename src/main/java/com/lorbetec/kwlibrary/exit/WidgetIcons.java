/*
 * Plain holder for one promoted game's name, icon URL, APK URL and APK file name.
 */
package com.lorbetec.kwlibrary.exit;

/**
 * 一个推广游戏
 */
public class WidgetIcons {
	public String name;
	public String iconUrl;
	public String apkUrl;
	public String apkName;
}
