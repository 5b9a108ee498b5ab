package com.ralvavo.mmt.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.XMTabActivity;
import com.ralvavo.mmt.adapter.ViewPagerAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.pojo.OrderSummary;
import com.ralvavo.mmt.pojo.Summary;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 订单: buyer and seller pages with the order count of each state (GetOrderSummary). A row opens
 * OrderListActivity for that state; XMTabActivity.common_order_index picks the page.
 */
public class OrderActivity extends BaseActivity implements InitMethod {

	private static final int ORDER_LIST_REQ = 1;
	/** OrderListActivity's result when a detail screen changed an order */
	private static final int ORDER_RES = 2;

	@ViewInject(id = R.id.order_view_pager)
	private ViewPager order_view_pager;
	@ViewInject(id = R.id.order_purchaser_label, click = "onTabClick")
	private TextView order_purchaser_label;
	@ViewInject(id = R.id.order_seller_label, click = "onTabClick")
	private TextView order_seller_label;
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

	private View buyerView;
	private View sellerView;
	private OrderSummary orderSummary;
	private boolean running = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_activity);
		keyBack = true;
		findByViewId();
	}

	private void findByViewId() {
		buyerView = getLayoutInflater().inflate(R.layout.buyer_order_page_activity, null, false);
		sellerView = getLayoutInflater().inflate(R.layout.seller_order_page_activity, null, false);
		int[] rows = { R.id.layout_order_buy_dfk, R.id.layout_order_buy_dmjfh, R.id.layout_order_buy_dqrsh,
				R.id.layout_order_buy_dpj, R.id.layout_order_buy_ycj, R.id.layout_order_buy_ygb };
		for (int id : rows) {
			buyerView.findViewById(id).setOnClickListener(orderClick);
		}
		rows = new int[] { R.id.layout_order_sell_dfk, R.id.layout_order_sell_dmjfh, R.id.layout_order_sell_dqrsh,
				R.id.layout_order_sell_dpj, R.id.layout_order_sell_tkz, R.id.layout_order_sell_ycj, R.id.layout_order_sell_ygb };
		for (int id : rows) {
			sellerView.findViewById(id).setOnClickListener(orderClick);
		}
		List<View> views = new ArrayList<View>();
		views.add(buyerView);
		views.add(sellerView);
		order_view_pager.setAdapter(new ViewPagerAdapter(views));
		order_view_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				XMTabActivity.common_order_index = position == 0 ? XMTabActivity.BUYER_TAB_INDEX : XMTabActivity.SELLER_TAB_INDEX;
				setLabels(position);
			}
		});
	}

	/**
	 * Shows the page XMTabActivity.common_order_index names (买家 5, 卖家 6) and, when logged in,
	 * loads the counts.
	 */
	@Override
	public void init() {
		selectPage();
		if (detectionUserState()) {
			loadSummary();
		}
	}

	private void selectPage() {
		int page = XMTabActivity.common_order_index == XMTabActivity.BUYER_TAB_INDEX ? 0 : 1;
		order_view_pager.setCurrentItem(page);
		setLabels(page);
	}

	private void setLabels(int page) {
		order_purchaser_label.setBackgroundColor(getResources().getColor(page == 0 ? R.color.order_head_bg : R.color.message_status_unread_tag));
		order_purchaser_label.setTextColor(getResources().getColor(page == 0 ? R.color.white : R.color.black));
		order_seller_label.setBackgroundColor(getResources().getColor(page == 1 ? R.color.order_head_bg : R.color.message_status_unread_tag));
		order_seller_label.setTextColor(getResources().getColor(page == 1 ? R.color.white : R.color.black));
	}

	public void onTabClick(View v) {
		order_view_pager.setCurrentItem(v.getId() == R.id.order_purchaser_label ? 0 : 1);
	}

	private void loadSummary() {
		setLoadLoadingView(mmt_data_loading, order_view_pager);
		if (!running) {
			running = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						orderSummary = dataReq.getOrderSummary();
						onNext(MUICode.FLAG_UI_SUC_HASDATA);
					} catch (Exception e) {
						e.printStackTrace();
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
			if (orderSummary != null && orderSummary.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA && orderSummary.Data != null) {
				setLoadResultView(mmt_data_loading, order_view_pager);
				// Without a shop the seller page stays empty, so the buyer page is shown.
				if (!orderSummary.Data.IsOpenShop && order_view_pager.getCurrentItem() == 1) {
					order_view_pager.setCurrentItem(0);
				}
				setBuyerCounts(orderSummary.Data.BuyerOrderSummary);
				setSellerCounts(orderSummary.Data.SellerOrderSummary);
			} else if (orderSummary != null && orderSummary.ErrorCode == MUICode.DATA_NO_LOGIN) {
				ToastUtil.showToast(this, orderSummary.ErrorMessage);
				redirectUserStateForResult(NO_LOGIN);
			} else if (orderSummary != null) {
				ToastUtil.showToast(this, orderSummary.ErrorMessage);
				setLoadErrorView(mmt_data_loading, mmt_data_server_error, order_view_pager);
			} else {
				setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			}
			break;
		}
	}

	private void setBuyerCounts(Summary summary) {
		if (summary == null) {
			return;
		}
		setCount(buyerView, R.id.tv_order_buy_dfk_count, summary.WaitPayCount);
		setCount(buyerView, R.id.tv_order_buy_dmjfh_count, summary.WaitDeliveryOrderCount);
		setCount(buyerView, R.id.tv_order_buy_dqrsh_count, summary.WaitConfirmationGoodsOrderCount);
		setCount(buyerView, R.id.tv_order_buy_dpj_count, summary.WaitEvaluationOrderCount);
		setCount(buyerView, R.id.tv_order_buy_ycj_count, summary.SuccessOrderCount);
		setCount(buyerView, R.id.tv_order_buy_gb_count, summary.CloseOrderCount);
	}

	private void setSellerCounts(Summary summary) {
		if (summary == null) {
			return;
		}
		setCount(sellerView, R.id.tv_order_sell_dfk_count, summary.WaitPayCount);
		setCount(sellerView, R.id.tv_order_sell_dmjfh_count, summary.WaitDeliveryOrderCount);
		setCount(sellerView, R.id.tv_order_sell_dqrsh_count, summary.WaitConfirmationGoodsOrderCount);
		setCount(sellerView, R.id.tv_order_sell_dpj_count, summary.WaitEvaluationOrderCount);
		setCount(sellerView, R.id.tv_order_sell_tkz_count, summary.RefundOrderCount);
		setCount(sellerView, R.id.tv_order_sell_ycj_count, summary.SuccessOrderCount);
		setCount(sellerView, R.id.tv_order_sell_ygb_count, summary.CloseOrderCount);
	}

	private void setCount(View page, int id, int count) {
		((TextView) page.findViewById(id)).setText(String.valueOf(count));
	}

	/** 订单状态行 → 订单列表 */
	private View.OnClickListener orderClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int buyer = EnumInterface.Merchant.BUYER.getData();
			int seller = EnumInterface.Merchant.SELLER.getData();
			switch (v.getId()) {
			case R.id.layout_order_buy_dfk:
				openOrderList(v, buyer, EnumInterface.OrderType.WAIT_PAY, R.id.tv_order_buy_dfk_desc);
				break;
			case R.id.layout_order_buy_dmjfh:
				openOrderList(v, buyer, EnumInterface.OrderType.WAIT_SELL_SHIPMENTS, R.id.tv_order_buy_dmjfh_desc);
				break;
			case R.id.layout_order_buy_dqrsh:
				openOrderList(v, buyer, EnumInterface.OrderType.WAIT_CONFIRM_RECEIVE, R.id.tv_order_buy_dqrsh_desc);
				break;
			case R.id.layout_order_buy_dpj:
				openOrderList(v, buyer, EnumInterface.OrderType.WAIT_BUY_COMMENT, R.id.tv_order_buy_dpj_desc);
				break;
			case R.id.layout_order_buy_ycj:
				openOrderList(v, buyer, EnumInterface.OrderType.CLINCH_DEAL, R.id.tv_order_buy_ycj_desc);
				break;
			case R.id.layout_order_buy_ygb:
				openOrderList(v, buyer, EnumInterface.OrderType.CLOSE, R.id.tv_order_buy_gb_desc);
				break;
			case R.id.layout_order_sell_dfk:
				openOrderList(v, seller, EnumInterface.OrderType.WAIT_PAY, R.id.tv_order_sell_dfk_desc);
				break;
			case R.id.layout_order_sell_dmjfh:
				openOrderList(v, seller, EnumInterface.OrderType.WAIT_SELL_SHIPMENTS, R.id.tv_order_sell_dmjfh_desc);
				break;
			case R.id.layout_order_sell_dqrsh:
				openOrderList(v, seller, EnumInterface.OrderType.WAIT_CONFIRM_RECEIVE, R.id.tv_order_sell_dqrsh_desc);
				break;
			case R.id.layout_order_sell_dpj:
				openOrderList(v, seller, EnumInterface.OrderType.WAIT_SELL_COMMENT, R.id.tv_order_sell_dpj_desc);
				break;
			case R.id.layout_order_sell_tkz:
				openOrderList(v, seller, EnumInterface.OrderType.REFUND, R.id.tv_order_sell_tkz_desc);
				break;
			case R.id.layout_order_sell_ycj:
				openOrderList(v, seller, EnumInterface.OrderType.CLINCH_DEAL, R.id.tv_order_sell_ycj_desc);
				break;
			case R.id.layout_order_sell_ygb:
				openOrderList(v, seller, EnumInterface.OrderType.CLOSE, R.id.tv_order_sell_ygb_desc);
				break;
			}
		}
	};

	/**
	 * The list's title is the row's text followed by "订单".
	 */
	private void openOrderList(View row, int merchantType, EnumInterface.OrderType orderType, int descId) {
		Bundle pBundle = new Bundle();
		pBundle.putInt("merchantType", merchantType);
		pBundle.putInt("orderType", orderType.getData());
		pBundle.putString("orderTitle", ((TextView) row.findViewById(descId)).getText().toString());
		openForResultActivity(OrderListActivity.class, pBundle, ORDER_LIST_REQ);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ORDER_LIST_REQ) {
			// OrderListActivity.back sets common_order_index for the buyer side.
			selectPage();
			// Counts change when an order was cancelled in the list or changed in a detail.
			if (resultCode == ORDER_RES || (data != null && data.getBooleanExtra("hasDel", false))) {
				loadSummary();
			}
		} else if (requestCode == NO_LOGIN && resultCode == NO_LOGIN) {
			// Back from login without logging in has already switched to the home tab.
			if (getLoginState()) {
				loadSummary();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void retryLoadDataClick(View v) {
		setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, order_view_pager);
		loadSummary();
	}

	/**
	 * Called on every change to this tab.
	 */
	public void setExeInit(boolean exeInit) {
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
		changeNotReadCount();
	}
}
