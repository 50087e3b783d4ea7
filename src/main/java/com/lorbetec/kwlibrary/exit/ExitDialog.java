/*
 * Exit confirmation dialog built from host resources looked up by name, which can show a grid of
 * promoted apps from Constant.icon_list. onCreate uses the large layout only when the network is
 * available and isShowExit is true; it then loads the list, fetching it once through SpreadUtils
 * if absent, and passes it to the grid through the dialog's own main-thread Handler. If that list
 * is empty, the dialog shrinks to the small layout. Clicks report to Constant.listener with 0 for
 * exit, 1 for back and 2 for close; without a listener, exit finishes the activity and kills the
 * process.
 */
package com.lorbetec.kwlibrary.exit;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ExitDialog extends Dialog implements
		View.OnClickListener {

    /**
     * A what-code used only by this dialog's own handler.
     */
    private static final int APK_INFO_GET_OK = 101010;

    private Button btnClose;
    private Button btnBack;
    private Button btnConfirm;
    private GridView gameGridView;
    private ImageView imgBg;
    private ProgressBar progress;
	private LinearLayout lyBody;
	private RelativeLayout rlyMain;
    /**
     * True only while the promotion grid is meant to be shown.
     */
    private boolean isLarge = false;
    private IconAdapter sim_adapter;

    private MultiScreenTool mst;
    
    private Handler mHandler;
    
	public ExitDialog() {
		// Requires KWLibrary.init to have run, since it uses the host activity and the dialog
		// style resolved there.
		super(Constant.currentActivity, Constant.dialogStyle);
		// mst scales the fixed 180-pixel height of the small layout to the device screen.
		mst = MultiScreenTool.singleTonVertical();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        int id;

        Resources tempSource = Constant.Instance.getResources();
        id = tempSource.getIdentifier("exit_layout", "layout", Constant.packName);
		setContentView(id);

        id = tempSource.getIdentifier("ly_exit_body", "id", Constant.packName);
		lyBody = (LinearLayout) findViewById(id);
        id = tempSource.getIdentifier("layout_main", "id", Constant.packName);
        rlyMain = (RelativeLayout) findViewById(id);
        id = tempSource.getIdentifier("exit_back", "id", Constant.packName);
        imgBg = (ImageView) findViewById(id);
        id = tempSource.getIdentifier("progressBar", "id", Constant.packName);
        progress = (ProgressBar) findViewById(id);

        id = tempSource.getIdentifier("gameList", "id", Constant.packName);
		gameGridView = (GridView) findViewById(id);
		
        id = tempSource.getIdentifier("btn_close", "id", Constant.packName);
		btnClose = (Button) findViewById(id);
        id = tempSource.getIdentifier("btn_back", "id", Constant.packName);
		btnBack = (Button) findViewById(id);
        id = tempSource.getIdentifier("btn_confirm", "id", Constant.packName);
		btnConfirm = (Button) findViewById(id);

		btnClose.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
        
        // Created before getData is called so the worker thread in getData has somewhere to post;
        // it runs on the thread that calls onCreate.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int id;
                switch (msg.what) {
                    case APK_INFO_GET_OK:
                        progress.setVisibility(View.GONE);
                        sim_adapter.setList(Constant.icon_list);
                        sim_adapter.notifyDataSetChanged();

                        // If the large layout gets an empty list, it collapses to the small one:
                        // the body is hidden and the main layout height is set to the scaled 180.
                        if(msg.arg1 == 0 && isLarge){
                        	id = Constant.Instance.getResources().getIdentifier("exit", "drawable", Constant.packName);
                            imgBg.setBackgroundResource(id);
                          	lyBody.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)rlyMain.getLayoutParams();
                            lParams.height = mst.adjustYIgnoreDensity(180);
                            rlyMain.setLayoutParams(lParams);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
		
		if(SpreadUtils.isNetworkAvailable(Constant.currentActivity) && Constant.isShowExit){
			isLarge = true;
			lyBody.setVisibility(View.VISIBLE);
			id = tempSource.getIdentifier("exit", "drawable", Constant.packName);
			imgBg.setBackgroundResource(id);
			// getData runs before sim_adapter exists, but even its direct branch only queues a
			// message, which is handled after onCreate returns, when the adapter is already set.
			getData();
			sim_adapter = new IconAdapter();
        	gameGridView.setAdapter(sim_adapter);
		}else{
			isLarge = false;
			id = tempSource.getIdentifier("exit", "drawable", Constant.packName);
			imgBg.setBackgroundResource(id);
			lyBody.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) rlyMain.getLayoutParams();
			lParams.height = mst.adjustYIgnoreDensity(180);
			rlyMain.setLayoutParams(lParams);
		}
	}

	public void getData() {
		// KWLibrary.getData sets icon_list to an empty list at once, so this direct branch can
		// send size 0 while that fetch is still running, which collapses the layout.
		if(Constant.icon_list == null){
			new Thread() {
				public void run() {
					Constant.icon_list = SpreadUtils.getAPKInfo();
					Message msg = new Message();
					// arg1 carries the list size; 0 triggers the collapse in the handler.
					msg.arg1 = Constant.icon_list.size();
					msg.what = APK_INFO_GET_OK;
					mHandler.sendMessage(msg);
				};
			}.start();
		}else{
			Message msg = new Message();
			msg.arg1 = Constant.icon_list.size();
			msg.what = APK_INFO_GET_OK;
			mHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void onClick(View view) {
        int id;
        Resources tempSource = Constant.Instance.getResources();
		// Button IDs are looked up by name on each click and compared with the clicked view's ID.
		id = tempSource.getIdentifier("btn_back", "id", Constant.packName);
		if(view.getId() == id) {
			// 返回游戏
            if(Constant.listener != null){
            	// Code 1 tells the listener the player chose to return to the game.
            	Constant.listener.getHandler().sendEmptyMessage(1);
            }
			this.dismiss();
		}else {
			id = tempSource.getIdentifier("btn_close", "id", Constant.packName);
			if(view.getId() == id) {
				// 关闭对话框
				if(Constant.listener != null){
	            	// Code 2 tells the listener the dialog was closed.
	            	Constant.listener.getHandler().sendEmptyMessage(2);
	            }
				this.dismiss();
			}else {
				id = tempSource.getIdentifier("btn_confirm", "id", Constant.packName);
				if(view.getId() == id) {
					// 退出游戏
					if(Constant.listener != null){
		            	// Code 0 tells the listener to exit; the dialog dismisses itself only when
		            	// a listener is present.
		            	Constant.listener.getHandler().sendEmptyMessage(0);
		            	this.dismiss();
		            }else{
		            	Constant.currentActivity.finish();
		        		// Without a listener, the activity is finished and then the whole process
		        		// is ended.
		        		android.os.Process.killProcess(android.os.Process.myPid());
		            }
				}
			}
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
}
