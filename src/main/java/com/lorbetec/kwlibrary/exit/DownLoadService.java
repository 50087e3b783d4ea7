/*
 * Started service that downloads an APK named in its start intent and shows progress in an ongoing
 * notification. On success it posts an install notification and also opens the install intent
 * directly. onStart reads the intent extras, loads the cached icon and calls downLoadNewVesion,
 * which builds the notification and streams the file on a worker thread through downFile.
 * downLoadBackstage is a second path through downAPK that posts no notification and records
 * UPVersion.versionCode in shared preferences when the download completes. Both paths share the
 * fileSize and downFileSize fields and count a download as successful only when the two are equal.
 */
package com.lorbetec.kwlibrary.exit;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.lorbetec.kwlibrary.upgrade.DataUpdate;
import com.lorbetec.kwlibrary.upgrade.UPVersion;
import com.lorbetec.kwlibrary.upgrade.UpdateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载APK并在通知栏显示进度的服务
 */
public class DownLoadService extends Service {
	
	private static final String TAG = "DownLoadService";
	public static final int NOTIFICATION_ID = 1; 

	private NotificationManager notificationManager = null;
	private Notification notification = null;
	private File file;
	
	String apkUrl;
	String apkName;
	String iconUrl;
	Bitmap iconBmp;
	/**
	 * -1 means the length is unknown; getContentLength also returns a negative value when the
	 * server gives no length.
	 */
	long fileSize = -1;
	long downFileSize = 0;
	int progress = 0;
	
	String versionName;
	int versionCode;
	public int pos;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.e(TAG, "service-onStart");
		apkUrl = intent.getStringExtra("apkUrl");
		apkName = intent.getStringExtra("apkName");
		iconUrl = intent.getStringExtra("iconUrl");
		
		// The service may run in a process where KWLibrary.init has not run, so it sets Instance
		// and packName itself, which getResId needs.
		Constant.Instance = this.getApplication();
    	Constant.packName = Constant.Instance.getPackageName();
    	pos = intent.getIntExtra("pos", 0);
    	
    	// The icon is read from external storage when it is mounted and from internal data
    	// otherwise.
    	boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); 
		if (sdCardExist) {
			iconBmp = SpreadUtils.getImageFromSdCard(iconUrl);
		} else {
			iconBmp = SpreadUtils.getImageFromData(iconUrl);
		}
    	
    	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
		
		try {
			// An empty or missing apkUrl skips the download, and the service stays started.
			if (!TextUtils.isEmpty(apkUrl)) 
				downLoadNewVesion(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "service-onDestory");
	}

	public void downLoadNewVesion() {
		String notimsg = "正在下载" + apkName;

		notification = new Notification();
		notification.icon = Constant.getResId("notification", "drawable");
		notification.tickerText = notimsg;// 滚动提示信息
		// Ongoing until the download finishes, so the user cannot swipe the notification away.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.contentView = new RemoteViews(Constant.Instance.getPackageName(), Constant.getResId("download_notify", "layout"));
		notification.contentView.setImageViewBitmap(Constant.getResId("download_icon", "id"), iconBmp);
		notification.contentView.setProgressBar(Constant.getResId("download_progressBar", "id"), 100, 0, false);
		
		new Thread() {

			@Override
			public void run() {
				file = downFile(apkUrl);
				// When the length was unknown, downFile sets fileSize to the byte count, so this
				// equality still holds for a complete stream.
				if (file != null && file.exists()
						&& downFileSize == fileSize) {
					// Auto-cancel lets tapping the install notification also dismiss it.
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					Intent finishIntent = UpdateUtils.getInstallIntent(file);
					notification.contentView.setTextViewText(Constant.getResId("download_textView", "id"),
							"下载成功,点击安装。");
					notification.contentView.setProgressBar(Constant.getResId("download_progressBar", "id"), 100,
							100, false);
					notification.defaults = Notification.DEFAULT_SOUND;//设置通知音效

					if (Constant.Instance != null) {
						notification.contentIntent = PendingIntent
								.getActivity(Constant.Instance, 0, finishIntent,
										PendingIntent.FLAG_UPDATE_CURRENT);

						notificationManager.notify(NOTIFICATION_ID,
								notification);
						
						Constant.Instance.startActivity(finishIntent);
					}
					
					// Only the success path stops the service.
					stopSelf();
				} else {
					// 下载失败
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.contentView.setTextViewText(Constant.getResId("download_textView", "id"),
							"下载失败");

					notificationManager.notify(NOTIFICATION_ID, notification);
					// Clearing UPDATEING allows another update attempt.
					DataUpdate.UPDATEING = false;
				}
			}
			
		}.start();
		
	}
	
	public void downLoadBackstage(){
		new Thread() {

			@Override
			public void run() {
				file = downAPK(apkUrl);
				if(file != null && file.exists() && downFileSize == fileSize){
					SharedPreferences sharedData = Constant.Instance.getSharedPreferences(DataUpdate.UPDATECODE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedData.edit();
					// Stores UPVersion.versionCode under DataUpdate.SAVECODE only after a complete
					// download.
					editor.putInt(DataUpdate.SAVECODE, UPVersion.versionCode);
					editor.commit();
				}else{
					DataUpdate.UPDATEING = false;
				}
			}
		}.start();
	}
	
	@SuppressLint("WorldReadableFiles") 
	public File downFile(String url) {
		File file = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response;
		try {
			response = client.execute(get);
			HttpEntity entity = response.getEntity();
			fileSize = entity.getContentLength();
			downFileSize = 0;
			// Stamps the notification with the time the response arrived, before the first
			// progress update.
			notification.when = System.currentTimeMillis();

			notificationManager.cancel(NOTIFICATION_ID);
			
			InputStream is = entity.getContent();
			FileOutputStream fileOutputStream = null;
			if (is != null) {
				boolean sdCardExist = Environment.getExternalStorageState()
						.equals(android.os.Environment.MEDIA_MOUNTED); 
				if (sdCardExist) {
					file = new File(Environment.getExternalStorageDirectory(),
							apkName);
					// Any earlier file with the same name is deleted, so every download starts
					// from an empty file.
					if (file.exists()) {
						file.delete();
					}

					UpdateUtils.createFile(file);
					fileOutputStream = new FileOutputStream(file);
				} else {
					file = Constant.Instance.getFileStreamPath(apkName);
					if (file.exists()) {
						file.delete();
					}
					// World-readable so that the package installer, a separate app, can read an
					// APK kept in internal storage.
					fileOutputStream = Constant.Instance.openFileOutput(apkName,
							Context.MODE_WORLD_READABLE);
				}
				
				// 将下载内容写入文件
				int tempProgress = -1;
				byte[] buf = new byte[1024];
				int ch = -1;
				while ((ch = is.read(buf)) != -1) {
					downFileSize += ch;
					// With fileSize 2048000 and 1024000 bytes read, progress is 50; when the size
					// is unknown, progress stays 0.
					progress = fileSize < 0 ? 0 : (int) ((downFileSize * 100.0) / fileSize);
					fileOutputStream.write(buf, 0, ch);
					
					// The notification is updated only when the whole percent changes: a 1 MB file
					// takes about 1000 reads of 1 KB but gives at most about 100 updates.
					if (downFileSize == fileSize || tempProgress == progress) {
						continue;
					}
					tempProgress = progress;

					notification.contentView.setProgressBar(Constant.getResId("download_progressBar", "id"), 100, progress,
							false);
					notification.contentView.setTextViewText(Constant.getResId("download_textView", "id"),
							"正在下载    " + apkName.replaceAll(".apk", "") + "  进度"
									+ progress + "%");

					notificationManager.notify(NOTIFICATION_ID, notification);
				}
				// With an unknown length, the end of the stream counts as complete by setting
				// fileSize equal to the bytes read.
				if (fileSize < 0) fileSize = downFileSize;
			}
			fileOutputStream.flush();
			if (fileOutputStream != null) {
				fileOutputStream.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}
	
	@SuppressLint("WorldReadableFiles") 
	public File downAPK(String url) {
		File file = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response;
		try {
			response = client.execute(get);
			HttpEntity entity = response.getEntity();
			fileSize = entity.getContentLength();
			downFileSize = 0;
			
			InputStream is = entity.getContent();
			FileOutputStream fileOutputStream = null;
			if (is != null) {
				boolean sdCardExist = Environment.getExternalStorageState()
						.equals(android.os.Environment.MEDIA_MOUNTED); 
				if (sdCardExist) {
					file = new File(Environment.getExternalStorageDirectory(),
							apkName);
					if (file.exists()) {
						file.delete();
					}

					UpdateUtils.createFile(file);
					fileOutputStream = new FileOutputStream(file);
				} else {
					file = Constant.Instance.getFileStreamPath(apkName);
					if (file.exists()) {
						file.delete();
					}
					fileOutputStream = Constant.Instance.openFileOutput(apkName,
							Context.MODE_WORLD_READABLE);
				}
				
				// 将下载内容写入文件
				int tempProgress = -1;
				byte[] buf = new byte[1024];
				int ch = -1;
				while ((ch = is.read(buf)) != -1) {
					downFileSize += ch;
					// Progress is computed here but never shown, since this path posts no
					// notification.
					progress = (int) ((downFileSize * 100.0) / fileSize);
					fileOutputStream.write(buf, 0, ch);
					
					if (downFileSize == fileSize || tempProgress == progress) {
						continue;
					}
					tempProgress = progress;
				}
				// Same rule as downFile: an unknown length counts as complete at end of stream.
				if (fileSize < 0) fileSize = downFileSize;
			}
			fileOutputStream.flush();
			if (fileOutputStream != null) {
				fileOutputStream.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}
	
}
