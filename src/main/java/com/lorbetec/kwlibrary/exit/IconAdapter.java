/*
 * Supplies the grid cells for the promoted games. Each cell shows a cached icon and a name from
 * one WidgetIcons entry. Tapping a cell starts DownLoadService with that game's URLs and its
 * position in the list. The icon is read from the cache directory chosen by the same
 * external-storage check that SpreadUtils used when it saved the icon.
 */
package com.lorbetec.kwlibrary.exit;

import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 退出对话框中推广游戏的列表,点击一个游戏时启动DownLoadService下载它
 */
public class IconAdapter extends BaseAdapter {
	/**
	 * Starts empty, so getCount is 0 before setList is called. setList keeps the caller's list
	 * object itself.
	 */
	private ArrayList<WidgetIcons> list = new ArrayList<WidgetIcons>();

	public void setList(ArrayList<WidgetIcons> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A layout is inflated only when no recycled view is given. A reused view has its image,
		// text and click listener overwritten below.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(Constant.getResId("icon_item", "layout"), null);
		}
		final WidgetIcons icon = list.get(position);
		ImageView image = (ImageView) convertView.findViewById(Constant.getResId("icon_image", "id"));
		// This must take the same branch that SpreadUtils.saveImage took. Otherwise the decode
		// finds no file, gets null, and the cell shows no image.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			image.setImageBitmap(SpreadUtils.getImageFromSdCard(icon.iconUrl));
		} else {
			image.setImageBitmap(SpreadUtils.getImageFromData(icon.iconUrl));
		}
		TextView name = (TextView) convertView.findViewById(Constant.getResId("icon_name", "id"));
		name.setText(icon.name);
		// position and icon are captured for each cell. ExitDialogTest expects pos 1 when the
		// second game is tapped.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Constant.currentActivity, DownLoadService.class);
				intent.putExtra("apkUrl", icon.apkUrl);
				intent.putExtra("apkName", icon.apkName);
				intent.putExtra("iconUrl", icon.iconUrl);
				intent.putExtra("pos", position);
				Constant.currentActivity.startService(intent);
			}
		});
		return convertView;
	}
}
