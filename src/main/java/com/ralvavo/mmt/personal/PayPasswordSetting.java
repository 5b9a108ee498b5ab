/*
 * Lets a user set a payment password after confirming an SMS code sent to the mobile number passed
 * in the intent. init requests the first code straight away. The request thread posts FORGET_PWD,
 * whose handler clears the code field, disables the request button and starts a 60-second
 * countdown thread that posts a tick each second until the button is enabled again. paySet checks
 * both password fields and the code on the UI thread, then a worker thread submits them and posts
 * MUICode.FLAG_UI_SUC_HASDATA, which handleOtherMessage turns into a toast and a result code.
 * Worker threads hand results back only through fields such as saveMobile plus the message what.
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
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.pojo.ActivateMobile;
import com.ralvavo.mmt.pojo.PayPasswordSet;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.Utils;

/**
 * 设置支付密码
 */
public class PayPasswordSetting extends BaseActivity implements InitMethod {
    private static final String TAG = RegisterActivateActivity.class.getSimpleName();
    /**
     * Used both as the message what that starts the countdown and as the result code when the
     * caller passed flag 1; REG_FLAG is the result code otherwise.
     */
    private static final int FORGET_PWD = 256;
    private static final int REG_FLAG = 259;

    @ViewInject(id = R.id.register_pay_password_input)
    private EditText registerPayPwdInput;
    @ViewInject(id = R.id.register_pay_password_confirm_input)
    private EditText registerPayPwdConfirmInput;
    @ViewInject(id = R.id.register_sms_code_input)
    private EditText registerSmsCodeInput;

    @ViewInject(id = R.id.register_sms_code_request, enabled = false, click = "refreshVerification")
    private Button registerSmsCodeRequest;
    @ViewInject(id = R.id.activate, click = "paySet")
    private Button registerSubmit;

    /**
     * Only refreshVerification reads and sets it, and its finally block clears it even after an
     * exception, so a tap while a code request is running is ignored.
     */
    private boolean running = false;// 标记是否在请求中
    @ViewInject(id = R.id.title_tv, textId = R.string.pay_password_set_title)
    private TextView title_tv;
    @ViewInject(id = R.id.tv_activate_text)
    private TextView tv_activate_text;

    /**
     * Reused for every submit: paySet overwrites PayPassword and ActivationCode each time before
     * the worker sends it.
     */
    private PayPasswordSet activateMobile;// 请求信息
    /**
     * Written by the submit thread before it posts MUICode.FLAG_UI_SUC_HASDATA; null there means
     * the request returned nothing.
     */
    private PayPasswordSet saveMobile;
    private ActivateMobile saveCode;

    /**
     * Set only when the intent carries mobile, which is also the only path that requests a code.
     */
    private String mMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_pay_password_activity);
        init();
    }

    @Override
    public void init() {
        activateMobile = new PayPasswordSet();
        if (getIntent() != null && getIntent().hasExtra("mobile")) {// 如果含有手机号，才去获取验证码
            mMobile = getIntent().getStringExtra("mobile");
            refreshVerification(null);
        } else {
            // finish() does not return from init, so the flag check below still runs before the
            // activity closes.
            ToastUtil.showToast(this, "用户手机号无效");
            finish();
        }
        // flag 1 swaps in a notice that no payment password is set yet, and later picks FORGET_PWD
        // instead of REG_FLAG as the result code.
        if (getIntent().getIntExtra("flag", 0) == 1) {
            tv_activate_text.setText("抱歉,您尚未设置支付密码");
        }
    }

    public void refreshVerification(View v) {// 重新请求验证码
        if (!running) {
            running = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs off the UI thread; the outcome reaches the UI through the
                        // FORGET_PWD message, not a return value.
                        saveCode = dataReq.getActivationCode(mMobile);

                        if (saveCode != null && saveCode.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {// 处理返回结果
                            onNext(FORGET_PWD);// next给Message消息
                        } else {
                            // A reply with an error code still posts FORGET_PWD after showing its
                            // message, so the countdown starts anyway; only a null reply skips the
                            // countdown.
                            if (saveCode != null) {
                                ToastUtil.showToast(PayPasswordSetting.this, saveCode.ErrorMessage);
                                onNext(FORGET_PWD);
                            } else {
                                ToastUtil.showToast(PayPasswordSetting.this, R.string.request_error);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onError();
                    } finally {
                        // Cleared even after an exception so that the next tap can request again.
                        running = false;
                    }
                }

            }).start();
        }
    }

    // 倒计时
    private void countdown() {
        // Must run before startCountdown: the loop tests countdown before its first sleep, so with
        // it false the thread would exit at once.
        countdown = true;
        second = 60;
    }

    /**
     * Shared with the countdown thread; onDestroy sets it false so the loop stops after its
     * current one-second sleep.
     */
    private boolean countdown;
    private int second;

    private void startCountdown() {
        LoggerUtil.d(TAG, "startCountdown....");
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoggerUtil.d(TAG, "start...." + countdown);
                while (countdown) {
                    try {
                        LoggerUtil.d(TAG, "start count...." + second);
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Starting from 60, messages show 59, 58 … 0, and the button is re-enabled at
                    // 0. One more pass then stops the loop and posts 0 again, so MUICode.FLAG_UI_COUNTDOWN is sent 61
                    // times over about 61 seconds.
                    if (second > 0) {
                        second--;
                    } else {
                        countdown = false;
                    }
                    onNext(MUICode.FLAG_UI_COUNTDOWN);// next给Message消息
                }
            }
        }).start();
    }

    @Override
    protected void handleOtherMessage(Message msg) {
        switch (msg.what) {
        // Enables the code button again so the user can retry after a connection failure.
        case 4:// 连接问题
            ToastUtil.showToast(this, R.string.connect_time_out);
            registerSmsCodeRequest.setEnabled(true);
            break;
        case FORGET_PWD:// 重新获取验证码
            registerSmsCodeInput.setText("");
            registerSmsCodeRequest.setEnabled(false);
            countdown();
            startCountdown();
            break;
        case MUICode.FLAG_UI_COUNTDOWN:
            // Example: with second at 37 the label is 37 followed by the obtain_countdown text; at
            // 0 it is replaced by obtain_verification.
            registerSmsCodeRequest.setText(second + getString(R.string.obtain_countdown));
            if (second == 0) {
                registerSmsCodeRequest.setEnabled(true);
                registerSmsCodeRequest.setText(R.string.obtain_verification);
            }
            break;
        case MUICode.FLAG_UI_SUC_HASDATA:
            // The same MUICode.FLAG_UI_SUC_HASDATA is both this message's what and the server success code. Every
            // other code, including MUICode.DATA_PARAMS_VAILD_EXCEPTION, only shows ErrorMessage, and a null message prints
            // as "null".
            if (saveMobile == null) {
                ToastUtil.showToast(PayPasswordSetting.this, R.string.request_error);
            } else if (saveMobile.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                ToastUtil.showToast(PayPasswordSetting.this, "设置成功");
                if (getIntent().getIntExtra("flag", 0) == 1) {
                    // Tells the caller which flow finished: FORGET_PWD when started with flag 1,
                    // REG_FLAG otherwise.
                    setResultToActivity(FORGET_PWD, null);
                } else {
                    setResultToActivity(REG_FLAG, null);
                }
                
            } else if (saveMobile.ErrorCode == MUICode.DATA_PARAMS_VAILD_EXCEPTION) {
                ToastUtil.showToast(PayPasswordSetting.this, "" + saveMobile.ErrorMessage);
            } else {
                ToastUtil.showToast(PayPasswordSetting.this, "" + saveMobile.ErrorMessage);
            }

            break;
        }
        // Runs after every message that reaches this method, countdown ticks included, not only
        // after the submit result.
        optDailogDismiss();// 取消对话框
    }

    public void paySet(View v) {

        // Checks run in order empty, length, format on each field, then equality, then the code;
        // the first failure shows a toast and returns without sending anything.
        String payPsw = registerPayPwdInput.getText().toString();
        if (TextUtils.isEmpty(payPsw)) {
            ToastUtil.showToast(PayPasswordSetting.this, "支付密码不能为空");
            registerPayPwdInput.requestFocus();
            return;
        } else if (!(Utils.isPayPasswordLength(payPsw))) {
            ToastUtil.showToast(PayPasswordSetting.this, R.string.pwd_can_not_length_vaild);// 密码长度无效
            registerPayPwdInput.requestFocus();
            return;
        } else if (!(Utils.isPayPasswordValid(payPsw))) {
            ToastUtil.showToast(PayPasswordSetting.this, "支付密码格式不正确");
            registerPayPwdInput.requestFocus();
            return;
        }
        String payPswConfirm = registerPayPwdConfirmInput.getText().toString();
        if (TextUtils.isEmpty(payPswConfirm)) {
            ToastUtil.showToast(PayPasswordSetting.this, "支付密码不能为空");
            return;
        } else if (!(Utils.isPayPasswordLength(payPswConfirm))) {
            ToastUtil.showToast(PayPasswordSetting.this, R.string.pwd_can_not_length_vaild);// 密码长度无效
            registerPayPwdConfirmInput.requestFocus();
            return;
        } else if (!(Utils.isPayPasswordValid(payPswConfirm))) {
            ToastUtil.showToast(PayPasswordSetting.this, "支付密码格式不正确");
            registerPayPwdConfirmInput.requestFocus();
            return;
        } else {
            // Compared only after both fields passed their own checks, so a mismatch message never
            // hides a format error.
            if (!payPsw.equals(payPswConfirm)) {
                ToastUtil.showToast(PayPasswordSetting.this, "两次输入的新密码不一致");
                return;
            }
        }

        if (TextUtils.isEmpty(registerSmsCodeInput.getText().toString())) {
            ToastUtil.showToast(this, getString(R.string.input_verification_code_hint));
            return;
        } else if (registerSmsCodeInput.getText().toString().length() < 6) {
            ToastUtil.showToast(this, getString(R.string.input_six_verification_code));
            return;
        }

        // The dialog stays up until handleOtherMessage handles the next message and dismisses it.
        optDailogShow("设置中...", false);
        activateMobile.PayPassword = payPsw;// 设置密码
        activateMobile.ActivationCode = registerSmsCodeInput.getText().toString(); // 设置验证码
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // saveMobile is written before the post, so the handler reads this reply; on
                    // an exception onError runs and saveMobile keeps its previous value.
                    saveMobile = dataReq.setPayPassword(activateMobile);
                    onNext(MUICode.FLAG_UI_SUC_HASDATA);// 提交完成
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown loop after its current sleep; the request and submit threads are not
        // interrupted.
        countdown = false;
        activateMobile = null;
        saveMobile = null;
        saveCode = null;
        recycleGC();
        super.onDestroy();
    }
}
