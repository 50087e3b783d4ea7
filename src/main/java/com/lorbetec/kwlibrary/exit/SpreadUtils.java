/*
 * Fetches the promoted-game list for this package and channel, downloads each game's icon into a
 * local cache, and decodes cached icons back into bitmaps. Each cached file is named by the end of
 * its icon URL. The cache is Constant.CATCH_PATH when external storage is mounted, otherwise the
 * app's files directory. Saving and reading each check the storage state at their own call, so a
 * change in between makes them look in different places.
 */
package com.lorbetec.kwlibrary.exit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.lorbetec.kwlibrary.upgrade.UpdateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpreadUtils {
	private static final String list_url = "http://www.game-update.example/interface/get.games.list.php?apk=";//推广列表接口

	/**
	 * 获取推广游戏列表并缓存各游戏的图标,失败时返回空列表
	 */
	public static ArrayList<WidgetIcons> getAPKInfo() {
		ArrayList<WidgetIcons> list = new ArrayList<WidgetIcons>();
		try {
			// A reply that is not a JSON array throws while parsing and ends in the catch.
			String json = UpdateUtils.doPost(list_url + Constant.fakePackName + "&c=" + Constant.ChannelID, null);
			JSONArray games = new JSONArray(json);
			for (int i = 0; i < games.length(); i++) {
				JSONObject obj = games.getJSONObject(i);
				WidgetIcons icon = new WidgetIcons();
				icon.name = obj.getString("name");
				icon.iconUrl = obj.getString("iconUrl");
				icon.apkUrl = obj.getString("apkUrl");
				icon.apkName = obj.getString("apkName");
				// Icons are saved while the list is parsed. A failed icon download therefore
				// throws and discards the whole list, not only that game.
				saveImage(icon.iconUrl);
				list.add(icon);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing drops any games already added, so the caller gets either every game or
			// none.
			list.clear();
		}
		return list;
	}

	private static String imageName(String iconUrl) {
		// Keeps everything after the last slash: .../files/fruit.png gives fruit.png. Two URLs
		// ending in the same name share one cached file.
		return iconUrl.substring(iconUrl.lastIndexOf('/') + 1);
	}

	/**
	 * 下载图标:有SD卡时存到CATCH_PATH,否则存到应用的files目录
	 */
	private static void saveImage(String iconUrl) throws Exception {
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(iconUrl));
		File file;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// CATCH_PATH is a parent directory here but a plain string prefix in
			// getImageFromSdCard. It must end with a separator for both to name the same file.
			file = new File(Constant.CATCH_PATH, imageName(iconUrl));
		} else {
			file = Constant.Instance.getFileStreamPath(imageName(iconUrl));
		}
		// Creates any missing parent directories before the output stream opens.
		UpdateUtils.createFile(file);
		FileOutputStream out = new FileOutputStream(file);
		response.getEntity().writeTo(out);
		out.close();
	}

	public static Bitmap getImageFromSdCard(String iconUrl) {
		return BitmapFactory.decodeFile(Constant.CATCH_PATH + imageName(iconUrl));
	}

	public static Bitmap getImageFromData(String iconUrl) {
		return BitmapFactory.decodeFile(Constant.Instance.getFileStreamPath(imageName(iconUrl)).getPath());
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
