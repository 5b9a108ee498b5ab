/*
 * Two-button prompt dialog. setMessage fills the text, and setPositiveButton and setNeutralButton
 * attach a listener and an optional label to the ok and cancel buttons. onClick runs the matching
 * listener and then cancels the dialog.
 */
package com.ralvavo.mmt.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.ralvavo.mmt.R;

import net.tsz.afinal.utils.Utils;

/**
 * 提示
 *
 */
public class PromptDialog extends Dialog implements OnClickListener {
	private Button bt1, bt2;
	private TextView tvMessage;
	private OnStateChangeListener mFirstStateChangeListener, mSecondStateChangeListener;

	public PromptDialog(Context context) {
		super(context, R.style.theme_dialog);
		setContentView(R.layout.dialog_frame);
		// A touch outside closes the dialog without calling either listener.
		setCanceledOnTouchOutside(true);
		this.tvMessage = (TextView) findViewById(R.id.tv_mydialog_content_message);
		this.bt1 = (Button) findViewById(R.id.btn_mydialog_ok);
		this.bt2 = (Button) findViewById(R.id.btn_mydialog_cancel);
		this.bt1.setOnClickListener(this);
		this.bt2.setOnClickListener(this);
	}

	public void setMessage(CharSequence message) {
		// The message stays as laid out unless Utils.isCheck accepts the new text.
		if (Utils.isCheck(message)) {
			tvMessage.setText(message);
		}
	}

	public Button getBt1() {
		return bt1;
	}

	public Button getBt2() {
		return bt2;
	}

	public void setPositiveButton(CharSequence text, OnStateChangeListener dialoginterface) {
		mFirstStateChangeListener = dialoginterface;
		if (Utils.isCheck(text)) {
			bt1.setText(text);
		}
	}

	public void setNeutralButton(CharSequence text, OnStateChangeListener dialoginterface) {
		mSecondStateChangeListener = dialoginterface;
		if (Utils.isCheck(text)) {
			bt2.setText(text);
		}
	}

	@Override
	public void onClick(View v) {
		// Each listener is called without a null check, so both setters must run before their
		// buttons can be clicked.
		switch (v.getId()) {
			case R.id.btn_mydialog_ok:
				mFirstStateChangeListener.onStateChange();
				break;
			case R.id.btn_mydialog_cancel:
				mSecondStateChangeListener.onStateChange();
				break;
		}
		// Cancelling comes after the listener, so the listener still runs while the dialog is
		// showing.
		cancel();
	}

	/**
	 * 当控件被点击时，回调此方法
	 *
	 */
	public interface OnStateChangeListener {
		void onStateChange();
	}
}
