/*
 * Holds the library's process-wide static state: host activity and application, the resolved
 * package name, the remote switches with their defaults, the promotion list and the exit listener.
 * Worker threads write these fields (KWLibrary.startNow and getData, ExitDialog.getData) and the
 * main thread reads them, so until a fetch finishes readers see the defaults below. getResId
 * resolves host resources by name and needs Instance and packName set first.
 */
package com.lorbetec.kwlibrary.exit;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Environment;

import com.lorbetec.kwlibrary.KWListener;

import java.util.ArrayList;

public class Constant {
	//屏幕的分辨率
	public static final int DEFAULT_WIDTH = 480;
	public static final int DEFAULT_HEIGHT = 800;
	
	//广告资源临时存放路径
	public static final String CATCH_PATH = Environment.getExternalStorageDirectory().getPath()+"/com.lorbetec/";
	//编码格式
	public static final String CHAR = "UTF-8";
	
	//外围的Activity
	public static Activity currentActivity = null;
	//外围的Application
	public static Application Instance = null;
	//dialog的样式
	public static int dialogStyle = 0;
	
    //参数接口地址
    public static String paramUrl = "";
    public static String ChannelID = "";
	
	//用来获取资源文件
    public static String packName = "";

    //广告数据
	public static ArrayList<WidgetIcons> icon_list = null;
	
	//假key界面的开关
    public static boolean isShowKey = false;
    public static boolean isShowNang = false;
    public static boolean isShowGoldLess = false;
    //启动界面类别
    public static int isShowStart = 2;
    public static boolean isShowIcon = false;
    public static int isShowEnd = 0;
    public static boolean isShowBuy = false;
    //true时退出对话框显示推广列表
    public static boolean isShowExit = false;
    public static boolean isShowFen = false;
    
    /**
     * When set, exit choices are reported to the listener's handler instead of the dialog ending
     * the process.
     */
    public static KWListener listener = null;
    
    //用于平台更新数据的包名
    public static String fakePackName = ""; 
    public static String fakePackNameUpdate = ""; 
	
    /**
     * 从资源文件中获取资源ID
     */
    public static int getResId(String resource, String folder){
    	// Returns 0 when no resource of that name and type exists in packName; if Instance has not
    	// been set, the call fails.
    	int id;
    	Resources tempSource = Instance.getResources();
       	id = tempSource.getIdentifier(resource, folder, Constant.packName);
       	return id;
    }
}
