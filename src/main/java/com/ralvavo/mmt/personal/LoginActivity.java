/*
 * Runs the login screen: login(View) checks the fields, login() sends the credentials on a worker
 * thread, and the reply comes back to handleOtherMessage, which branches on the tag passed to
 * onNext and on the reply's ErrorCode. A successful login stores the user and record data and
 * starts the heartbeat and message services. It then fetches settings and unread messages on
 * further threads, whose replies return through the same handler. A verification error shows the
 * captcha row and fetches an image, and an account waiting for activation opens the activation
 * screen, whose result starts another login. The fields user, settingInfoSC and verificationCode
 * are written by worker threads and read by the handler.
 */
package com.ralvavo.mmt.personal;

import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.XMTabActivity;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.service.ImMessageService;
import com.ralvavo.mmt.pojo.ImMsgEntity;
import com.ralvavo.mmt.pojo.ImMsgNotReadSC;
import com.ralvavo.mmt.pojo.MyLocation;
import com.ralvavo.mmt.pojo.RecordUserData;
import com.ralvavo.mmt.pojo.Setting;
import com.ralvavo.mmt.pojo.SettingEntity;
import com.ralvavo.mmt.pojo.SettingInfoSC;
import com.ralvavo.mmt.pojo.User;
import com.ralvavo.mmt.pojo.UserData;
import com.ralvavo.mmt.pojo.ValidateCodeImage;

import java.util.UUID;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.Utils;

/**
 * @类描述：登陆页面
 */
public class LoginActivity extends BaseActivity implements InitMethod {
    private static final String TAG = LoginActivity.class.getSimpleName();
    /** 请求标记 */
    private static final int REGISTER_FLAG = 256;
    /**
     * Result code from the register screen meaning the new account should be logged in;
     * onActivityResult then fills the fields from the extras "uname" and "password".
     */
    private static final int RETURN_LOGIN = 258;
    /**
     * Request code for the activation screen; a result code equal to REGISTER_FLAG from it retries
     * login with the current field contents.
     */
    private static final int LOGIN_ACTIVATE = 259;
    @ViewInject(id = R.id.title_tv, textId = R.string.login_title)
    private TextView title_tv;
    /** 手机号码 */
    @ViewInject(id = R.id.my_account)
    private EditText my_account;
    /** 密码 */
    @ViewInject(id = R.id.my_password)
    private EditText my_password;
    /** 验证码 */
    @ViewInject(id = R.id.my_verification)
    private EditText my_verification;
    /** 登陆 */
    @ViewInject(id = R.id.login, click = "login")
    private Button login;
    /** 忘记密码 */
    @ViewInject(id = R.id.forget_password, click = "forgetPassword")
    private TextView forget_password;
    /** 注册账号 */
    @ViewInject(id = R.id.register_account, click = "register")
    private TextView register_account;
    /** 验证码图片 */
    @ViewInject(id = R.id.iv_captcha)
    private ImageView iv_captcha;
    /** 验证布局 */
    @ViewInject(id = R.id.layout_verification, visibility = View.GONE)
    private RelativeLayout layout_verification;
    /** 刷新验证码 */
    @ViewInject(id = R.id.refresh_verification, click = "refreshVerification")
    private LinearLayout refresh_verification;
    /* "显示或隐藏密码"布局 */
    @ViewInject(id = R.id.ly_show_password, click = "showPassword")
    private LinearLayout ly_show_password;
    /* 显示或隐藏密码的按钮 */
    @ViewInject(id = R.id.iv_show_password)
    private ImageView iv_show_password;
    /**
     * The three clear buttons start hidden, and the watchers in findViewById show each one only
     * while its field holds text.
     */
    @ViewInject(id = R.id.iv_name_clear, click = "clearNameInput", visibility = View.GONE)
    private LinearLayout iv_name_clear;
    @ViewInject(id = R.id.iv_pwd_clear, click = "clearPwdInput", visibility = View.GONE)
    private LinearLayout iv_pwd_clear;
    @ViewInject(id = R.id.iv_captcha_clear, click = "clearCaptchaInput", visibility = View.GONE)
    private LinearLayout iv_captcha_clear;
    /** 登陆请求 */
    private static final String USER_REQUEST = "user";
    private static final String SETTING_REQUEST = "setting";
    /**
     * Controls the first captcha display: at 0 a verification error only shows the captcha row and
     * fetches an image; once it is 1, every later verification error also toasts the server
     * message.
     */
    private int i = 0;
    // 密码是否处于隐藏状态
    private boolean isChecked = true;
    /**
     * Static handle to the live instance so kill() can finish it from elsewhere; onDestroy sets it
     * back to null.
     */
    private static LoginActivity killActivity;
    private ImMsgNotReadSC imMsgNotReadSC;
    private User user;
    private SettingInfoSC settingInfoSC;
    private ValidateCodeImage verificationCode;
    /**
     * 1-based page of unread messages being fetched; getNotReadMsg moves it forward one page per
     * thread and sets it back to 1 after the last page.
     */
    private int imCurrentPage = 1;
    /**
     * Page total computed from each reply's DataCount and compared with imCurrentPage to decide
     * whether another page is needed.
     */
    private int pageCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        // The static handle is set first so kill() works as soon as the screen exists. A random
        // GUID is then stored, and it stays in Constants.GUID until a login reply puts the server
        // token there.
        killActivity = this;
        findViewById();
        // 初始化数据
        Constants.GUID = UUID.randomUUID().toString();
        init();
    }

    /**
     * Attaches one watcher per input that toggles the matching clear button: any non-empty text
     * shows it, and deleting the last character hides it again.
     */
    private void findViewById() {
        my_account.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s.toString())) {
                    iv_name_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_name_clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        my_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s.toString())) {
                    iv_pwd_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_pwd_clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        my_verification.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s.toString())) {
                    iv_captcha_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_captcha_clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * 初始化数据
     */
    @Override
    public void init() {
        // Prefills the account from stored user data and moves focus to the password field. With
        // no stored data or an empty LoginName, both fields stay blank.
        UserData userData = StoreViewDatas.getUserData(this);
        if (userData != null) {
            if (!TextUtils.isEmpty(userData.LoginName)) {
                my_account.setText(userData.LoginName);
                my_password.requestFocus();
            }
        }
    }

    @Override
    protected void handleOtherMessage(Message msg) {
        // For FLAG_UI_SUC_HASDATA, msg.obj holds the tag given to onNext, so "user" selects the
        // login reply and "setting" selects the settings reply.
        switch (msg.what) {
            // A what value of 4 is shown as a connection timeout, with no other handling.
            case 4:
                ToastUtil.showToast(LoginActivity.this, R.string.connect_time_out);
                break;
            case MUICode.FLAG_UI_SUC_HASDATA:
                if (msg.obj != null && msg.obj.toString().equals(USER_REQUEST)) {
                    if (user.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                        ToastUtil.showToast(LoginActivity.this, getString(R.string.login_success));
                        // 设置用户位置信息
                        MyLocation location = StoreViewDatas.getMyLocation(LoginActivity.this);
                        if (location != null) {
                            user.Data.location = location;
                        }
                        if(user.Data != null ){
                            user.Data.LoginName = my_account.getText().toString();
                        }
                        // The user is stored as activated, and its Token replaces the random GUID
                        // set in onCreate.
                        user.Data.activate = true;
                        StoreViewDatas.saveUserData(LoginActivity.this, user.Data);
                        Constants.GUID = user.Data.Token;
                        // The record always ends up holding the current user's phone number and
                        // nickname. isDefferent is false only when the first test fails and
                        // neither the phone number nor the nickname matches the stored values;
                        // every other path sets it true.
                        RecordUserData rsData = StoreViewDatas.getRecordUserData(LoginActivity.this);
                        if (!Utils.isCheck(rsData.PhoneNumber) && !Utils.isCheck(rsData.NickName) && !rsData.isDefferent) {
                            rsData.PhoneNumber = user.Data.PhoneNumber;
                            rsData.NickName = user.Data.NickName;
                            rsData.isDefferent = true;
                        } else {
                            if (rsData.PhoneNumber.equals(user.Data.PhoneNumber) || rsData.NickName.equals(user.Data.NickName)) {
                                // 手机号或昵称相同
                                rsData.PhoneNumber = user.Data.PhoneNumber;
                                rsData.NickName = user.Data.NickName;
                                rsData.isDefferent = true;
                            } else {
                                rsData.PhoneNumber = user.Data.PhoneNumber;
                                rsData.NickName = user.Data.NickName;
                                rsData.isDefferent = false;
                            }
                        }
                        StoreViewDatas.saveRecordUserData(LoginActivity.this, rsData);
                        // 启动心跳服务
                        alData.startHeartBeatService();
                        // 在线消息服务
                        alData.startImMessageService();
                        // 获取基本信息设置
                        getSettingInfo();
                        // 获取未读消息
                        getNotReadMsg();
                        // forward() passes the same value, 107, to setResultToActivity, so the
                        // caller gets the same code after a successful login as after going back.
                        setResultToActivity(107);
                    } else if (user.ErrorCode == MUICode.LOGIN_VERIFICATION_EXCEPTION) {
                        // The captcha row stays visible from here on, so login(View) requires a
                        // code for every later attempt.
                        layout_verification.setVisibility(View.VISIBLE);
                        if (i == 0) {
                            refreshCaptcha();
                            i++;
                        } else {
                            ToastUtil.showToast(LoginActivity.this, user.ErrorMessage);
                            // 刷新
                            refreshCaptcha();
                        }
                    } else if (user.ErrorCode == MUICode.WAIT_MOBILE_ACTIVATE) {
                        // 未激活
                        Constants.GUID = user.Data.Token;
                        // An account waiting for mobile activation gets the token as GUID and
                        // opens the activation screen with its phone number and flag 1. Its result
                        // comes back to onActivityResult under LOGIN_ACTIVATE.
                        Bundle pBundle = new Bundle();
                        pBundle.putString("mobile", user.Data.PhoneNumber);
                        pBundle.putInt("flag", 1);
                        openForResultActivity(RegisterActivateActivity.class, pBundle, LOGIN_ACTIVATE);
                    }else {
                        // Any other error code toasts the server message and fetches a new captcha
                        // image.
                        ToastUtil.showToast(LoginActivity.this, user.ErrorMessage);
                        refreshCaptcha();
                    }
                } else if (msg.obj != null && msg.obj.toString().equals(SETTING_REQUEST)) {
                	// Settings are applied only when the settings reply reports success; otherwise
                	// only its message is toasted.
                	if(settingInfoSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA ){
                		 // 更新配置信息
                    	updateSettingInfo(settingInfoSC);
                	}else{
                		ToastUtil.showToast(LoginActivity.this, settingInfoSC.ErrorMessage);
                	}
                }
                break;
            // Draws the image that the refreshCaptcha thread stored in verificationCode, decoded
            // by Utils.getCaptchaImg.
            case MUICode.OBTAIN_VERIFICATION_NORMAL:
                // 验证码图片
                iv_captcha.setImageBitmap(Utils.getCaptchaImg(verificationCode.Data.ValidateCodeImage));
                break;
            case MUICode.OBTAIN_VERIFICATION_EXCEPTION:
                ToastUtil.showToast(LoginActivity.this, getString(R.string.obtain_verification_exception));
                break;
        }
        // Runs after every case, including what values that match none of them.
        optDailogDismiss();
    }

    /**
     * @Description: 获取未读信息
     */
    private void getNotReadMsg() {
        // Fetches one page of unread messages per thread and, while pages remain, starts a new
        // thread for the next page. With pageCount 3: page 1 stores its messages and sets
        // imCurrentPage to 2, page 2 sets it to 3, and page 3 finds 3 <= 3, passes the total
        // DataCount to the tab activity and sets the page back to 1.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    imMsgNotReadSC = dataReq.getImMsgNotRead(imCurrentPage, 1);
                    // 分页装载
                    if (imMsgNotReadSC != null && imMsgNotReadSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                        // 获取分页总数
                        pageCount = Utils.getPageCount(imMsgNotReadSC.Data.MessagePageData.DataCount);
                        for (ImMsgEntity m : imMsgNotReadSC.Data.MessagePageData.DataList) {
                            // Messages whose MessageGuid is already stored are skipped, so a page
                            // read twice adds no duplicate rows.
                            if(!operater.hasMsg(m.MessageGuid)){
                                operater.insertMessage(m);
                            }
                        }
                        if (pageCount <= imCurrentPage) {
                            // 刷新最近会话数据
                            if (XMTabActivity.getInstance() != null) {
                                XMTabActivity.getInstance().refreshNotReadCount(imMsgNotReadSC.Data.MessagePageData.DataCount);
                            }
                            // 当前页复位
                            imCurrentPage = 1;
                        } else {
                            imCurrentPage += 1;
                            getNotReadMsg();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }
    
    /**
     * 更新配置信息
     * @param setting
     */
    private void updateSettingInfo(SettingInfoSC setting){
    	// Starts from the current user's stored setting and overwrites only the "reciveMsg" and
    	// "showImg" keys. Boolean.parseBoolean turns any value other than "true" (in any case)
    	// into false. An empty or missing list saves the setting unchanged.
    	Setting setInfo  = Utils.getCurrentUserSetting(this);
    	if(setting != null && setting.Data != null && setting.Data.AppConfigItemList!= null
    			&& setting.Data.AppConfigItemList.size() > 0){
    		for(SettingEntity item : setting.Data.AppConfigItemList){
    			if(item.ConfigKey.equals("reciveMsg")){
    				setInfo.receiverMsg = Boolean.parseBoolean(item.ConfigValue);
    				StoreViewDatas.saveSetting(setInfo.userId, setInfo, this);
    			}else if(item.ConfigKey.equals("showImg")){
    				setInfo.showWifiImg = Boolean.parseBoolean(item.ConfigValue);
    				StoreViewDatas.saveSetting(String.valueOf(setInfo.userId), setInfo, this);
    			}
    		}
    	}else{
    		StoreViewDatas.saveSetting(String.valueOf(setInfo.userId), setInfo, this);
    	}
    	// The message service's notification switch follows receiverMsg, but only if the service
    	// instance exists at this point.
    	if(ImMessageService.getInstance() != null){
    		ImMessageService.getInstance().setNotification(setInfo.receiverMsg);
    	}
    }

    /**
     * 登陆事件
     * @param v
     */
    public void login(View v) {
    	// Checks run in order: account, then password, then, only while the captcha row is
    	// visible, a non-empty code of at least four characters. The first failure shows a toast
    	// and sends nothing.
    	if (TextUtils.isEmpty(my_account.getText().toString())) {
            ToastUtil.showToast(LoginActivity.this, getString(R.string.pls_input_username));
        } else if (TextUtils.isEmpty(my_password.getText().toString())) {
            ToastUtil.showToast(LoginActivity.this, getString(R.string.pls_input_password));
        } else if (layout_verification.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(my_verification.getText().toString())) {
                ToastUtil.showToast(LoginActivity.this, getString(R.string.input_verification_code_hint));
            } else {
                // For example, a code of "abc" has length 3 and is rejected here before any
                // request.
                if (my_verification.getText().toString().length() < 4) {
                    ToastUtil.showToast(LoginActivity.this, getString(R.string.input_four_verification_code));
                } else {
                    login();
                }
            }
        } else {
            login();
        }
    }

    /** * 登录线程是不是正在, 防止重复登录 */
    private boolean runningLogin = false;

    /**
     * Builds a new User from the fields, trimming the account and password but not the code, and
     * sends it on a worker thread. The reply replaces user and is reported under USER_REQUEST, and
     * a failure calls onError with the same tag. runningLogin stays true until the thread ends, so
     * a call made meanwhile builds the User but starts no thread.
     */
    private void login() {
        optDailogShow(getString(R.string.obtain_logining), false);
        user = new User();
        user.LoginName = my_account.getText().toString().trim();
        user.Password = my_password.getText().toString().trim();
        user.ValidateCode = my_verification.getText().toString();
        if (!runningLogin) {
            runningLogin = true;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        user = dataReq.login(user);
                        onNext(USER_REQUEST);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onError(USER_REQUEST);
                    } finally {
                        runningLogin = false;
                    }
                }
            }).start();
        }
    }
    
    /**
     * 获取配置信息
     */
    private void getSettingInfo(){
    	// Fetches the server settings into settingInfoSC and reports under SETTING_REQUEST, which
    	// handleOtherMessage passes on to updateSettingInfo.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					settingInfoSC = dataReq.getSettingInfo();
					onNext(SETTING_REQUEST);
				} catch (Exception e) {
					onError(SETTING_REQUEST);
				}
			}
		}).start();
    	
    }

    /**
     * 忘记密码
     * @param v
     */
    public void forgetPassword(View v) {
        openActivity(ForgetPasswordActivity.class);
    }

    /**
     * 注册账号
     * @param v
     */
    public void register(View v) {
        // Opened for a result so onActivityResult can log in with the account just registered.
        openForResultActivity(RegisterActivity.class, REGISTER_FLAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LoggerUtil.d(TAG, "onActivityResult...");
        // After registration, the returned account and password are filled in and logged in at
        // once. After activation, login is retried with whatever the fields already hold.
        if (requestCode == REGISTER_FLAG && resultCode == RETURN_LOGIN) {
            // 初始化账号
            my_account.setText(data.getStringExtra("uname"));
            my_password.setText(data.getStringExtra("password"));
            // 登录
            login();
        }else if(requestCode == LOGIN_ACTIVATE && resultCode == REGISTER_FLAG){
        	login();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 刷新验证码
     * @param v
     */
    public void refreshVerification(View v) {
        refreshCaptcha();
    }

    /**
     * 显示或隐藏密码 切换视图
     */
    public void showPassword(View v) {
        // Utils.showOrHidePassword returns the new hidden state, which is kept in isChecked for
        // the next toggle.
        isChecked = Utils.showOrHidePassword(isChecked, my_password, iv_show_password);
    }

    /**
     * 刷新验证码
     */
    private void refreshCaptcha() {
        // Both outcomes are reported through onNext with separate what codes, so a failure reaches
        // the handler's captcha exception case rather than onError.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获得验证码
                    verificationCode = dataReq.getLoginValidateCode();
                    onNext(MUICode.OBTAIN_VERIFICATION_NORMAL);
                } catch (Exception e) {
                    e.printStackTrace();
                    onNext(MUICode.OBTAIN_VERIFICATION_EXCEPTION);
                }
            }
        }).start();
    }

    /**
     * 结束activity
     */
    public static void kill() {
        // Does nothing when no instance is alive, since onDestroy clears the handle.
        if (killActivity != null)
            killActivity.finish();
    }

    /**
     * 清空文本框输入内容
     * 
     * @param v
     */
    public void clearNameInput(View v) {
        my_account.setText("");
    }

    /**
     * 清空文本框输入内容
     * 
     * @param v
     */
    public void clearPwdInput(View v) {
        my_password.setText("");
    }

    /**
     * 清空文本框输入内容
     * 
     * @param v
     */
    public void clearCaptchaInput(View v) {
        my_verification.setText("");
    }

    /** 返回键处理 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key calls forward(). The key is still passed to
        // super, so the default back handling also runs.
        if (event.getRepeatCount() == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // 回退按钮
                    forward();
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void back(View v) {
        forward();
    }

    /** 返回首页标签并回传结果 */
    private void forward() {
        // Switches the tab host to its first tab unless the launching intent set "noLogin" to
        // true, then reports result 107.
        if (getIntent() != null && !getIntent().getBooleanExtra("noLogin", false)) {
            XMTabActivity.mTabHost.setCurrentTab(0);
        }
        setResultToActivity(107);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saves the three field texts, the password included, in the state bundle;
            // onRestoreInstanceState writes them back into the fields.
            outState.putString("account", my_account.getText().toString());
            outState.putString("psw", my_password.getText().toString());
            outState.putString("code", my_verification.getText().toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            my_account.setText(savedInstanceState.getString("account"));
            my_password.setText(savedInstanceState.getString("psw"));
            my_verification.setText(savedInstanceState.getString("code"));
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the static handle stops kill() from finishing a destroyed instance, and the
        // reply objects are dropped before recycleGC.
        killActivity = null;
        user = null;
        settingInfoSC = null;
        imMsgNotReadSC = null;
        verificationCode = null;
        recycleGC();
        super.onDestroy();
    }
}
