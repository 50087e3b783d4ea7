/*
 * Declares the callback through which the host game hands the library a Handler for exit-dialog
 * results.
 */
package com.lorbetec.kwlibrary;

import android.os.Handler;

/**
 * 由宿主游戏实现的回调,退出对话框通过它的Handler发送结果:0退出游戏,1返回游戏,2关闭对话框
 */
public interface KWListener {
	Handler getHandler();
}
