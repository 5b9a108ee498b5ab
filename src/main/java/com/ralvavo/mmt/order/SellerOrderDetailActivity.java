/*
 * Shows one order from the seller's side. It fetches the order detail on a worker thread using the
 * orderGuid extra, then fills the status, payment, address, logistics and total views when the
 * DETAIL reply reaches handleOtherMessage. The single action button does different things by order
 * state: it reminds the buyer to pay or to confirm receipt, or it opens the shipment or comment
 * screen for a result. Worker threads store replies in the fields orderDetail, commonEntity and
 * imuidCs, and the handler reads them back by the string tag sent with each reply. A login-expired
 * reply goes through request code 107, and that result either reloads the screen or closes it.
 */
package com.ralvavo.mmt.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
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
import com.ralvavo.mmt.common.constant.EnumInterface.OrderState;
import com.ralvavo.mmt.common.constant.EnumInterface.OrderType;
import com.ralvavo.mmt.common.constant.EnumInterface.PayWay;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.im.ImChattingActivity;
import com.ralvavo.mmt.pojo.CommonEntity;
import com.ralvavo.mmt.pojo.ImContractsEntity;
import com.ralvavo.mmt.pojo.ImGetIMuidCS;
import com.ralvavo.mmt.pojo.OrderDetail;
import com.ralvavo.mmt.pojo.OrderDetailItem;

import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

/**
 * Views are bound through the ViewInject annotations. Their click and itemClick values name the
 * public handlers below by string, so renaming commonButton, retryLoadDataClick or
 * productItemClick breaks that binding.
 */
public class SellerOrderDetailActivity extends BaseActivity implements
		InitMethod {

	@ViewInject(click = "commonButton", id = R.id.bt_common_button)
	private Button bt_common_button;

	@ViewInject(id = R.id.layout2)
	private RelativeLayout layout2;

	/**
	 * 支付方式
	 */
	@ViewInject(id = R.id.layoutPayWay, visibility = View.GONE)
	private LinearLayout layoutPayWay;

	@ViewInject(id = R.id.layout3)
	private LinearLayout layout3;

	@ViewInject(id = R.id.layout4)
	private LinearLayout layout4;

	@ViewInject(id = R.id.layout5)
	private LinearLayout layout5;

	@ViewInject(id = R.id.layout6)
	private LinearLayout layout6;

	@ViewInject(id = R.id.lv_order_list, itemClick = "productItemClick")
	private ListView lv;

	@ViewInject(id = R.id.mmt_car_price, rgb = "254,112,10")
	private TextView mmt_car_price;

	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;

	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;

	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;

	@ViewInject(click = "retryLoadDataClick", id = R.id.mmt_error_retrybtn)
	private Button mmt_error_retrybtn;

	@ViewInject(id = R.id.mmt_goods_price, rgb = "254,112,10")
	private TextView mmt_goods_price;

	@ViewInject(id = R.id.mmt_order_detail_store)
	private TextView mmt_order_detail_store;

	@ViewInject(id = R.id.mmt_order_status, rgb = "254,112,10")
	private TextView mmt_order_status;

	@ViewInject(id = R.id.title_tv, textId = R.string.order_detail)
	private TextView title_tv;

	@ViewInject(id = R.id.tv_invoice_number)
	private TextView tv_invoice_number;

	@ViewInject(id = R.id.tv_logistics_company_name)
	private TextView tv_logistics_company_name;

	@ViewInject(id = R.id.tv_logistics_remark)
	private TextView tv_logistics_remark;

	@ViewInject(id = R.id.tv_logistics_tel)
	private TextView tv_logistics_tel;

	@ViewInject(id = R.id.tv_message)
	private TextView tv_message;

	@ViewInject(id = R.id.tv_need_pay, rgb = "254,112,10")
	private TextView tv_need_pay;

	@ViewInject(id = R.id.tv_order_alipay_value)
	private TextView tv_order_alipay_value;

	@ViewInject(id = R.id.tv_order_code)
	private TextView tv_order_code;

	@ViewInject(id = R.id.tv_order_payway)
	private TextView tv_order_payway;

	@ViewInject(id = R.id.tv_order_time)
	private TextView tv_order_time;

	@ViewInject(id = R.id.tv_phone)
	private TextView tv_phone;

	@ViewInject(id = R.id.tv_receiver_address)
	private TextView tv_receiver_address;

	@ViewInject(id = R.id.tv_receiver_person)
	private TextView tv_receiver_person;

	/**
	 * 红包余额支付
	 */
	@ViewInject(id = R.id.tv_red_packet_pay)
	private TextView tv_red_packet_pay;

	/**
	 * The adapter is created only when the detail reply has at least one item.
	 */
	private OrderDetailAdapter adapter;

	private CommonEntity commonEntity;

	private ImContractsEntity contactItem;

	private ImGetIMuidCS imuidCs;

	private List<OrderDetailItem> orderDetails;

	private OrderDetail orderDetail;

	private String orderGuid;

	/**
	 * Each request sends one of these tags with its reply. handleOtherMessage compares msg.obj
	 * against them to tell which request has finished.
	 */
	private static final String DETAIL = "detail";

	private static final String IM = "im";

	private static final String REMIND = "remind";

	private static final String RECEIVER = "receiver";

	/**
	 * This value is used two ways: as a message code that shows the network error view, and as the
	 * result code handed back to the caller after an order action succeeds.
	 */
	private static final int ORDER_LIST_RES = 4;

	/**
	 * The shipment and comment screens are both opened with this request code.
	 */
	private static final int SELLER_ORDER_DETAIL_REQ = 504;

	/**
	 * The shipment and comment screens return these result codes. On SELLER_ORDER_DETAIL_REQ,
	 * either one makes this screen return ORDER_LIST_RES.
	 */
	private static final int SELLER_WAIT_SELL_SHIPMENTS = 505;

	private static final int SELLER_COMMENT_RES = 506;

	/**
	 * This flag keeps a retry tap from starting a second detail fetch while one is running. The
	 * worker's finally block clears it.
	 */
	private boolean runningSellerOrderDetail = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seller_order_detail_activity);
		init();
	}

	@Override
	public void init() {
		// If the orderGuid extra is missing or fails the check, nothing is loaded and the layout
		// stays as inflated.
		if (Utils.isCheck(getIntent().getStringExtra("orderGuid"))) {
			orderGuid = getIntent().getStringExtra("orderGuid");
			loadData();
		}
	}

	private void loadData() {
		// The loading view is shown even when a fetch is already running and no new thread starts.
		setLoadLoadingView(mmt_data_loading, layout2);
		if (!runningSellerOrderDetail) {
			runningSellerOrderDetail = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						orderDetail = dataReq
								.getSellerOrderDetail(orderGuid);
						if (orderDetail.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
							// The item list is replaced only on the success code. On any other
							// code, orderDetails keeps its earlier value, which is null on the
							// first load.
							orderDetails = orderDetail.Data.OrderDetailItemList;
						}
						if (orderDetail != null) {
							// Only the DETAIL tag is sent here. handleOtherMessage then chooses
							// success, login redirect or error by reading orderDetail.ErrorCode.
							onNext(MUICode.FLAG_UI_SUC_HASDATA, DETAIL);
						}
					} catch (Exception e) {
						onError();
						e.printStackTrace();
					} finally {
						// The guard is released in finally, so a failed request still allows a
						// later retry.
						runningSellerOrderDetail = false;
					}
				}
			}).start();
		}
	}

	/**
	 * Each tag branch follows the same pattern. A success code acts on the reply. DATA_NO_LOGIN
	 * shows the server message and starts the login-state check with code 107. Any other reply
	 * shows its message. A null reply shows a generic error, but only when detectionUserState
	 * passes.
	 */
	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case ORDER_LIST_RES:
			setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:
			if ((msg.obj != null) && !"".equals(msg.obj)) {
				if (Utils.isCheck(msg.obj.toString())) {
					if (msg.obj.toString().equals(DETAIL)) {
						/** 获取数据成功处理 */
						if ((orderDetail != null)
								&& (orderDetail.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA)) {
							setLoadResultView(mmt_data_loading, layout2);
							refreshView();
						} else if ((orderDetail != null)
								&& (orderDetail.ErrorCode == MUICode.DATA_NO_LOGIN)) {
							ToastUtil.showToast(this,
									orderDetail.ErrorMessage);
							// Code 107 is matched in onActivityResult, which reloads or finishes
							// depending on the login state.
							redirectUserStateForResult(107);
						} else {
							if (orderDetail != null) {
								ToastUtil.showToast(this,
										orderDetail.ErrorMessage);
								// A detail error other than login closes the screen. Reminder
								// errors, by contrast, leave it open.
								finish();
							} else {
								if (detectionUserState()) {
									ToastUtil.showToast(this,
											R.string.request_error);
								}
							}
						}
					} else if (msg.obj.toString().equals(REMIND)) {
						if ((commonEntity != null)
								&& (commonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA)) {
							ToastUtil.showToast(this, "提醒成功");
						} else if ((commonEntity != null)
								&& (commonEntity.ErrorCode == MUICode.DATA_NO_LOGIN)) {
							ToastUtil.showToast(this,
									commonEntity.ErrorMessage);
							redirectUserStateForResult(107);
						} else {
							if (commonEntity != null) {
								ToastUtil.showToast(this,
										commonEntity.ErrorMessage);
							} else {
								if (detectionUserState()) {
									ToastUtil.showToast(this,
											R.string.request_error);
								}
							}
						}
					} else if (msg.obj.toString().equals(RECEIVER)) {
						if ((commonEntity != null)
								&& (commonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA)) {
							ToastUtil.showToast(this, "提醒成功发送");
							// Only a successful receipt reminder also sets ORDER_LIST_RES as this
							// screen's result. A successful payment reminder sets no result.
							setResultToActivity(ORDER_LIST_RES);
						} else if ((commonEntity != null)
								&& (commonEntity.ErrorCode == MUICode.DATA_NO_LOGIN)) {
							ToastUtil.showToast(this,
									commonEntity.ErrorMessage);
							redirectUserStateForResult(107);
						} else {
							if (commonEntity != null) {
								ToastUtil.showToast(this,
										commonEntity.ErrorMessage);
							} else {
								if (detectionUserState()) {
									ToastUtil.showToast(this,
											R.string.request_error);
								}
							}
						}
					} else if (msg.obj.toString().equals(IM)) {
						if ((imuidCs != null)
								&& (imuidCs.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA)) {
							// The contact is built once and cached in contactItem, so later IM
							// taps skip the lookup in imContacting.
							contactItem = new ImContractsEntity();
							contactItem.IMUID = imuidCs.Data.IMUID;
							// The chat ID comes from the lookup reply and the display name from
							// the loaded order's buyer.
							contactItem.DispalayName = orderDetail.Data.BuyerName;
							goIMContact(contactItem);
						} else if ((imuidCs != null)
								&& (imuidCs.ErrorCode == MUICode.DATA_NO_LOGIN)) {
							ToastUtil.showToast(this, imuidCs.ErrorMessage);
							redirectUserStateForResult(107);
						} else {
							if (imuidCs != null) {
								ToastUtil.showToast(this, imuidCs.ErrorMessage);
							} else {
								if (detectionUserState()) {
									ToastUtil.showToast(this,
											R.string.request_error);
								}
							}
						}
						optDailogDismiss();
					}
				}
			}
			break;
		}
		// The progress dialog is dismissed after every message, including message codes the switch
		// does not handle.
		optDailogDismiss();
	}

	/**
	 * Fills every detail view from orderDetail.Data. It must run only after a successful DETAIL
	 * reply, because it dereferences Data and orderDetails without null checks.
	 */
	private void refreshView() {
		// Status text is set only when the state maps to text. Refund orders show the text for
		// their State sub-code instead of the OrderState text.
		if (Utils.isCheck(StoreViewDatas.getStatusData(orderDetail.Data.OrderState))) {
			if (orderDetail.Data.OrderState == OrderType.REFUND.getData()) {
				mmt_order_status
						.setText(StoreViewDatas.getOrderState(orderDetail.Data.State));
			} else {
				mmt_order_status
						.setText(StoreViewDatas.getStatusData(orderDetail.Data.OrderState));
			}

		}
		/** 显示支付方式 */
		if (orderDetail.Data.PayWay == PayWay.UnionPay.getData()) {
			tv_order_payway.setText(R.string.product_pay_cash);
		} else if (orderDetail.Data.PayWay == PayWay.Alipay.getData()) {
			tv_order_payway.setText(R.string.product_pay_alipay);
			/** 原始总价 */
			double price = orderDetail.Data.OrderTotlePrice
					+ orderDetail.Data.DiscountPrice;
			// price rebuilds the pre-discount total. For example, OrderTotlePrice 90 with
			// DiscountPrice 10 gives 100, which differs from 90, so the row shows 100. With
			// DiscountPrice 0 the two are equal and the row stays hidden.
			if ((orderDetail.Data.OrderTotlePrice != price)
					&& (orderDetail.Data.OrderState != OrderType.WAIT_PAY
							.getData())) {
				layoutPayWay.setVisibility(View.VISIBLE);
				tv_order_alipay_value.setText(getString(R.string.dollar)
						+ Utils.getNumberFormat().format(price));
			}
		} else if (orderDetail.Data.PayWay == PayWay.MoBaoPay.getData()) {
			tv_order_payway.setText(R.string.product_pay_mobao);
		} else if (orderDetail.Data.PayWay == PayWay.CTSPay.getData()) {
			tv_order_payway.setText(R.string.product_pay_cts);
		}

		/** 取消的状态显示处理 */
		if ((orderDetail.Data.OrderState == OrderType.CANCEL.getData())
				&& (orderDetail.Data.State == OrderState.CANCEL.getData())) {
			// This runs after the generic status text, so a cancelled order whose State is also
			// cancel always shows the cancel string.
			mmt_order_status.setText(getString(R.string.cancel));
		}

		/** 关闭订单处理 */
		if ((orderDetail.Data.OrderState == OrderType.CLOSE.getData())
				&& ((orderDetail.Data.State == OrderState.REFUND_APPLICATION
						.getData())
						|| (orderDetail.Data.State == OrderState.DEALING_REFUND
								.getData()) || (orderDetail.Data.State == OrderState.REFUND_SUCCESS
						.getData()))) {
			// A closed order in one of the three refund sub-states shows the sub-state text, which
			// overrides the status set above.
			mmt_order_status
					.setText(StoreViewDatas.getOrderState(orderDetail.Data.State));
		}
		mmt_order_detail_store.setText(orderDetail.Data.ShopName + "");
		mmt_goods_price.setText(getString(R.string.dollar)
				+ Utils.getNumberFormat().format(orderDetail.Data.OrderPrice));
		try {
			// Freight formatting is wrapped in try so that an exception only leaves this one view
			// unchanged and the rest of the screen still fills.
			mmt_car_price.setText(getString(R.string.dollar)
					+ Utils.getBigDecimal(orderDetail.Data.Freight));
		} catch (Exception e) {
			e.printStackTrace();
		}
		tv_order_time.setText(Utils.parseTime(orderDetail.Data.OrderTime));
		tv_order_code.setText(orderDetail.Data.OrderCode + "");
		tv_receiver_person.setText(orderDetail.Data.Receiver + "");
		// ReceivingAddress must not be null, because the StringBuilder constructor throws on null.
		// A postcode of 100000 appends "\t( 100000 )" after the address.
		StringBuilder addBuilder = new StringBuilder(
				orderDetail.Data.ReceivingAddress);
		if (Utils.isCheck(orderDetail.Data.ReceiverPostCode)) {
			addBuilder.append("\t( ").append(orderDetail.Data.ReceiverPostCode)
					.append(" )");
		}
		// The address is parsed as HTML, so any markup in it is rendered rather than shown
		// literally.
		Spanned sp = Html.fromHtml(addBuilder.toString() + "");

		tv_receiver_address.setText(sp);
		tv_phone.setText(orderDetail.Data.ReceiverMobile == null ? ""
				: orderDetail.Data.ReceiverMobile);
		if (Utils.isCheck(orderDetail.Data.BuyerMessage)) {
			tv_message.setText(orderDetail.Data.BuyerMessage + "");
		} else {
			tv_message.setText(getString(R.string.no_content));
		}

		// 按钮显示
		if (Utils.isCheck(StoreViewDatas.getSellerStatusData(orderDetail.Data.OrderState))) {
			bt_common_button.setText(StoreViewDatas.getSellerStatusData(orderDetail.Data.OrderState));
			// Labels of exactly two characters use size 18; longer labels use 15.
			if (bt_common_button.getText().length() == 2) {
				bt_common_button.setTextSize(18);
			} else {
				bt_common_button.setTextSize(15);
			}
		} else {
			// The button is hidden when the state has no seller action label.
			bt_common_button.setVisibility(View.GONE);
		}

		// Closed orders hide layout3 and layout4. layout5 appears only when the closure is not one
		// of the refund sub-states.
		if (orderDetail.Data.OrderState == OrderType.CLOSE.getData()) {
			layout3.setVisibility(View.GONE);
			layout4.setVisibility(View.GONE);
			if (!((orderDetail.Data.State == OrderState.REFUND_APPLICATION
					.getData())
					|| (orderDetail.Data.State == OrderState.DEALING_REFUND
							.getData()) || (orderDetail.Data.State == OrderState.REFUND_SUCCESS
					.getData()))) {
				layout5.setVisibility(View.VISIBLE);
			}

		}

		// With an empty list, no adapter is set and the list keeps whatever it showed before.
		if (orderDetails.size() > 0) {
			adapter = new OrderDetailAdapter(this, orderDetails);
			lv.setAdapter(adapter);
		}

		/** 物流已发货的信息 */
		if ((orderDetail.Data.OrderState == OrderType.WAIT_PAY.getData())
				|| (orderDetail.Data.OrderState == OrderType.WAIT_SELL_SHIPMENTS
						.getData())) {
			// Logistics stay hidden before shipment. After that, the block shows if any one of the
			// four fields is present, and missing fields are left blank.
			layout6.setVisibility(View.GONE);
		} else if (Utils.isCheck(orderDetail.Data.LogisticsCompanyName)
				|| Utils.isCheck(orderDetail.Data.InvoiceNumber)
				|| Utils.isCheck(orderDetail.Data.LogisticsPhoneNumber)
				|| Utils.isCheck(orderDetail.Data.SellerMessage)) {
			tv_logistics_company_name
					.setText(Utils.isCheck(orderDetail.Data.LogisticsCompanyName) ? orderDetail.Data.LogisticsCompanyName
							: "");
			tv_invoice_number
					.setText(Utils.isCheck(orderDetail.Data.InvoiceNumber) ? orderDetail.Data.InvoiceNumber
							: "");
			tv_logistics_tel
					.setText(Utils.isCheck(orderDetail.Data.LogisticsPhoneNumber) ? orderDetail.Data.LogisticsPhoneNumber
							: "");
			tv_logistics_remark
					.setText(Utils.isCheck(orderDetail.Data.SellerMessage) ? orderDetail.Data.SellerMessage
							: "");
		} else {
			layout6.setVisibility(View.GONE);
		}

		/** 订单待付款订单 应付 */
		if (orderDetail.Data.OrderState == OrderType.WAIT_PAY.getData()) {
			// For unpaid orders, the balance line appears only when a positive balance amount is
			// recorded, and NotPayAmt is shown as the amount still due. Every other state hides
			// the balance line and shows OrderTotlePrice as the total.
			if (orderDetail.Data.PayBalanceAmt > 0) {
				tv_red_packet_pay.setVisibility(View.VISIBLE);
				tv_red_packet_pay.setText(String.format("余额支付: ￥%s",
						Utils.getNumberFormat().format(
								orderDetail.Data.PayBalanceAmt)));
			}
			tv_need_pay.setText(String.format("还需支付: ￥%s",
					Utils.getNumberFormat()
							.format(orderDetail.Data.NotPayAmt)));
		} else {
			tv_red_packet_pay.setVisibility(View.GONE);
			tv_need_pay.setText(String.format("总金额: ￥%s",
					Utils.getNumberFormat().format(
							orderDetail.Data.OrderTotlePrice)));
		}

	}

	private void imContacting() {// 尚无联系人时先从网络获取买家的IMUID
		// The network lookup runs only when no contact is cached and the detail is loaded.
		// Otherwise the cached contact goes straight to goIMContact.
		if ((contactItem == null) && (orderDetail != null)) {
			optDailogShow(R.string.opt_loading);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						imuidCs = dataReq.getIMUID(orderDetail.Data.BuyerId,
								0);
					} catch (Exception e) {
						// Because of finally, onNext(IM) still runs after this return. The handler
						// then sees imuidCs unchanged, which is null on a first failure, and
						// dismisses the dialog.
						return;
					} finally {
						onNext(IM);
					}

				}
			}).start();
			// Returning here means the chat opens only from the IM branch of handleOtherMessage,
			// once the lookup reply arrives.
			return;
		}
		goIMContact(contactItem);
	}

	private void goIMContact(ImContractsEntity contact) {
		Bundle bundle = new Bundle();
		// The contact is handed to the chat screen as a Parcelable under the key "item".
		bundle.putParcelable("item", contact);
		openActivity(ImChattingActivity.class, bundle);
	}

	// 电话联系
	public void onCall(View v) {
		// The phone is dialled only when the receiver mobile passes the check; otherwise the tap
		// does nothing.
		if (Utils.isCheck(orderDetail.Data.ReceiverMobile)) {
			Utils.invokePhone(this, orderDetail.Data.ReceiverMobile);
		}
	}

	// im联系
	public void onImClick(View v) {
		// The IM lookup starts only when detectionUserState passes.
		if (detectionUserState()) {
			imContacting();
		}
	}

	public void commonButton(View v) {
		// The action depends on OrderState. States without a branch here make the tap do nothing.
		// For orders waiting for shipment, Alipay orders only show a notice, while other payment
		// ways open the shipment screen.
		if (orderDetail.Data.OrderState == OrderType.WAIT_PAY.getData()) {
			remindBuyerPay();
		} else if (orderDetail.Data.OrderState == OrderType.WAIT_SELL_SHIPMENTS
				.getData()) {
			/**
			 * 支付宝支付的订单只做提醒
			 */
			if (orderDetail.Data.PayWay == PayWay.Alipay.getData()) {
				ToastUtil.showToast(this, R.string.product_alipay_deliver_notice);
			} else {
				waitSellShipments();
			}
		} else if (orderDetail.Data.OrderState == OrderType.WAIT_CONFIRM_RECEIVE
				.getData()) {
			remindBuyerReceiver();
		} else if (orderDetail.Data.OrderState == OrderType.WAIT_SELL_COMMENT
				.getData()) {
			waitSellComment();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A finished shipment or comment passes ORDER_LIST_RES on to the caller. Any other result
		// code on that request leaves this screen's result untouched.
		if ((requestCode == SELLER_ORDER_DETAIL_REQ)
				&& (resultCode == SELLER_COMMENT_RES || resultCode == SELLER_WAIT_SELL_SHIPMENTS)) {
			setResultToActivity(ORDER_LIST_RES);
		} else if (requestCode == 107
				&& resultCode == 107) {
			// 用户状态检测
			if (getLoginState()) {
				// After a successful login, the detail is reloaded unless forwardOrderActivity
				// returns true. Without a login, the screen closes.
				if (!forwardOrderActivity()) {
					loadData();
				}
			} else {
				finish();
			}
		} else if (requestCode != SELLER_ORDER_DETAIL_REQ) {
			// Any other request sets -1 as this screen's result; back from shipment or comment
			// stays here.
			setResultToActivity(-1);
		}
		// The superclass handler runs last, after whichever branch above was taken.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 卖家发货 */
	private void waitSellShipments() {
		Bundle pBundle = new Bundle();
		// The child screen receives the same order key this screen loaded.
		pBundle.putString("orderGuid", orderGuid);
		openForResultActivity(SellerShipmentsActivity.class, pBundle,
				SELLER_ORDER_DETAIL_REQ);
	}

	/** 卖家评价 */
	private void waitSellComment() {
		Bundle pBundle = new Bundle();
		pBundle.putString("orderGuid", orderGuid);
		openForResultActivity(SellerCommentActivity.class, pBundle,
				SELLER_ORDER_DETAIL_REQ);
	}

	/** 提醒买家付款 */
	private void remindBuyerPay() {
		// The dialog shown here is dismissed in handleOtherMessage after the REMIND reply.
		optDailogShow(getString(R.string.opt_loading), false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Both reminder calls share the commonEntity field. The tag sent with the
					// reply tells the handler which toast and result handling to use.
					commonEntity = dataReq.remaindBuyerPay(orderGuid);
					onNext(MUICode.FLAG_UI_SUC_HASDATA, REMIND);
				} catch (Exception e) {
					onError();
					e.printStackTrace();
				}
			}

		}).start();
	}

	/** 提醒买家收货 */
	private void remindBuyerReceiver() {
		optDailogShow(getString(R.string.opt_loading), false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The reply overwrites commonEntity. The RECEIVER tag then selects the branch
					// that also sets ORDER_LIST_RES on success.
					commonEntity = dataReq.remaindBuyerReceive(orderGuid);
					onNext(MUICode.FLAG_UI_SUC_HASDATA, RECEIVER);
				} catch (Exception e) {
					onError();
					e.printStackTrace();
				}
			}

		}).start();
	}

	/** 重试获取远程数据 */
	public void retryLoadDataClick(View v) {
		// The views are reset before loadData. If a fetch is still running, loadData shows loading
		// but starts no new thread.
		setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error,
				layout2);
		loadData();
	}

	/** 查看商品详情 */
	public void productItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// The item is read from the adapter at the tapped position, and a null item is ignored.
		// Its SkuGuid is passed as "productGUID".
		OrderDetailItem entity = (OrderDetailItem) arg0.getAdapter().getItem(
				position);
		if (entity != null) {
			Bundle bundle = new Bundle();
			bundle.putString("productGUID", entity.SkuGuid);
			openActivity(ProductDisplayActivity.class, bundle);
		}
	}

	@Override
	protected void onDestroy() {
		// clear() empties the list object that was taken from orderDetail.Data before the
		// references are dropped. An empty or null list is just set to null.
		if ((orderDetails != null) && (orderDetails.size() > 0)) {
			orderDetails.clear();
			orderDetails = null;
		} else {
			orderDetails = null;
		}
		orderDetail = null;
		adapter = null;
		commonEntity = null;
		contactItem = null;
		imuidCs = null;
		// recycleGC runs before the superclass onDestroy, after all reply fields have been
		// released.
		recycleGC();
		super.onDestroy();
	}
}
