/*
 * Feedback form: a text watcher caps the input at 200 characters, shows how many remain and
 * enables the send button only when there is text. Sending posts the trimmed text with the Android
 * client type on a worker thread and stores the reply in entity. handleOtherMessage then closes
 * the page on success or shows the server's message.
 */
package com.ralvavo.mmt.personal;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.pojo.CommonEntity;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 意见反馈
 */
public class FeedBackActivity extends BaseActivity implements InitMethod, TextWatcher {

	/**
	 * Reply to the last send, written on the worker thread.
	 */
	private CommonEntity entity;
	/**
	 * Latest text, stored by onTextChanged, which the TextWatcher contract calls before
	 * afterTextChanged reads it.
	 */
	private CharSequence text;
	private int editStart;
	private int editEnd;
	/**
	 * Maximum number of characters allowed.
	 */
	private int len = 200;

	@ViewInject(id = R.id.et_feed_back_content)
	private EditText et_feed_back_content;

	@ViewInject(id = R.id.tv_feedback_limit)
	private TextView tv_feedback_limit;

	/**
	 * Starts disabled; afterTextChanged enables it once there is any text.
	 */
	@ViewInject(id = R.id.send, click = "send", enabled = false)
	private Button send;

	@ViewInject(id = R.id.title_tv, textId = R.string.feed_back)
	private TextView title_tv;

	/*
	 * (non-Javadoc)
	 * @see com.ralvavo.mmt.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		// Registers this activity as the watcher that drives the counter, the limit and the button
		// state.
		et_feed_back_content.addTextChangedListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putString("content", et_feed_back_content.getText().toString());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			et_feed_back_content.setText(savedInstanceState.getString("content"));
		}

	}

	@Override
	public void init() {
	}

	/**
	 * Shows a progress dialog, then sends the trimmed content on a new thread.
	 */
	public void send(View v) {
		optDailogShow(getString(R.string.obtain_feed_back), false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					entity = dataReq
							.pubFeedBack(EnumInterface.ClientType.android
									.getData(), et_feed_back_content.getText()
									.toString().trim());
					onNext(MUICode.FLAG_UI_SUC_HASDATA);
				} catch (Exception e) {
					e.printStackTrace();
					// On any exception, onError is called instead of onNext.
					onError();
				}

			}
		}).start();
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
			// Message 4 shows a "submit failed" toast.
			case 4 :
				ToastUtil.showToast(this, "提交失败");
				break;
			case MUICode.FLAG_UI_SUC_HASDATA :
				// Only reply code MUICode.FLAG_UI_SUC_HASDATA closes the page; any other code shows the server
				// message.
				if (entity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					ToastUtil.showToast(this, getString(R.string.feed_back_success));
					finish();
				} else {
					ToastUtil.showToast(this, entity.ErrorMessage);
				}
				break;
		}
		// Dismissed after every message, whether or not it was handled above.
		optDailogDismiss();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Remaining count is 200 minus the current length. For example, 150 characters shows 50;
		// 201 briefly shows -1 before the trim below.
		tv_feedback_limit.setText(getString(R.string.less_again_word)
				+ (len - text.length()) + getString(R.string.word));
		if (text.length() > len) {
			editStart = et_feed_back_content.getSelectionStart();
			editEnd = et_feed_back_content.getSelectionEnd();
			// Over the limit: the character just before the cursor is removed. For example, a
			// 201st character typed at the end has the cursor at 201, so the range 200 to 201 is
			// deleted. setText fires the watcher again with the shortened text, and setSelection
			// puts the cursor back.
			s.delete(editStart - 1, editEnd);
			et_feed_back_content.setText(s);
			et_feed_back_content.setSelection(editStart - 1);
		}
		// Whitespace counts as text here, even though send() trims it.
		if (text.length() > 0) {
			send.setEnabled(true);
		} else {
			send.setEnabled(false);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		text = s;
	}

}
