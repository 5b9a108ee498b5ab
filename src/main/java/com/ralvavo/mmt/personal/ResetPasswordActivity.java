/*
 * Lets the user set a new password for the mobile number passed in the "mobile" intent extra. It
 * validates the input locally, then submits it on a worker thread and handles the result in
 * handleOtherMessage. done() shows a progress dialog and starts a thread that stores the server
 * reply in entity before calling onNext. The handler opens ForgetPasswordSuccessActivity on
 * success or shows a toast otherwise. A static killActivity reference lets other screens close
 * this one through kill(), and both back paths also finish ForgetPasswordConfirmActivity.
 */
package com.ralvavo.mmt.personal;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import com.ralvavo.mmt.pojo.ResetPassword;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

/**重置密码
 */
public class ResetPasswordActivity extends BaseActivity implements InitMethod {

	@ViewInject(id=R.id.my_password)
	private EditText my_password;
	
	@ViewInject(id=R.id.iv_pwd_clear, click="clearPwdInput", visibility=View.GONE)
	private LinearLayout iv_pwd_clear;
	
	@ViewInject(id=R.id.title_tv, textId=R.string.reset_pwd)
	private TextView title_tv;
	
	@ViewInject(id=R.id.iv_show_password)
	private ImageView iv_show_password;
	
	@ViewInject(id=R.id.done, click="done")
	private Button done;
	@ViewInject(id=R.id.ly_show_password, click="showPassword")
	private LinearLayout ly_show_password;
	
	/**
	 * Set in onCreate and cleared in onDestroy, so kill() finishes only a live instance and does
	 * nothing once this screen is destroyed.
	 */
	private static ResetPasswordActivity killActivity;
	private ResetPassword entity;
	
	/**用户注册手机号*/
	private String mobile;
	/**密码输入明暗状态*/
	private boolean isChecked = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_activity);
		// Assigned before anything else so that kill() can reach this instance as soon as it
		// exists.
		killActivity = this;
		// This private method only attaches a text watcher to my_password and looks up no views.
		// It runs after setContentView because it uses the injected field.
		findViewById();
		init();
	}
	
	/**控件事件*/
	private void findViewById(){
		// Makes the clear button visible whenever the field holds at least one character and hides
		// it again when the field becomes empty. clearPwdInput's setText("") takes the hidden
		// branch.
		this.my_password.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!TextUtils.isEmpty(s.toString())){
					iv_pwd_clear.setVisibility(View.VISIBLE);
				}else{
					iv_pwd_clear.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	@Override
	public void init() {
		// done() compares the new password against this value, so typing the phone number itself
		// as the password is rejected.
		this.mobile = getIntent().getStringExtra("mobile");
	}
	
	@Override
	protected void handleOtherMessage(Message msg) {
		// MUICode.FLAG_UI_SUC_HASDATA is posted by the worker in done() once entity is filled. Whatever message
		// arrives, the progress dialog is dismissed afterwards.
		switch (msg.what) {
				case MUICode.FLAG_UI_SUC_HASDATA:
					// The server's ErrorCode is compared with the same constant used as the
					// message code. Any other code shows the server's ErrorMessage and keeps the
					// user on this screen.
					if(entity.ErrorCode==MUICode.FLAG_UI_SUC_HASDATA){
						openActivity(ForgetPasswordSuccessActivity.class);
					}else{
						ToastUtil.showToast(ResetPasswordActivity.this, entity.ErrorMessage);
					}
					break;
				case 4:
					ToastUtil.showToast(ResetPasswordActivity.this, R.string.connect_time_out);
					break;
		}
		optDailogDismiss();
	}
	
	/**密码确认*/
	public void done(View v){
		// Checks run in order, and the first one that fails shows its toast and stops: empty
		// input, length, blank characters, then exact equality with mobile. Only input that passes
		// all four reaches the network call.
		if(TextUtils.isEmpty(my_password.getText().toString())){
			ToastUtil.showToast(ResetPasswordActivity.this, getString(R.string.pls_input_new_pwd));
		}else if(!Utils.isPasswordLength(my_password.getText().toString())){
			ToastUtil.showToast(ResetPasswordActivity.this, getString(R.string.pwd_can_not_length_vaild));
		}else if(Utils.isPasswordBlank(my_password.getText().toString())){
			ToastUtil.showToast(ResetPasswordActivity.this, getString(R.string.user_can_not_blank));
		}else if(mobile.equals(my_password.getText().toString())){
			ToastUtil.showToast(ResetPasswordActivity.this, getString(R.string.password_cant_not_mobile_same));
		}else{
			// The dialog opened here is closed by optDailogDismiss at the end of
			// handleOtherMessage.
			optDailogShow(getString(R.string.opt_loading), false);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Runs off the UI thread. entity is written here and read only after
						// onNext, when handleOtherMessage runs.
						entity =  dataReq.resetPassword(my_password.getText().toString() );
						onNext(MUICode.FLAG_UI_SUC_HASDATA);
					} catch (Exception e) {
						e.printStackTrace();
						// On any exception the reply is reported through onError() with no message
						// code, so entity keeps its previous value.
						onError();
					}
				}
			}).start();
		}
	}
	
	/**关闭当前页面*/
	public static void kill(){
		if(killActivity!=null)
			killActivity.finish();
	}
	
	/**设置密码是否显示*/
	public void showPassword(View v){
		// showOrHidePassword returns the new visibility state, which is stored so that the next
		// tap toggles it back.
		isChecked = Utils.showOrHidePassword(isChecked, my_password, iv_show_password);
	}
	
	/**清空输入框内容*/
	public void clearPwdInput(View v){
		my_password.setText("");
	}
	
	@Override
	public void back(View v) {
		// Closes the earlier ForgetPasswordConfirmActivity as well, so going back leaves the whole
		// reset flow instead of returning to its previous step.
		ForgetPasswordConfirmActivity.kill();
		super.back(v);
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a press is handled here, and repeats go to super. Back closes
		// both screens and returns true to consume the event, while every other key returns
		// super's result.
		if (event.getRepeatCount() == 0) {
			boolean rb = true;
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					ForgetPasswordConfirmActivity.kill();
					finish();
					break;
				default:
					rb = super.onKeyDown(keyCode, event);
					break;
			}
			return rb;
		}

		else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onDestroy() {
		// Clears the static reference so that kill() cannot finish a destroyed activity and the
		// static field no longer holds this instance.
		killActivity = null;
		recycleGC();
		super.onDestroy();
	}
}
