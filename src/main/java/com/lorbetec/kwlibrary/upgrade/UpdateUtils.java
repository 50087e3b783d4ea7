/*
 * Network and file helpers for the upgrade flow. It provides a POST that returns the reply text,
 * and a version check that fills the static UPVersion fields from the update reply. It also builds
 * a dialog whose upgrade button starts UpdateService from those fields, plus the install intent
 * and file creation that the downloads use. checkNewVersion has to run before newVersionTip,
 * because the dialog reads the notes, name and URL that the check stored.
 */
package com.lorbetec.kwlibrary.upgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.lorbetec.kwlibrary.exit.Constant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateUtils {

	/**
	 * 以POST方式请求接口,返回应答的文本,请求失败时返回null
	 */
	public static String doPost(String url, List<NameValuePair> params) {
		try {
			HttpPost post = new HttpPost(url);
			if (params != null) {
				// Without params the POST carries no body. Both callers here pass null and put
				// their query in the URL.
				post.setEntity(new UrlEncodedFormEntity(params, Constant.CHAR));
			}
			HttpResponse response = new DefaultHttpClient().execute(post);
			// The status code is not checked, so an error reply's body is returned just like a
			// success.
			return EntityUtils.toString(response.getEntity(), Constant.CHAR);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 请求更新接口并填写UPVersion
	 * @return 有比已安装的更高、且没有被"不再提醒"的版本时返回true,强制更新时不看"不再提醒"
	 */
	public static boolean checkNewVersion(String url) {
		try {
			// A reply that is not a JSON object throws here, and the method returns false.
			JSONObject obj = new JSONObject(doPost(url, null));
			int versionCode = obj.getInt("versionCode");
			UPVersion.apkName = obj.getString("apkName");
			UPVersion.apkUrl = obj.getString("apkUrl");
			JSONArray info = obj.getJSONArray("info");
			List<String> infolis = new ArrayList<String>();
			for (int i = 0; i < info.length(); i++) {
				infolis.add(info.getString(i));
			}
			// UPVersion is written before the comparison, so it holds this reply's values even
			// when false is returned.
			UPVersion.infolis = infolis;

			// The installed version is looked up under Constant.packName.
			int installed = Constant.Instance.getPackageManager().getPackageInfo(Constant.packName, 0).versionCode;
			// This is the code stored when the user chose not to be reminded. It is 0 if nothing
			// was ever stored.
			int silenced = Constant.Instance.getSharedPreferences(DataUpdate.UPDATECODE, Context.MODE_PRIVATE)
					.getInt(DataUpdate.VERSIONCODE, 0);
			// Example: the reply offers 2 and 1 is installed. If 2 was stored as silenced, the
			// result is false unless force is "true". A reply of 1 is false whatever force says.
			return versionCode > installed && (UPVersion.force.equals("true") || versionCode != silenced);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 弹出更新提示框,点击"升级"时启动UpdateService下载新版本
	 */
	public static void newVersionTip(Handler handler) {
		// The dialog is built on Constant.currentActivity, so that activity must be set before
		// this runs.
		UpdateDialog dialog = new UpdateDialog(UPVersion.infolis, Constant.currentActivity) {
			@Override
			public void okClick() {
				Intent intent = new Intent(Constant.currentActivity, UpdateService.class);
				intent.putExtra("apkName", UPVersion.apkName);
				intent.putExtra("apkUrl", UPVersion.apkUrl);
				// verCode and verName are not set by checkNewVersion. UpdateTest sees them come
				// from the switch reply's yxgx value.
				intent.putExtra("verCode", UPVersion.versionCode);
				intent.putExtra("verName", UPVersion.versionName);
				Constant.currentActivity.startService(intent);
			}
		};
		dialog.show();
	}

	/**
	 * 安装APK的Intent
	 */
	public static Intent getInstallIntent(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// Android requires NEW_TASK when an activity is started from a non-activity context, such
		// as the download services that start this intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * 创建文件及其所在的目录
	 */
	public static void createFile(File file) throws IOException {
		// mkdirs and createNewFile just return false if the path already exists. An existing file
		// is then truncated by the caller's FileOutputStream.
		file.getParentFile().mkdirs();
		file.createNewFile();
	}
}
