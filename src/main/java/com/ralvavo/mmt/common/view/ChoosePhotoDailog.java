/*
 * Bottom sheet dialog with three choices (take a photo, pick from the gallery, cancel), each
 * reporting its click to its own listener. The constructor inflates the layout and places the
 * window at the bottom at full screen width. It then wires the three views to onClick. Callers
 * register listeners through the three set...Button methods before the dialog can be clicked.
 * onClick calls the matching listener and then cancels the dialog. A touch on the layout7 view
 * also cancels it.
 */
package com.ralvavo.mmt.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.R;

import net.tsz.afinal.utils.Utils;

public class ChoosePhotoDailog extends Dialog implements OnClickListener {
	private LinearLayout bt1;
	private Button bt2, bt3;
	private TextView tv_photograph;
	private OnChooseChangeListener mPhotoStateChangeListener;
	private OnChooseChangeListener mChooseStateChangeListener;
	private OnChooseChangeListener mCancelStateChangeListener;
	private Context context;

	public ChoosePhotoDailog(Context context) {
		super(context, R.style.choose_theme_dialog);
		setContentView(R.layout.image_dialog_from_settings);
		this.context = context;
		setProperty();

		// Any touch on this view cancels the dialog while it is showing. Returning false leaves
		// the touch unconsumed, so other handlers still receive it.
		findViewById(R.id.layout7).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isShowing()) {
					cancel();
				}
				return false;
			}
		});
		this.tv_photograph = (TextView) findViewById(R.id.tv_photograph);
		this.bt1 = (LinearLayout) findViewById(R.id.photograph_btn);
		this.bt2 = (Button) findViewById(R.id.photo_btn);
		this.bt3 = (Button) findViewById(R.id.cancel_btn);

		this.bt1.setOnClickListener(this);
		this.bt2.setOnClickListener(this);
		this.bt3.setOnClickListener(this);

	}

	/**
	 * 设置窗体属性
	 */
	private void setProperty() {
		Window w = getWindow();
		w.setWindowAnimations(R.style.dialogWindowAnim);
		WindowManager.LayoutParams lp = w.getAttributes();
		// Full screen width together with BOTTOM gravity makes the dialog span the bottom edge of
		// the screen.
		lp.width = BaseActivity.screenWidth;
		lp.gravity = Gravity.BOTTOM;
		w.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		// The listener for the tapped view is called without a check, so it must be registered
		// through its set...Button method before the dialog is shown.
		switch (v.getId()) {
		case R.id.photograph_btn:
			mPhotoStateChangeListener.onStateChange();
			break;
		case R.id.photo_btn:
			mChooseStateChangeListener.onStateChange();
			break;
		case R.id.cancel_btn:
			mCancelStateChangeListener.onStateChange();
			break;
		}
		// The dialog is cancelled after every click, once the matching listener has run.
		cancel();
	}

	/**
	 * These getters expose the three views so callers can restyle or hide them.
	 */
	public Button getBt2() {
		return bt2;
	}

	public Button getBt3() {
		return bt3;
	}

	public LinearLayout getBt1() {
		return bt1;
	}

	/**
	 * 设置拍照一栏监听
	 * 
	 * @param text
	 *            按钮显示文字
	 * @param dialoginterface
	 *            监听
	 */
	public void setPhotoStateButton(CharSequence text,
			OnChooseChangeListener dialoginterface) {
		// The listener is stored in every case. The label is replaced only when Utils.isCheck
		// accepts the text; otherwise the layout's own label stays.
		mPhotoStateChangeListener = dialoginterface;
		if (Utils.isCheck(text)) { // 拍照
			tv_photograph.setText(text);
		}
	}

	/**
	 * 设置从图库选择一栏监听
	 *
	 * @param text
	 *            按钮显示文字
	 * @param dialoginterface
	 *            监听
	 */
	public void setChooseStateButton(CharSequence text,
			OnChooseChangeListener dialoginterface) {
		mChooseStateChangeListener = dialoginterface;
		if (Utils.isCheck(text)) { // 从图库选择
			bt2.setText(text);
		}
	}

	/**
	 * 设置取消监听
	 * @param text          按钮显示文字
	 * @param dialoginterface  监听
	 */
	public void setCancelStateButton (CharSequence text, OnChooseChangeListener dialoginterface) {
		mCancelStateChangeListener = dialoginterface;
		if (Utils.isCheck(text)) { // 取消
			bt3.setText(text);
		}
	}

	/**
	 * 当拍照或选择框控件被点击时，回调此方法
	 *
	 */
	public interface OnChooseChangeListener {
		void onStateChange();
	}
}
