/*
 * Static fields hold the offered version; UpdateDialog reads versionName, versionCode and force,
 * which counts only when it equals "true".
 */
package com.lorbetec.kwlibrary.upgrade;

import java.util.ArrayList;
import java.util.List;

public class UPVersion {
	public static int versionCode = 0;
	public static String versionName = "";
	public static String apkName = "";
	public static String apkUrl = "";
	public static String force = "";
	public static List<String> infolis = new ArrayList<String>();
}
