/*
 * Entry point for the library, used as a single shared instance: init stores the host activity,
 * package details and the caller's handler in Constant's static fields, then fetches a JSON object
 * of remote switches on a worker thread. Worker threads never touch the UI themselves; they post
 * what-codes to the internal mHandler, which shows the exit dialog or a toast, prompts for an
 * update, or forwards the parsed switches to the caller's handler as a Bundle of ints. init must
 * run first, since the other methods read Constant.currentActivity, Constant.Instance and
 * msgHandler. CheckNewVersion sends the UPVersion values that startNow fills from the "yxgx"
 * entry.
 */
package com.lorbetec.kwlibrary;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.lorbetec.kwlibrary.exit.Constant;
import com.lorbetec.kwlibrary.exit.ExitDialog;
import com.lorbetec.kwlibrary.exit.SpreadUtils;
import com.lorbetec.kwlibrary.exit.WidgetIcons;
import com.lorbetec.kwlibrary.upgrade.DataUpdate;
import com.lorbetec.kwlibrary.upgrade.UPVersion;
import com.lorbetec.kwlibrary.upgrade.UpdateUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class KWLibrary {
	/**
	 * All four what-codes go to mHandler; MSG_FINISH is public because the same code is also sent
	 * on to the caller's handler, where the caller can match on it.
	 */
	private static final int MSG_EXIT = 9527;
	private static final int MSG_TOAST = 9528;
	private static final int MSG_UPDATE = 9529;
	public static final int MSG_FINISH = 9530;
	
	/**
	 * Set by init; the MSG_FINISH branch of mHandler posts to it, so it must be set before the
	 * switch fetch finishes.
	 */
	private static Handler msgHandler;//主线程的消息句柄
	
	private static final String update_url = "http://www.game-update.example/interface/get.games.update.php?apk=";//后台接口
	
	private static KWLibrary kwInstance = null;
	
	/**
	 * 返回KWLibrary实例
	 * @return KWLibrary
	 */
	public static KWLibrary getInstance(){
		// Created lazily on the first call and reused afterwards; that first call also creates
		// mHandler, which binds to the calling thread's looper.
		if( kwInstance == null ){
			kwInstance = new KWLibrary();
		}
		return kwInstance;
	}
	
	/**
	 * 初始化KWLibrary
	 * @param updatePackName 更新的包名
	 * @param fakePackName 假key的包名
	 * @param ParamUrl 接口地址
	 */
	public void init(Activity currentActivity, String updatePackName, String fakePackName, String ParamUrl, String ChannelID, Handler handler){
    	// Order matters: Instance and packName must be set before getResId runs, because getResId
    	// reads Instance.getResources() and packName.
    	Constant.currentActivity = currentActivity;
    	Constant.Instance = currentActivity.getApplication();
    	Constant.fakePackName = fakePackName;
    	Constant.fakePackNameUpdate = updatePackName;
    	Constant.ChannelID = ChannelID;
    	KWLibrary.msgHandler = handler;
    	
    	Constant.packName = Constant.Instance.getPackageName();
    	// The style is looked up by name in the host package at runtime; getIdentifier returns 0
    	// when no such style exists.
    	Constant.dialogStyle = Constant.getResId("fill_dialog", "style");
    	
    	Constant.paramUrl = ParamUrl;
    	
    	startNow();
	}
	
	/**
	 * 请求后台参数并解析各项开关
	 */
	public void startNow(){
		// The network call runs on a worker thread, and its results reach the UI only through
		// mHandler.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Network and JSON failures land in the outer catch and are dropped, so in that
				// case the caller's handler gets no MSG_FINISH.
				try {
					String verjson = UpdateUtils.doPost(Constant.paramUrl, null);
					JSONObject obj = new JSONObject(verjson);
					// An empty JSON object leaves every switch at its Constant default and sends
					// no MSG_FINISH.
					if (obj.length() > 0) {
						try {
							// A boolean switch is true only when its value equals "true" ignoring
							// case, e.g. "TRUE" gives true and "1" gives false; a missing key
							// makes getString throw, which skips the remaining keys and MSG_FINISH
							// while keeping the values already assigned.
							Constant.isShowKey = obj.getString("mrdl").compareToIgnoreCase("true") == 0 ? true : false;
							Constant.isShowNang = obj.getString("qrnz").compareToIgnoreCase("true") == 0 ? true : false;
							Constant.isShowGoldLess = obj.getString("jbbz").compareToIgnoreCase("true") == 0 ? true : false;
							// qdlb and jslb are parsed as integers; a non-numeric value throws
							// NumberFormatException, which the inner catch handles the same way as
							// a missing key.
							Constant.isShowStart = Integer.parseInt(obj.getString("qdlb"));
							Constant.isShowIcon = obj.getString("lbtp").compareToIgnoreCase("true") == 0 ? true : false;
							Constant.isShowEnd = Integer.parseInt(obj.getString("jslb"));
							Constant.isShowBuy = obj.getString("ecqr").compareToIgnoreCase("true") == 0 ? true : false;
							// The test here is reversed: a tcqr value of "false" sets isShowExit
							// to true, and "true" or any other value sets it to false.
							Constant.isShowExit = obj.getString("tcqr").compareToIgnoreCase("false") == 0 ? true : false;
							Constant.isShowFen = obj.getString("fen").compareToIgnoreCase("true") == 0 ? true : false;
							
							// yxgx must split into exactly three parts, in the order
							// force_code_name; "1_12_1.2" gives force "1", versionCode 12 and
							// versionName "1.2", while any other count leaves UPVersion unchanged.
							String[] tempstr = obj.getString("yxgx").split("_");
							if( tempstr.length == 3){
								UPVersion.force = tempstr[0];
								UPVersion.versionName = tempstr[2];
								UPVersion.versionCode = Integer.parseInt(tempstr[1]);
							}
							// Sent only after every key has parsed, so the caller never receives a
							// partly filled Bundle.
							mHandler.sendEmptyMessage(MSG_FINISH);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	/**
	 * 获取广告数据(必须先初始化)
	 */
	public void getData(){
		// Sets a non-null empty list at once, so code on the main thread sees an empty list until
		// the worker thread replaces the reference with the fetched one.
		if(Constant.icon_list == null){
			Constant.icon_list = new ArrayList<WidgetIcons>();
		}
		new Thread(){
			public void run() {
				Constant.icon_list = SpreadUtils.getAPKInfo();
			};
		}.start();
	}

	/**
	 * 显示退出对话框
	 */
	public void showExitDialog(){
		// With no listener, MSG_EXIT always opens the dialog, and the dialog's confirm button then
		// finishes the activity and kills the process.
		Constant.listener = null;
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_EXIT;
		msg.sendToTarget();
	}
	
	/**
	 * 显示退出对话框
	 * @param listener 回调方法
	 */
	public void showExitDialog(KWListener listener){
		// If a listener is set and isShowExit is false, the dialog is skipped and the listener
		// receives code 0 (exit) straight away.
		Constant.listener = listener;
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_EXIT;
		msg.sendToTarget();
	}
	
	/**
	 * 在主线程中弹出toast
	 * @param text 显示的文本
	 */
	public void showToast(String text){
		// The text travels in a Bundle under "key", so this method may be called from any thread
		// while the toast is shown on mHandler's thread.
		Bundle data = new Bundle();
		data.putString("key", text);
		
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_TOAST;
		msg.setData(data);
		msg.sendToTarget();
	}
	
	/**
	 * 内部消息处理句柄
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == MSG_EXIT){
				// Codes sent to the listener match those used by ExitDialog: 0 means exit, 1 back,
				// 2 close.
				if(Constant.listener!=null && !Constant.isShowExit){
					Constant.listener.getHandler().sendEmptyMessage(0);
				}else{
					ExitDialog dialog = new ExitDialog();
					dialog.show();
				}
			}else if(msg.what == MSG_TOAST){
				String temp = msg.getData().getString("key").toString();
				Toast myToast = Toast.makeText(Constant.currentActivity, temp, Toast.LENGTH_SHORT);
				// The toast is placed at the bottom, raised 50 pixels.
				myToast.setGravity(Gravity.BOTTOM, 0, 50);
				myToast.show();
			}else if(msg.what == MSG_UPDATE){
				// UPDATED is set before the prompt, and HAS_NEW_VERSION is cleared afterwards so a
				// later CheckNewVersion can set it again.
				DataUpdate.UPDATED = true;
				UpdateUtils.newVersionTip(mHandler);//提醒更新
				DataUpdate.HAS_NEW_VERSION = false;
			}else if(msg.what == MSG_FINISH){
				// Booleans are turned into 1 or 0 and stored under the same keys the server used,
				// so the caller reads, for example, getInt("tcqr").
				Bundle data = new Bundle();
				data.putInt("mrdl", getIntFromBoolean(Constant.isShowKey));
				data.putInt("qrnz", getIntFromBoolean(Constant.isShowNang));
				data.putInt("jbbz", getIntFromBoolean(Constant.isShowGoldLess));
				data.putInt("qdlb", Constant.isShowStart);
				data.putInt("lbtp", getIntFromBoolean(Constant.isShowIcon));
				data.putInt("jslb", Constant.isShowEnd);
				data.putInt("ecqr", getIntFromBoolean(Constant.isShowBuy));
				data.putInt("tcqr", getIntFromBoolean(Constant.isShowExit));
				data.putInt("fen", getIntFromBoolean(Constant.isShowFen));
				
				
				// Forwarded with the same what-code MSG_FINISH to the handler given to init.
				Message tempMsg = msgHandler.obtainMessage();
				tempMsg.what = MSG_FINISH;
				tempMsg.setData(data);
				tempMsg.sendToTarget();
			}
		};
	};
	
	private int getIntFromBoolean(boolean value){
		return value?1:0;
	}
	
	/**
	 * 更新
	 */
	public void CheckNewVersion() {
		new Thread() {
			public void run() {
				// The query is built on the worker thread from the update package name, the
				// channel and the current UPVersion values; for example, versionCode 12 appends
				// "&vcode=12".
				String strUrl = update_url + Constant.fakePackNameUpdate;
				strUrl = strUrl + "&c=" + Constant.ChannelID;
				strUrl = strUrl + "&vname=" + UPVersion.versionName;
				strUrl = strUrl + "&vcode=" + UPVersion.versionCode;
				Log.e("Debuger", strUrl);
				// MSG_UPDATE is posted only when a newer version is reported; otherwise nothing
				// more happens.
				DataUpdate.HAS_NEW_VERSION = UpdateUtils.checkNewVersion(strUrl);//判断是否有新版本
				if(DataUpdate.HAS_NEW_VERSION){
					Log.e("Debuger", "Sender message");
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_UPDATE;
					msg.sendToTarget();
				}
			};
		}.start();
	}
}
