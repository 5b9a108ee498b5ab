/*
 * Confirms receipt of an order using an SMS verification code. init shows the "mobile" extra and
 * asks the server for a code on a worker thread. When that reply succeeds, the resend button is
 * disabled and a second thread counts down from 60, posting a tick each second. confirm sends the
 * "orderGuid" extra and the typed code on another worker thread. Each worker stores its reply in
 * commonEntity and signals through onNext or onError, and handleOtherMessage reacts to each
 * message code on the UI thread, so commonEntity, second, countdown and running are shared between
 * those threads.
 */
package com.ralvavo.mmt.order;

import android.content.Intent;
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
import com.ralvavo.mmt.pojo.CommonEntity;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

/**
 * @Description:买家确认收货
 */
public class BuyerConfirmReceiverActivity extends BaseActivity implements
		InitMethod {
	// 返回给上一个界面的结果码
	private static final int BUYER_CONFIRM_RECEIVER_RES = 505;
    /**
     * Tag that refreshCaptcha hands to onError. Case 4 in handleOtherMessage compares msg.obj with
     * it to tell a failed SMS-code request from other failures.
     */
    private static final String CAPTCHA = "CAPTCHA";
    @ViewInject(textId = R.string.confirm_receiver, id = R.id.title_tv)
	private TextView title_tv;
	@ViewInject(id = R.id.my_mobile)
	private TextView my_mobile;
	@ViewInject(id = R.id.my_verification)
	private EditText my_verification;
    /**
     * Hidden at start. The text watcher set in findViewById shows it while the code field has
     * text, and a click runs clearCaptchaInput.
     */
    @ViewInject(visibility = View.GONE, click = "clearCaptchaInput", id = R.id.iv_captcha_clear)
    private LinearLayout iv_captcha_clear;
    /**
     * A click runs refreshVerification, which goes through the running guard in refreshCaptcha.
     */
    @ViewInject(textId = R.string.obtain_sms_code, id = R.id.refresh_verification, click = "refreshVerification")
    private Button refresh_verification;
	@ViewInject(click = "confirm", id = R.id.next)
	private Button next;
	private CommonEntity commonEntity;
	/**
	 * Seconds left before another code can be requested. countdown sets it to 60 and the thread
	 * from startCountdown lowers it.
	 */
	private int second;
    /**
     * Keeps the countdown loop going; onDestroy clears it to stop the loop.
     */
    private boolean countdown;
    /**
     * True while an SMS-code request is in flight, so repeated taps don't start a second request.
     */
    private boolean running = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buyer_confirm_receiver_activity);
        findViewById();
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putString("code", my_verification.getText().toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            my_verification.setText(savedInstanceState.getString("code"));
        }
    }

    @Override
    public void init() {
        my_mobile.setText(getIntent().getStringExtra("mobile"));
        refreshCaptcha();
    }

    /**
     * Despite the name, this only attaches the text watcher; the views themselves are injected
     * through the ViewInject fields.
     */
    private void findViewById(){
        //验证码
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
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
            // Each tick shows the seconds left, for example 59 followed by the obtain_countdown
            // text. On the tick that carries 0, the button is enabled again and its text is
            // replaced.
            case MUICode.FLAG_UI_COUNTDOWN:
                refresh_verification.setText(second + getString(R.string.obtain_countdown));
                if (second == 0) {
                    refresh_verification.setEnabled(true);
                    refresh_verification.setText(R.string.obtain_verification);
                }
                break;
            case MUICode.OBTAIN_VERIFICATION_NORMAL:  //获取短信验证码
                // On success the field is cleared. countdown() must run before startCountdown so
                // the loop sees countdown true and second at 60 on its first check.
                if (commonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                    my_verification.setText("");
                    refresh_verification.setEnabled(false);
                    countdown();
                    startCountdown();

                } else {
                    ToastUtil.showToast(BuyerConfirmReceiverActivity.this, "" + commonEntity.ErrorMessage);
                }
                break;
            case 4:
                // The server message is shown only when the failure carries the CAPTCHA tag and a
                // reply is stored. Any other case 4 shows the timeout toast.
                if (commonEntity != null && msg.obj != null && !"".equals(msg.obj) && Utils.isCheck(msg.obj.toString()) && msg.obj.toString().equals(CAPTCHA)) {
                    ToastUtil.showToast(BuyerConfirmReceiverActivity.this, "" + commonEntity.ErrorMessage);
                } else {
                    ToastUtil.showToast(BuyerConfirmReceiverActivity.this, R.string.connect_time_out);
                }
                break;
            case MUICode.FLAG_UI_SUC_HASDATA:
            if (commonEntity != null && commonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                ToastUtil.showToast(BuyerConfirmReceiverActivity.this,
                        "确认收货成功");
                // Returns result code 505 to the caller.
                setResultToActivity(BUYER_CONFIRM_RECEIVER_RES);
            } else if (commonEntity != null
                    && commonEntity.ErrorCode == MUICode.DATA_NO_LOGIN) {
                ToastUtil.showToast(this, commonEntity.ErrorMessage);
                redirectUserStateForResult(107);
            } else if (commonEntity != null) {
                ToastUtil.showToast(BuyerConfirmReceiverActivity.this,
                        commonEntity.ErrorMessage);
            }else {
                if (detectionUserState()) {
                    ToastUtil.showToast(this, R.string.request_error);
                }
            }
            break;
		}

		// Runs for every message, including countdown ticks, so the loading dialog from confirm is
		// closed on any outcome.
		optDailogDismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// Back from the login screen started with request code 107, forwardOrderActivity is called
		// without checking the login state again.
		if (requestCode == 107
				&& resultCode == 107) {
			forwardOrderActivity();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void clearCaptchaInput(View v) {
		my_verification.setText("");
	}

	public void confirm(View v) {
		// An empty code only shows a hint toast; no request is sent.
		if(!Utils.isCheck(my_verification.getText().toString())){
			ToastUtil.showToast(BuyerConfirmReceiverActivity.this, getString(R.string.input_verification_code_hint));
		}else {
			optDailogShow(getString(R.string.opt_loading), false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						commonEntity = dataReq.confirmReceiving(getIntent()
								.getStringExtra("orderGuid"),
								my_verification.getText().toString());
						onNext(MUICode.FLAG_UI_SUC_HASDATA);
					} catch (Exception e) {
						onError();
						e.printStackTrace();
					}
				}
			}).start();
		}

	}

	private void countdown() {
		countdown = true;
		second = 60;
	}

	/**
	 * 开启倒计时服务
	 */
	private void startCountdown() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Lowers second once per second and posts MUICode.FLAG_UI_COUNTDOWN each time. Starting from 60, this
				// gives 60 ticks and the last one carries 0. Clearing countdown in onDestroy stops
				// the loop at its next check.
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
	protected void onDestroy() {
		countdown = false;
		commonEntity = null;
		recycleGC();
		super.onDestroy();
	}

    private void refreshCaptcha() {
        // The flag is reset in finally, so after either a success or a failure the next tap can
        // send a new request.
        if (!running) {
            running = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        commonEntity = dataReq.getReceivingSMSValidateCode();
                        onNext(MUICode.OBTAIN_VERIFICATION_NORMAL);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onError(CAPTCHA);
                    } finally {
                        // 验证码刷新完成
                        running = false;
                    }
                }
            }).start();
        }
    }

    /**
     * Bound by the click attribute on refresh_verification and shares refreshCaptcha with init.
     */
    public void refreshVerification(View v){
        refreshCaptcha();
    }
}
