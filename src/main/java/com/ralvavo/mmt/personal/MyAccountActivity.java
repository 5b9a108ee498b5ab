/*
 * Drives the personal tab: each resume reads the stored user data to choose the logged-in or
 * logged-out header, and when logged in it starts a background fetch of the favourite and cart
 * counts. The fetch stores its reply in favoriteCount and signals through onNext, and
 * handleOtherMessage then fills the counts or, on DATA_NO_LOGIN, resets the header. Each entry tap
 * checks the login first. The pay-password entry opens PayPasswordSetting for a result, and either
 * of the two set-result codes clears and saves the stored IsNeedSetPayPassword flag.
 */
package com.ralvavo.mmt.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.pojo.FavoriteCountSC;
import com.ralvavo.mmt.pojo.UserData;
import com.ralvavo.mmt.shopcart.MyShopCartActivity;
import com.ralvavo.mmt.store.StoreManageActivity;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

/**
 * 我的: login state and name, favourite and cart counts (GetFavoriteCount), and the account's
 * entries. set_btn, im_btn and messageLayout call BaseActivity.set and im from the layout.
 */
public class MyAccountActivity extends BaseActivity implements InitMethod {

	/**
	 * Request code for PayPasswordSetting; onActivityResult only acts on results that carry this
	 * code.
	 */
	private static final int PAY_PASSWORD_REQ = 1;
	/** PayPasswordSetting's results after a password was set (flag 1 and otherwise) */
	private static final int PAY_PASSWORD_FLAG_SET = 256;
	/**
	 * Either this code or PAY_PASSWORD_FLAG_SET clears the stored flag; any other result code, a
	 * cancel included, leaves the flag as it is.
	 */
	private static final int PAY_PASSWORD_SET = 259;

	@ViewInject(id = R.id.imgLoginStatus)
	private ImageView imgLoginStatus;
	@ViewInject(id = R.id.no_login_layout)
	private LinearLayout no_login_layout;
	@ViewInject(id = R.id.btnLogin, click = "login")
	private Button btnLogin;
	@ViewInject(id = R.id.login_ly_right)
	private LinearLayout login_ly_right;
	@ViewInject(id = R.id.tv_name)
	private TextView tv_name;

	@ViewInject(id = R.id.rl_favorite, click = "onClick")
	private RelativeLayout rl_favorite;
	@ViewInject(id = R.id.tv_favorite_count)
	private TextView tv_favorite_count;
	@ViewInject(id = R.id.rl_shop_cart, click = "onClick")
	private RelativeLayout rl_shop_cart;
	@ViewInject(id = R.id.tv_shop_cart_count)
	private TextView tv_shop_cart_count;
	@ViewInject(id = R.id.receiver_address_layout, click = "onClick")
	private LinearLayout receiver_address_layout;
	@ViewInject(id = R.id.modify_password_layout, click = "onClick")
	private LinearLayout modify_password_layout;
	@ViewInject(id = R.id.forgot_password, click = "onClick")
	private LinearLayout forgot_password;// 支付密码
	@ViewInject(id = R.id.store_layout, click = "onClick")
	private LinearLayout store_layout;
	@ViewInject(id = R.id.txtMsgCount)
	private TextView txtMsgCount;

	private FavoriteCountSC favoriteCount;
	/**
	 * Set on the UI thread before the fetch thread starts and cleared in its finally, so a resume
	 * during a fetch starts no second one, whether the first fetch succeeds or throws.
	 */
	private boolean running = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account_page_activity);
		keyBack = true;
	}

	/**
	 * This tab gets no setExeInit call, so it refreshes each time it is shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// init runs before the badge refresh, so every return to this tab redraws the header and
		// counts from the currently stored user data.
		init();
		changeNotReadCount();
	}

	@Override
	public void init() {
		UserData userData = StoreViewDatas.getUserData(this);
		// Stored data with activate false counts as logged out; the logout test shows such data
		// keeping the LoginName while activate is false.
		boolean login = userData != null && userData.activate;
		imgLoginStatus.setImageResource(login ? R.drawable.ic_has_login : R.drawable.ic_not_login);
		no_login_layout.setVisibility(login ? View.GONE : View.VISIBLE);
		login_ly_right.setVisibility(login ? View.VISIBLE : View.GONE);
		// The counts are blanked before any fetch, so a logged-out header or a failed fetch never
		// shows numbers left over from an earlier visit.
		tv_favorite_count.setText("");
		tv_shop_cart_count.setText("");
		if (login) {
			// The name is NickName when Utils.isCheck accepts it, and LoginName otherwise.
			tv_name.setText(Utils.isCheck(userData.NickName) ? userData.NickName : userData.LoginName);
			loadFavoriteCount();
		}
	}

	private void loadFavoriteCount() {
		if (!running) {
			running = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// This runs on the worker thread; the reply is kept in the field and the
						// UI work happens in handleOtherMessage. If the call throws, no message is
						// sent and the counts stay blank.
						favoriteCount = dataReq.getFavoriteCount();
						onNext(MUICode.FLAG_UI_SUC_HASDATA);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						running = false;
					}
				}
			}).start();
		}
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case MUICode.FLAG_UI_SUC_HASDATA:
			// The reply's ErrorCode is compared with the same constant as the message code.
			// Example: ProductCount 3 and ShopCount 2 show 5 as the favourite count, and
			// ShopCartCount is shown apart.
			if (favoriteCount != null && favoriteCount.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA && favoriteCount.Data != null) {
				tv_favorite_count.setText(String.valueOf(favoriteCount.Data.ProductCount + favoriteCount.Data.ShopCount));
				tv_shop_cart_count.setText(String.valueOf(favoriteCount.Data.ShopCartCount));
			} else if (favoriteCount != null && favoriteCount.ErrorCode == MUICode.DATA_NO_LOGIN) {
				// The session is gone: show the logged-out header.
				ToastUtil.showToast(this, favoriteCount.ErrorMessage);
				// init reads the stored user data again after updateUserState, so the header
				// follows whatever state that call leaves.
				updateUserState();
				init();
			}
			break;
		}
	}

	/** 立即登录: back from login stays on this tab. */
	public void login(View v) {
		toLogin();
	}

	/**
	 * Every entry here needs a login; without one the login screen opens instead.
	 */
	public void onClick(View v) {
		if (!detectionLoginState()) {
			return;
		}
		switch (v.getId()) {
		case R.id.rl_favorite:
			openActivity(MyFavoriteActivity.class);
			break;
		case R.id.rl_shop_cart:
			openActivity(MyShopCartActivity.class);
			break;
		case R.id.receiver_address_layout:
			openActivity(AddressManageActivity.class);
			break;
		case R.id.modify_password_layout:
			openActivity(ModifyPasswordActivity.class);
			break;
		case R.id.forgot_password:
			UserData userData = StoreViewDatas.getUserData(this);
			Bundle pBundle = new Bundle();
			// The stored phone number goes to PayPasswordSetting as "mobile".
			pBundle.putString("mobile", userData.PhoneNumber);
			// flag 1: the account still has to set its pay password.
			pBundle.putInt("flag", userData.IsNeedSetPayPassword ? 1 : 0);
			// Opened for a result so that onActivityResult sees PayPasswordSetting's answer under
			// PAY_PASSWORD_REQ.
			openForResultActivity(PayPasswordSetting.class, pBundle, PAY_PASSWORD_REQ);
			break;
		case R.id.store_layout:
			openActivity(StoreManageActivity.class);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a set password clears the flag; after a cancel, the next tap still sends flag 1.
		if (requestCode == PAY_PASSWORD_REQ && (resultCode == PAY_PASSWORD_FLAG_SET || resultCode == PAY_PASSWORD_SET)) {
			UserData userData = StoreViewDatas.getUserData(this);
			userData.IsNeedSetPayPassword = false;
			// The change is saved, so later reads through StoreViewDatas also see false; the
			// pay-password test checks the stored value.
			StoreViewDatas.saveUserData(this, userData);
		}
		// super runs for every result, so BaseActivity still gets any result it handles itself.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 未读消息数 */
	public void changeNotReadCount() {
		showNotReadCount(txtMsgCount);
	}
}
