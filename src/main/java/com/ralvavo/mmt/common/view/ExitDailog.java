/*
 * Bottom sheet with a single button, placed at the bottom at full screen width and using the
 * dialog window animation. setCancelStateButton stores the listener and an optional label. A click
 * on the button runs that listener and then cancels the dialog.
 */
package com.ralvavo.mmt.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.R;

import net.tsz.afinal.utils.Utils;

/**
 * 退出
 */
public class ExitDailog extends Dialog implements OnClickListener {
	private Button btnExit;
	private OnStateChangeListener mCancelStateChangeListener;
	private Context context;

	public ExitDailog(Context context) {
		super(context, R.style.choose_theme_dialog);
		setContentView(R.layout.exit_layout);
		this.context = context;
		setProperty();
		this.btnExit = (Button) findViewById(R.id.cancel_btn);
		this.btnExit.setOnClickListener(this);

	}

	/**
	 * 设置窗体属性
	 */
	private void setProperty() {
		Window w = getWindow();
		w.setWindowAnimations(R.style.dialogWindowAnim);
		WindowManager.LayoutParams lp = w.getAttributes();
		// Screen width combined with BOTTOM gravity pins the dialog across the bottom edge.
		lp.width = BaseActivity.screenWidth;
		lp.gravity = Gravity.BOTTOM;
		w.setAttributes(lp);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			// The listener is called without a check, so setCancelStateButton must run before the
			// button can be clicked.
			mCancelStateChangeListener.onStateChange();
			break;
		}
		cancel();
	}

	public void setCancelStateButton(CharSequence text,
			OnStateChangeListener dialoginterface) {
		mCancelStateChangeListener = dialoginterface;
		// The label changes only when Utils.isCheck accepts the text; the listener is stored
		// regardless.
		if (Utils.isCheck(text)) { // 取消
			btnExit.setText(text);
		}
	}

	/**
	 * 当控件被点击时，回调此方法
	 */
	public interface OnStateChangeListener {
		void onStateChange();
	}
}
