/*
 * Downloads an update APK in the background and reports its progress through a notification.
 * onStart reads the APK name, URL, version code and version name from the start intent and points
 * Constant at this application. When a URL is given it calls downLoadNewVesion, which builds the
 * notification and runs downFile on a new thread. downFile streams the HTTP body to a file and
 * updates the shared fields fileSize, downFileSize and progress. The thread then compares these
 * fields to tell success from failure. On success the notification offers the install intent, the
 * installer is started and the service stops; on failure the notification shows failure text and
 * DataUpdate.UPDATEING is cleared. downLoadBackstage with downAPK is a quiet variant that only
 * records the downloaded version code.
 */
package com.lorbetec.kwlibrary.upgrade;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.lorbetec.kwlibrary.exit.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateService extends Service {

    private String apkUrl;
    private File file;
    private int verCode;
    private String verName;
    private String apkName;

    private NotificationManager notificationManager = null;
    private Notification notification = null;

    public static final int NOTIFICATION_ID = 1;
    /**
     * fileSize starts at -1 and takes the response Content-Length, which is -1 when the server
     * sends none. These counters are shared with the thread that checks them after a download
     * returns.
     */
    long fileSize = -1;
    int downFileSize = 0;
    int progress = 0;

    /**
     * Local clients that bind get this instance back through MyBinder.getService.
     */
    private final IBinder binder = new MyBinder();

    public class MyBinder extends Binder {
        UpdateService getService() {
            return UpdateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        apkName = intent.getStringExtra("apkName");
        apkUrl = intent.getStringExtra("apkUrl");
        verCode = intent.getIntExtra("verCode", 0);
        verName = intent.getStringExtra("verName");
        // The download and notification code reads resources, the package name and file output
        // through Constant, so these fields must be set before downLoadNewVesion runs.
        Constant.Instance = getApplication();
        Constant.packName = Constant.Instance.getPackageName();
        notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Clears any earlier download notification before a new one is built.
        notificationManager.cancel(NOTIFICATION_ID);

        try {
            // A null or empty URL skips the download, and any exception thrown while starting it
            // is only printed.
            if(!TextUtils.isEmpty(apkUrl))
            downLoadNewVesion();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    public void downLoadNewVesion() {

        // The ticker text is the app name and version name followed by the Chinese for
        // "downloading update".
        String notimsg = Constant.Instance
                .getResources().getString(Constant.getResId("app_name","string")) + verName
                + "正在下载更新";

        notification = new Notification();
        Log.e("aaa", Constant.packName + "_pack");
        notification.icon  = Constant.getResId("notification","drawable");
        notification.tickerText = notimsg;
        Log.e("aaa", notimsg);

        // The ongoing flag keeps the notification from being swiped away during the download; both
        // outcome branches replace it with FLAG_AUTO_CANCEL.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.contentView = new RemoteViews(Constant.packName,
                Constant.getResId("download_notify","layout"));
        notification.contentView.setProgressBar(
                Constant.getResId("download_progressBar","id"), 100, 0, false);
        notification.contentView.setImageViewResource(
                Constant.getResId("download_icon","id"), Constant.getResId("icon","drawable"));

        new Thread() {
            public void run() {
                file = downFile(apkUrl);
                // The download succeeds only when the file exists and the bytes read equal
                // fileSize. Because downFile sets fileSize to the byte count when the length was
                // unknown, such a download passes. An exception part way through leaves the counts
                // unequal and lands in the else branch.
                if (file != null
                        && file.exists()
                        && (downFileSize == fileSize)) {
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    Intent finishIntent = UpdateUtils.getInstallIntent(file);
                    notification.contentView.setTextViewText(
                            Constant.getResId("download_textView","id"), "下载成功,点击安装。");
                    notification.contentView.setProgressBar(
                            Constant.getResId("download_progressBar","id"), 100, 100, false);
                    notification.defaults = Notification.DEFAULT_SOUND;
                    // Tapping the notification launches the install intent, and the installer is
                    // also started at once; FLAG_UPDATE_CURRENT makes a matching pending intent
                    // take the new extras.
                    if (Constant.Instance != null) {
                        notification.contentIntent = PendingIntent.getActivity(
                                Constant.Instance, 0, finishIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationManager.notify(NOTIFICATION_ID, notification);

                        Constant.Instance.startActivity(finishIntent);
                    }
                    // Only the success branch stops the service.
                    stopSelf();
                } else {
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.contentView.setTextViewText(
                            Constant.getResId("download_textView","id"), "下载失败");
                    notificationManager.notify(NOTIFICATION_ID, notification);
                    DataUpdate.UPDATEING = false;
                }
            }
        }.start();
    }

    /**
     * Runs downAPK on its own thread with no notification. On success it stores verCode under
     * "savecode" in the "updatecode" preferences; otherwise it clears UPDATEING.
     */
    public void downLoadBackstage() {
        new Thread() {
            public void run() {
                file = downAPK(apkUrl);

                if (file != null
                        && file.exists()
                        && (downFileSize == fileSize)) {

                    SharedPreferences sharedData = Constant.Instance
                            .getSharedPreferences(DataUpdate.UPDATECODE,
                                    android.content.Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedData.edit();
                    editor.putInt(DataUpdate.SAVECODE, verCode);
                    editor.commit();

                } else {
                    DataUpdate.UPDATEING = false;
                }
            }
        }.start();
    }

    /**
     * 下载apk文件
     *
     */
    @SuppressLint("WorldReadableFiles")
    @SuppressWarnings({ "resource", "deprecation" })
    public File downFile(String strPath) {
        File file = null;
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(strPath);

        HttpResponse response;
        try {

            response = client.execute(get);
            HttpEntity entity = response.getEntity();

            fileSize = entity.getContentLength();
            downFileSize = 0;

            // The old notification is cancelled and its time reset, so progress posts below appear
            // as a fresh notification.
            notification.when = System.currentTimeMillis();

            notificationManager.cancel(NOTIFICATION_ID);

            InputStream is = entity.getContent();
            FileOutputStream fileOutputStream = null;

            if (is != null) {
                // The file goes to the external storage root when it is mounted, and otherwise to
                // app-private storage.
                boolean sdCardExist = Environment.getExternalStorageState()
                        .equals(android.os.Environment.MEDIA_MOUNTED);

                if (sdCardExist) {
                    file = new File(Environment.getExternalStorageDirectory(),
                            apkName);
                    // Any earlier file with the same name is deleted so that the new download
                    // starts empty.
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

                    // The private file is opened world-readable, which lets the package installer,
                    // a separate app, read it.
                    fileOutputStream = Constant.Instance.openFileOutput(
                            apkName, MODE_WORLD_READABLE);

                }

                byte[] buf = new byte[1024];
                int ch = -1;
                int tempProgress = -1;

                while ((ch = is.read(buf)) != -1) {
                    downFileSize += ch;

                    // The percentage is computed in double so downFileSize*100 cannot overflow
                    // int. For example, 1,000,000 of 2,000,000 bytes gives 50. An unknown length
                    // always gives 0.
                    progress = fileSize < 0 ? 0 : (int) (downFileSize * 100.0 / fileSize);

                    fileOutputStream.write(buf, 0, ch);

                    // The notification is posted only when the percentage changes, and not on the
                    // final chunk, whose text the caller sets. A 1 MB file read in 1024-byte
                    // chunks thus takes about a thousand reads but at most about a hundred posts.
                    if (downFileSize == fileSize) {

                    }

                    else if (tempProgress == progress) {

                    }

                    else
                    {

                        notification.contentView.setProgressBar(
                                Constant.getResId("download_progressBar", "id"), 100,
                                progress, false);
                        notification.contentView.setTextViewText(Constant.getResId("download_textView", "id"),
                                "进度" + progress + "%");

                        notificationManager.notify(NOTIFICATION_ID, notification);

                        tempProgress = progress;
                    }

                }
                // With no Content-Length, fileSize becomes the number of bytes read so that the
                // caller's equality check holds.
                if (fileSize < 0) fileSize = downFileSize;
            }

            // Streams are closed only after the loop; an exception anywhere is printed and the
            // method still returns whatever file was set, possibly partial.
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

    /**
     * 下载apk文件
     *
     */
    @SuppressLint("WorldReadableFiles")
    @SuppressWarnings({ "resource", "deprecation" })
    public File downAPK(String strPath) {
        // Streams to the same locations as downFile but touches no notification, so it works
        // without downLoadNewVesion having built one.
        File file = null;
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(strPath);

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

                    fileOutputStream = Constant.Instance.openFileOutput(
                            apkName, MODE_WORLD_READABLE);

                }

                byte[] buf = new byte[1024];
                int ch = -1;
                int tempProgress = -1;

                while ((ch = is.read(buf)) != -1) {
                    downFileSize += ch;

                    progress = (int) (downFileSize * 100.0 / fileSize);

                    fileOutputStream.write(buf, 0, ch);

                    if (downFileSize == fileSize) {

                    }

                    else if (tempProgress == progress) {

                    }

                    else
                    {


                        tempProgress = progress;
                    }

                }
                // As in downFile, an unknown length is replaced by the byte count so the caller's
                // equality check can pass.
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
