/*
 * Verifies the SMS code sent to the phone passed in as the "mobile" extra. On start, a 60-second
 * countdown runs on a worker thread, and the resend button, disabled by its annotation, is enabled
 * again when the count reaches 0 or when message 4 arrives. Resend fetches a new SMS code, with
 * the running flag allowing only one request at a time; a successful result disables the button
 * and restarts the countdown. Next checks the code length, confirms it on a worker thread, and on
 * success opens ResetPasswordActivity with the same mobile.
 */
package com.ralvavo.mmt.personal;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.pojo.ConfirmSMSValidate;
import com.ralvavo.mmt.pojo.SMSValidateCode;

import net.tsz.afinal.annotation.view.ViewInject;

public class ForgetPasswordConfirmActivity extends BaseActivity implements
		InitMethod {

	@ViewInject(id = R.id.title_tv, textId = R.string.forget_password_button)
	private TextView title_tv; // 页标题

	@ViewInject(id = R.id.my_mobile)
	private TextView my_mobile;

	@ViewInject(id = R.id.my_verification)
	private EditText my_verification;

	@ViewInject(click = "clearCaptchaInput", id = R.id.iv_captcha_clear, visibility = View.GONE)
	private LinearLayout iv_captcha_clear;

	@ViewInject(click = "refreshVerification", enabled = false, id = R.id.refresh_verification)
	private Button refresh_verification;

	@ViewInject(click = "next", id = R.id.next)
	private Button next;

	/**
	 * This is the loop condition of the countdown thread. onDestroy clears it so the thread stops
	 * at its next check.
	 */
	private boolean countdown;// 是否在倒计时

	/**
	 * The countdown thread writes this value and handleOtherMessage reads it to build the button
	 * label.
	 */
	private int second;// 倒数

	private ConfirmSMSValidate smsValidate;

	private SMSValidateCode smsCode;

	/**
	 * Guards refreshCaptcha against overlapping requests. It is set before the thread starts and
	 * cleared in finally, so even a failed request frees the button.
	 */
	private boolean running = false;

	private static ForgetPasswordConfirmActivity killActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password_confirm_activity);
		killActivity = this;

		findViewById();
		init();
	}

	private void findViewById() {
		my_verification.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (!TextUtils.isEmpty(s.toString())) {
					iv_captcha_clear.setVisibility(View.VISIBLE);
				} else {
					iv_captcha_clear.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void init() {
		my_mobile.setText(getIntent().getStringExtra("mobile"));
		countdown();
		startCountdown();
	}

	/**
	 * Must run before startCountdown: with second at 0 or countdown false, the loop exits without
	 * posting anything.
	 */
	private void countdown() {
		countdown = true;
		second = 60;
	}

	/**
	 * Starting from 60, this posts 60 messages of MUICode.FLAG_UI_COUNTDOWN, about one second apart, and the last one
	 * has second == 0.
	 */
	private void startCountdown() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (countdown && second > 0) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					second--;
					onNext(MUICode.FLAG_UI_COUNTDOWN);
				}
			}
		}).start();
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case 4:// 连接超时
			ToastUtil.showToast(this, R.string.connect_time_out);
			refresh_verification.setEnabled(true);
			break;
		case MUICode.FLAG_UI_COUNTDOWN:
			// At second 59 the label reads 59 followed by the countdown text. At 0 it is replaced
			// by the obtain text and the button is enabled.
			refresh_verification.setText(second
					+ getString(R.string.obtain_countdown));
			if (second == 0) {
				refresh_verification.setEnabled(true);
				refresh_verification.setText(R.string.obtain_verification);
			}
			break;
		case MUICode.OBTAIN_VERIFICATION_NORMAL:
			// Only the success ErrorCode restarts the 60-second countdown. Any other code shows
			// the server message and leaves the button enabled.
			if (smsCode.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
				// 获取成功
				my_verification.setText("");
				refresh_verification.setEnabled(false);
				countdown();
				startCountdown();
			} else {
				// Concatenating with "" always passes a String to showToast; a null ErrorMessage
				// shows as the text null.
				ToastUtil.showToast(this, "" + smsCode.ErrorMessage);
			}
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:
			if (smsValidate.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
				Bundle pBundle = new Bundle();
				// The number is read again from the intent extra rather than from the displayed
				// TextView.
				pBundle.putString("mobile", getIntent().getStringExtra(
						"mobile"));
				openActivity(ResetPasswordActivity.class, pBundle);
			} else {
				ToastUtil.showToast(this, smsValidate.ErrorMessage);
			}
			break;
		}
		optDailogDismiss();
	}

	/**
	 * 下一步
	 */
	public void next(View view) {
		if (TextUtils.isEmpty(my_verification.getText().toString())) {
			ToastUtil.showToast(this,
					getString(R.string.input_verification_code_hint));
		} else if (my_verification.getText().toString().length() < 6) {
			ToastUtil.showToast(this,
					getString(R.string.input_six_verification_code));
		} else {

			optDailogShow(getString(R.string.opt_loading), false);

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						smsValidate = dataReq
								.confirmSMSValidateCode(my_verification
										.getText().toString());
						onNext(MUICode.FLAG_UI_SUC_HASDATA);
					} catch (Exception e) {
						e.printStackTrace();
						onError();
					}
				}
			}).start();

		}
	}

	/**
	 * 重新获取验证码
	 */
	private void refreshCaptcha() {
		// A tap while a request is still in flight does nothing, because running stays true until
		// that request's finally block runs.
		if (!running) {
			running = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						smsCode = dataReq.getSMSValidateCode();
						onNext(MUICode.OBTAIN_VERIFICATION_NORMAL);
					} catch (Exception e) {
						e.printStackTrace();
						onError();
					} finally {
						running = false;
					}
				}
			}).start();
		}
	}

	public void refreshVerification(View v) {
		refreshCaptcha();
	}

	public static void kill() {
		if (killActivity != null)
			killActivity.finish();
	}

	public void clearCaptchaInput(View v) {
		my_verification.setText("");
	}

	@Override
	protected void onDestroy() {
		// Ends the countdown loop and drops the static reference so kill() no longer finishes this
		// destroyed instance.
		countdown = false;
		killActivity = null;
		smsValidate = null;
		smsCode = null;
		recycleGC();
		super.onDestroy();
	}
}
