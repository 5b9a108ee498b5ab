/*
 * Shows a short toast from any thread: on the main thread it shows at once, and anywhere else it
 * posts the same call to the main looper.
 */
package com.ralvavo.mmt.common.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 短时提示，工作线程调用时转到主线程显示
 */
public class ToastUtil {

	public static void showToast(final Context context, final String msg) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} else {
			// Toast needs a looper thread, so worker threads hand the call to the main one.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}
}
