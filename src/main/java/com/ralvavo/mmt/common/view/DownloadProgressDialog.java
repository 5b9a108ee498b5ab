/*
 * Modal dialog that shows download progress. Callers update the ProgressBar and the progress
 * TextView through the getters. The dialog ignores outside touches and swallows Back presses.
 */
package com.ralvavo.mmt.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavo.mmt.R;

/**
 * 带进度条下载框
 *
 */
public class DownloadProgressDialog extends Dialog {
	private ProgressBar notification_down_bar;
	private TextView tv_process; // 进度

	public DownloadProgressDialog(Context context) {
		super(context, R.style.theme_dialog);
		setContentView(R.layout.version_upgrade_download);
		setCanceledOnTouchOutside(false);
		notification_down_bar = (ProgressBar) findViewById(R.id.notification_down_bar);
		tv_process = (TextView) findViewById(R.id.tv_process);
	}

	public ProgressBar getNotification_down_bar() {
		return notification_down_bar;
	}

	public TextView getTv_process() {
		return tv_process;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A Back press with repeat count 0 is consumed, so Back never dismisses the dialog. Other
		// keys and repeated Back events fall through to the default handling.
		if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
