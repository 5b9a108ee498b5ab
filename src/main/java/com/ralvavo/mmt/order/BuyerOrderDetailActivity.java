/*
 * Shows a buyer's order detail: it reads "orderGuid" from the launching intent, fetches the order
 * on a background thread, and when the result message reaches handleOtherMessage, refreshView
 * fills the views by order state and pay way. The footer button acts by order state: it pays,
 * sends a seller reminder, opens the confirm-receipt screen or opens the comment screen. The last
 * two return through onActivityResult. Background threads write shared fields (orderDetail,
 * commonEntity, imuidCs, surplus) and report to the UI thread through onNext or onError messages.
 * A countdown thread, gated by flag and surplusStart which onResume and onPause toggle, posts a
 * tick each second while an order waits for receipt confirmation.
 */
package com.ralvavo.mmt.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.OrderDetailAdapter;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.im.ImChattingActivity;
import com.ralvavo.mmt.pojo.CommonEntity;
import com.ralvavo.mmt.pojo.ImContractsEntity;
import com.ralvavo.mmt.pojo.ImGetIMuidCS;
import com.ralvavo.mmt.pojo.OrderDetail;
import com.ralvavo.mmt.pojo.OrderDetailItem;

import java.io.Serializable;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

public class BuyerOrderDetailActivity extends BaseActivity implements InitMethod {
	/**
	 * Request code for both the confirm-receiver and comment screens; onActivityResult matches it
	 * together with either result code below.
	 */
	private static final int BUYER_ORDER_DETAIL_REQ = 0X01F8;

	/**
	 * @see BuyerConfirmReceiverActivity
	 */
	private static final int BUYER_CONFIRM_RECEIVER_RES = 0X1F9;

	/**
	 * @see BuyerCommentActivity
	 */
	private static final int BUYER_COMMENT_RES = 0X01FA;

	/**
	 * Footer action button; refreshView sets its text and visibility from the order state, and
	 * commonButton picks the action by the same state.
	 */
	@ViewInject(id = R.id.bt_common_button, click = "commonButton")
	private Button bt_common_button;

	/** 标题名 */
	@ViewInject(id = R.id.title_tv, textId = R.string.order_detail)
	private TextView title_tv;

	/** 订单状态 */
	@ViewInject(id = R.id.mmt_order_status, rgb = "254,112,10")
	private TextView mmt_order_status;

	/** 店铺名称 */
	@ViewInject(id = R.id.mmt_order_detail_store)
	private TextView mmt_order_detail_store;

	/** 订单价格 */
	@ViewInject(id = R.id.mmt_goods_price, rgb = "254,112,10")
	private TextView mmt_goods_price;

	/** 运费 */
	@ViewInject(id = R.id.mmt_car_price, rgb = "254,112,10")
	private TextView mmt_car_price;

	/** 总金额 */
	@ViewInject(id = R.id.tv_need_pay, rgb = "254,112,10")
	private TextView tv_need_pay;

	/**
	 * Hidden until refreshView finds the order waiting for shipment or waiting for receipt
	 * confirmation.
	 */
	@ViewInject(id = R.id.apply_refund, visibility = View.GONE)
	private TextView apply_refund;

	/**
	 * Hidden until refreshView finds a shipped state: waiting confirmation, deal done or waiting
	 * comment.
	 */
	@ViewInject(id = R.id.seller_already_shipments, visibility = View.GONE)
	private TextView seller_already_shipments;

	/** 付款方式 */
	@ViewInject(id = R.id.tv_order_payway)
	private TextView tv_order_payway;

	/** 支付宝付款金额 */
	@ViewInject(id = R.id.tv_order_alipay_value)
	private TextView tv_order_alipay_value;

	/** 余额支付金额 */
	@ViewInject(id = R.id.tv_red_packet_pay)
	private TextView tv_red_packet_pay;

	/** 订单编号 */
	@ViewInject(id = R.id.tv_order_code)
	private TextView tv_order_code;

	/** 下单时间 */
	@ViewInject(id = R.id.tv_order_time)
	private TextView tv_order_time;

	/** 收货人姓名 */
	@ViewInject(id = R.id.tv_receiver_person)
	private TextView tv_receiver_person;

	/** 收货人手机号 */
	@ViewInject(id = R.id.tv_phone)
	private TextView tv_phone;

	/** 收货人地址 */
	@ViewInject(id = R.id.tv_receiver_address)
	private TextView tv_receiver_address;

	/** 订单备注 */
	@ViewInject(id = R.id.tv_message)
	private TextView tv_message;

	/** 物流公司名称 */
	@ViewInject(id = R.id.tv_logistics_company_name)
	private TextView tv_logistics_company_name;

	/** 发货单号 */
	@ViewInject(id = R.id.tv_invoice_number)
	private TextView tv_invoice_number;

	/** 物流电话 */
	@ViewInject(id = R.id.tv_logistics_tel)
	private TextView tv_logistics_tel;

	/** 物流备注 */
	@ViewInject(id = R.id.tv_logistics_remark)
	private TextView tv_logistics_remark;

	/** 商品列表 */
	@ViewInject(id = R.id.lv_order_list, itemClick = "productItemClick")
	private ListView lv;

	/** 支付宝付款金额布局 */
	@ViewInject(id = R.id.layoutPayWay, visibility = View.GONE)
	private LinearLayout layoutPayWay;

	/** 成功页面的布局 */
	@ViewInject(id = R.id.layout2)
	private RelativeLayout layout2;

	/**
	 * Hidden, together with layout4, when the order is CLOSE; layout5 is shown in their place.
	 */
	@ViewInject(id = R.id.layout3)
	private LinearLayout layout3;

	@ViewInject(id = R.id.layout4)
	private LinearLayout layout4;

	/** 已经关闭时的布局 */
	@ViewInject(id = R.id.layout5)
	private LinearLayout layout5;

	/** 物流布局 */
	@ViewInject(id = R.id.layout6)
	private LinearLayout layout6;

	/** 剩余时间 */
	@ViewInject(id = R.id.tv_surplus_time, visibility = View.GONE)
	private TextView tv_surplus_time;

	/** 数据加载中 */
	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;

	/** 没有获取到数据 */
	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;

	/** 服务器错误信息 */
	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;

	/** 错误页面重试按钮 */
	@ViewInject(id = R.id.mmt_error_retrybtn, click = "retryLoadDataClick")
	private Button mmt_error_retrybtn;

	/**
	 * Shows either the seller's phone or the third-party number and extension, chosen by the
	 * DPARTNAR bit of MFlagID.
	 */
	@ViewInject(id = R.id.tv_mobile)
	private TextView tv_mobile;

	/**
	 * Set by the countdown thread on its first loop pass; onResume starts a new countdown thread
	 * only once this is true.
	 */
	private boolean controlThread;

	/**
	 * Loop condition of the countdown thread; clearing it in onPause or onDestroy ends the loop at
	 * its next check.
	 */
	private boolean flag;

	/**
	 * The countdown formats and decrements only while this is true; the loop ending sets it false.
	 */
	private boolean surplusStart;

	/**
	 * Lets loadData start at most one detail request at a time; the request thread clears it in
	 * its finally block.
	 */
	private boolean runningBuyerOrderDetail = false;
	
	private OrderDetail orderDetail;

	private OrderDetailAdapter adapter;

	/**
	 * Item list of the loaded order, set only when the server returns the success code.
	 */
	private List<OrderDetailItem> orderDetails;

	/**
	 * Countdown value taken from RemainingReceivingTime, decremented once per completed one-second
	 * sleep.
	 */
	private long surplus;

	/**
	 * Written by the countdown thread and read by the handler when it builds the tick text.
	 */
	private String surplustime;

	private StringBuilder showTime;

	private CommonEntity commonEntity;

	private ImGetIMuidCS imuidCs;

	private ImContractsEntity contactItem;

	/**
	 * Result code handed to setResultToActivity after confirm, comment or remind;
	 * handleOtherMessage also treats a message with this value as a load failure.
	 */
	private static final int ORDER_LIST_RES = 0X04;

	/**
	 * Tags sent as msg.obj so handleOtherMessage can tell which background request finished.
	 */
	private static final String DETAIL = "detail";

	private static final String RECEIVER = "receiver";

	private static final String REMIND = "remind";

	private static final String IM = "im";

	private String orderGuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buyer_order_detail_activity);
		init();
	}

	@Override
	public void init() {
		// Without a valid "orderGuid" extra no request is made and the screen keeps its initial
		// views.
		if (Utils.isCheck(getIntent().getStringExtra("orderGuid"))) {
			orderGuid = getIntent().getStringExtra("orderGuid");
			loadData();
		}
	}

	private void loadData() {
		// The loading view is shown even when a request is already running and no new one starts.
		setLoadLoadingView(mmt_data_loading, layout2);
		if (!runningBuyerOrderDetail) {
			runningBuyerOrderDetail = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						orderDetail = dataReq.getBuyerOrderDetail(orderGuid);
						// Items are copied only on success; other codes still post DETAIL so the
						// handler can show the server message or redirect to login.
						if (orderDetail.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
							orderDetails = orderDetail.Data.OrderDetailItemList;
						}
						if (null != orderDetail) {
							onNext(MUICode.FLAG_UI_SUC_HASDATA, DETAIL);
						}
					} catch (Exception e) {
						onError();
						e.printStackTrace();
					} finally {
						// Clearing the guard on every exit lets retryLoadDataClick or a return
						// from login start a fresh request.
						runningBuyerOrderDetail = false;
					}
				}
			}).start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// startActivityForResult --> finish
		if (requestCode == BUYER_ORDER_DETAIL_REQ && (resultCode == BUYER_CONFIRM_RECEIVER_RES || resultCode == BUYER_COMMENT_RES)) {
			// A result from the confirm or comment screen is passed on as ORDER_LIST_RES with that
			// screen's extras; any other result for this request code is ignored.
			setResultToActivity(ORDER_LIST_RES, data == null ? null : data.getExtras());
		} else if (requestCode == 107 && resultCode == 107) {
			// Request and result 107 come back from the login redirect made with
			// redirectUserStateForResult(107); if the user is still logged out the screen closes.
			if (!getLoginState()) {
				finish();
				return;
			}
			// When forwardOrderActivity returns false the detail is fetched again with the new
			// login.
			if (!forwardOrderActivity()) {
				loadData();
			}
		} else if (requestCode != BUYER_ORDER_DETAIL_REQ) {
			// Results for any other request code set result -1.
			setResultToActivity(-1);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case ORDER_LIST_RES:
			setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			break;
		case MUICode.SHOW_STATE_TIMER_OK:
			// A new builder is made per tick, so the text always holds the latest surplustime
			// between the two fixed strings.
			showTime = new StringBuilder();
			showTime.append(getString(R.string.you_have));
			showTime.append(surplustime);
			showTime.append(getString(R.string.detail_confirm_receiver));
			tv_surplus_time.setText(showTime);
			break;
		case MUICode.SHOW_STATE_TIMER_FAL:
			ToastUtil.showToast(this, getString(R.string.current_activity));
			break;
		// MUICode.FLAG_UI_SUC_HASDATA is both the message code for finished requests and the server success
		// ErrorCode. msg.obj names which request finished: DETAIL, REMIND or IM.
		case MUICode.FLAG_UI_SUC_HASDATA:
			// Only a non-empty tag string is handled; a success message without a tag falls
			// through to the dialog dismissal.
			if (msg.obj != null && !"".equals(msg.obj) && Utils.isCheck(msg.obj.toString())) {
				if (msg.obj.toString().equals(DETAIL)) {
					// A missing orderDetail falls through to the last branch, which toasts only if
					// detectionUserState returns true.
					if (orderDetail != null && orderDetail.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						setLoadResultView(mmt_data_loading, layout2);
						refreshView();
					} else if (orderDetail != null && orderDetail.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, orderDetail.ErrorMessage);
						// Not logged in: the login result arrives in onActivityResult with code
						// 107, which reloads the order.
						redirectUserStateForResult(107);
					} else if (orderDetail != null) {
						// Any other server error code shows its message and closes the screen,
						// because there is nothing to display.
						ToastUtil.showToast(this, orderDetail.ErrorMessage);
						finish();
					} else {
						if (detectionUserState()) {
							ToastUtil.showToast(this, R.string.request_error);
						}
					}
				} else if (msg.obj.toString().equals(REMIND)) {
					if (commonEntity != null && commonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						ToastUtil.showToast(this, "提醒成功");
						// The reminder succeeded, so the caller receives ORDER_LIST_RES; this
						// screen stays open.
						setResultToActivity(ORDER_LIST_RES);
					} else if (commonEntity != null && commonEntity.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, commonEntity.ErrorMessage);
						redirectUserStateForResult(107);
					} else {
						if (detectionUserState()) {
							if (commonEntity != null && !TextUtils.isEmpty(commonEntity.ErrorMessage)) {
								ToastUtil.showToast(this, commonEntity.ErrorMessage);
							} else {
								ToastUtil.showToast(this, R.string.request_error);
							}
						}
					}
				} else if (msg.obj.toString().equals(IM)) {
					if (imuidCs != null && imuidCs.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						// The built contact is kept in contactItem, so imContacting reuses it on
						// later clicks without another request.
						contactItem = new ImContractsEntity();
						contactItem.IMUID = imuidCs.Data.IMUID;
						contactItem.DispalayName = orderDetail.Data.SellerName;
						contactItem.ShopName = orderDetail.Data.ShopName;
						goIMContact(contactItem);
					} else if (imuidCs != null && imuidCs.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, imuidCs.ErrorMessage);
						redirectUserStateForResult(107);
					} else if (imuidCs != null) {
						ToastUtil.showToast(this, imuidCs.ErrorMessage);
					} else {
						if (detectionUserState()) {
							ToastUtil.showToast(this, R.string.request_error);
						}
					}
					optDailogDismiss();
				}
			}
			break;
		}
		// Runs for every message, so the loading dialog opened by the remind or IM request is
		// closed whatever the outcome.
		optDailogDismiss();
	}

	/**
	 * Runs only after a success response for DETAIL, so orderDetail.Data and orderDetails are set.
	 * Later blocks may overwrite the status text, so their order matters.
	 */
	private void refreshView() {
		// 订单状态
		if (Utils.isCheck(StoreViewDatas.getStatusData(orderDetail.Data.OrderState))) {
			mmt_order_status.setText(StoreViewDatas.getStatusData(orderDetail.Data.OrderState));
		}
		// 付款方式
		if (orderDetail.Data.PayWay == EnumInterface.PayWay.UnionPay.getData()) {
			tv_order_payway.setText(R.string.product_pay_cash);
		} else if (orderDetail.Data.PayWay == EnumInterface.PayWay.Alipay.getData()) {
			tv_order_payway.setText(R.string.product_pay_alipay);
			// The amount paid by Alipay is the total plus the discount; for example a total of 90
			// and a discount of 10 gives 100. That differs from the total, so the extra line
			// appears unless the order still waits for payment.
			double price = orderDetail.Data.OrderTotlePrice + orderDetail.Data.DiscountPrice;
			if (orderDetail.Data.OrderTotlePrice != price && orderDetail.Data.OrderState != EnumInterface.OrderType.WAIT_PAY.getData()) {
				layoutPayWay.setVisibility(View.VISIBLE);
				tv_order_alipay_value.setText(getString(R.string.dollar) + Utils.getNumberFormat().format(price));
			}
		} else if (orderDetail.Data.PayWay == EnumInterface.PayWay.MoBaoPay.getData()) {
			tv_order_payway.setText(R.string.product_pay_mobao);
		} else if (orderDetail.Data.PayWay == EnumInterface.PayWay.CTSPay.getData()) {
			tv_order_payway.setText(R.string.product_pay_cts);
		}
		mmt_order_detail_store.setText("" + orderDetail.Data.ShopName);
		// The mask test passes only when every bit of the DPARTNAR value is set in MFlagID.
		if ((orderDetail.Data.MFlagID & EnumInterface.ShopType.DPARTNAR.getData()) == EnumInterface.ShopType.DPARTNAR.getData()) {
			// Missing number or extension becomes an empty string before formatting into
			// mobile_format, and the result is rendered as HTML.
			tv_mobile.setText(Html.fromHtml(String.format(getString(R.string.mobile_format), TextUtils.isEmpty(orderDetail.Data.ThirdpartnarPhoneNumber) ? "" : orderDetail.Data.ThirdpartnarPhoneNumber, TextUtils.isEmpty(orderDetail.Data.ThirdpartnarPhoneNumberExtensionNumber) ? "" : orderDetail.Data.ThirdpartnarPhoneNumberExtensionNumber)));
		} else {
			tv_mobile.setText(TextUtils.isEmpty(orderDetail.Data.SellerPhoneNumber) ? "" : orderDetail.Data.SellerPhoneNumber);
		}
		// 商品总金额
		mmt_goods_price.setText(getString(R.string.dollar) + Utils.getNumberFormat().format(orderDetail.Data.OrderPrice));
		// 运费
		try {
			// If the freight cannot be formatted, the exception is logged and the freight view
			// keeps its previous text.
			mmt_car_price.setText(getString(R.string.dollar) + Utils.getBigDecimal(orderDetail.Data.Freight));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 默认时间是生成订单时间
		tv_order_time.setText(Utils.parseTime(orderDetail.Data.OrderTime));
		// 订单号
		tv_order_code.setText("" + orderDetail.Data.OrderCode);
		// 收货人姓名
		tv_receiver_person.setText("" + orderDetail.Data.Receiver);

		// 收货地址，附带邮编
		StringBuilder addBuilder = new StringBuilder(orderDetail.Data.ReceivingAddress);
		// A postcode, when present, is appended after a tab and inside parentheses; the combined
		// text is then rendered as HTML.
		if (Utils.isCheck(orderDetail.Data.ReceiverPostCode)) {
			addBuilder.append("\t( ").append(orderDetail.Data.ReceiverPostCode).append(" )");
		}
		Spanned sp = Html.fromHtml("" + addBuilder.toString());
		tv_receiver_address.setText(sp);
		// 收货人电话
		tv_phone.setText(orderDetail.Data.ReceiverMobile == null ? "" : orderDetail.Data.ReceiverMobile);
		// 用户留言
		if (Utils.isCheck(orderDetail.Data.BuyerMessage)) {
			tv_message.setText("" + orderDetail.Data.BuyerMessage);
		}
		else {
			tv_message.setText(getString(R.string.no_content));
		}

		// States with a buyer action get its label, except WAIT_PAY, where the button is made
		// INVISIBLE and keeps its space. States without a label remove the button with GONE.
		if (Utils.isCheck(StoreViewDatas.getBuyerStatusData(orderDetail.Data.OrderState))) {
			if (orderDetail.Data.OrderState == EnumInterface.OrderType.WAIT_PAY.getData()) {
				bt_common_button.setVisibility(View.INVISIBLE);
			} else {
				bt_common_button.setText(StoreViewDatas.getBuyerStatusData(orderDetail.Data.OrderState));
				// 当按钮的文字只有两个字的时候,设置按钮的字体变大（增加美感）
				if (bt_common_button.getText().length() == 2) {
					// For example, a two-character label gets size 18 and a four-character label
					// gets 15.
					bt_common_button.setTextSize(18);
				} else {
					bt_common_button.setTextSize(15);
				}
			}
		} else {
			// 设置footnav是否可见
			bt_common_button.setVisibility(View.GONE);

		}

		// 订单关闭，展示关闭
		if (orderDetail.Data.OrderState == EnumInterface.OrderType.CLOSE.getData()) {
			layout3.setVisibility(View.GONE);
			layout4.setVisibility(View.GONE);
			layout5.setVisibility(View.VISIBLE);
		}
		// 待确认收货，非支付宝支付时显示剩余时间
		else if (orderDetail.Data.OrderState == EnumInterface.OrderType.WAIT_CONFIRM_RECEIVE.getData() && orderDetail.Data.PayWay != EnumInterface.PayWay.Alipay.getData()) {
			tv_surplus_time.setVisibility(View.VISIBLE);
			// A positive value starts the per-second countdown thread; zero or less shows the
			// current_activity text at once.
			surplus = orderDetail.Data.RemainingReceivingTime;
			if (surplus > 0) {
				refreshSurplusTime();
			} else {
				tv_surplus_time.setText(getString(R.string.current_activity));
			}
		}
		// An empty list leaves the list without an adapter.
		if (orderDetails.size() > 0) {
			adapter = new OrderDetailAdapter(this, orderDetails);
			lv.setAdapter(adapter);
		}
		
		// Comes after the first status text, so a cancelled order shows the cancel string in its
		// place and also shows layout5.
		if (orderDetail.Data.OrderState == EnumInterface.OrderType.CANCEL.getData() && orderDetail.Data.State == EnumInterface.OrderState.CANCEL.getData()) {
			mmt_order_status.setText(getString(R.string.cancel));
			layout5.setVisibility(View.VISIBLE);
		}
		// 退款状态
		if (orderDetail.Data.OrderState == EnumInterface.OrderType.CLOSE.getData() && (orderDetail.Data.State == EnumInterface.OrderState.REFUND_APPLICATION.getData() || orderDetail.Data.State == EnumInterface.OrderState.DEALING_REFUND.getData() || orderDetail.Data.State == EnumInterface.OrderState.REFUND_SUCCESS.getData())) {
			// For a closed order in a refund state, the refund state text replaces the order
			// status.
			mmt_order_status.setText(StoreViewDatas.getOrderState(orderDetail.Data.State));
		}
		if (orderDetail.Data.OrderState == EnumInterface.OrderType.WAIT_CONFIRM_RECEIVE.getData() || orderDetail.Data.OrderState == EnumInterface.OrderType.CLINCH_DEAL.getData() || orderDetail.Data.OrderState == EnumInterface.OrderType.WAIT_BUY_COMMENT.getData()) {
			// 已发货
			seller_already_shipments.setVisibility(View.VISIBLE);
		}
		// Logistics appear only after shipment and only if at least one of the four fields passes
		// Utils.isCheck; missing fields show as empty text.
		if (orderDetail.Data.OrderState == EnumInterface.OrderType.WAIT_PAY.getData() || orderDetail.Data.OrderState == EnumInterface.OrderType.WAIT_SELL_SHIPMENTS.getData()) {// 待付款、代发货
			layout6.setVisibility(View.GONE);
		} else if (Utils.isCheck(orderDetail.Data.LogisticsCompanyName) || Utils.isCheck(orderDetail.Data.InvoiceNumber) || Utils.isCheck(orderDetail.Data.LogisticsPhoneNumber) || Utils.isCheck(orderDetail.Data.SellerMessage)) {
			tv_logistics_company_name.setText(Utils.isCheck(orderDetail.Data.LogisticsCompanyName) ? orderDetail.Data.LogisticsCompanyName : "");
			tv_invoice_number.setText(Utils.isCheck(orderDetail.Data.InvoiceNumber) ? orderDetail.Data.InvoiceNumber : "");
			tv_logistics_tel.setText(Utils.isCheck(orderDetail.Data.LogisticsPhoneNumber) ? orderDetail.Data.LogisticsPhoneNumber : "");
			tv_logistics_remark.setText(Utils.isCheck(orderDetail.Data.SellerMessage) ? orderDetail.Data.SellerMessage : "");
		} else {
			layout6.setVisibility(View.GONE);
		}

		if (orderDetail.Data.OrderState == EnumInterface.OrderType.WAIT_CONFIRM_RECEIVE.getData() || orderDetail.Data.OrderState == EnumInterface.OrderType.WAIT_SELL_SHIPMENTS.getData()) {
			// 显示申请退款
			apply_refund.setVisibility(View.VISIBLE);
			// For Alipay orders the refund link uses the Alipay-specific string.
			if (orderDetail.Data.PayWay == EnumInterface.PayWay.Alipay.getData()) {
				apply_refund.setText(R.string.apply_refund_alipay);
			}
		}

		if (orderDetail.Data.OrderState == EnumInterface.OrderType.WAIT_PAY.getData()) {
			// An unpaid order shows the balance part only when it is above zero, and then the
			// amount still due (NotPayAmt). Every other state shows the order total.
			if (orderDetail.Data.PayBalanceAmt > 0) {
				tv_red_packet_pay.setVisibility(View.VISIBLE);
				tv_red_packet_pay.setText(String.format("余额支付: ￥%s", Utils.getNumberFormat().format(orderDetail.Data.PayBalanceAmt)));
			}
			tv_need_pay.setText(String.format("还需支付: ￥%s", Utils.getNumberFormat().format(orderDetail.Data.NotPayAmt)));
		} else {
			tv_red_packet_pay.setVisibility(View.GONE);
			tv_need_pay.setText(String.format("总金额: ￥%s", Utils.getNumberFormat().format(orderDetail.Data.OrderTotlePrice)));
		}

	}

	/**
	 * The first call fetches the seller's IM id in the background and opens the chat from the IM
	 * message; later calls reuse contactItem and open the chat directly.
	 */
	private void imContacting() {
		if (contactItem == null && orderDetail != null) {
			optDailogShow(R.string.opt_loading);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						imuidCs = dataReq.getIMUID(orderDetail.Data.SellerId, 0);
					} catch (Exception e) {
						// 失败时 imuidCs 保持为空，由消息处理提示
					} finally {
						// Posted even when the request threw, so the handler closes the dialog and
						// shows an error for a null imuidCs.
						onNext(IM);
					}
				}
			}).start();
		}
		else {
			goIMContact(contactItem);
		}

	}

	private void goIMContact(ImContractsEntity contact) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("item", contact);
		openActivity(ImChattingActivity.class, bundle);
	}

	/**
	 * 联系信息
	 * 
	 * @param v
	 */
	public void onImClick(View v) {
		// Opens the contact flow only when detectionUserState returns true.
		if (detectionUserState()) {
			imContacting();
		}

	}

	/**
	 * 拨打电话
	 * 
	 * @param v
	 */
	public void onCall(View v) {
		if (null != orderDetail && null != orderDetail.Data) {
			// Chooses the number by the same DPARTNAR rule as tv_mobile and shows a toast instead
			// of dialing when that number is empty.
			if ((orderDetail.Data.MFlagID & EnumInterface.ShopType.DPARTNAR.getData()) == EnumInterface.ShopType.DPARTNAR.getData()) {
				if (TextUtils.isEmpty(orderDetail.Data.ThirdpartnarPhoneNumber)) {
					ToastUtil.showToast(this, getString(R.string.dpartnar_mobile_is_not_null));
				} else {
					Utils.invokePhone(this, orderDetail.Data.ThirdpartnarPhoneNumber);
				}

			} else {
				if (TextUtils.isEmpty(orderDetail.Data.SellerPhoneNumber)) {
					ToastUtil.showToast(this, getString(R.string.contact_mobile_is_not_null));
				} else {
					Utils.invokePhone(this, orderDetail.Data.SellerPhoneNumber);
				}
			}
		}
	}

	public void commonButton(View v) {
		// Reads orderDetail.Data, so it relies on the detail having been loaded.
		if (orderDetail.Data.OrderState == EnumInterface.OrderType.WAIT_PAY.getData()) {
			// 支付
			pay();
		} else if (orderDetail.Data.OrderState == EnumInterface.OrderType.WAIT_SELL_SHIPMENTS.getData()) {
			// 发货提醒
			remindSellerDeliverGoods();
		} else if (orderDetail.Data.OrderState == EnumInterface.OrderType.WAIT_CONFIRM_RECEIVE.getData()) {
			// 确认收货
			// 支付宝支付不让确认收货
			if (orderDetail.Data.PayWay == EnumInterface.PayWay.Alipay.getData()) {
				ToastUtil.showToast(this, R.string.product_alipay_receive_notice);
			} else {
				Bundle pBundle = new Bundle();
				// The confirm screen gets the logged-in user's phone and this order's guid, and
				// its result returns under BUYER_ORDER_DETAIL_REQ.
				pBundle.putString("mobile", StoreViewDatas.getUserData(this).PhoneNumber);
				pBundle.putString("orderGuid", orderGuid);
				openForResultActivity(BuyerConfirmReceiverActivity.class, pBundle, BUYER_ORDER_DETAIL_REQ);
			}
		} else if (orderDetail.Data.OrderState == EnumInterface.OrderType.WAIT_BUY_COMMENT.getData()) {
			// 评价
			waitBuyComment();
		}
	}

	private void waitBuyComment() {
		Bundle pBundle = new Bundle();
		// The item list is passed by cast to Serializable, so the list's runtime type must be
		// serializable for the Bundle.
		pBundle.putSerializable("orderDetailItemList", (Serializable) orderDetail.Data.OrderDetailItemList);
		pBundle.putString("orderGuid", orderGuid);
		openForResultActivity(BuyerCommentActivity.class, pBundle, BUYER_ORDER_DETAIL_REQ);
	}

	private void pay() {
		Bundle pBundle = new Bundle();
		pBundle.putString("orderCode", orderDetail.Data.OrderCode);
	}

	private void remindSellerDeliverGoods() {
		optDailogShow(getString(R.string.opt_loading), false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					commonEntity = dataReq.remindSellerDeliverGoods(orderGuid);
					// The REMIND tag makes the handler check commonEntity; an exception instead
					// goes to onError.
					onNext(MUICode.FLAG_UI_SUC_HASDATA, REMIND);
				} catch (Exception e) {
					onError();
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		// Both flags are set before any restart so a new countdown thread ticks at once; a restart
		// happens only if a countdown had started.
		surplusStart = true;
		flag = true;
		super.onResume();
		if (controlThread) {
			refreshSurplusTime();
		}
	}

	@Override
	protected void onPause() {
		// Clearing the flags stops the countdown thread; onResume starts a new one from the
		// current surplus.
		surplusStart = false;
		flag = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown before dropping the order data, so the thread does not keep running
		// while references are cleared.
		surplusStart = false;
		flag = false;
		if (orderDetails != null && orderDetails.size() > 0) {
			orderDetails.clear();
			orderDetails = null;
		} else {
			orderDetails = null;
		}
		showTime = null;
		orderDetail = null;
		adapter = null;
		commonEntity = null;
		contactItem = null;
		imuidCs = null;
		recycleGC();
		super.onDestroy();
	}

	private void refreshSurplusTime() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Each pass posts the formatted time, sleeps one second, then decrements. For
				// example, 3 posts ticks at 3, 2 and 1, then one MUICode.SHOW_STATE_TIMER_FAL message.
				while (flag) {
					// Marks that a countdown has started, so onResume knows to start a new
					// countdown thread.
					controlThread = true;
					if (surplus > 0) {
						if (surplusStart) {
							surplustime = Utils.getSurplusTime(surplus);
							onNext(MUICode.SHOW_STATE_TIMER_OK);
							try {
								Thread.sleep(1*1000);
								// The decrement happens only after a full sleep; an interrupted
								// sleep leaves surplus unchanged.
								--surplus;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						// Clearing surplusStart and leaving the loop makes the end notice post
						// once per thread.
						surplusStart = false;
						onNext(MUICode.SHOW_STATE_TIMER_FAL);
						// 倒计时结束，只提示一次
						break;
					}
				}
			}
		}).start();
	}

	public void retryLoadDataClick(View v) {
		// Resets the error and loading views before fetching again.
		setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, layout2);
		loadData();
	}

	/**
	 * 跳转到商品详情页
	 * 
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	public void productItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the item through the list's adapter and opens the product screen with that item's
		// SkuGuid.
		OrderDetailItem entity = (OrderDetailItem) parent.getAdapter().getItem(position);
		if (null != entity) {
			Bundle bundle = new Bundle();
			bundle.putString("productGUID", entity.SkuGuid);
			openActivity(ProductDisplayActivity.class, bundle);
		}
	}
}
