/*
 * Scales vertical design sizes to the device by the ratio of its longer screen side to
 * Constant.DEFAULT_HEIGHT, measured once by a lazily created instance.
 */
package com.lorbetec.kwlibrary.exit;

import android.util.DisplayMetrics;

/**
 * 把按竖屏480x800设计的尺寸换算成当前屏幕的像素
 */
public class MultiScreenTool {
	private static MultiScreenTool vertical = null;
	private int screenHeight;

	private MultiScreenTool() {
		DisplayMetrics dm = Constant.Instance.getResources().getDisplayMetrics();
		screenHeight = Math.max(dm.widthPixels, dm.heightPixels);
	}

	public static MultiScreenTool singleTonVertical() {
		if (vertical == null) {
			vertical = new MultiScreenTool();
		}
		return vertical;
	}

	public int adjustYIgnoreDensity(int y) {
		// Multiplies before dividing, in integers. With the 800 design height, 180 on a 470 px
		// long side gives 180 * 470 / 800 = 105.
		return y * screenHeight / Constant.DEFAULT_HEIGHT;
	}
}
