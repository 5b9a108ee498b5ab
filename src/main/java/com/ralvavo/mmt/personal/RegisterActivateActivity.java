/*
 * Activates a mobile number by confirming an SMS code sent to it. init reads the number from the
 * intent and shows it, and when the number is present it requests a code at once. The request
 * thread posts FORGET_PWD, which clears the code field, disables the resend button and starts a
 * 60-second countdown thread that ticks once per second. activate checks the code, then a worker
 * thread submits it with the number, stores the reply in saveMobile and posts
 * MUICode.FLAG_UI_SUC_HASDATA for handleOtherMessage to report and turn into a result code. A text
 * watcher shows the clear button only while the code field holds text.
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
import com.ralvavo.mmt.pojo.ActivateMobile;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.LoggerUtil;

/**
 * 手机激活
 */
public class RegisterActivateActivity extends BaseActivity implements InitMethod {
    private static final String TAG = RegisterActivateActivity.class.getSimpleName();
    /**
     * Doubles as the message what that starts the countdown and as the result code when flag is 1;
     * REG_FLAG is the result code otherwise.
     */
    private static final int FORGET_PWD = 256;
    private static final int REG_FLAG = 259;
    @ViewInject(id = R.id.my_mobile)
    private TextView my_mobile;// 手机号
    /**
     * Starts hidden; the watcher added in findViewById shows or hides it as the code field fills
     * or empties.
     */
    @ViewInject(id = R.id.iv_captcha_clear, click = "clearCaptchaInput", visibility = View.GONE)
    private LinearLayout iv_captcha_clear;
    @ViewInject(id = R.id.my_verification)
    private EditText my_verification;// 验证码

    /**
     * Starts disabled; only the end of a countdown or message 4 enables it.
     */
    @ViewInject(id = R.id.refresh_verification, enabled = false, click = "refreshVerification")
    private Button refresh_verification;
    @ViewInject(id = R.id.activate, click = "activate")
    private Button activate;

    /**
     * Guards refreshVerification so a second tap while a code request is running does nothing; its
     * finally block clears it.
     */
    private boolean running = false;// 标记是否在请求中
    @ViewInject(id = R.id.title_tv, textId = R.string.mobile_activate)
    private TextView title_tv;
    @ViewInject(id = R.id.tv_activate_text)
    private TextView tv_activate_text;

    /**
     * Carries PhoneNumber from init and the code set in activate; the same object feeds both the
     * code request and the activation call.
     */
    private ActivateMobile activateMobile;// 请求信息
    /**
     * Written by the activation thread before it posts MUICode.FLAG_UI_SUC_HASDATA; null there
     * shows request_error.
     */
    private ActivateMobile saveMobile;
    private ActivateMobile saveCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activate_activity);
        // Only attaches the text watcher, relying on my_verification being set by the time it
        // runs.
        findViewById();
        init();
    }

    private void findViewById() {
        my_verification.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Empty text, including a clear by clearCaptchaInput or by FORGET_PWD, hides the
                // clear button again.
                if (!TextUtils.isEmpty(s.toString())) {
                    iv_captcha_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_captcha_clear.setVisibility(View.GONE);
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

    @Override
    public void init() {
        activateMobile = new ActivateMobile();
        if (getIntent() != null && getIntent().hasExtra("mobile")) {// 如果含有手机号，才去获取验证码
            activateMobile.PhoneNumber = getIntent().getStringExtra("mobile");
            refreshVerification(null);
        }

        // With no mobile extra no code is requested and the screen stays open; if PhoneNumber is
        // null, the concatenation shows the text null.
        my_mobile.setText("" + activateMobile.PhoneNumber);// 手机号

        // flag 1 swaps in the pls_input_mobile_no_activate notice and later selects FORGET_PWD as
        // the result code.
        if (getIntent().getIntExtra("flag", 0) == 1) {
            tv_activate_text.setText(R.string.pls_input_mobile_no_activate);
        }
    }

    // 倒计时
    private void countdown() {
        // Must run before startCountdown, since the loop checks countdown before its first sleep.
        countdown = true;
        second = 60;
    }

    /**
     * Shared with the countdown thread; onDestroy sets it false so the loop ends after its current
     * sleep.
     */
    private boolean countdown;
    private int second;

    /**
     * Counts down from second (60) in one-second steps and posts MUICode.FLAG_UI_COUNTDOWN after each step, including
     * once more after reaching 0.
     */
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
                    // From 60 the ticks show 59 down to 0, then the pass at 0 clears countdown and
                    // posts one more 0 tick before the loop ends.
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
    protected void onDestroy() {
        countdown = false;
        activateMobile = null;
        saveMobile = null;
        saveCode = null;
        recycleGC();
        super.onDestroy();
    }

    @Override
    protected void handleOtherMessage(Message msg) {

        switch (msg.what) {
        case 4:// 连接问题
            ToastUtil.showToast(this, R.string.connect_time_out);
            refresh_verification.setEnabled(true);
            break;
        case FORGET_PWD:// 重新获取验证码
            my_verification.setText("");
            refresh_verification.setEnabled(false);
            countdown();
            startCountdown();
            break;
        case MUICode.FLAG_UI_COUNTDOWN:
            // Example: second 12 shows as 12 followed by the obtain_countdown text; the 0 tick
            // restores obtain_verification and enables the button.
            refresh_verification.setText(second + getString(R.string.obtain_countdown));
            if (second == 0) {
                refresh_verification.setEnabled(true);
                refresh_verification.setText(R.string.obtain_verification);
            }
            break;
        case MUICode.FLAG_UI_SUC_HASDATA:
            // MUICode.FLAG_UI_SUC_HASDATA is used both as the message what and as the server success code. The other
            // branches both show ErrorMessage.
            if (saveMobile == null) {
                ToastUtil.showToast(RegisterActivateActivity.this, R.string.request_error);
                // This early break still reaches optDailogDismiss after the switch.
                break;
            }
            if (saveMobile.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                ToastUtil.showToast(RegisterActivateActivity.this, getString(R.string.reg_activate_success));

                // flag 1 returns FORGET_PWD and any other flag returns REG_FLAG.
                if (getIntent().getIntExtra("flag", 0) == 1) {
                    setResultToActivity(FORGET_PWD, null);
                } else {
                    setResultToActivity(REG_FLAG, null);
                }

            } else if (saveMobile.ErrorCode == MUICode.DATA_PARAMS_VAILD_EXCEPTION) {
                ToastUtil.showToast(RegisterActivateActivity.this, "" + saveMobile.ErrorMessage);
            } else {
                ToastUtil.showToast(RegisterActivateActivity.this, "" + saveMobile.ErrorMessage);
            }

            break;
        }
        // Dismisses the dialog after every message handled here, not only after the activation
        // result.
        optDailogDismiss();// 取消对话框
    }

    public void refreshVerification(View v) {// 重新请求验证码
        if (!running) {
            running = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveCode = dataReq.getActivationCode(activateMobile.PhoneNumber);

                        if (saveCode != null && saveCode.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {// 处理返回结果
                            onNext(FORGET_PWD);// next给Message消息
                        } else {
                            // A reply with an error code still posts FORGET_PWD after its message
                            // is shown, so the countdown starts anyway; a null reply leaves the
                            // button disabled.
                            if (saveCode != null) {
                                ToastUtil.showToast(RegisterActivateActivity.this, saveCode.ErrorMessage);
                                onNext(FORGET_PWD);
                            } else {

                                ToastUtil.showToast(RegisterActivateActivity.this, R.string.request_error);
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

    public void activate(View v) {// 激活
        // Only emptiness and a minimum of six characters are checked before sending.
        if (TextUtils.isEmpty(my_verification.getText().toString())) {
            ToastUtil.showToast(this, getString(R.string.input_verification_code_hint));
            return;
        } else if (my_verification.getText().toString().length() < 6) {
            ToastUtil.showToast(this, getString(R.string.input_six_verification_code));
            return;
        }

        optDailogShow(getString(R.string.activate_logining), false);
        // Overwritten on each attempt, so a resubmit sends the latest code with the same number.
        activateMobile.ActivationCode = my_verification.getText().toString(); // 设置验证码
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // saveMobile is set before the post so the handler sees this reply; if the
                    // call throws, onError runs and the old value stays.
                    saveMobile = dataReq.activationCode(activateMobile);
                    onNext(MUICode.FLAG_UI_SUC_HASDATA);// 提交完成
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }
        }).start();
    }

    public void clearCaptchaInput(View view) {
        // Emptying the field also makes the watcher hide the clear button.
        my_verification.setText("");
    }
}
