/*
 * Recovers a password by collecting a phone number and an image captcha, checking them on the
 * device, then sending a find-password request on a worker thread. The captcha image is fetched
 * when the screen is created and on each refresh tap. Worker threads report back through onNext
 * codes, which handleOtherMessage switches on. The server's ErrorCode on the response then decides
 * the next step: open the SMS confirm page, fetch a new captcha, or open the activation screen for
 * a result. A static reference lets later screens of the flow close this one through kill().
 */
package com.ralvavo.mmt.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.pojo.FindPassword;
import com.ralvavo.mmt.pojo.ValidateCodeImage;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

public class ForgetPasswordActivity extends BaseActivity implements InitMethod {

	/**
	 * Request code for the activation screen. onActivityResult closes this screen only when both
	 * the request code and the result code equal this value.
	 */
	private static final int FORGET_PWD = 0x100;

	@ViewInject(id = R.id.title_tv, textId = R.string.forget_password_button)
	private TextView title_tv; // 页标题

	@ViewInject(id = R.id.my_mobile)
	private EditText my_mobile;

	@ViewInject(click = "clearPhoneInput", id = R.id.iv_phone_clear, visibility = View.GONE)
	private LinearLayout iv_phone_clear;

	@ViewInject(id = R.id.my_verification)
	private EditText my_verification;

	@ViewInject(id = R.id.iv_captcha)
	private ImageView iv_captcha;

	@ViewInject(click = "clearCaptchaInput", id = R.id.iv_captcha_clear, visibility = View.GONE)
	private LinearLayout iv_captcha_clear;

	@ViewInject(click = "refreshVerification", id = R.id.refresh_verification)
	private LinearLayout refresh_verification;

	@ViewInject(click = "forgetPassword", id = R.id.forget_password)
	private Button forget_password;

	private ValidateCodeImage verificationCode;

	private FindPassword entity;

	/**
	 * Holds the live instance so the static kill() can finish it from another screen. It is set in
	 * onCreate and cleared in onDestroy.
	 */
	private static ForgetPasswordActivity killActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password_activity);
		killActivity = this;

		findViewById();
		init();
	}

	/**
	 * Despite its name, this method finds no views; it adds text watchers to the annotated fields.
	 * Each clear button is shown only while its field holds text: typing "1" shows iv_phone_clear,
	 * and deleting it hides the button again.
	 */
	private void findViewById() {
		my_mobile.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (!TextUtils.isEmpty(s.toString())) {
					iv_phone_clear.setVisibility(View.VISIBLE);
				} else {
					iv_phone_clear.setVisibility(View.GONE);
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
		refreshCaptcha();
	}

	/**
	 * The response is stored in verificationCode before the code is posted, so the
	 * OBTAIN_VERIFICATION_NORMAL branch reads the new captcha. A failure posts
	 * OBTAIN_VERIFICATION_EXCEPTION instead.
	 */
	private void refreshCaptcha() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					verificationCode = dataReq.getForgetValidateCode();
					onNext(MUICode.OBTAIN_VERIFICATION_NORMAL);
				} catch (Exception e) {
					e.printStackTrace();
					onNext(MUICode.OBTAIN_VERIFICATION_EXCEPTION);
				}
			}
		}).start();
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case 4:// 连接超时
			ToastUtil.showToast(this, R.string.connect_time_out);
			break;
		case MUICode.OBTAIN_VERIFICATION_NORMAL:
			// The image is replaced only when the response carries image text. The input is
			// cleared either way, since an answer typed for the old captcha no longer applies.
			if (!TextUtils.isEmpty(verificationCode.Data.ValidateCodeImage))
				iv_captcha.setImageBitmap(Utils
						.getCaptchaImg(verificationCode.Data.ValidateCodeImage));
			my_verification.setText("");
			break;
		case MUICode.OBTAIN_VERIFICATION_EXCEPTION:
			ToastUtil.showToast(this,
					getString(R.string.obtain_verification_exception));
			break;
		// MUICode.FLAG_UI_SUC_HASDATA is both the message posted after findPassword and the ErrorCode that leads on
		// to the SMS confirm page.
		case MUICode.FLAG_UI_SUC_HASDATA:
			// entity here is the server response that replaced the request object in
			// forgetPassword.
			if (entity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
				Bundle pBundle = new Bundle();
				pBundle.putString("mobile", my_mobile.getText().toString());
				openActivity(ForgetPasswordConfirmActivity.class, pBundle);
			}
			// 重新获取验证码
			else if (entity.ErrorCode == MUICode.VERIFICATION_CODE_EXPIRE) {
				ToastUtil.showToast(this, entity.ErrorMessage);
				refreshCaptcha();
			} else if (entity.ErrorCode == MUICode.WAIT_MOBILE_ACTIVATE) {
				// 跳转到验证激活页面
				Bundle pBundle = new Bundle();
				pBundle.putString("mobile", my_mobile.getText().toString());
				// Flag 1 is passed to the activation screen. Its result comes back with request
				// code FORGET_PWD and is handled in onActivityResult.
				pBundle.putInt("flag", 1);
				openForResultActivity(RegisterActivateActivity.class, pBundle,
						FORGET_PWD);
			} else {
				ToastUtil.showToast(this, entity.ErrorMessage);
			}
			break;
		}
		// Runs after every message, handled or not, so the loading dialog shown by forgetPassword
		// is closed whatever the outcome.
		optDailogDismiss();
	}

	/**
	 * The checks run in order and stop at the first failure: empty phone, phone rejected by
	 * Utils.isMobile, empty captcha, then captcha shorter than 4 characters. For example, "123"
	 * shows the four-digit hint, and no request is built.
	 */
	public void forgetPassword(View v) {

		if (TextUtils.isEmpty(my_mobile.getText().toString())) {
			ToastUtil.showToast(this, getString(R.string.input_mobile_hint));
		} else if (!Utils.isMobile(my_mobile.getText().toString())) {
			ToastUtil.showToast(this,
					getString(R.string.pls_input_valid_mobile));
		} else if (TextUtils.isEmpty(my_verification.getText().toString())) {
			ToastUtil.showToast(this,
					getString(R.string.input_verification_code_hint));
		} else if (my_verification.getText().toString().length() < 4) {
			ToastUtil.showToast(this,
					getString(R.string.input_four_verification_code));
		} else {
			entity = new FindPassword();
			entity.PhoneNumber = my_mobile.getText().toString();
			entity.ValidateCode = my_verification.getText().toString();

			optDailogShow(getString(R.string.opt_loading), false);

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The request object is overwritten with the response. An exception goes
						// to onError, so no FLAG_UI_SUC_HASDATA is posted and entity is not read
						// by the handler.
						entity = dataReq.findPassword(entity);
						onNext(MUICode.FLAG_UI_SUC_HASDATA);
					} catch (Exception e) {
						e.printStackTrace();
						onError();
					}
				}
			}).start();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes this screen once the activation screen returns FORGET_PWD, so going back does not
		// land on the old form.
		if (requestCode == FORGET_PWD && resultCode == FORGET_PWD) {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void refreshVerification(View v) {
		refreshCaptcha();
	}

	public static void kill() {
		if (killActivity != null)
			killActivity.finish();
	}

	public void clearPhoneInput(View v) {
		my_mobile.setText("");
	}

	public void clearCaptchaInput(View v) {
		my_verification.setText("");
	}

	@Override
	protected void onDestroy() {
		// Drops the response objects and the static reference before the base class teardown.
		verificationCode = null;
		entity = null;
		killActivity = null;
		recycleGC();
		super.onDestroy();
	}
}
