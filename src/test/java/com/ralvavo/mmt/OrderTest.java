/*
 * Exercises the order tab, lists, details and each side's actions, checked in the app and in
 * OrderModule's server state. people() gives each test a seller, a buyer with a default address,
 * and a product priced 30 with 500 in stock. Tests move an order through its states on the server
 * with place, then pay, then ship, then receive. They then log in with loginAs and walk orderTab,
 * list and detail, each of which waits for its screen to load. as() sends commands as any user,
 * without the app, for the server-side checks.
 */
package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.common.view.PullDownRefreshView;
import com.ralvavo.mmt.im.ImChattingActivity;
import com.ralvavo.mmt.order.BuyerCommentActivity;
import com.ralvavo.mmt.order.BuyerConfirmReceiverActivity;
import com.ralvavo.mmt.order.BuyerOrderDetailActivity;
import com.ralvavo.mmt.order.OrderActivity;
import com.ralvavo.mmt.order.OrderListActivity;
import com.ralvavo.mmt.order.SellerCommentActivity;
import com.ralvavo.mmt.order.SellerOrderDetailActivity;
import com.ralvavo.mmt.order.SellerShipmentsActivity;
import com.ralvavo.mmt.pojo.ImContractsEntity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import backend.Backend;
import backend.ImModule;
import backend.OrderModule;
import backend.OrderModule.Order;
import backend.Product;
import backend.Reply;
import backend.Sku;
import backend.User;

/** the order jobs: counts, lists, details and what each side does to an order, through the app and the server */
public class OrderTest extends AppHarness {

	/**
	 * Set afresh by people() before each test.
	 */
	User seller, buyer;
	User.Address home;
	Product herb;
	Sku sku;

	/**
	 * The price 30 and the stock 500 are the numbers the detail text and the cancel test check.
	 */
	@Before
	public void people() {
		seller = backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行");
		buyer = backend.addUser("maijia", "13900000002", "abc123");
		home = address(backend, buyer, "王五", "安徽省亳州市谯城区-魏武大道1号");
		herb = backend.addProduct(seller, 101, "当归统货", 30, 500);
		sku = herb.Skus.get(0);
	}

	/**
	 * One paid, one unpaid and one cancelled order fill three of the seller's counts with 1 each
	 * and leave the fourth at 0. The seller's buyer page counts none.
	 */
	@Test
	public void theOrderTabCountsEachSidesOrders() {
		pay(place(2, OrderModule.UNION_PAY));
		place(1, OrderModule.UNION_PAY);
		Order cancelled = place(1, OrderModule.UNION_PAY);
		assertEquals(Backend.OK, as(buyer, "BuyerOrderService/CancelOrder", cancelled).ErrorCode);
		startTabs();
		loginAs(seller);
		OrderActivity tab = orderTab(false);
		assertEquals("1", count(tab, R.id.tv_order_sell_dfk_count));
		assertEquals("1", count(tab, R.id.tv_order_sell_dmjfh_count));
		assertEquals("1", count(tab, R.id.tv_order_sell_ygb_count));
		assertEquals("0", count(tab, R.id.tv_order_sell_ycj_count));
		// the buyer side of the seller has none
		click(tab, R.id.order_purchaser_label);
		assertEquals("0", count(tab, R.id.tv_order_buy_dfk_count));
	}

	/**
	 * Twelve unpaid orders against a page of ten. Scrolling to the end loads page 2.
	 */
	@Test
	public void theListPagesAndPullsFreshOrders() {
		for (int i = 0; i < 12; i++)
			place(1, OrderModule.UNION_PAY);
		startTabs();
		loginAs(buyer);
		OrderListActivity list = list(orderTab(true), R.id.layout_order_buy_dfk);
		PullDownRefreshView lv = view(list, R.id.lv_order_list);
		assertEquals("待付款订单", ((TextView) view(list, R.id.title_tv)).getText().toString());
		assertEquals(10, rows(lv));
		// Position 1 holds the first order row, the same one detail() clicks.
		TextView row = (TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_name);
		assertEquals("店铺 亳州药行", row.getText().toString());
		// the end of the list loads page 2
		lv.setSelection(lv.getAdapter().getCount() - 1);
		idleUntil("page 2", () -> rows(lv) == 12);
		// another order, then a pull from the top starts again at page 1
		Order newest = place(3, OrderModule.UNION_PAY);
		// The pull needs the list at its top. Up to 20 half-height scrolls back get it there.
		for (int i = 0; i < 20 && lv.getFirstVisiblePosition() > 0; i++) {
			lv.scrollListBy(-lv.getHeight() / 2);
			idle();
		}
		pull(lv);
		// The refresh starts again at page 1, so there are 10 rows with the newest order first,
		// and state returns to 0.
		idleUntil("the refresh", () -> rows(lv) == 10 && lv.state == 0);
		assertEquals(newest.OrderCode, ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_order_code)).getText());
	}

	/**
	 * After the cancel the list shows its empty view, the buyer-side state is −1, and stock reads
	 * 500. Going back makes the tab count again, moving the order from one count to the closed
	 * one.
	 */
	@Test
	public void theBuyerCancelsAnUnpaidOrderByALongPress() {
		backend.module(OrderModule.class).setBalance(buyer, 20);
		Order o = place(2, OrderModule.UNION_PAY);
		startTabs();
		loginAs(buyer);
		OrderActivity tab = orderTab(true);
		assertEquals("1", count(tab, R.id.tv_order_buy_dfk_count));
		OrderListActivity list = list(tab, R.id.layout_order_buy_dfk);
		ListView lv = view(list, R.id.lv_order_list);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		idleUntil("the cancel", () -> ((View) view(list, R.id.no_order)).getVisibility() == View.VISIBLE);
		assertEquals(-1, OrderModule.state(o, true));
		assertEquals(500, sku.UnitsInStock);
		// back: the tab counts again, the order is among the closed ones
		list.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		result(tab, list);
		idleUntil("the new counts", () -> "1".equals(count(tab, R.id.tv_order_buy_gb_count)));
		assertEquals("0", count(tab, R.id.tv_order_buy_dfk_count));
	}

	/**
	 * The backend stops after the long press and before the confirm. The toast shows the failure,
	 * the row and list stay, and no dialog remains open.
	 */
	@Test
	public void aFailedCancelKeepsTheRowAndClosesTheWaitDialog() {
		place(1, OrderModule.UNION_PAY);
		startTabs();
		loginAs(buyer);
		OrderListActivity list = list(orderTab(true), R.id.layout_order_buy_dfk);
		ListView lv = view(list, R.id.lv_order_list);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		backend.stop();
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		idleUntil("the failure", () -> "请求失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(lv));
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertTrue(dialog() == null);
	}

	/**
	 * 3 × ￥30.00 = ￥90.00, and the freight of 5 brings the total to ￥95.00. The reminder finishes
	 * the detail, the list finishes when handed that result, and the tab asks for GetOrderSummary
	 * once more.
	 */
	@Test
	public void theBuyerSeesTheDetailAndRemindsTheSellerToShip() {
		Order o = pay(place(3, OrderModule.UNION_PAY));
		startTabs();
		loginAs(buyer);
		OrderActivity tab = orderTab(true);
		OrderListActivity list = list(tab, R.id.layout_order_buy_dmjfh);
		BuyerOrderDetailActivity detail = detail(list, BuyerOrderDetailActivity.class);
		String shown = texts(detail);
		for (String s : new String[] { "待发货", "亳州药行", "当归统货", "￥30.00/千克", "×3千克", "￥90.00", "银联", "总金额: ￥95.00",
				o.OrderCode, "王五", "请尽快发货", "如需退款，请联系卖家" })
			assertTrue(s + " in " + shown, shown.contains(s));
		assertFalse(shown.contains("卖家已发货"));
		Button action = view(detail, R.id.bt_common_button);
		assertEquals("提醒发货", action.getText().toString());
		click(action);
		idleUntil("the reminder", () -> detail.isFinishing());
		assertEquals("提醒成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList("BuyerOrderService/RemindSellerDeliverGoods"), o.reminders);
		// the list passes it on, the tab counts again
		result(list, detail);
		assertTrue(list.isFinishing());
		int asked = count("OrderService/GetOrderSummary");
		result(tab, list);
		idleUntil("the new counts", () -> count("OrderService/GetOrderSummary") == asked + 1);
	}

	/**
	 * The countdown starts just under ten days. The confirm screen's first opening is backed out
	 * of without closing the detail, and the second gets an SMS.
	 */
	@Test
	public void theBuyerConfirmsReceiptWithTheSmsCode() {
		Order o = ship(pay(place(4, OrderModule.UNION_PAY)));
		startTabs();
		loginAs(buyer);
		OrderListActivity list = list(orderTab(true), R.id.layout_order_buy_dqrsh);
		BuyerOrderDetailActivity detail = detail(list, BuyerOrderDetailActivity.class);
		String shown = texts(detail);
		for (String s : new String[] { "卖家已发货", "顺丰速运", "SF1001", "0558-5550000", "轻放" })
			assertTrue(s + " in " + shown, shown.contains(s));
		TextView surplus = view(detail, R.id.tv_surplus_time);
		idleUntil("the countdown", () -> surplus.getText().toString().startsWith("您还有9天23小时59分"));
		click(detail, R.id.bt_common_button);
		BuyerConfirmReceiverActivity confirm = next(BuyerConfirmReceiverActivity.class);
		assertEquals("13900000002", ((TextView) view(confirm, R.id.my_mobile)).getText().toString());
		idleUntil("the SMS", () -> !((Button) view(confirm, R.id.refresh_verification)).isEnabled());
		// Back from the code screen leaves the detail open
		confirm.finish();
		result(detail, confirm);
		assertFalse(detail.isFinishing());
		click(detail, R.id.bt_common_button);
		BuyerConfirmReceiverActivity again = next(BuyerConfirmReceiverActivity.class);
		idleUntil("the SMS", () -> !((Button) view(again, R.id.refresh_verification)).isEnabled());
		String code = backend.module(OrderModule.class).sms.get("13900000002");
		// This always picks a code other than the real one.
		type(again, R.id.my_verification, code.equals("000000") ? "111111" : "000000");
		click(again, R.id.next);
		idleUntil("the refusal", () -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(again, R.id.my_verification, code);
		click(again, R.id.next);
		idleUntil("the receipt", () -> again.isFinishing());
		// Result code 505 finishes the detail, and the receipt records the sale: TransactionAmount
		// 4 and a trade of 4 by maijia.
		assertEquals(505, shadowOf(again).getResultCode());
		result(detail, again);
		assertTrue(detail.isFinishing());
		assertEquals(OrderModule.WAIT_BUYER_COMMENT, OrderModule.state(o, true));
		assertEquals(OrderModule.WAIT_SELLER_COMMENT, OrderModule.state(o, false));
		assertEquals(4, sku.TransactionAmount);
		assertEquals("4", herb.Trades.get(0).Quantity);
		assertEquals("maijia", herb.Trades.get(0).BuyerNm);
	}

	/**
	 * The comment is refused twice, first for the missing good, middle or bad choice and then for
	 * the missing shipping-speed rating. With both set it finishes with 506. The buyer side is
	 * then done and the seller still owes a comment.
	 */
	@Test
	public void theBuyerEvaluatesEachProductAndTheService() {
		Order o = receive(ship(pay(place(2, OrderModule.UNION_PAY))));
		startTabs();
		loginAs(buyer);
		OrderListActivity list = list(orderTab(true), R.id.layout_order_buy_dpj);
		BuyerOrderDetailActivity detail = detail(list, BuyerOrderDetailActivity.class);
		assertEquals("评价", ((Button) view(detail, R.id.bt_common_button)).getText().toString());
		click(detail, R.id.bt_common_button);
		BuyerCommentActivity comment = next(BuyerCommentActivity.class);
		ListView lv = view(comment, R.id.lv_buyer_comment);
		// Row 0 is the product and position 1 holds the comment button and the ratings.
		View row = lv.getAdapter().getView(0, null, lv), footer = lv.getAdapter().getView(1, null, lv);
		assertEquals("当归统货", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		click(footer.findViewById(R.id.bt_comment));
		assertEquals("请选择好评、中评或差评", ShadowToast.getTextOfLatestToast());
		((RadioButton) row.findViewById(R.id.radio_good_comment)).setChecked(true);
		((EditText) row.findViewById(R.id.et_message)).setText("片大色好");
		click(footer.findViewById(R.id.bt_comment));
		assertEquals("请为发货速度打分", ShadowToast.getTextOfLatestToast());
		((RatingBar) footer.findViewById(R.id.rb_as_shipments_speed)).setRating(5);
		((RatingBar) footer.findViewById(R.id.rb_as_des_fit)).setRating(4);
		click(footer.findViewById(R.id.bt_comment));
		idleUntil("the evaluation", () -> comment.isFinishing());
		assertEquals(506, shadowOf(comment).getResultCode());
		assertEquals("片大色好", herb.Comments.get(0).Content);
		assertEquals(0, herb.Comments.get(0).Kind);
		assertEquals(OrderModule.SUCCESS, OrderModule.state(o, true));
		assertEquals(OrderModule.WAIT_SELLER_COMMENT, OrderModule.state(o, false));
	}

	/**
	 * 2 × 30 + 5 freight leaves ￥65.00 to pay. The receiver's number is the one address() sets.
	 * Remind-to-pay keeps the detail open.
	 */
	@Test
	public void theSellerSeesTheBuyersOrderAndRemindsThemToPay() {
		Order o = place(2, OrderModule.UNION_PAY);
		startTabs();
		loginAs(seller);
		OrderListActivity list = list(orderTab(false), R.id.layout_order_sell_dfk);
		ListView lv = view(list, R.id.lv_order_list);
		assertEquals("买家 maijia", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_name)).getText());
		SellerOrderDetailActivity detail = detail(list, SellerOrderDetailActivity.class);
		String shown = texts(detail);
		for (String s : new String[] { "待付款", "还需支付: ￥65.00", "王五", "13900000003" })
			assertTrue(s + " in " + shown, shown.contains(s));
		assertEquals("提醒付款", ((Button) view(detail, R.id.bt_common_button)).getText().toString());
		click(detail, R.id.bt_common_button);
		idleUntil("the reminder", () -> "提醒成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(detail.isFinishing());
		assertEquals(Collections.singletonList("SellerOrderService/RemaindBuyerPay"), o.reminders);
		// the seller calls the receiver
		click(button(detail, "电话联系"));
		assertEquals("tel:13900000003", nextIntent().getDataString());
	}

	/**
	 * The first confirm is refused for the missing phone. Once everything is filled in, the ship
	 * screen finishes and the detail's result code is 4.
	 */
	@Test
	public void theSellerShipsAPaidOrder() {
		Order o = pay(place(2, OrderModule.UNION_PAY));
		startTabs();
		loginAs(seller);
		OrderListActivity list = list(orderTab(false), R.id.layout_order_sell_dmjfh);
		SellerOrderDetailActivity detail = detail(list, SellerOrderDetailActivity.class);
		assertEquals("发货", ((Button) view(detail, R.id.bt_common_button)).getText().toString());
		click(detail, R.id.bt_common_button);
		SellerShipmentsActivity ship = next(SellerShipmentsActivity.class);
		type(ship, R.id.et_carrier_company_name, "中通快递");
		click(ship, R.id.bt_confirm_shipments);
		assertEquals("请输入联系电话", ShadowToast.getTextOfLatestToast());
		type(ship, R.id.mmt_call, "0558-5551111");
		type(ship, R.id.et_waybill_code, "ZT2002");
		type(ship, R.id.et_remark, "今日发出");
		click(ship, R.id.bt_confirm_shipments);
		idleUntil("the shipment", () -> ship.isFinishing());
		assertEquals("发货成功", ShadowToast.getTextOfLatestToast());
		result(detail, ship);
		assertEquals(4, shadowOf(detail).getResultCode());
		assertEquals(OrderModule.WAIT_RECEIVE, OrderModule.state(o, false));
		assertEquals("ZT2002", o.InvoiceNumber);
		assertEquals("今日发出", o.SellerMessage);
	}

	/**
	 * An ALIPAY order cannot be shipped from the detail, which shows a toast and starts no
	 * activity. The server refuses SellerDeliverGoods too and the state stays WAIT_SHIP.
	 */
	@Test
	public void anAlipayOrderIsShippedByAlipayNotInTheApp() {
		Order o = pay(place(2, OrderModule.ALIPAY));
		startTabs();
		loginAs(seller);
		SellerOrderDetailActivity detail = detail(list(orderTab(false), R.id.layout_order_sell_dmjfh), SellerOrderDetailActivity.class);
		assertTrue(texts(detail).contains("支付宝"));
		click(detail, R.id.bt_common_button);
		assertEquals("支付宝订单请到支付宝发货", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(app()).getNextStartedActivity() == null);
		// nor by the server
		Reply r = as(seller, "SellerOrderService/SellerDeliverGoods", o, "CompanyName", "中通", "PhoneNumber", "1", "InvoiceNumber", "2");
		assertEquals(OrderModule.WAIT_SHIP, OrderModule.state(o, false));
		assertTrue(r.ErrorCode != Backend.OK);
	}

	/**
	 * Remind-to-receive finishes the detail and records one reminder on the order.
	 */
	@Test
	public void theSellerRemindsTheBuyerToConfirmReceipt() {
		Order o = ship(pay(place(1, OrderModule.UNION_PAY)));
		startTabs();
		loginAs(seller);
		OrderListActivity list = list(orderTab(false), R.id.layout_order_sell_dqrsh);
		SellerOrderDetailActivity detail = detail(list, SellerOrderDetailActivity.class);
		assertEquals("提醒收货", ((Button) view(detail, R.id.bt_common_button)).getText().toString());
		click(detail, R.id.bt_common_button);
		idleUntil("the reminder", () -> detail.isFinishing());
		assertEquals("提醒成功发送", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList("SellerOrderService/RemaindBuyerReceive"), o.reminders);
	}

	/**
	 * Backing out of the comment keeps the detail. The middle choice is stored as sellerKind 2,
	 * and only the seller side becomes SUCCESS.
	 */
	@Test
	public void theSellerEvaluatesTheBuyer() {
		Order o = receive(ship(pay(place(1, OrderModule.UNION_PAY))));
		startTabs();
		loginAs(seller);
		OrderListActivity list = list(orderTab(false), R.id.layout_order_sell_dpj);
		SellerOrderDetailActivity detail = detail(list, SellerOrderDetailActivity.class);
		click(detail, R.id.bt_common_button);
		SellerCommentActivity comment = next(SellerCommentActivity.class);
		// Back returns RESULT_OK: the detail stays
		comment.back(null);
		result(detail, comment);
		assertFalse(detail.isFinishing());
		click(detail, R.id.bt_common_button);
		SellerCommentActivity again = next(SellerCommentActivity.class);
		type(again, R.id.et_message, "付款爽快");
		click(again, R.id.bt_comment);
		assertEquals("请选择好评、中评或差评", ShadowToast.getTextOfLatestToast());
		((RadioButton) view(again, R.id.radio_mid_comment)).setChecked(true);
		click(again, R.id.bt_comment);
		idleUntil("the evaluation", () -> again.isFinishing());
		assertEquals(506, shadowOf(again).getResultCode());
		assertEquals(2, o.sellerKind);
		assertEquals(OrderModule.SUCCESS, OrderModule.state(o, false));
		assertEquals(OrderModule.WAIT_BUYER_COMMENT, OrderModule.state(o, true));
	}

	/**
	 * The dial intent uses the seller's number, and the chat's "item" is the seller. A click at
	 * position 0 of the detail's item list opens the product by its SkuID_g.
	 */
	@Test
	public void fromAnOrderTheBuyerCallsOrChatsWithTheSellerAndOpensTheProduct() {
		pay(place(1, OrderModule.UNION_PAY));
		startTabs();
		loginAs(buyer);
		BuyerOrderDetailActivity detail = detail(list(orderTab(true), R.id.layout_order_buy_dmjfh), BuyerOrderDetailActivity.class);
		click(button(detail, "电话联系"));
		Intent dial = nextIntent();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());
		// the chat with the seller, who gets what the buyer writes
		click(button(detail, "在线咨询"));
		ImChattingActivity chat = next(ImChattingActivity.class);
		assertEquals(seller.IMUID, ((ImContractsEntity) chat.getIntent().getParcelableExtra("item")).IMUID);
		idleUntil("the chat", () -> ((View) view(chat, R.id.layoutEdit)).getVisibility() == View.VISIBLE);
		type(chat, R.id.edtContent, "几时发货？");
		click(chat, R.id.btnSend);
		ImModule im = backend.module(ImModule.class);
		idleUntil("the message", () -> im.messages.size() == 1);
		assertTrue(im.messages.get(0).From == buyer && im.messages.get(0).To == seller);
		ListView items = view(detail, R.id.lv_order_list);
		items.performItemClick(null, 0, 0);
		Intent product = nextIntent();
		assertEquals(ProductDisplayActivity.class.getName(), product.getComponent().getClassName());
		assertEquals(sku.SkuID_g, product.getStringExtra("productGUID"));
	}

	/**
	 * A stranger cannot read the order and the seller cannot cancel it. An unpaid order cannot be
	 * shipped or received, even with a valid SMS code. Paying a cancelled order throws
	 * IllegalStateException.
	 */
	@Test
	public void theServerKeepsEachOrderToItsPartiesAndStates() {
		Order o = place(2, OrderModule.UNION_PAY);
		User other = backend.addUser("pangren", "13900000009", "abc123");
		assertEquals(OrderModule.BAD_PARAMS, as(other, "OrderService/GetBuyerOrderDetail", o).ErrorCode);
		assertEquals(OrderModule.BAD_PARAMS, as(seller, "BuyerOrderService/CancelOrder", o).ErrorCode);
		// not paid yet: nothing to ship or receive
		assertEquals(OrderModule.BAD_PARAMS, as(seller, "SellerOrderService/SellerDeliverGoods", o, "CompanyName", "a",
				"PhoneNumber", "b", "InvoiceNumber", "c").ErrorCode);
		assertEquals(Backend.OK, as(buyer, "BuyerOrderService/GetReceivingSMSValidateCode", null).ErrorCode);
		assertEquals(OrderModule.BAD_PARAMS, as(buyer, "BuyerOrderService/ConfirmReceiving", o, "SMSValidateCode",
				backend.module(OrderModule.class).sms.get(buyer.PhoneNumber)).ErrorCode);
		// a cancelled order can't be paid
		as(buyer, "BuyerOrderService/CancelOrder", o);
		try {
			backend.module(OrderModule.class).pay(o);
			throw new AssertionError("paid a cancelled order");
		} catch (IllegalStateException expected) {
		}
	}

	// ---- helpers ----

	/** the user's default receiving address */
	static User.Address address(Backend backend, User u, String name, String text) {
		// Mobile is fixed at 13900000003, which the seller's detail shows and dials. AddressID is
		// taken from the third entry of the "Areas" reference data.
		User.Address a = new User.Address();
		a.AddID = backend.nextId();
		a.AddFlag = 4096;
		a.LinkMan = name;
		a.Mobile = "13900000003";
		a.Postcode = "236800";
		a.Address = text;
		a.AddressID = backend.ref("Areas").getJSONObject(2).getIntValue("PCAID");
		u.Addresses.add(a);
		return a;
	}

	/** the buyer's app places an order of the product (freight 5) */
	Order place(int quantity, int payWay) {
		JSONObject item = new JSONObject();
		item.put("SkuId", sku.SkuID);
		item.put("Quantity", quantity);
		Reply r = backend.module(OrderModule.class).send(buyer, "BuyerOrderService/CreateOrder", "SellerGuid", seller.PerID_g,
				"AddressId", home.AddID, "Freight", 5, "PayWay", payWay, "BuyerMessage", "请尽快发货", "CreateOrderItemList",
				Collections.singletonList(item));
		assertEquals(r.ErrorMessage, Backend.OK, r.ErrorCode);
		return backend.module(OrderModule.class).order(((JSONObject) r.Data).getString("OrderGuid"));
	}

	/**
	 * Pays on the server only. No screen is involved.
	 */
	Order pay(Order o) {
		backend.module(OrderModule.class).pay(o);
		return o;
	}

	/** the seller's app ships it */
	Order ship(Order o) {
		Reply r = as(seller, "SellerOrderService/SellerDeliverGoods", o, "CompanyName", "顺丰速运", "PhoneNumber", "0558-5550000",
				"InvoiceNumber", "SF1001", "Remark", "轻放");
		assertEquals(r.ErrorMessage, Backend.OK, r.ErrorCode);
		return o;
	}

	/** the buyer's app confirms receipt */
	Order receive(Order o) {
		as(buyer, "BuyerOrderService/GetReceivingSMSValidateCode", null);
		Reply r = as(buyer, "BuyerOrderService/ConfirmReceiving", o, "SMSValidateCode",
				backend.module(OrderModule.class).sms.get(buyer.PhoneNumber));
		assertEquals(r.ErrorMessage, Backend.OK, r.ErrorCode);
		return o;
	}

	/** another person's app sends a command about the order (null: none) */
	Reply as(User u, String command, Order o, Object... more) {
		Object[] data = new Object[more.length + 2];
		data[0] = "OrderGuid";
		data[1] = o == null ? null : o.OrderGuid;
		System.arraycopy(more, 0, data, 2, more.length);
		return backend.module(OrderModule.class).send(u, command, data);
	}

	/** the order tab, on the buyer's or the seller's page, with its counts loaded */
	OrderActivity orderTab(boolean buyerPage) {
		XMTabActivity tabs = XMTabActivity.getInstance();
		click(tabs.getTabHost().getTabWidget().getChildTabViewAt(2));
		OrderActivity tab = countsLoaded((OrderActivity) tabs.getCurrentActivity());
		if (buyerPage)
			click(tab, R.id.order_purchaser_label);
		return tab;
	}

	static OrderActivity countsLoaded(OrderActivity tab) {
		idleUntil("the order counts", () -> ((View) view(tab, R.id.order_view_pager)).getVisibility() == View.VISIBLE);
		return tab;
	}

	static String count(Activity tab, int id) {
		return ((TextView) view(tab, id)).getText().toString();
	}

	/** a row of the tab opens the list of that state, loaded */
	OrderListActivity list(OrderActivity tab, int row) {
		click(tab, row);
		OrderListActivity list = next(OrderListActivity.class);
		idleUntil("the orders", () -> ((View) view(list, R.id.mmt_data_loading)).getVisibility() == View.GONE);
		return list;
	}

	/** the list's first order opens its detail, loaded */
	<T extends Activity> T detail(OrderListActivity list, Class<T> type) {
		ListView lv = view(list, R.id.lv_order_list);
		lv.performItemClick(null, 1, 1);
		T detail = next(type);
		idleUntil("the detail", () -> ((View) view(detail, R.id.layout2)).getVisibility() == View.VISIBLE);
		return detail;
	}

	/** a finger pulls the list down from its top and lets go */
	static void pull(ListView lv) {
		long t = SystemClock.uptimeMillis();
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 900, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 900, 0));
		idle();
	}

	/** the button showing this text */
	static View button(Activity a, String text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v instanceof Button)
				return v;
		throw new AssertionError("no button " + text + " on " + a);
	}
}
