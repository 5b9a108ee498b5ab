/*
 * Changes the user's password. modifyPassword checks the old, new and confirmation fields in
 * order, then sends the old and new values on a worker thread. handleOtherMessage reads the reply
 * that the thread stored in modifyPassword. Success closes the screen; otherwise it shows the
 * server message, or a generic failure text when there is no reply object.
 */
package com.ralvavo.mmt.personal;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.pojo.ModifyPassword;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

/**
 * 修改密码
 */
public class ModifyPasswordActivity extends BaseActivity {

	/** 旧密码 */
	@ViewInject(id = R.id.user_modify_old_password)
	private EditText modifyOldPassword;
	/** 新密码 */
	@ViewInject(id = R.id.user_modify_new_password)
	private EditText modifyNewPassword;
	/** 密码确认 */
	@ViewInject(id = R.id.user_modify_new_password_confirm)
	private EditText modifyNewPasswordConfirm;

	/** 提交修改 */
	@ViewInject(id = R.id.activate, click = "modifyPassword")
	private Button registerSubmit;
	/*标题栏*/
	@ViewInject(id = R.id.title_tv, textId = R.string.modify_password)
	private TextView title_tv;
	/**
	 * Holds the request until the call returns and the server reply afterwards; the handler reads
	 * it after the thread reports.
	 */
	private ModifyPassword modifyPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_modify_password);
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case 4:
			ToastUtil.showToast(ModifyPasswordActivity.this,
					R.string.connect_time_out);
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:// 成功
			// Success requires both a reply object and the success ErrorCode; a reply with any
			// other code shows its ErrorMessage.
			if (modifyPassword != null && modifyPassword.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
				ToastUtil.showToast(ModifyPasswordActivity.this, "修改成功");
				finish();
			} else if (modifyPassword != null) {
				ToastUtil.showToast(ModifyPasswordActivity.this,
						modifyPassword.ErrorMessage);
			} else {
				ToastUtil.showToast(ModifyPasswordActivity.this, "请求失败");
			}
			break;
		}
		// The progress dialog opened in modifyPassword is closed after every message, whatever the
		// outcome.
		optDailogDismiss();
	}

	/**
	 * 修改密码
	 * 
	 * @param view
	 */
	public void modifyPassword(View view) {
		// Each field goes through three checks in the same order: empty, then
		// Utils.isPasswordLength, then Utils.isPasswordBlank. The first failure focuses that field
		// and returns, so an empty old password never reaches the length check.
		String oldPsw = modifyOldPassword.getText().toString();
		if (TextUtils.isEmpty(oldPsw)) {
			ToastUtil.showToast(ModifyPasswordActivity.this, "请输入原密码");
			modifyOldPassword.requestFocus();
			return;
		} else if (!Utils.isPasswordLength(oldPsw)) {
			ToastUtil.showToast(ModifyPasswordActivity.this,
					R.string.pwd_can_not_length_vaild);
			modifyOldPassword.requestFocus();
			return;
		} else if (Utils.isPasswordBlank(oldPsw)) {
			ToastUtil.showToast(ModifyPasswordActivity.this,
					R.string.user_can_not_blank);
			modifyOldPassword.requestFocus();
			return;
		}

		String newPsw = modifyNewPassword.getText().toString();
		if (TextUtils.isEmpty(newPsw)) {
			ToastUtil.showToast(ModifyPasswordActivity.this, "请输入新密码");
			modifyNewPassword.requestFocus();
			return;
		} else if (!Utils.isPasswordLength(newPsw)) {
			ToastUtil.showToast(ModifyPasswordActivity.this,
					R.string.pwd_can_not_length_vaild);
			modifyNewPassword.requestFocus();
			return;
		} else if (Utils.isPasswordBlank(newPsw)) {
			ToastUtil.showToast(ModifyPasswordActivity.this,
					R.string.user_can_not_blank);
			modifyNewPassword.requestFocus();
			return;
		}

		String newPswConfirm = modifyNewPasswordConfirm.getText().toString();
		if (TextUtils.isEmpty(newPswConfirm)) {
			ToastUtil.showToast(ModifyPasswordActivity.this, "请输入确认新密码");
			modifyNewPasswordConfirm.requestFocus();
			return;
		} else if (!Utils.isPasswordLength(newPswConfirm)) {
			ToastUtil.showToast(ModifyPasswordActivity.this,
					R.string.pwd_can_not_length_vaild);
			modifyNewPasswordConfirm.requestFocus();
			return;
		} else if (Utils.isPasswordBlank(newPswConfirm)) {
			ToastUtil.showToast(ModifyPasswordActivity.this,
					R.string.user_can_not_blank);
			modifyNewPasswordConfirm.requestFocus();
			return;
		}

		// The two new values are compared only after all three fields have passed their own
		// checks. The old password is never compared with the new one.
		if (!newPsw.equals(newPswConfirm)) {
			ToastUtil.showToast(ModifyPasswordActivity.this, "两次输入的新密码不一致");
			return;
		}
		// The request carries only the old and new passwords; the confirmation field is used only
		// for the check above.
		modifyPassword = new ModifyPassword();
		modifyPassword.OldPassword = oldPsw;
		modifyPassword.newPassword = newPsw;
		optDailogShow("修改中...", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The reply replaces the request object, so the handler sees the server's
					// ErrorCode; an exception calls onError instead.
					modifyPassword = dataReq.modifyPassWord(modifyPassword);
					onNext(MUICode.FLAG_UI_SUC_HASDATA);
				} catch (Exception e) {
					e.printStackTrace();
					onError();
				}
			}
		}).start();
	}
}
