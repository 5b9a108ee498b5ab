/*
 * Settings screen with two toggles (message sound and showing images on wifi), links to the guide,
 * terms and feedback screens, a clear-data action and logout. init paints the toggle drawables
 * from the stored Setting. When the user has an id, a toggle sends a change on a worker thread and
 * applies it only after the server confirms; otherwise it flips and saves locally. Clear data and
 * logout also run on worker threads, and every reply is routed through handleOtherMessage, which
 * dismisses the progress dialog at the end.
 */
package com.ralvavo.mmt.personal;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.GuideControlActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.service.ImMessageService;
import com.ralvavo.mmt.common.view.PromptDialog;
import com.ralvavo.mmt.pojo.CommonEntity;
import com.ralvavo.mmt.pojo.Setting;
import com.ralvavo.mmt.pojo.SettingEntity;
import com.ralvavo.mmt.pojo.SettingInfoCS;
import com.ralvavo.mmt.pojo.UserData;

import java.util.UUID;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

/** 设置界面
 * 
 */
public class SettingActivity extends BaseActivity implements InitMethod {
	
	/**用户请求*/
	private static final String USER_REQUEST = "user";
	/**设置请求*/
	private static final String SETTING_REQUEST = "setting";

	/** 拨号Layout */
	@ViewInject(id = R.id.mmt_call)
	private RelativeLayout mmt_call;

	/** 开启向导 */
	@ViewInject(id = R.id.begin_journey_layout, click = "beginJourney")
	private RelativeLayout begin_journey_layout;

	/** 接收消息提示音 */
	@ViewInject(id = R.id.chk_receiver)
	private Button chk_receiver;
	/** wifi状态下显示图片 */
	@ViewInject(id = R.id.chk_wifi)
	private Button chk_wifi;

	/** 接收消息提示音Layout */
	@ViewInject(id = R.id.receiver_layout, click = "receiverView")
	private RelativeLayout receiver_layout;
	/** wifi状态下显示图片 */
	@ViewInject(id = R.id.show_img_layout, click = "showImgView")
	private RelativeLayout show_img_layout;
	/** 清理数据 */
	@ViewInject(id = R.id.clear_data_layout, click = "clearDataView")
	private LinearLayout clear_data_layout;

	/** 用户协议 */
	@ViewInject(id = R.id.user_agreement_layout, click = "userAgreement")
	private RelativeLayout user_agreement_layout;

	/** 建议反馈 */
	@ViewInject(id = R.id.feed_back_layout, click = "feedBack")
	private RelativeLayout feed_back_layout;

	/** 退出登录 */
	@ViewInject(id = R.id.bt_logout, click = "logout")
	private Button bt_logout;

	/** 标题 */
	@ViewInject(textId = R.string.setting_title, id = R.id.title_tv)
	private TextView title_tv;

	/**
	 * Passed to onNext and onError by clearDataView and matched in handleOtherMessage to show the
	 * matching toast.
	 */
	private static final int DEL_CLEAR_DATA_SUCCESS = 101; // 清空数据成功
	private static final int DEL_CLEAR_DATA_FAILED = 102; // 清空数据失败

	/** 用户设置 */
	private Setting setInfo;
	/**
	 * Holds the logout reply written by the worker thread in logout and read in handleOtherMessage
	 * for USER_REQUEST.
	 */
	private CommonEntity entity;

	/** 要修改的设置项 */
	private SettingEntity changeSetting;
	/** 修改用户设置返回信息 */
	private SettingInfoCS settingInfoCS;

	/** 退出请提示框 */
	private PromptDialog popDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		init();
	}

	/** 初始化操作 */
	@Override
	public void init() {
		// If no setting is returned, neither drawable is set, and both buttons keep their layout
		// backgrounds.
		setInfo = Utils.getCurrentUserSetting(this);
		if (setInfo != null) {
			// 控制是否显示加载图片
			if (setInfo.showWifiImg) {
				chk_wifi.setBackgroundResource(R.drawable.mmt_notify_checkbox_check);
			} else {
				chk_wifi.setBackgroundResource(R.drawable.mmt_notify_checkbox_uncheck);
			}
			// 接收消息
			if (setInfo.receiverMsg) {
				chk_receiver.setBackgroundResource(R.drawable.mmt_notify_checkbox_check);
			} else {
				chk_receiver.setBackgroundResource(R.drawable.mmt_notify_checkbox_uncheck);
			}
		}
		// The logout button is made visible only when logged in, and it is never hidden here.
		if (getLoginState()) {
			bt_logout.setVisibility(View.VISIBLE);
		}
	}

	/** 控制是否显示加载图片 */
	public void showImgView(View v) {
		// Passes null because onWifiClick never reads its View argument.
		onWifiClick(null);
	}

	/** 接收消息提示音 */
	public void receiverView(View v) {
		onReceiverClick(null);
	}

	/** wifi状态下是否显示图片 */
	public void onWifiClick(View v) {
		// Re-reads the stored setting on every click rather than trusting the field, so the toggle
		// starts from the saved state.
		setInfo = Utils.getCurrentUserSetting(this);
		if (setInfo == null) {
			return;
		}
		// With a user id, the UI is not changed yet. A request carrying the inverted value is
		// sent, and updateUserSetting applies it once the server accepts; for example, showWifiImg
		// true sends ConfigValue "false".
		if (!TextUtils.isEmpty(setInfo.userId)) {
			changeSetting = new SettingEntity();
			changeSetting.ConfigKey = "showImg";
			changeSetting.ConfigValue = setInfo.showWifiImg ? String.valueOf(false) : String.valueOf(true);
			updateSettingInfo(changeSetting);
		}else{
			// With an empty user id, the value flips at once and is saved locally, with no request
			// sent.
			setInfo.showWifiImg = setInfo.showWifiImg ? false : true;
			if (setInfo.showWifiImg) {
				chk_wifi.setBackgroundResource(R.drawable.mmt_notify_checkbox_check);
			} else {
				chk_wifi.setBackgroundResource(R.drawable.mmt_notify_checkbox_uncheck);
			}
			StoreViewDatas.saveSetting(setInfo.userId, setInfo,SettingActivity.this);
		}
	}

	/** 是否收接消息提示音 */
	public void onReceiverClick(View v) {
		setInfo = Utils.getCurrentUserSetting(this);
		if (setInfo == null) {
			return;
		}
		if (!TextUtils.isEmpty(setInfo.userId)) {
			changeSetting = new SettingEntity();
			changeSetting.ConfigKey = "reciveMsg";
			changeSetting.ConfigValue = setInfo.receiverMsg ? String.valueOf(false) : String.valueOf(true);
			updateSettingInfo(changeSetting);
		}else{
			setInfo.receiverMsg = setInfo.receiverMsg ? false : true;
			if (setInfo.receiverMsg) {
				chk_receiver.setBackgroundResource(R.drawable.mmt_notify_checkbox_check);
			} else {
				chk_receiver.setBackgroundResource(R.drawable.mmt_notify_checkbox_uncheck);
			}
			StoreViewDatas.saveSetting(setInfo.userId, setInfo,SettingActivity.this);
		}
	}

	/**
	 * 向服务器提交用户设置修改
	 */
	private void updateSettingInfo(final SettingEntity entity) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// With a null entity the thread does nothing and reports nothing. Success and
					// failure both tag the reply with SETTING_REQUEST so the handler can tell it
					// apart from logout.
					if (entity != null) {
						settingInfoCS = dataReq.updateSettingInfo(entity);
						onNext(SETTING_REQUEST);
					}
				} catch (Exception e) {
					onError(SETTING_REQUEST);
				}
			}
		}).start();
	}

	/** 拨号 */
	public void call(View v) {
		Utils.invokePhone(this, getString(R.string.call_phone));
	}

	/** 开启向导 */
	public void beginJourney(View v) {
		Bundle pBundle = new Bundle();
		// The "journey" flag set to true is handed to GuideControlActivity in the bundle.
		pBundle.putBoolean("journey", true);
		openActivity(GuideControlActivity.class, pBundle);
	}

	/** 用户协议 */
	public void userAgreement(View v) {
		openActivity(ServerTermsActivity.class);
	}

	/** 建议反馈 */
	public void feedBack(View v) {
		openActivity(FeedBackActivity.class);
	}

	/** 清理数据 */
	public void clearDataView(View v) {
		// Clears local stored data, the in-memory entryDatas and the FinalBitmap cache in that
		// order. DEL_CLEAR_DATA_SUCCESS is sent only if every step finishes; any exception sends
		// DEL_CLEAR_DATA_FAILED.
		optDailogShow(getString(R.string.obtain_del_cache), false);
		new Thread(new Runnable() {
			public void run() {
				try {
					operater.delAllDatas();
					StoreViewDatas.entryDatas.clear();
					FinalBitmap.create(SettingActivity.this).setmInit(false);
					FinalBitmap.create(SettingActivity.this).clearCache();
					onNext(DEL_CLEAR_DATA_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
					onError(DEL_CLEAR_DATA_FAILED);
				}
			}
		}).start();
	}

	/** 退出当前用户 */
	public void logout(View v) {
		popDialog = new PromptDialog(this);
		popDialog.setMessage(getString(R.string.confirm_logout));
		// Logout starts only from the positive button. The neutral button's listener is empty and
		// starts nothing.
		popDialog.setPositiveButton("", new PromptDialog.OnStateChangeListener() {
			public void onStateChange() {
				optDailogShow(getString(R.string.obtain_logouting), false);
				new Thread(new Runnable() {
					public void run() {
						try {
							entity = dataReq.loginOut();
							// handleOtherMessage tells the logout and settings replies apart by
							// msg.obj, comparing it with USER_REQUEST and SETTING_REQUEST.
							onNext(MUICode.FLAG_UI_SUC_HASDATA, USER_REQUEST);
						} catch (Exception e) {
							e.printStackTrace();
							onError();
						}
					}
				}).start();
			}
		});
		popDialog.setNeutralButton("", new PromptDialog.OnStateChangeListener() {
			public void onStateChange() {
			}
		});
		popDialog.show();
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
			case DEL_CLEAR_DATA_SUCCESS:
				ToastUtil.showToast(SettingActivity.this, getString(R.string.del_cache_sucess));
				break;
			case DEL_CLEAR_DATA_FAILED:
				ToastUtil.showToast(SettingActivity.this, getString(R.string.del_cache_failed));
				break;
			case MUICode.FLAG_UI_SUC_HASDATA:
				if (msg.obj != null && msg.obj.equals(USER_REQUEST)) {
					// DATA_NO_LOGIN is also treated as a completed logout. Both codes run the same
					// local cleanup: stored user data, GUID, message polling, heartbeat service
					// and closing this screen.
					if (entity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA || entity.ErrorCode == MUICode.DATA_NO_LOGIN) {
						UserData userData = StoreViewDatas.getUserData(this);
						if (userData != null) {
							// Only LoginName is copied into a fresh UserData before saving, so the
							// stored record keeps the name and every other field takes the new
							// object's default.
							UserData saveUserData = new UserData();
							saveUserData.LoginName = userData.LoginName;
							StoreViewDatas.saveUserData(this, saveUserData);
						}
						// A new random GUID replaces the old one.
						Constants.GUID = UUID.randomUUID().toString();
						ToastUtil.showToast(SettingActivity.this, getString(R.string.logout_success));
						if (ImMessageService.getInstance() != null) {
							ImMessageService.getInstance().stopGetMessage();
						}
						alData.closeHeartBeatService();
						finish();
					} else {
						ToastUtil.showToast(SettingActivity.this, entity.ErrorMessage);
					}
				} else if(msg.obj != null && msg.obj.equals(SETTING_REQUEST)){
					// Success applies the pending change. DATA_NO_LOGIN shows the message and
					// calls redirectUserState, and any other code shows the server message. A null
					// reply shows request_error only when detectionUserState() returns true.
					if (settingInfoCS != null && settingInfoCS.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						updateUserSetting();
					} else if (settingInfoCS != null && settingInfoCS.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(SettingActivity.this, settingInfoCS.ErrorMessage);
						redirectUserState();
					} else if(settingInfoCS != null) {
						ToastUtil.showToast(this, settingInfoCS.ErrorMessage);
					} else {
						if(detectionUserState()){
							ToastUtil.showToast(SettingActivity.this, R.string.request_error);
						}
					}
				}
				break;
		}
		// Runs for every message, including settings replies for which no progress dialog was
		// opened.
		optDailogDismiss();
	}
	
	private void updateUserSetting(){
		// Parses the "true" or "false" string written by the click handlers, repaints the matching
		// button and saves. Only the sound setting is also passed to ImMessageService.
		// changeSetting is reset to null so a later reply cannot apply it again.
		if(changeSetting!=null){
			if (changeSetting.ConfigKey.equals("reciveMsg")) {
				setInfo.receiverMsg = Boolean.parseBoolean(changeSetting.ConfigValue);
				if (setInfo.receiverMsg) {
					chk_receiver.setBackgroundResource(R.drawable.mmt_notify_checkbox_check);
				} else {
					chk_receiver.setBackgroundResource(R.drawable.mmt_notify_checkbox_uncheck);
				}
				StoreViewDatas.saveSetting(setInfo.userId, setInfo, SettingActivity.this);
				if(ImMessageService.getInstance()!=null){
					ImMessageService.getInstance().setNotification(setInfo.receiverMsg);
				}
			} else if (changeSetting.ConfigKey.equals("showImg")) {
				setInfo.showWifiImg = Boolean.parseBoolean(changeSetting.ConfigValue);
				if (setInfo.showWifiImg) {
					chk_wifi.setBackgroundResource(R.drawable.mmt_notify_checkbox_check);
				} else {
					chk_wifi.setBackgroundResource(R.drawable.mmt_notify_checkbox_uncheck);
				}
				StoreViewDatas.saveSetting(String.valueOf(setInfo.userId), setInfo, SettingActivity.this);
			}
			changeSetting = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Drops the dialog and reply references before the base class cleanup runs.
		popDialog = null;
		settingInfoCS = null;
		setInfo = null;
		entity = null;
		changeSetting = null;
		recycleGC();
		super.onDestroy();
	}
}
