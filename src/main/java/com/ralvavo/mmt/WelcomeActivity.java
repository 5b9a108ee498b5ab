/*
 * Splash screen that resets stored user data, stops the heartbeat and message polling, then checks
 * for an app update on a background thread. The thread downloads a JSON version list and compares
 * the first entry's verCode with the installed version. It passes either that Version or
 * LOAD_NORMAL to onNext. handleOtherMessage forwards to the next screen for LOAD_NORMAL, or shows
 * an upgrade dialog when FLAG_UI_SUC_HASDATA carries a Version in msg.obj. Accepting the upgrade
 * downloads the APK with FinalHttp, reports progress through APP_VERSION_FLAG, and installs the
 * APK on success.
 */
package com.ralvavo.mmt;

import android.os.Bundle;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.service.ImMessageService;
import com.ralvavo.mmt.common.view.DownloadProgressDialog;
import com.ralvavo.mmt.common.view.PromptDialog;
import com.ralvavo.mmt.common.view.UpgradePromptDialog;
import com.ralvavo.mmt.pojo.InitData;
import com.ralvavo.mmt.pojo.UserData;
import com.ralvavo.mmt.pojo.VersionUpgrade;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.bitmap.download.SimpleDownloader;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;
import net.tsz.afinal.utils.FileOp;
import net.tsz.afinal.utils.NetworkUtil;
import net.tsz.afinal.utils.Utils;

public class WelcomeActivity extends BaseActivity implements InitMethod {

	private ProgressBar notification_down_bar;
	private TextView tv_process;
	private UpgradePromptDialog verDialog;
	private PromptDialog popDialog;
	private DownloadProgressDialog progressDialog;
	private HttpHandler handler;
	// 文件下载总长度以及完成进度,用于通知更新界面
	private long fileSize, completeSize;
	// 用于显示文件下载进度
	private StringBuilder proBuilder;
	/**
	 * These message codes are passed to onNext and matched in handleOtherMessage.
	 */
	private static final int LOAD_NORMAL = 100;
	private static final int APP_VERSION_FLAG = 128;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_activity);
		init();
	}

	/**
	 * 实现软件升级
	 */
	private void upgradeVersion() {
		// Without a network the update check is skipped and startup moves on normally.
		if (NetworkUtil.isNetworkAvailable(this)) {
			// 说明有网络的情况
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						byte[] verData = new SimpleDownloader().download("http://update.example/app_upgrade.js");
						if (verData != null && verData.length > 0) {
							// The version file is decoded as GB2312 before fastjson parses it into
							// VersionUpgrade.
							VersionUpgrade verUpgrade = JSONObject.parseObject(new String(verData, "GB2312"), VersionUpgrade.class);
							// Only the first listed version counts. An empty list, or a version
							// code not above the installed one, falls through to LOAD_NORMAL.
							// Example: installed 12 and listed 13 offers the upgrade.
							if (verUpgrade != null && verUpgrade.version_upgrade != null && verUpgrade.version_upgrade.size() > 0)
								// 检查是有更新的版本并且可以正确面条更新版本内容，在此处取数组下标为0的版本
								if (Utils.getSystemVersion(WelcomeActivity.this) < verUpgrade.version_upgrade.get(0).verCode)
									onNext(verUpgrade.version_upgrade.get(0));
								else
									onNext(LOAD_NORMAL);
							else
								onNext(LOAD_NORMAL);
						} else
							onNext(LOAD_NORMAL);
					} catch (Exception e) {
						e.printStackTrace();
						// Any download or parse exception goes to onError instead of forwarding.
						onError();
					}
				}
			}).start();
		} else {
			onNext(LOAD_NORMAL);
		}
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case LOAD_NORMAL:
			forwardPage();
			break;
		case APP_VERSION_FLAG:
			// fileSize and completeSize are written by onLoading and read here. The text is the
			// completed bytes, then the tv_inclined string, then the total; the longs are cast to
			// int for the bar.
			proBuilder = new StringBuilder();
			notification_down_bar.setMax((int) fileSize);
			notification_down_bar.setProgress((int) completeSize);
			proBuilder.append(completeSize);
			proBuilder.append(getString(R.string.tv_inclined));
			proBuilder.append(fileSize);
			tv_process.setText(proBuilder.toString());
			break;
		// Code 4 also forwards to the next page.
		case 4:
			forwardPage();
			break;
		case MUICode.FLAG_UI_SUC_HASDATA: {
			// 有新版本，弹出升级提示
			try {
				final VersionUpgrade.Version version = (VersionUpgrade.Version) msg.obj;
				verDialog = new UpgradePromptDialog(this);
				verDialog.setMessage(version.remark + "");
				verDialog.setVerName("诚实通 " + version.verName + " 更新");
				verDialog.setVerTime(version.updateTime + "");
				// For a forced upgrade both buttons are relabelled, and the neutral button below
				// finishes the activity instead of continuing.
				if (version.isConstraint == EnumInterface.CheckAppStatus.FORCED_UPGRADE.getData()) {
					verDialog.getBt1().setText(getString(R.string.constraint_upgrade));
				}
				if (version.isConstraint == EnumInterface.CheckAppStatus.FORCED_UPGRADE.getData()) {
					verDialog.getBt2().setText(getString(R.string.update_exit));
				}
				verDialog.setPositiveButton("", new UpgradePromptDialog.OnVersionChangeListener() {

					@Override
					public void onStateChange() {
						// The progress bar and text come from this new dialog, so the
						// APP_VERSION_FLAG case depends on these assignments running first.
						progressDialog = new DownloadProgressDialog(WelcomeActivity.this);
						progressDialog.show();
						notification_down_bar = progressDialog.getNotification_down_bar();
						tv_process = progressDialog.getTv_process();
						downloadAPK(version.appUrl);
					}
				});
				verDialog.setNeutralButton("", new UpgradePromptDialog.OnVersionChangeListener() {

					@Override
					public void onStateChange() {
						if (version.isConstraint == EnumInterface.CheckAppStatus.FORCED_UPGRADE.getData()) {
							finish();
						} else
							onNext(LOAD_NORMAL);
					}
				});
				verDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
				forwardPage();
			}
		}
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	private void downloadAPK(final String downloadUrl) {
		FinalHttp fh = new FinalHttp();
		// The APK is saved to the fixed VERSION_UPGRADE_PATH, which init deletes on each start.
		handler = fh.download(downloadUrl, Constants.VERSION_UPGRADE_PATH, false, new AjaxCallBack() {
			@Override
			public void onLoading(long count, long current) {
				fileSize = count;
				completeSize = current;
				onNext(APP_VERSION_FLAG);
			}

			@Override
			public void onSuccess(Object t) {
				Utils.installApk(WelcomeActivity.this, Constants.VERSION_UPGRADE_PATH);
				finish();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A failed download deletes the partial file and offers two choices. Retry calls
				// downloadAPK again with the same URL, and exit finishes the activity.
				FileOp.delFile(Constants.VERSION_UPGRADE_PATH);
				popDialog = new PromptDialog(WelcomeActivity.this);
				popDialog.setMessage(getString(R.string.retry_download_apk));
				popDialog.setPositiveButton(getString(R.string.update_now), new PromptDialog.OnStateChangeListener() {
					@Override
					public void onStateChange() {
						downloadAPK(downloadUrl);
					}
				});
				popDialog.setNeutralButton(getString(R.string.update_exit), new PromptDialog.OnStateChangeListener() {
					@Override
					public void onStateChange() {
						finish();
					}
				});
				popDialog.show();
			}
		});
	}

	/**
	 * 转向页面
	 */
	private void forwardPage() {
		try {
			// Holds the splash for one second. The finally block forwards even if the sleep
			// throws.
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			InitData initData = StoreViewDatas.getInitData(this);
			// A missing InitData, or isFirst true, goes straight to XMTabActivity. Otherwise the
			// guide runs, and it sets isFirst true when left outside journey mode.
			if (initData == null || initData.isFirst) {
				openActivity(XMTabActivity.class);
				finish();
			} else {
				openActivity(GuideControlActivity.class);
				finish();
			}
		}
	}

	@Override
	public void init() {
		// Removes any APK left from an earlier download before the update check.
		FileOp.delFile(Constants.VERSION_UPGRADE_PATH);
		UserData userData = StoreViewDatas.getUserData(this);
		if (userData != null) {
			// Stored user data is replaced by a new object that keeps only LoginName, so the other
			// saved fields are dropped. When nothing is stored, an empty UserData is saved.
			UserData saveUserData = new UserData();
			saveUserData.LoginName = userData.LoginName;
			StoreViewDatas.saveUserData(this, saveUserData);
		} else
			StoreViewDatas.saveUserData(this, new UserData());
		// 关闭心跳服务
		alData.closeHeartBeatService();
		// 停止获取消息
		if (ImMessageService.getInstance() != null)
			ImMessageService.getInstance().stopGetMessage();
		// The update check runs last, after the session state has been reset.
		upgradeVersion();
	}

	@Override
	protected void onDestroy() {
		notification_down_bar = null;
		tv_process = null;
		verDialog = null;
		popDialog = null;
		progressDialog = null;
		handler = null;
		proBuilder = null;
		recycleGC();
		super.onDestroy();
	}
}
