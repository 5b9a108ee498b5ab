/*
 * Ends the password-reset flow with a single login button; the back button is hidden by its
 * annotation. Tapping login requests the login screen, closes the earlier screens of the flow and
 * any login screen through their static kill methods, and then finishes this screen.
 */
package com.ralvavo.mmt.personal;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;

import net.tsz.afinal.annotation.view.ViewInject;

public class ForgetPasswordSuccessActivity extends BaseActivity implements
		InitMethod {

	@ViewInject(id = R.id.title_tv, textId = R.string.forget_password)
	private TextView title_tv; // 页标题

	@ViewInject(click = "login", id = R.id.login)
	private Button login;

	@ViewInject(id = R.id.back_btn, visibility = View.GONE)
	private LinearLayout back_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password_success_activity);
		init();
	}

	@Override
	public void init() {
	}

	@Override
	protected void handleOtherMessage(Message msg) {
	}

	/**
	 * 登录
	 */
	public void login(View view) {
		// The new login screen is requested first, and the earlier screens are finished after it.
		// kill() on the two forget-password screens does nothing when the screen is no longer
		// open.
		openActivity(LoginActivity.class);
		ForgetPasswordConfirmActivity.kill();
		ForgetPasswordActivity.kill();
		ResetPasswordActivity.kill();
		LoginActivity.kill();
		finish();
	}
}
