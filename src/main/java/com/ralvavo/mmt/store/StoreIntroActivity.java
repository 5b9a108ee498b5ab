/*
 * Lets the user edit a store introduction of at most 500 characters and return it to the calling
 * screen. The intent's "intro" extra fills the box at start, with the cursor placed at the end.
 * onTextChanged stores the current text in the text field. afterTextChanged then reads that text
 * to update the remaining-count label, trim input past the limit and enable the save button only
 * when text is present. save returns the text under key "intro" with result code STORE_INTRO, and
 * the same key carries the text across instance-state saves.
 */
package com.ralvavo.mmt.store;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

public class StoreIntroActivity extends BaseActivity implements InitMethod, TextWatcher {

	/**
	 * Result code that save sends back together with the edited text.
	 */
	private static final int STORE_INTRO = 119;

	@ViewInject(id = R.id.title_tv, textId = R.string.edit_store_intro_msg)
	private TextView title_tv;

	@ViewInject(id = R.id.et_store_intro)
	private EditText et_store_intro;

	@ViewInject(id = R.id.tv_limit)
	private TextView tv_limit;

	@ViewInject(click = "save", id = R.id.save_btn)
	private Button save_btn; // 保存

	/**
	 * Latest text from onTextChanged; afterTextChanged reads it, relying on the TextWatcher order
	 * in which onTextChanged runs first.
	 */
	private CharSequence text;

	private int editStart;
	private int editEnd;
	/**
	 * Character limit; with 480 characters typed the label shows 20 remaining.
	 */
	private int len = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_intro_activity);
		// The listener is registered before init, so the text filled in from the intent already
		// runs afterTextChanged and sets the counter and the button state.
		et_store_intro.addTextChangedListener(this);
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			outState.putString("intro", et_store_intro.getText().toString());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			et_store_intro.setText(savedInstanceState.getString("intro"));
		}
	}

	@Override
	public void init() {

		if (getIntent() != null && Utils.isCheck(getIntent().getStringExtra("intro"))) {// intro字段不能为空

			et_store_intro.setText(getIntent().getStringExtra("intro"));

			// 编辑框的光标始终定位在最后面
			if (et_store_intro.getText().length() > 0) {
				Editable et = et_store_intro.getText();
				Selection.setSelection(et, et_store_intro.getText().length());
			}
		}
	}

	@Override
	protected void handleOtherMessage(Message msg) {

	}

	public void save(View v) {

		Bundle pBundle = new Bundle();
		pBundle.putString("intro", et_store_intro.getText().toString());
		setResultToActivity(STORE_INTRO, pBundle);
	}

	@Override
	public void afterTextChanged(Editable s) {

		tv_limit.setText(getString(R.string.less_again_word) + (len - text.length()) + getString(R.string.word));

		// 限制字数
		if (text.length() > len) {
			// Over the limit, this deletes from one character before the selection start up to the
			// selection end. setText then runs this watcher again with the shorter text, and the
			// cursor moves back one place.
			editStart = et_store_intro.getSelectionStart();
			editEnd = et_store_intro.getSelectionEnd();
			s.delete(editStart - 1, editEnd);
			et_store_intro.setText(s);
			et_store_intro.setSelection(editStart - 1);

		}

		if (text.length() > 0) {
			save_btn.setEnabled(true);
		} else {
			save_btn.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		text = s;
	}
}
