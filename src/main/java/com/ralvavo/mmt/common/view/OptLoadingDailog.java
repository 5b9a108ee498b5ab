/*
 * Loading dialog shown during an operation. Outside touches do not close it, and msg replaces the
 * layout's text only when Utils.isCheck accepts it.
 */
package com.ralvavo.mmt.common.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.ralvavo.mmt.R;

import net.tsz.afinal.utils.Utils;

/**
 * 操作时对话框，不可点击取消
 *
 */
public class OptLoadingDailog extends Dialog {
	public OptLoadingDailog(Context context, String msg) {
		super(context, R.style.common_theme_dialog);
		setContentView(R.layout.act_loading_dialog);
		setCanceledOnTouchOutside(false);
		if (Utils.isCheck(msg)) {
			((TextView) findViewById(R.id.dialog_loading)).setText(msg);
		}
	}
}
