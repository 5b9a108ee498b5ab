/*
 * Tests of the cart and buying flows, run against the replacement server. people() sets up a
 * seller, a buyer and one product whose first SKU has three price tiers. The tests then drive the
 * product page, the buy screen, the order form and the cart. They check the screens' texts, toasts
 * and started intents, and the server's cart, orders, stock and balance. The helpers open each
 * screen the way the app reaches it and wait until it has loaded, and extraSku adds more SKUs to
 * the same product.
 */
package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavo.mmt.commodity.ProductBuyActivity;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.commodity.ProductOrderActivity;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.personal.LoginActivity;
import com.ralvavo.mmt.shopcart.MyShopCartActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import backend.Backend;
import backend.OrderModule;
import backend.OrderModule.Order;
import backend.Product;
import backend.Sku;
import backend.User;

/** the cart and buying jobs: add to the cart, the cart, SKU and quantity, placing an order */
public class CartTest extends AppHarness {

	/**
	 * Set again before each test by people().
	 */
	User seller, buyer;
	Product herb;
	Sku sku;

	@Before
	public void people() {
		seller = backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行");
		buyer = backend.addUser("maijia", "13900000002", "abc123");
		herb = backend.addProduct(seller, 101, "当归统货", 30, 500);
		sku = herb.Skus.get(0);
		// 5 to 49 at 30, 50 to 99 at 28, 100 and more at 25
		sku.RangeLimit1 = 5;
		sku.RangeLimit2 = 50;
		sku.RangePrice2 = 28;
		sku.RangeLimit3 = 100;
		sku.RangePrice3 = 25;
	}

	@Test
	public void theProductPageAddsTheLeastQuantityToTheCart() {
		startTabs();
		ProductDisplayActivity guest = product(sku);
		click(guest, R.id.add_shop_cart);
		// As a guest, adding to the cart goes to the login screen.
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
		loginAs(buyer);
		ProductDisplayActivity page = product(sku);
		click(page, R.id.add_shop_cart);
		idleUntil("the cart", () -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		// The badge counts items, not units.
		assertEquals("1", ((TextView) view(page, R.id.tv_shop_cart_count)).getText().toString());
		// The quantity added is the SKU's least quantity, 5.
		assertEquals(map(sku.SkuID, 5), buyer.Cart);
	}

	@Test
	public void theCartShowsEachSellersItemsWithTheirTotal() {
		// Two of the buyer's items are from one seller and the third is from a second seller.
		Product other = backend.addProduct(seller, 102, "黄芪片", 12.5, 100);
		User second = backend.addSeller("yaohang2", "13800000002", "123456", "安国药庄");
		Product third = backend.addProduct(second, 103, "枸杞子", 40, 80);
		buyer.Cart.put(sku.SkuID, 60);
		buyer.Cart.put(other.Skus.get(0).SkuID, 4);
		buyer.Cart.put(third.Skus.get(0).SkuID, 2);
		MyShopCartActivity cart = cart();
		ListView lv = view(cart, R.id.lv_shopcart_list);
		// One row per seller.
		assertEquals(2, rows(lv));
		View first = group(lv, 0);
		assertEquals("亳州药行", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
		ViewGroup goods = first.findViewById(R.id.ll_add_goods);
		// The seller's two items are followed by a third child, which holds the seller's total.
		assertEquals(3, goods.getChildCount());
		// 60 at the tier price of 50 and more, 4 at 12.50
		assertEquals("￥28.00", ((TextView) goods.getChildAt(0).findViewById(R.id.tv_price)).getText().toString());
		// 60 × 28 + 4 × 12.50 = 1680 + 50 = 1730.
		assertEquals("￥1730.00", ((TextView) goods.getChildAt(2).findViewById(R.id.tv_total_price)).getText().toString());
		assertEquals("安国药庄", ((TextView) group(lv, 1).findViewById(R.id.tv_name)).getText().toString());
		// Tapping an item opens its product page, keyed by the SKU's SkuID_g.
		click(goods.getChildAt(1));
		Intent open = nextIntent();
		assertEquals(ProductDisplayActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(other.Skus.get(0).SkuID_g, open.getStringExtra("productGUID"));
	}

	@Test
	public void tickedItemsOfASellerAreDeleted() {
		Product other = backend.addProduct(seller, 102, "黄芪片", 12.5, 100);
		buyer.Cart.put(sku.SkuID, 5);
		buyer.Cart.put(other.Skus.get(0).SkuID, 4);
		MyShopCartActivity cart = cart();
		ListView lv = view(cart, R.id.lv_shopcart_list);
		// the shop's box ticks all its items, then one is unticked
		((CheckBox) group(lv, 0).findViewById(R.id.chk_shop_cart_store)).setChecked(true);
		ViewGroup goods = group(lv, 0).findViewById(R.id.ll_add_goods);
		((CheckBox) goods.getChildAt(1).findViewById(R.id.chk_shop_cart_item)).setChecked(false);
		// Unticking one item clears the shop's box.
		assertFalse(((CheckBox) group(lv, 0).findViewById(R.id.chk_shop_cart_store)).isChecked());
		// Only the ticked item is deleted.
		click(group(lv, 0).findViewById(R.id.btn_shop_cart_del));
		idleUntil("the delete", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(map(other.Skus.get(0).SkuID, 4), buyer.Cart);
		// The remaining item plus the total.
		assertEquals(2, ((ViewGroup) group(lv, 0).findViewById(R.id.ll_add_goods)).getChildCount());
		// the last one: the shop goes, the cart is empty
		goods = group(lv, 0).findViewById(R.id.ll_add_goods);
		((CheckBox) goods.getChildAt(0).findViewById(R.id.chk_shop_cart_item)).setChecked(true);
		click(group(lv, 0).findViewById(R.id.btn_shop_cart_del));
		// When the last item goes, the shop's row goes and the empty-cart view shows.
		idleUntil("the empty cart", () -> ((View) view(cart, R.id.no_shop_cart)).getVisibility() == View.VISIBLE);
		assertTrue(buyer.Cart.isEmpty());
	}

	@Test
	public void aPullShowsTheCartAsTheServerHasItAndAFailedDeleteKeepsTheRows() {
		buyer.Cart.put(sku.SkuID, 5);
		MyShopCartActivity cart = cart();
		ListView lv = view(cart, R.id.lv_shopcart_list);
		// the buyer's other phone adds a product of another shop
		Product third = backend.addProduct(backend.addSeller("yaohang2", "13800000002", "123456", "安国药庄"), 103, "枸杞子", 40, 80);
		buyer.Cart.put(third.Skus.get(0).SkuID, 2);
		OrderTest.pull(lv);
		// The wait lasts until both sellers' rows are shown and the pull view's state is back to
		// 0.
		idleUntil("the refresh", () -> rows(lv) == 2 && ((com.ralvavo.mmt.common.view.PullDownRefreshView) lv).state == 0);
		// the session ends: the delete is refused, nothing is taken away
		backend.sessions.remove(Constants.GUID);
		((CheckBox) group(lv, 1).findViewById(R.id.chk_shop_cart_store)).setChecked(true);
		// Row 1 is the second seller, whose single item is ticked through the shop's box.
		click(group(lv, 1).findViewById(R.id.btn_shop_cart_del));
		idleUntil("the refusal", () -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, rows(lv));
		assertEquals(2, buyer.Cart.size());
	}

	@Test
	public void theBuyScreenPricesTheQuantityByTheSkusTiers() {
		// A SKU at 45 with 10 in stock and a least quantity of 2; the next one has 0 as its least
		// and no tiers.
		Sku fine = extraSku("精选", 45, 10, 2);
		extraSku("散货", 20, 10, 0);
		startTabs();
		loginAs(buyer);
		ProductBuyActivity buy = buy(sku);
		GridLayout skus = view(buy, R.id.skuLayout);
		// One button per SKU: the tiered one and the two added here.
		assertEquals(3, skus.getChildCount());
		assertEquals("5 - 49 千克", text(buy, R.id.txtLimit1));
		assertEquals("￥28.00/千克", text(buy, R.id.txtPrice2));
		assertEquals("100 千克以上", text(buy, R.id.txtLimit3));
		assertEquals("5", text(buy, R.id.edtNum));
		// 5 × 30 = 150, in the first tier.
		assertEquals("￥150.00", text(buy, R.id.txtTotal));
		type(buy, R.id.edtNum, "60");
		// 60 × 28 = 1680, in the tier from 50 to 99.
		assertEquals("￥1680.00", text(buy, R.id.txtTotal));
		click(buy, R.id.btnPlus);
		assertEquals("61", text(buy, R.id.edtNum));
		// no more than the stock
		type(buy, R.id.edtNum, "600");
		// 600 is cut to the stock of 500, priced at the tier of 100 and more: 500 × 25 = 12500.
		assertEquals("500", text(buy, R.id.edtNum));
		assertEquals("￥12500.00", text(buy, R.id.txtTotal));
		// the other SKU starts at its own least quantity
		click(skus.getChildAt(1));
		assertEquals("2", text(buy, R.id.edtNum));
		// 10千克 matches this SKU's stock of 10.
		assertEquals("10千克", text(buy, R.id.txtScore));
		click(buy, R.id.btnReduce);
		// Reducing stops at the least quantity of 2.
		assertEquals("2", text(buy, R.id.edtNum));
		type(buy, R.id.edtNum, "1");
		click(buy, R.id.btnBuy);
		assertEquals("购买数量不能低于最低起售量", ShadowToast.getTextOfLatestToast());
		// A quantity under the least is refused on buy, and the field is set back to 2.
		assertEquals("2", text(buy, R.id.edtNum));
		click(buy, R.id.btnBuy);
		Intent order = nextIntent();
		assertEquals(ProductOrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(2, order.getIntExtra("count", 0));
		// 2 × 45 = 90.
		assertEquals(90, order.getDoubleExtra("allPrice", 0), 0);
		assertEquals(fine.SkuID, ((com.ralvavo.mmt.pojo.ProductSKUDTO) order.getParcelableExtra("SkuItem")).SkuID);
		// a SKU without tiers prices the quantity at its one price
		click(skus.getChildAt(2));
		type(buy, R.id.edtNum, "3");
		// 3 × 20 = 60.
		assertEquals("￥60.00", text(buy, R.id.txtTotal));
	}

	@Test
	public void noBuyingOfAnExpiredSkuOrOnesOwnProduct() {
		Sku old = extraSku("陈货", 20, 10, 1);
		// The SKU's sale ended an hour ago, so its buy button is disabled.
		old.ExpTime = Backend.time(System.currentTimeMillis() - 3600 * 1000);
		startTabs();
		ProductBuyActivity buy = buy(sku);
		GridLayout skus = view(buy, R.id.skuLayout);
		click(skus.getChildAt(1));
		assertFalse(((Button) view(buy, R.id.btnBuy)).isEnabled());
		click(skus.getChildAt(0));
		// a guest logs in first, here as the product's seller
		click(buy, R.id.btnBuy);
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
		// Logged in as the seller, the same product cannot be bought.
		loginAs(seller);
		click(buy, R.id.btnBuy);
		assertEquals("不能购买自己的商品", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theBuyerOrdersWithTheDefaultAddressFreightAndPartOfTheBalance() {
		// The buyer has a balance of 50 and a default address.
		backend.module(OrderModule.class).setBalance(buyer, 50);
		OrderTest.address(backend, buyer, "王五", "安徽省亳州市谯城区-魏武大道1号");
		XMTabActivity tabs = startTabs();
		loginAs(buyer);
		ProductBuyActivity buy = buy(sku);
		type(buy, R.id.edtNum, "10");
		click(buy, R.id.btnBuy);
		ProductOrderActivity order = next(ProductOrderActivity.class);
		idleUntil("the default address", () -> ((View) view(order, R.id.hasAddrLayout)).getVisibility() == View.VISIBLE);
		assertEquals("王五", text(order, R.id.txtReceiver));
		// 10 × 30 = 300, in the first tier.
		assertEquals("￥300.00", text(order, R.id.txtAllPrice));
		click(order, R.id.bt_common_button);
		// The order is refused until a freight is given.
		assertEquals("请输入运费", ShadowToast.getTextOfLatestToast());
		type(order, R.id.edtCarriage, "8");
		type(order, R.id.edtMessage, "请用麻袋装");
		// 300 + 8 freight = 308.
		assertEquals("￥308.00", text(order, R.id.txtExtraPay));
		// The balance is loaded only when 刷新 is pressed.
		click(button(order, "刷新"));
		idleUntil("the balance", () -> "￥50.00元".equals(text(order, R.id.txtHotBalance)));
		type(order, R.id.edtHotPay, ".");
		// A lone "." is cleared.
		assertEquals("", text(order, R.id.edtHotPay));
		type(order, R.id.edtHotPay, "20");
		// 308 - 20 from the balance = 288 still to pay.
		assertEquals("￥288.00", text(order, R.id.txtExtraPay));
		click(order, R.id.bt_common_button);
		assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
		click(order, R.id.btnGetCode);
		// The code is read from the server's SMS map once it is sent and no dialog is left open.
		idleUntil("the SMS", () -> backend.module(OrderModule.class).sms.containsKey(buyer.PhoneNumber) && dialog() == null);
		type(order, R.id.edtCode, backend.module(OrderModule.class).sms.get(buyer.PhoneNumber));
		click(order, R.id.bt_common_button);
		idleUntil("the order", () -> dialog() != null && dialog().findViewById(R.id.tv_mydialog_content_message) != null
				&& ((TextView) dialog().findViewById(R.id.tv_mydialog_content_message)).getText().toString().startsWith("订单提交成功"));
		Order o = backend.module(OrderModule.class).orders.get(0);
		assertEquals(300, o.OrderPrice, 0);
		assertEquals(308, o.OrderTotlePrice, 0);
		assertEquals(288, o.NotPayAmt, 0);
		assertEquals("请用麻袋装", o.BuyerMessage);
		assertEquals("王五", o.Receiver);
		// Stock 500 - 10 = 490; balance 50 - 20 = 30; the cart is empty.
		assertEquals(490, sku.UnitsInStock);
		assertEquals(30, backend.module(OrderModule.class).balance(buyer), 0);
		assertTrue(buyer.Cart.isEmpty());
		// OK: the order tab, on the buyer's page
		click(dialog().findViewById(R.id.btn_mydialog_cancel));
		Intent back = nextIntent();
		assertEquals(XMTabActivity.class.getName(), back.getComponent().getClassName());
		// The intent is delivered by hand to the tab host that already exists, as a new intent.
		tabs.onNewIntent(back);
		OrderTest.countsLoaded((com.ralvavo.mmt.order.OrderActivity) tabs.getCurrentActivity());
		assertEquals("1", OrderTest.count(tabs.getCurrentActivity(), R.id.tv_order_buy_dfk_count));
	}

	@Test
	public void aWrongSmsCodeRefusesTheOrderAndTakesTheSkuOutOfTheCartAgain() {
		backend.module(OrderModule.class).setBalance(buyer, 500);
		OrderTest.address(backend, buyer, "王五", "安徽省亳州市谯城区-魏武大道1号");
		startTabs();
		loginAs(buyer);
		click(buy(sku), R.id.btnBuy);
		ProductOrderActivity order = next(ProductOrderActivity.class);
		idleUntil("the default address", () -> ((View) view(order, R.id.hasAddrLayout)).getVisibility() == View.VISIBLE);
		type(order, R.id.edtCarriage, "0");
		click(button(order, "刷新"));
		// The default quantity is 5, so the goods cost 5 × 30 = 150.
		idleUntil("the balance", () -> "￥500.00元".equals(text(order, R.id.txtHotBalance)));
		// more than the goods and freight less 1 is cut down to that
		type(order, R.id.edtHotPay, "200");
		// 200 is cut to 150 + 0 - 1 = 149.00.
		assertEquals("149.00", text(order, R.id.edtHotPay));
		type(order, R.id.edtHotPay, "40");
		// No code was requested, so this one is wrong.
		type(order, R.id.edtCode, "000000");
		click(order, R.id.bt_common_button);
		idleUntil("the refusal", () -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		idleUntil("the cart again", () -> buyer.Cart.isEmpty() && dialog() == null);
		assertTrue(backend.module(OrderModule.class).orders.isEmpty());
		assertEquals(500, sku.UnitsInStock);
		// No order was made, and the stock and balance are unchanged.
		assertEquals(500, backend.module(OrderModule.class).balance(buyer), 0);
	}

	// ---- helpers ----

	static Map<Integer, Integer> map(int sku, int quantity) {
		// The expected cart for assertEquals against buyer.Cart: one SKU and its quantity.
		Map<Integer, Integer> m = new HashMap<Integer, Integer>();
		m.put(sku, quantity);
		return m;
	}

	/**
	 * The new SKU gets a fresh id and GUID and is put away. Only its first tier is set, and it
	 * copies the sale window of the tiered SKU.
	 */
	Sku extraSku(String name, double price, int stock, int least) {
		Sku s = new Sku();
		s.SkuID = backend.nextId();
		s.SkuID_g = java.util.UUID.randomUUID().toString();
		s.OptName = name;
		s.StateID = Sku.PUT_AWAY;
		s.UnitsInStock = stock;
		s.RangeLimit1 = least;
		s.RangePrice1 = price;
		s.STime = sku.STime;
		s.ExpTime = sku.ExpTime;
		herb.Skus.add(s);
		return s;
	}

	/** the product page as the app's lists open it (search results, special areas, orders, the cart) */
	ProductDisplayActivity product(Sku s) {
		// The page is keyed by the SKU's GUID and counts as loaded once its detail layout is
		// visible.
		ProductDisplayActivity page = (ProductDisplayActivity) start(
				new Intent(app(), ProductDisplayActivity.class).putExtra("productGUID", s.SkuID_g));
		idleUntil("the product page", () -> ((View) view(page, R.id.detailLayout)).getVisibility() == View.VISIBLE);
		return page;
	}

	/** the product page's buy button */
	ProductBuyActivity buy(Sku s) {
		// The buy screen opens from the product page's buy button.
		click(product(s), R.id.btnBuy);
		return next(ProductBuyActivity.class);
	}

	/** the cart from the personal tab */
	MyShopCartActivity cart() {
		// The buyer logs in first, and the cart is then opened from the tab host's current screen.
		startTabs();
		loginAs(buyer);
		click(XMTabActivity.getInstance().getCurrentActivity(), R.id.rl_shop_cart);
		MyShopCartActivity cart = next(MyShopCartActivity.class);
		// The cart counts as loaded once its loading view is gone.
		idleUntil("the cart", () -> ((View) view(cart, R.id.mmt_data_loading)).getVisibility() == View.GONE);
		return cart;
	}

	/** the cart's rows, one a seller */
	/** the row of the i-th seller as the list shows it now */
	static View group(ListView lv, int i) {
		// The header count is added because adapter positions include the headers, and a null
		// convertView builds a new row from the list's current data.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	static View button(Activity a, String text) {
		// Delegates to the OrderTest helper.
		return OrderTest.button(a, text);
	}
}
