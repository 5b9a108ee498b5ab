/*
 * Store management screen whose layout depends on the cached user data. When both identity and
 * bank card checks have succeeded and a shop is open, it shows the shop panel and loads the shop
 * details. A verified user without a shop sees the open-shop section, and anyone else sees a
 * message asking them to get verified. Loading calls getManageShopInfo on a background thread,
 * with the running flag allowing one request at a time, and passes FLAG_UI_SUC_HASDATA through
 * onNext to handleOtherMessage, which fills the views via refreshView. Coming back from the edit
 * screen with result code EDIT_SHOP reloads the data. The back key and the back button both report
 * result code 1003 through setResultToActivity.
 */
package com.ralvavo.mmt.store;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.XMTabActivity;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.view.BounceScrollView;
import com.ralvavo.mmt.pojo.Area;
import com.ralvavo.mmt.pojo.ShowShopInfo;
import com.ralvavo.mmt.pojo.UserData;

import net.tsz.afinal.annotation.view.ViewInject;

public class StoreManageActivity extends BaseActivity implements InitMethod {

	@ViewInject(id = R.id.bounce_scroll_view)
	private BounceScrollView bounce_scroll_view;

	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;

	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;

	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;

	@ViewInject(id = R.id.title_tv, textId = R.string.store_manage_title)
	private TextView title_tv;

	@ViewInject(click = "retryLoadDataClick", id = R.id.mmt_error_retrybtn)
	private Button mmt_error_retrybtn;

	@ViewInject(id = R.id.layout_store_header_mn, rgb = "243,243,243")
	private LinearLayout layout_store_header_mn;

	@ViewInject(click = "onClick", id = R.id.layout_store_edit)
	private LinearLayout layout_store_edit; // 我的店铺

	@ViewInject(click = "onClick", id = R.id.layout_commodity_manage)
	private LinearLayout layout_commodity_manage; // 宝贝管理

	@ViewInject(click = "onClick", id = R.id.layout_store_visitor)
	private LinearLayout layout_store_visitor; // 来访者

	@ViewInject(id = R.id.tv_result)
	private TextView tv_result; // 显示是否认证和开通商铺

	// 编辑店铺的请求码
	private static final int EDIT_SHOP = 1;

	@ViewInject(id = R.id.storeLayout)
	private View storeLayout; // 店铺布局

	@ViewInject(id = R.id.tv_store_name)
	private TextView tv_store_name; // 店铺名称

	@ViewInject(id = R.id.tv_contact_name)
	private TextView tv_contact_name; // 联系人

	@ViewInject(id = R.id.tv_phone)
	private TextView tv_phone; // 联系电话

	@ViewInject(id = R.id.tv_address)
	private TextView tv_address; // 地址

	@ViewInject(id = R.id.tv_intro)
	private TextView tv_intro; // 店铺简介

	@ViewInject(id = R.id.layout3)
	private View layout3;

	@ViewInject(id = R.id.layout4)
	private View layout4;

	@ViewInject(id = R.id.layout1)
	private View layout1;

	/**
	 * Set before the loader thread starts and cleared in its finally block. An init call made
	 * while a load is running only shows the loading view again and starts no second request.
	 */
	private boolean running = false;
	/**
	 * Area id of the shop address. refreshView resolves it to the region, then to the town through
	 * region.ParentID, then to the province through town.ParentID.
	 */
	private int pcaid;
	private Area province;
	private Area town;
	private Area region;
	private UserData userData;

	private ShowShopInfo shopInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_manage_activity);
		initData();
	}

	private void initData() {

		userData = StoreViewDatas.getUserData(this);

		// Both auth states are compared with the data values of the matching enum constants, and a
		// null userData falls to the not-verified branch.
		if (userData != null && userData.IDCardAuthState == EnumInterface.IDCardAuthState.AU_THENTICATION_SUCCESS.getData()
				&& userData.BankCardAuthState == EnumInterface.BankAuthState.AUTH_SUCCESS.getData()) {// 已经认证

			if (userData.IsOpenShop) {// 有开通铺
				layout4.setVisibility(View.GONE);
				tv_result.setVisibility(View.GONE);
				layout3.setVisibility(View.VISIBLE);
				storeLayout.setVisibility(View.VISIBLE);
				// The shop is loaded only in this branch, so on the other screens shopInfo stays
				// null.
				this.init();
			} else {// 无开通铺
				layout4.setVisibility(View.VISIBLE);
				tv_result.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
				storeLayout.setVisibility(View.GONE);
			}

		} else {

			layout3.setVisibility(View.GONE);
			layout4.setVisibility(View.GONE);
			tv_result.setVisibility(View.VISIBLE);
			tv_result.setText(Html.fromHtml("你还没有认证通过<br>请前往<font color='#fe700a'>(www.store.example)</font>认证"));
			storeLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void init() {
		// The loading view is shown before the running check, so it also appears on calls that
		// start no request.
		setLoadLoadingView(mmt_data_loading, bounce_scroll_view);
		if (!running) {
			running = true;
			new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						// Runs on the worker thread. The result is stored in the field, which
						// handleOtherMessage reads later when it handles the message.
						shopInfo = dataReq.getManageShopInfo("");
						onNext(MUICode.FLAG_UI_SUC_HASDATA);
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, including a failure to parse the reply, goes to onError
						// instead of onNext.
						onError();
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
		case 4:// 网络错误
			setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:

			// The response's own ErrorCode is compared with the same constant that is used as the
			// message code. On any other value the result view is not switched in, and the
			// server's message is shown as a toast.
			if (shopInfo.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
				setLoadResultView(mmt_data_loading, bounce_scroll_view);
				refreshView();
			} else {
				ToastUtil.showToast(this, shopInfo.ErrorMessage);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * 刷新店铺信息界面
	 */
	private void refreshView() {

		if (shopInfo != null) {
			// 填充界面
			tv_store_name.setText(shopInfo.Data.ShopName == null ? "" : shopInfo.Data.ShopName);
			tv_contact_name.setText(shopInfo.Data.LinkMan == null ? "" : shopInfo.Data.LinkMan);
			tv_phone.setText(shopInfo.Data.LinkTell == null ? "" : shopInfo.Data.LinkTell);
			tv_intro.setText(shopInfo.Data.Introduce == null ? "" : shopInfo.Data.Introduce);

			// The area lookup only runs as far as each step succeeds: with no matching region,
			// town and province are not looked up in this call.
			pcaid = shopInfo.Data.AddressID;

			region = operater.findRegion(pcaid);

			if (region != null) {
				town = operater.findTown(region.ParentID);

				if (town != null) {
					province = operater.findProvince(town.ParentID);
				}
			}

			StringBuilder sBuilder = new StringBuilder();

			// The area names are added only when a province is known. The street address from
			// Data.Address always follows, so with no area match only the street address is shown.
			if (province != null) {
				sBuilder.append(province.PCAName).append(town.PCAName).append(region.PCAName);
			}

			sBuilder.append(shopInfo.Data.Address == null ? "" : shopInfo.Data.Address);
			tv_address.setText(sBuilder.toString());
		}
	}

	public void retryLoadDataClick(View v) {
		// Retry resets the loading, error and content views, then runs the same load as init.
		setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, bounce_scroll_view);
		this.init();
	}

	public void onClick(View v) {

		Bundle pBundle = new Bundle();
		switch (v.getId()) {
		case R.id.btnOpenShop: // 开通店铺
			openActivity(EditStoreActivity.class);
			break;
		case R.id.layout_store_edit: // 我的店铺
			// The current shop data is passed so the edit screen opens prefilled, and its result
			// comes back under request code EDIT_SHOP.
			pBundle.putSerializable("shopInfo", shopInfo.Data);
			openForResultActivity(EditStoreActivity.class, pBundle, EDIT_SHOP);
			break;
		case R.id.layout_store_visitor: // 来访者
			pBundle.putSerializable("perid_g", shopInfo.Data.PerID_G);
			openActivity(MyStoreActivity.class, pBundle);
			break;
		case R.id.layout_commodity_manage: // 宝贝管理
			// Switches the shared tab host to tab index 3 and closes this screen.
			XMTabActivity.mTabHost.setCurrentTab(3);
			StoreManageActivity.this.finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A result with no intent is ignored, even when the request and result codes match.
		if (data != null) {
			switch (requestCode) {
			case EDIT_SHOP:// 编辑店铺信息
				// The result code is also compared with EDIT_SHOP, so the edit screen must return
				// 1 for the shop data to reload.
				if (resultCode == EDIT_SHOP) {
					// 重新刷新界面
					init();
				}
				break;

			default:
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void back(View v) {
		setResultToActivity(1003);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event calls back. Returning true consumes every key event,
		// including repeats and other keys, so the default key handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back(null);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// References are cleared before recycleGC and the superclass teardown.
		shopInfo = null;
		userData = null;
		province = null;
		town = null;
		region = null;
		recycleGC();
		super.onDestroy();
	}
}
