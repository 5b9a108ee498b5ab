/*
 * Loads the seller's product counts for four states on a worker thread and shows them when the
 * result comes back through handleOtherMessage. Along the way it switches between the loading,
 * network error, server error and result views. init loads only when detectionUserState passes and
 * runs again from setExeInit. Results from the list, publish and login screens decide whether the
 * counts are fetched again, and each count row opens CommodityShowListActivity with its state
 * code.
 */
package com.ralvavo.mmt.commodity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.pojo.UserProductStaticsSC;
import com.ralvavo.mmt.store.StoreManageActivity;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 商品: the seller's product counts per state (GetUserProductStatics), each opening that list in
 * CommodityShowListActivity; publishing a product and managing the store.
 */
public class CommodityActivity extends BaseActivity implements InitMethod {

	private static final int PRODUCT_LIST_REQ = 1;
	private static final int PUBLISH_PRODUCT_REQ = 2;
	/** results of a list or a publish left without changes */
	private static final int PRODUCT_LIST_UNCHANGED = 1005;
	/**
	 * A publish result of PUBLISH_UNCHANGED, like PRODUCT_LIST_UNCHANGED for a list, skips the
	 * reload.
	 */
	private static final int PUBLISH_UNCHANGED = 1002;

	@ViewInject(id = R.id.manageLayout)
	private LinearLayout manageLayout;
	@ViewInject(id = R.id.layout_publish_product, click = "publishProduct")
	private LinearLayout layout_publish_product;
	@ViewInject(id = R.id.selling_commondity_layout, click = "showProducts")
	private LinearLayout selling_commondity_layout;
	@ViewInject(id = R.id.wait_commondity_layout, click = "showProducts")
	private LinearLayout wait_commondity_layout;
	@ViewInject(id = R.id.check_commondity_layout, click = "showProducts")
	private LinearLayout check_commondity_layout;
	@ViewInject(id = R.id.no_check_commondity_layout, click = "showProducts")
	private LinearLayout no_check_commondity_layout;
	@ViewInject(id = R.id.tv_selling_commondity_count)
	private TextView tv_selling_commondity_count;
	@ViewInject(id = R.id.tv_wait_commondity_count)
	private TextView tv_wait_commondity_count;
	@ViewInject(id = R.id.tv_check_commondity_count)
	private TextView tv_check_commondity_count;
	@ViewInject(id = R.id.tv_no_check_commondity_count)
	private TextView tv_no_check_commondity_count;
	@ViewInject(id = R.id.store_manage_layout, click = "storeManage")
	private LinearLayout store_manage_layout;
	@ViewInject(id = R.id.txtMsgCount)
	private TextView txtMsgCount;

	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;
	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;
	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;
	@ViewInject(id = R.id.mmt_error_retrybtn, click = "retryLoadDataClick")
	private Button mmt_error_retrybtn;

	/**
	 * Written by the worker thread and read in handleOtherMessage.
	 */
	private UserProductStaticsSC productStatics;
	/**
	 * True from the start of the thread until its finally block, even when the request throws.
	 */
	private boolean running = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commondity_page_activity);
		keyBack = true;
	}

	@Override
	public void init() {
		if (detectionUserState()) {
			loadStatics();
		}
	}

	private void loadStatics() {
		setLoadLoadingView(mmt_data_loading, manageLayout);
		// A call made while a load is running only shows the loading view, and the running load's
		// result then updates the screen.
		if (!running) {
			running = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// "" asks for the caller's own shop, as getManageShopInfo("") does.
						productStatics = dataReq.getUserProductStatics("");
						// onNext is given FLAG_UI_SUC_HASDATA, the case in which
						// handleOtherMessage reads productStatics; the server's own ErrorCode is
						// checked there.
						onNext(MUICode.FLAG_UI_SUC_HASDATA);
					} catch (Exception e) {
						e.printStackTrace();
						onError();
					} finally {
						// Reset even after a failure, so retryLoadDataClick can start a new load.
						running = false;
					}
				}
			}).start();
		}
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case 4:// 网络错误
			setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:
			// The counts show only when the server's ErrorCode equals FLAG_UI_SUC_HASDATA and Data
			// is present.
			if (productStatics != null && productStatics.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA && productStatics.Data != null) {
				setLoadResultView(mmt_data_loading, manageLayout);
				tv_selling_commondity_count.setText(String.valueOf(productStatics.Data.Selling));
				tv_wait_commondity_count.setText(String.valueOf(productStatics.Data.UnSell));
				tv_check_commondity_count.setText(String.valueOf(productStatics.Data.Auditing));
				tv_no_check_commondity_count.setText(String.valueOf(productStatics.Data.AuditFail));
			} else if (productStatics != null && productStatics.ErrorCode == MUICode.DATA_NO_LOGIN) {
				ToastUtil.showToast(this, productStatics.ErrorMessage);
				// The login screen is opened with request code NO_LOGIN, which onActivityResult
				// uses to reload after a login.
				redirectUserStateForResult(NO_LOGIN);
			} else if (productStatics != null) {
				ToastUtil.showToast(this, productStatics.ErrorMessage);
				setLoadErrorView(mmt_data_loading, mmt_data_server_error, manageLayout);
			} else {
				// A null result shows the network error view.
				setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			}
			break;
		}
	}

	/**
	 * 出售中 3, 待售 10, 审核中 11, 审核未通过 13: the list codes CommodityShowListActivity takes.
	 */
	public void showProducts(View v) {
		// An unknown view id leaves state 0 in the bundle.
		int productStats = 0;
		switch (v.getId()) {
		case R.id.selling_commondity_layout:
			productStats = 3;
			break;
		case R.id.wait_commondity_layout:
			productStats = 10;
			break;
		case R.id.check_commondity_layout:
			productStats = 11;
			break;
		case R.id.no_check_commondity_layout:
			productStats = 13;
			break;
		}
		Bundle pBundle = new Bundle();
		pBundle.putInt("productStats", productStats);
		// Opened for a result, so onActivityResult can reload the counts when the list changed
		// something.
		openForResultActivity(CommodityShowListActivity.class, pBundle, PRODUCT_LIST_REQ);
	}

	/** 发布新商品: needs a verified identity and an open shop. */
	public void publishProduct(View v) {
		// The publish screen opens only when both checks pass; otherwise nothing is opened here.
		if (getIDCardAuthState() && isOpenShop()) {
			openForResultActivity(PublishProductActivity.class, PUBLISH_PRODUCT_REQ);
		}
	}

	/** 店铺管理 */
	public void storeManage(View v) {
		openActivity(StoreManageActivity.class);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For example, closing the list with 1005 skips the request, while any other result code
		// reloads the counts.
		if ((requestCode == PRODUCT_LIST_REQ && resultCode != PRODUCT_LIST_UNCHANGED)
				|| (requestCode == PUBLISH_PRODUCT_REQ && resultCode != PUBLISH_UNCHANGED)) {
			loadStatics();
		} else if (requestCode == NO_LOGIN && resultCode == NO_LOGIN) {
			// Back from login without logging in has already switched to the home tab.
			if (getLoginState()) {
				// Reloads only if a login happened before returning.
				loadStatics();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void retryLoadDataClick(View v) {
		// The views go back to loading before the request starts again.
		setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, manageLayout);
		loadStatics();
	}

	/**
	 * Called on every change to this tab.
	 */
	public void setExeInit(boolean exeInit) {
		// false leaves the screen as it is.
		if (exeInit) {
			init();
		}
	}

	/** 未读消息数 */
	public void changeNotReadCount() {
		showNotReadCount(txtMsgCount);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The unread count is refreshed on every resume, for example after returning from
		// StoreManageActivity.
		changeNotReadCount();
	}
}
