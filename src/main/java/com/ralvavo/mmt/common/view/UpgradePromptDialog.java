/*
 * Modal dialog that shows a message, a version name and a time, with two buttons whose actions are
 * supplied as OnVersionChangeListener callbacks. The constructor inflates the layout and looks up
 * every view, so the setters can be called right after construction. Both setPositiveButton and
 * setNeutralButton must be called before the user taps, because onClick invokes the matching
 * listener without a null check and then cancels the dialog. Outside touches and the back key do
 * not close it.
 */
package com.ralvavo.mmt.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvavo.mmt.R;

import net.tsz.afinal.utils.Utils;

/**
 * Upgrade prompt dialog
 * 
 */
public class UpgradePromptDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * Message text
	 */
	private TextView tvMessage;

	/**
	 * First button
	 */
	private Button bt1;

	/**
	 * Second button
	 */
	private Button bt2;

	/**
	 * Runs for btn_mydialog_ok and is set through setPositiveButton; mSecondStateChangeListener
	 * runs for btn_mydialog_cancel and is set through setNeutralButton.
	 */
	private OnVersionChangeListener mFirstStateChangeListener;

	private OnVersionChangeListener mSecondStateChangeListener;
	
	private TextView tv_upgrade_name;
	
	private TextView tv_upgrade_time;

	public UpgradePromptDialog(Context context) {
		super(context, R.style.theme_dialog);
		setContentView(R.layout.upgrade_dialog_frame);
		setCanceledOnTouchOutside(false);
		tvMessage = (TextView) findViewById(R.id.tv_mydialog_content_message);
		tv_upgrade_name = (TextView) findViewById(R.id.tv_upgrade_name);
		tv_upgrade_time= (TextView) findViewById(R.id.tv_upgrade_time);
		bt1 = (Button) findViewById(R.id.btn_mydialog_ok);
		bt2 = (Button) findViewById(R.id.btn_mydialog_cancel);

		bt1.setOnClickListener(this);
		bt2.setOnClickListener(this);

	}



	public void setMessage(CharSequence message) {
		// Text is applied only when Utils.isCheck accepts it; otherwise the layout's existing text
		// stays.
		if (Utils.isCheck(message)) {
			tvMessage.setText(message);
		}

	}



	public void setVerName(CharSequence verName){
		if (Utils.isCheck(verName)) {
			tv_upgrade_name.setText(verName);
		}
	}



	public void setVerTime(CharSequence verTime){
		if (Utils.isCheck(verTime)) {
			tv_upgrade_time.setText(verTime);
		}
	}



	public Button getBt1() {
		return bt1;
	}

	public Button getBt2() {
		return bt2;
	}

	/**
	 * Sets the text and listener of the first button
	 * 
	 * @param text
	 *            button text
	 * @param dialoginterface
	 *            button listener
	 */
	public void setPositiveButton(CharSequence text, OnVersionChangeListener dialoginterface) {
		// The listener is stored even when the text is rejected, so the button keeps its layout
		// text but still runs the new callback.
		mFirstStateChangeListener = dialoginterface;
		if (Utils.isCheck(text)) {
			bt1.setText(text);
		}
	}

	/**
	 * Sets the text and listener of the second button
	 * 
	 * @param text
	 *            button text
	 * @param dialoginterface
	 *            button listener
	 */
	public void setNeutralButton(CharSequence text, OnVersionChangeListener dialoginterface) {
		mSecondStateChangeListener = dialoginterface;
		if (Utils.isCheck(text)) {
			bt2.setText(text);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_mydialog_ok:
			this.mFirstStateChangeListener.onStateChange();
			break;
		case R.id.btn_mydialog_cancel:
			this.mSecondStateChangeListener.onStateChange();
			break;

		}
		// Either button closes the dialog after its callback has run.
		cancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Swallows the first back-key event so back cannot dismiss the dialog; repeat events fall
		// through to super.onKeyDown.
		if (0 == event.getRepeatCount()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The callback takes no arguments, so the caller can tell which button was pressed only by
	 * which setter it was passed to.
	 */
	public interface OnVersionChangeListener {
		public void onStateChange();
	}

}
