/*
 * Shows and hides one non-cancelable spinner ProgressDialog over a Cocos2dxActivity. setActivity
 * must be called first; otherwise show and dismiss do nothing. Both post their work to the UI
 * thread, where the static dialog field is read and written: show returns early if a dialog
 * already exists, and dismiss closes it and clears the field.
 */
package org.cocos2dx.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * 显示/取消转圈加载对话框.
 */

public class IndicatorController {

	////////////////////////////////////////////////////////

	private static IndicatorController controller = null;

	private IndicatorController() {}

	public static synchronized IndicatorController getInstance() {
		if (controller == null) {
			controller = new IndicatorController();
		}
		return controller;
	}

	public static void destoryInstance() {
		if (controller != null) {
			controller = null;
			System.gc();	// 提示gc回收
		}
	}

	////////////////////////////////////////////////////////

	private static Cocos2dxActivity myActivity = null;
    /**
     * A null or non-Cocos2dxActivity argument throws, because instanceof is false for both.
     */
    public void setActivity(Activity activity) {
    	if (activity instanceof Cocos2dxActivity) {
    		myActivity = (Cocos2dxActivity)activity;
    	} else {
    		throw new IllegalArgumentException("activity参数必须设置为Cocos2dxActivity类型, 且不为null. ");
    	}
    }

    ////////////////////////////////////////////////////////

    private static ProgressDialog dialog = null;

    /**
     * 显示转圈加载loading对话框
     * @param tips: 提示文字
     * @param width: 整个屏幕的宽度
     * @param height: 整个屏幕的高度
     */
    public static void show(final String tips, final float width, final float height) {
		if (myActivity != null) {
			myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 在UI线程中检查, 游戏线程连续调用show/dismiss时不会漏掉或多出对话框
					if (dialog != null) return;
					dialog = new ProgressDialog(myActivity);
			    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			    	dialog.setCancelable(false);
			    	dialog.setCanceledOnTouchOutside(false);
			    	dialog.setMessage(tips);

			    	DisplayMetrics dm = myActivity.getResources().getDisplayMetrics();
			    	int w_screen = dm.widthPixels;
			    	int h_screen = dm.heightPixels;
			    	// The float sizes are truncated before comparing. For example, passing
			    	// 1080x2160 on a 1080x1920 screen gives offsetX (1080-1080)/2 = 0 and offsetY
			    	// (2160-1920)/2 = 120.
			    	if (w_screen != (int)width || h_screen != (int)height) {
			    		// 传入尺寸与实际屏幕不同时, 按差值的一半偏移对话框位置
			    		int offsetX = ((int)width - w_screen) / 2;
			    		int offsetY = ((int)height - h_screen) / 2;
			    		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			    		params.x = offsetX ; //设置x坐标
			    		params.y = offsetY ; //设置y坐标
			    		dialog.getWindow().setAttributes(params);
			    	}

			    	dialog.show();
				}
			});
		}
	}

    /**
     * 取消转圈加载loading对话框
     */
	public static void dismiss() {
		if (myActivity != null) {
			myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The null check makes extra dismiss calls harmless, and resetting the field
					// lets the next show create a new dialog.
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				}
			});
		}
	}
}
