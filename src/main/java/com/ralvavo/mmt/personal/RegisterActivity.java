/*
 * Runs an account registration screen: it checks the phone, username and password fields, loads an
 * image captcha, can request an SMS code, and submits the form. Each server call runs on its own
 * worker thread. The thread stores its result in a field (mDectionMobileSC, verificationCode,
 * userRegister or saveCode) and posts a code with onNext or onError, and handleOtherMessage then
 * reads that field to update the views. The phone check runs when an 11-digit number is entered,
 * and its status is kept in mobileDection. That status later decides whether a successful
 * registration returns the credentials to the caller or opens the activation screen.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.pojo.ActivateMobile;
import com.ralvavo.mmt.pojo.DectionMobileSC;
import com.ralvavo.mmt.pojo.UserRegister;
import com.ralvavo.mmt.pojo.ValidateCodeImage;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.Utils;

public class RegisterActivity extends BaseActivity implements InitMethod {

	@ViewInject(id = R.id.title_tv, textId = R.string.account_register)
	private TextView title_tv;

	@ViewInject(id = R.id.my_mobile, itemFocusClick = "vaildMobile")
	private EditText et_phone;

	@ViewInject(id = R.id.my_password, itemFocusClick = "vaildPassword")
	private EditText my_password;

	@ViewInject(id = R.id.my_account, itemFocusClick = "vaildAccount")
	private EditText my_account;

	@ViewInject(id = R.id.my_verification)
	private EditText my_verification;

	@ViewInject(click = "register", id = R.id.register_account)
	private Button register_account;

	@ViewInject(click = "showPassword", id = R.id.ly_show_password)
	private LinearLayout ly_show_password;

	/**
	 * Current show/hide state of the password. showPassword passes it to Utils.showOrHidePassword
	 * and stores the returned value.
	 */
	private boolean isChecked = true;

	@ViewInject(id = R.id.iv_show_password)
	private ImageView iv_show_password;

	@ViewInject(click = "refreshVerification", id = R.id.refresh_verification)
	private LinearLayout refresh_verification;

	@ViewInject(id = R.id.layout_valid_username, visibility = View.GONE)
	private LinearLayout layout_valid_username;

	@ViewInject(id = R.id.layout_valid_mobile, visibility = View.GONE)
	private LinearLayout layout_valid_mobile;

	@ViewInject(id = R.id.layout_valid_pwd, visibility = View.GONE)
	private LinearLayout layout_valid_pwd;

	@ViewInject(id = R.id.valid_username)
	private TextView valid_username;

	@ViewInject(id = R.id.valid_mobile)
	private TextView valid_mobile;

	@ViewInject(id = R.id.valid_pwd)
	private TextView valid_pwd;

	@ViewInject(click = "forgetPassword", id = R.id.forget_password)
	private Button forget_password;

	/** 验证码 **/
	@ViewInject(id = R.id.iv_captcha, visibility = View.VISIBLE, click = "onClick")
	private ImageView iv_captcha;

	@ViewInject(id = R.id.iv_captcha_clear, visibility = View.GONE, click = "clearCaptchaInput")
	private LinearLayout iv_captcha_clear;

	/** 数据请求实体 **/
	private ValidateCodeImage verificationCode;

	/**
	 * ACTIVATE_FLAG is the request code for the activation screen, and REG_FLAG is the result code
	 * that screen must return. RETURN_LOGIN is the result handed back to this screen's caller with
	 * the credentials.
	 */
	private final static int ACTIVATE_FLAG = 257;
	private final static int RETURN_LOGIN = 258;
	private final static int REG_FLAG = 259;

	private boolean vaild;

	private UserRegister userRegister;

	private ActivateMobile saveCode;

	/**
	 * The countdown loop keeps running while this is true. second holds the seconds left before
	 * another SMS code can be requested.
	 */
	private boolean countdown;

	private int second;

	@ViewInject(click = "onClick", id = R.id.btn_click_captcha)
	private Button btn_click_captcha;

	@ViewInject(click = "onClick", id = R.id.mmt_service_protocol)
	private TextView mmt_service_protocol;

	/**
	 * Stops a second SMS-code request from starting while one is in flight. It is reset in the
	 * worker's finally block.
	 */
	private boolean running = false;

	@ViewInject(id = R.id.iv_progressbar, visibility = View.VISIBLE)
	private ProgressBar iv_progressbar;

	/** 手机号码检测 **/
	private DectionMobileSC mDectionMobileSC;
	private final static String DECTION_REQUEST = "dection";
	/**
	 * Same guard for the phone check; checkUserRegisterMobile clears it in its finally block.
	 */
	private boolean runningDection;
	@ViewInject(id = R.id.mmt_progressbar, visibility = View.GONE)
	private ProgressBar mmt_progressbar;
	@ViewInject(id = R.id.iv_phone_right, visibility = View.GONE)
	private ImageView iv_phone_right;

	@ViewInject(id = R.id.iv_name_right, visibility = View.GONE)
	private ImageView iv_name_right;

	@ViewInject(id = R.id.iv_pwd_right, visibility = View.GONE)
	private ImageView iv_pwd_right;

	@ViewInject(id = R.id.layout_website_register, visibility = View.GONE)
	private LinearLayout layout_website_register;

	@ViewInject(id = R.id.et_captcha)
	private EditText et_captcha;

	@ViewInject(id = R.id.tv_mobile)
	private TextView tv_mobile;
	@ViewInject(id = R.id.layout_mobile)
	private LinearLayout layout_mobile;

	@ViewInject(id = R.id.recommend_code)
	private EditText recommend_code;

	@ViewInject(id = R.id.layout_recommend_code)
	private RelativeLayout layout_recommend_code;

	/**
	 * Status returned by the last phone check. It is reset to 0 before each new check and read
	 * after registration succeeds to choose the next step.
	 */
	private int mobileDection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		findViewById();
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the phone, username, password and recommend code are kept across recreation;
		// neither captcha input is saved.
		if (outState != null) {
			outState.putString("tel", et_phone.getText().toString());
			outState.putString("account", my_account.getText().toString());
			outState.putString("psw", my_password.getText().toString());
			outState.putString("recommend", recommend_code.getText().toString());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			et_phone.setText(savedInstanceState.getString("tel"));
			my_account.setText(savedInstanceState.getString("account"));
			my_password.setText(savedInstanceState.getString("psw"));
			recommend_code.setText(savedInstanceState.getString("recommend"));
		}
	}

	private void findViewById() {
	}

	@Override
	public void init() {
		// The watcher is attached and the image captcha starts loading at once, so the captcha is
		// ready before the form is filled in.
		et_phone.requestFocus();
		dectionMobile();
		refreshCaptcha();
	}

	private void dectionMobile() {
		et_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The check fires only when the text is exactly 11 characters long. Typing the
				// 11th digit triggers it, and deleting back to 10 does not. A number that fails
				// vaildMobile shows a toast and puts focus back on the field instead.
				int length = String.valueOf(s).length();
				if (length == 11) {
					if (!vaildMobile())
						Utils.setEditTextFocusable(RegisterActivity.this.et_phone);
					else {
						mobileDection = 0;
						checkUserRegisterMobile();
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	protected void checkUserRegisterMobile() {
		// While the request is running, the phone field is disabled and the spinner is shown.
		// handleOtherMessage re-enables the field when the result or the error arrives.
		if (!runningDection) {
			runningDection = true;
			setDectionView(View.VISIBLE, View.GONE);
			et_phone.setEnabled(false);
			closeInputWin(et_phone);
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						mDectionMobileSC = dataReq.checkUserRegisterMobile(et_phone.getText().toString());
						onNext(DECTION_REQUEST);
					} catch (Exception e) {
						e.printStackTrace();
						onError(DECTION_REQUEST);
					} finally {
						runningDection = false;
					}
				}
			}).start();
		}

	}

	/**
	 * Log tag used when the phone check status is logged.
	 */
	private final static String TAG = RegisterActivity.class.getSimpleName();

	/**
	 * The first argument sets the phone-check spinner's visibility, and the second sets the tick
	 * or warning icon next to the phone field.
	 */
	private void setDectionView(int loading, int result) {
		mmt_progressbar.setVisibility(loading);
		iv_phone_right.setVisibility(result);
	}

	/**
	 * Returns true only for a non-empty number of at least 11 characters that Utils.isMobile
	 * accepts; otherwise it shows a toast naming the first rule broken. From the text watcher the
	 * length is already 11, so the short-number branch is not reached there.
	 */
	private boolean vaildMobile() {
		boolean flag = false;
		if (TextUtils.isEmpty(et_phone.getText().toString()))
			ToastUtil.showToast(this, R.string.pls_input_mobile);
		else if (et_phone.getText().toString().length() < 11) {
			ToastUtil.showToast(this, R.string.pls_input_eleven_digit_code);
		} else if (!Utils.isMobile(et_phone.getText().toString()))
			ToastUtil.showToast(this, R.string.pls_input_assign_valid_pwd);
		else
			flag = true;
		return flag;
	}

	/** 获取验证码 */
	private void refreshCaptcha() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A failure is posted through onNext with the exception code, not through
					// onError, so it reaches the captcha branch of handleOtherMessage.
					verificationCode = dataReq.getRegValidateCode();
					onNext(MUICode.OBTAIN_VERIFICATION_NORMAL);
				} catch (Exception e) {
					e.printStackTrace();
					onNext(MUICode.OBTAIN_VERIFICATION_EXCEPTION);
				}
			}
		}).start();
	}

	public void refreshVerification(View v) {
		// Shows the spinner in place of the old image until the new captcha arrives.
		setCaptchaView(View.VISIBLE, View.GONE);
		refreshCaptcha();
	}

	/* 激活码界面的方法，用来处理app激活业务 */
	private void forwardUserPhoneActivateActivity() {
		// The phone number is passed under "mobile". The activation screen's answer comes back to
		// onActivityResult with ACTIVATE_FLAG.
		Bundle pBundle = new Bundle();
		pBundle.putString("mobile", et_phone.getText().toString());
		openForResultActivity(RegisterActivateActivity.class, pBundle, ACTIVATE_FLAG);

	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case 4:
			// A message whose obj is DECTION_REQUEST comes from the phone check, so only the
			// spinner is hidden and the field is unlocked. Any other message with code 4 shows a
			// timeout toast.
			if (msg.obj != null && msg.obj.toString().equals(DECTION_REQUEST)) {
				setDectionView(View.GONE, View.GONE);
				et_phone.setEnabled(true);
			} else {
				ToastUtil.showToast(this, R.string.connect_time_out);
			}
			break;
		// Posted by the SMS-code request once the server accepts it. The image-captcha input is
		// cleared, then the 60-second countdown is armed and started.
		case 256:// 请求激活码
			my_verification.setText("");
			countdown();
			startCountdown();
			break;
		case MUICode.FLAG_UI_COUNTDOWN:// 计时器
			// The label shows the seconds left. For example, the first tick after arming shows 59.
			// When second reaches 0, the button is enabled again and its label is restored.
			btn_click_captcha.setText(second + getString(R.string.obtain_countdown));
			if (second == 0) {
				btn_click_captcha.setEnabled(true);
				btn_click_captcha.setText(R.string.obtain_verification);
			}
			break;
		// OBTAIN_VERIFICATION_NORMAL and OBTAIN_VERIFICATION_EXCEPTION are posted by refreshCaptcha for a loaded or failed image.
		case MUICode.OBTAIN_VERIFICATION_NORMAL:
			iv_captcha.setImageBitmap(Utils.getCaptchaImg(verificationCode.Data.ValidateCodeImage));
			setCaptchaView(View.GONE, View.VISIBLE);
			break;
		case MUICode.OBTAIN_VERIFICATION_EXCEPTION:
			ToastUtil.showToast(this, getString(R.string.obtain_verification_exception));
			setCaptchaView(View.GONE, View.GONE);
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:
			// The phone check result is handled here. NO_CAPTCHA marks the number with a tick.
			// NEED_CAPTCHA swaps the phone row for the SMS-code layout, shows the number, focuses
			// the SMS field and hides the recommend code. NO_REGISTER shows a warning icon and a
			// toast.
			if (msg.obj != null && msg.obj.toString().equals(DECTION_REQUEST)) {// 手机号码检测
				et_phone.setEnabled(true);
				if (mDectionMobileSC == null) {
					ToastUtil.showToast(this, R.string.request_error);
					setDectionView(View.GONE, View.GONE);
				} else {
					if (mDectionMobileSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						mobileDection = mDectionMobileSC.Data.Result;
						LoggerUtil.d(TAG, "" + mobileDection);
						if (mDectionMobileSC.Data.Result == EnumInterface.DectionMobileStatus.NO_CAPTCHA.getData()) {
							iv_phone_right.setBackgroundResource(R.drawable.right_icon);
							setDectionView(View.GONE, View.VISIBLE);
						} else if (mDectionMobileSC.Data.Result == EnumInterface.DectionMobileStatus.NEED_CAPTCHA
								.getData()) {
							layout_mobile.setVisibility(View.GONE);
							layout_website_register.setVisibility(View.VISIBLE);
							tv_mobile.setText(et_phone.getText().toString());
							Utils.setEditTextFocusable(et_captcha);
							btn_click_captcha.setText(R.string.obtain_mobile_captcha);
							layout_recommend_code.setVisibility(View.GONE);
						} else if (mDectionMobileSC.Data.Result == EnumInterface.DectionMobileStatus.NO_REGISTER
								.getData()) {
							iv_phone_right.setBackgroundResource(R.drawable.iv_warn);
							setDectionView(View.GONE, View.VISIBLE);
							ToastUtil.showToast(this, R.string.hint_can_not_register);
						}
					} else {
						ToastUtil.showToast(this, mDectionMobileSC.ErrorMessage);
						setDectionView(View.GONE, View.GONE);
					}
				}
			} else {
				// Otherwise this is the registration result that reg stored in userRegister.
				if (userRegister.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					// A number that needed an SMS code returns the phone as the user name, plus
					// the password, straight to the caller. Any other status saves the returned
					// token in Constants.GUID and opens the activation screen.
					if (mobileDection == EnumInterface.DectionMobileStatus.NEED_CAPTCHA.getData()) {
						Bundle mBundle = new Bundle();
						mBundle.putString("uname", et_phone.getText().toString());
						mBundle.putString("password", my_password.getText().toString());
						setResultToActivity(RETURN_LOGIN, mBundle);
					} else {
						Constants.GUID = userRegister.Data.Token;
						forwardUserPhoneActivateActivity();
					}
				} else if (userRegister.ErrorCode == MUICode.WAIT_MOBILE_ACTIVATE) {
					ToastUtil.showToast(this, userRegister.ErrorMessage);
				} else if (userRegister.ErrorCode == MUICode.REGISTER_ACCOUNT_EXISTS) {
					ToastUtil.showToast(this, userRegister.ErrorMessage);
					Utils.setEditTextFocusable(my_account);
				} else if (userRegister.ErrorCode == MUICode.VERIFICATION_CODE_EXPIRE) {
					ToastUtil.showToast(this, userRegister.ErrorMessage);
					Utils.setEditTextFocusable(my_verification);
					my_verification.setText(null);
				} else if (userRegister.ErrorCode == MUICode.NOTE_VERIFICATION_CODE_EXPIRE) {
					ToastUtil.showToast(this, userRegister.ErrorMessage);
					Utils.setEditTextFocusable(et_captcha);
					et_captcha.setText(null);
				} else {
					ToastUtil.showToast(this, userRegister.ErrorMessage);
				}
			}

			break;
		}
		// Runs after every message, so the dialog opened by reg is closed whatever the outcome.
		optDailogDismiss();
	}

	/**
	 * The first argument sets the captcha spinner's visibility, and the second sets the captcha
	 * image's visibility.
	 */
	private void setCaptchaView(int loading, int imgCaptcha) {
		iv_progressbar.setVisibility(loading);
		iv_captcha.setVisibility(imgCaptcha);
	}

	public void clearCaptchaInput(View v) {
		my_verification.setText("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When activation reports REG_FLAG, the phone number (not the username) and the password
		// are returned to the caller as RETURN_LOGIN.
		if (requestCode == ACTIVATE_FLAG && resultCode == REG_FLAG) {
			Bundle pBundle = new Bundle();
			pBundle.putString("uname", et_phone.getText().toString());
			pBundle.putString("password", my_password.getText().toString());
			setResultToActivity(RETURN_LOGIN, pBundle);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void forgetPassword(View v) {
		openActivity(ForgetPasswordActivity.class);
	}

	/**
	 * 注册事件监听
	 **/
	public void register(View v) {

		// By operator precedence, the SMS code is required only while the SMS-code layout is
		// visible. The phone, username and password are always required.
		if (layout_website_register.getVisibility() == View.VISIBLE
				&& TextUtils.isEmpty(et_captcha.getText().toString())
				|| TextUtils.isEmpty(et_phone.getText().toString())
				|| TextUtils.isEmpty(my_account.getText().toString())
				|| TextUtils.isEmpty(my_password.getText().toString())) {
			ToastUtil.showToast(this, getString(R.string.pls_input_full_reg_msg));
		} else {
			// The validators are run with hasFocus false so that each one updates its inline error
			// row. Registration goes ahead only if all three error rows end up hidden.
			vaildMobile(false);
			vaildAccount(false);
			vaildPassword(false);
			if (layout_valid_mobile.getVisibility() == View.GONE && layout_valid_username.getVisibility() == View.GONE
					&& layout_valid_pwd.getVisibility() == View.GONE) {
				// The password must differ from both the phone number and the username.
				if (my_password.getText().toString().equals(et_phone.getText().toString())
						|| my_password.getText().toString().equals(my_account.getText().toString()))
					ToastUtil.showToast(this, getString(R.string.pls_vaild_password));
				else {
					userRegister = new UserRegister();
					userRegister.PhoneNumber = et_phone.getText().toString();
					userRegister.UserName = my_account.getText().toString();
					userRegister.Password = my_password.getText().toString();
					userRegister.SmsCode = et_captcha.getText().toString();
					userRegister.ValidateCode = my_verification.getText().toString();
					// The recommend code is optional. A non-numeric value such as "12a" throws
					// NumberFormatException, which focuses that field and cancels the submit
					// without a toast.
					if (!TextUtils.isEmpty(recommend_code.getText().toString())) {
						try {
							userRegister.RecommendId = Integer.parseInt(recommend_code.getText().toString());
						} catch (NumberFormatException e) {
							Utils.setEditTextFocusable(recommend_code);
							return;
						}
					}
					reg();
				}
			}
		}
	}

	private void reg() {
		// Opens the progress dialog that handleOtherMessage closes when the result or the error
		// arrives.
		optDailogShow(getString(R.string.register_logining), false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The request object in userRegister is replaced by the server's response,
					// which the FLAG_UI_SUC_HASDATA branch then reads.
					userRegister = dataReq.userRegister(userRegister);
					onNext(MUICode.FLAG_UI_SUC_HASDATA);
				} catch (Exception e) {
					e.printStackTrace();
					onError();
				}
			}
		}).start();
	}

	/** 显示密码 **/
	public void showPassword(View v) {
		isChecked = Utils.showOrHidePassword(isChecked, my_password, iv_show_password);
	}

	public void vaildMobile(View v, boolean hasFocus) {
		vaildMobile(hasFocus);
	}

	private void vaildMobile(boolean hasFocus) {
		// Runs only when focus leaves the field. An empty field, a number under 11 characters (for
		// example, "1381234" has 7) and a number Utils.isMobile rejects each set their own
		// message. A valid number hides the error row.
		if (!hasFocus) {
			if (TextUtils.isEmpty(et_phone.getText().toString())) {
				layout_valid_mobile.setVisibility(View.VISIBLE);
				valid_mobile.setText(getString(R.string.pls_input_mobile));
			} else {
				if (!Utils.isMobile(et_phone.getText().toString())) {
					if (et_phone.getText().toString().length() < 11) {
						valid_mobile.setText(getString(R.string.pls_input_eleven_digit_code));
					} else
						valid_mobile.setText(getString(R.string.pls_input_assign_valid_pwd));
					layout_valid_mobile.setVisibility(View.VISIBLE);
				} else
					layout_valid_mobile.setVisibility(View.GONE);
			}
		}
	}

	public void vaildAccount(View v, boolean hasFocus) {
		vaildAccount(hasFocus);
	}

	private void vaildAccount(boolean hasFocus) {
		if (!hasFocus) {
			// The tick is hidden first, so it reappears only if every rule passes. The rules are
			// checked in order: not empty, not all digits, the Utils.isUnderline check, then
			// Utils.isAccount.
			iv_name_right.setVisibility(View.GONE);
			if (TextUtils.isEmpty(my_account.getText().toString())) {
				layout_valid_username.setVisibility(View.VISIBLE);
				valid_username.setText(getString(R.string.pls_input_username));

			} else if (Utils.isDigit(my_account.getText().toString())) {
				valid_username.setText(getString(R.string.user_can_not_digit));
				layout_valid_username.setVisibility(View.VISIBLE);
			} else if (Utils.isUnderline(my_account.getText().toString())) {
				valid_username.setText(getString(R.string.user_can_not_underline));
				layout_valid_username.setVisibility(View.VISIBLE);
			} else if (!Utils.isAccount(my_account.getText().toString())) {
				valid_username.setText(getString(R.string.user_can_vaild));
				layout_valid_username.setVisibility(View.VISIBLE);
			} else {
				layout_valid_username.setVisibility(View.GONE);
				iv_name_right.setVisibility(View.VISIBLE);
			}
		}
	}

	public void vaildPassword(View v, boolean hasFocus) {
		vaildPassword(hasFocus);
	}

	private void vaildPassword(boolean hasFocus) {
		if (!hasFocus) {
			// Same pattern as the account check. The password must be non-empty, pass
			// Utils.isPasswordLength, and fail Utils.isPasswordBlank.
			iv_pwd_right.setVisibility(View.GONE);
			if (TextUtils.isEmpty(my_password.getText().toString())) {
				layout_valid_pwd.setVisibility(View.VISIBLE);
				valid_pwd.setText(getString(R.string.pls_input_password));
			} else if (!Utils.isPasswordLength(my_password.getText().toString())) {
				valid_pwd.setText(getString(R.string.pwd_can_not_length_vaild));
				layout_valid_pwd.setVisibility(View.VISIBLE);
			} else if (Utils.isPasswordBlank(my_password.getText().toString())) {
				valid_pwd.setText(getString(R.string.user_can_not_blank));
				layout_valid_pwd.setVisibility(View.VISIBLE);
			} else {
				layout_valid_pwd.setVisibility(View.GONE);
				iv_pwd_right.setVisibility(View.VISIBLE);
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mmt_service_protocol:
			openActivity(ServerTermsActivity.class);
			break;
		// The captcha button asks the server for an SMS code. Tapping the captcha image reloads
		// the image captcha instead.
		case R.id.btn_click_captcha:
			refreshVerification();
			break;
		case R.id.iv_captcha:
			setCaptchaView(View.VISIBLE, View.GONE);
			refreshVerification(null);
			break;
		}

	}

	private void refreshVerification() {
		if (!running) {
			running = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// On success, code 256 is posted to start the countdown. Otherwise the
						// server's error message is shown, or a generic request error if there was
						// no response.
						saveCode = dataReq.getActivationCode(et_phone.getText().toString());
						if (saveCode != null && saveCode.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
							onNext(256);
						} else {
							if (saveCode != null)
								ToastUtil.showToast(RegisterActivity.this, saveCode.ErrorMessage);
							else
								ToastUtil.showToast(RegisterActivity.this, R.string.request_error);

						}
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

	/**
	 * Must run before startCountdown: the loop reads countdown, and the button stays disabled
	 * until the counter runs out.
	 */
	private void countdown() {
		countdown = true;
		second = 60;
		btn_click_captcha.setEnabled(false);
	}

	private void startCountdown() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Each tick sleeps one second, then decrements second. From second 1, a tick posts
				// 0, which re-enables the button. The next tick sets countdown false, posts one
				// last update and ends the loop.
				while (countdown) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (second > 0) {
						second--;
					} else {
						countdown = false;
					}
					onNext(MUICode.FLAG_UI_COUNTDOWN);
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown loop after its current sleep, so it no longer posts updates to a
		// destroyed screen.
		countdown = false;
		recycleGC();
		super.onDestroy();
	}
}
