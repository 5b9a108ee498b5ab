/*
 * Drives the app's product screens under Robolectric against an in-process backend. Each test
 * seeds sellers, products, SKUs, pictures, trades and comments through backend, calls startTabs,
 * and then opens a product page by its SKU GUID. From there it follows the page's links to the
 * gallery, description, trade records, comments, favourites, dialler and shop. Results are read
 * from views once idleUntil sees the awaited state, and from the backend's favourite lists, which
 * some tests also fill directly. Every test calls startTabs before it starts any screen; loginAs
 * or the login screen decides who is viewing.
 */
package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavo.mmt.commodity.ProductCommentActivity;
import com.ralvavo.mmt.commodity.ProductDetailActivity;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.commodity.ProductImagesActivity;
import com.ralvavo.mmt.commodity.ProductTradeRecordActivity;
import com.ralvavo.mmt.commodity.PublishShowDetailActivity;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.personal.LoginActivity;
import com.ralvavo.mmt.personal.MyFavoriteActivity;
import com.ralvavo.mmt.pojo.UserData;
import com.ralvavo.mmt.store.MyStoreActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import backend.Backend;
import backend.Product;
import backend.ProductModule;
import backend.Sku;
import backend.User;

/** the product jobs: the product page, its photos, description, trade records and comments, favourites */
public class ProductTest extends AppHarness {

	/**
	 * The price shown comes from the cheapest SKU still on sale: SKU 0 at 20 is sold out, which
	 * leaves 30 and 25, so the page reads ￥25.00. Stock and minimum also come from that SKU: 100
	 * in stock and RangeLimit1 10.
	 */
	@Test
	public void productPageShowsTheCheapestValidSkuTotalsBadgesAndCartCount() {
		User seller = seller();
		// Setting the integrity flag on the seller is what makes iv_shop_integrity visible. The
		// partner flag is left unset, so iv_dpartnar stays gone.
		seller.MFlagID |= ProductModule.INTEGRITY;
		Product p = backend.addProduct(seller, 102, "黄芪 统货", 20, 500);
		// the SKU opened is cheaper but sold out: the cheapest one on sale counts
		p.Skus.get(0).StateID = Sku.SOLD_OUT;
		sku(p, 30, Sku.PUT_AWAY);
		// sku returns the new Sku, so its minimum order can be set in the same statement.
		sku(p, 25, Sku.PUT_AWAY).RangeLimit1 = 10;
		p.Trades.add(trade("王五", "20"));
		p.Comments.add(comment("好货", 0));
		startTabs();
		User buyer = loginAs(buyer());
		// Two distinct SKUs are put in the cart at 10 units each. The badge counts entries, not
		// units, so it reads 2 and not 20.
		buyer.Cart.put(p.Skus.get(0).SkuID, 10);
		buyer.Cart.put(p.Skus.get(2).SkuID, 10);
		ProductDisplayActivity page = open(p.Skus.get(0));
		assertEquals("黄芪 统货", text(page, R.id.txtProductName));
		assertEquals("黄芪", text(page, R.id.txtPruductCateName));
		assertEquals("￥25.00", text(page, R.id.txtProductPrice));
		assertEquals("元/千克", text(page, R.id.tv_unit));
		assertEquals("100千克", text(page, R.id.txtScore));
		assertEquals("(10千克起售)", text(page, R.id.txtMinLimit));
		assertEquals("(已经累计成交1单)", text(page, R.id.txtTradeRecord));
		assertEquals("(1人已评价)", text(page, R.id.txtCommentCount));
		assertEquals("亳州药行", text(page, R.id.txtSellerName));
		assertEquals(View.VISIBLE, visibility(page, R.id.iv_shop_integrity));
		assertEquals(View.GONE, visibility(page, R.id.iv_dpartnar));
		assertEquals("13800000001", text(page, R.id.tv_mobile));
		// Polled rather than asserted at once, because the badge is only waited for after the page
		// is shown.
		idleUntil("the cart count", () -> "2".equals(text(page, R.id.tv_shop_cart_count)));
		assertEquals(View.VISIBLE, visibility(page, R.id.bottomBar));
	}

	/**
	 * A product whose only SKU is sold out still opens, but with a delisted price text and the buy
	 * button disabled. A GUID the backend does not know brings up the server error view, and the
	 * detail layout stays hidden.
	 */
	@Test
	public void aProductWithNothingOnSaleIsShownDelistedAndAnUnknownOneAsAnError() {
		Product p = backend.addProduct(seller(), 103, "当归", 40, 10);
		p.Skus.get(0).StateID = Sku.SOLD_OUT;
		startTabs();
		ProductDisplayActivity page = open(p.Skus.get(0));
		assertEquals("商品已下架或过期", text(page, R.id.txtProductPrice));
		assertFalse(((View) view(page, R.id.btnBuy)).isEnabled());
		Intent gone = new Intent(app(), ProductDisplayActivity.class).putExtra("productGUID", "no-such-sku");
		Activity error = start(gone);
		idleUntil("the server error view", () -> visibility(error, R.id.mmt_data_server_error) == View.VISIBLE);
		assertEquals(View.GONE, visibility(error, R.id.detailLayout));
	}

	@Test
	public void tappingAPhotoOpensTheGalleryAtIt() {
		Product p = backend.addProduct(seller(), 201, "枸杞子", 50, 100);
		// The pager holds one page more than the pictures added here: two give three pages, and
		// the indicator has one dot per page.
		for (String color : new String[] { "#aa0000", "#00aa00" })
			picture(p, color);
		startTabs();
		ProductDisplayActivity page = open(p.Skus.get(0));
		ViewPager pager = view(page, R.id.img_view_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, ((android.view.ViewGroup) view(page, R.id.indicator)).getChildCount());
		// Page 1 is selected before its child is tapped, and the gallery must open at that same
		// index. The title shows the position counted from one over the total: index 2 of 3 reads
		// 3/3.
		pager.setCurrentItem(1);
		idle();
		click(pager.getChildAt(1));
		ProductImagesActivity gallery = next(ProductImagesActivity.class);
		ViewPager photos = view(gallery, R.id.view_pager);
		assertEquals(1, photos.getCurrentItem());
		assertEquals(3, photos.getAdapter().getCount());
		photos.setCurrentItem(2);
		idle();
		assertEquals("3/3", text(gallery, R.id.title_tv));
	}

	@Test
	public void theDescriptionOpensAsAPage() {
		Product p = backend.addProduct(seller(), 301, "薄荷", 8, 100);
		// The introduction is HTML. The WebView check below finds the <b> tag unescaped, so the
		// markup is loaded as HTML and not shown as text.
		p.Introduce = "<p>当年新货，<b>无硫</b></p>";
		startTabs();
		click(open(p.Skus.get(0)), R.id.detailLayoutTag);
		PublishShowDetailActivity detail = next(PublishShowDetailActivity.class);
		assertEquals("商品详情", text(detail, R.id.title_tv));
		assertTrue(shadowOf((WebView) view(detail, R.id.tv_detail)).getLastLoadDataWithBaseURL().data.contains("<b>无硫</b>"));
	}

	@Test
	public void tradeRecordsArePagedNewestFirst() {
		Product p = backend.addProduct(seller(), 101, "人参", 300, 100);
		// Twelve trades are added with quantities 1 to 12. The list shows 10 on its first page and
		// all 12 after the next page.
		for (int i = 1; i <= 12; i++)
			p.Trades.add(trade("买家" + i, String.valueOf(i)));
		startTabs();
		click(open(p.Skus.get(0)), R.id.recordLayoutTag);
		ProductTradeRecordActivity records = next(ProductTradeRecordActivity.class);
		ListView list = view(records, R.id.lv_product_trade_list);
		idleUntil("the first page", () -> rows(list) == 10);
		failTheNextPageThenRetry(list, records.getWindow().getDecorView(), 12);
		// Position 0 of the adapter is not a record row, so the newest record sits at position 1.
		// Buyer 12 was added last and is shown first, with 12 units at the unit price of 10 that
		// trade sets, giving ￥120.00.
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("买家12", ((TextView) first.findViewById(R.id.txtBuyerName)).getText().toString());
		assertEquals("购入 12 千克，共消费￥120.00元", ((TextView) first.findViewById(R.id.txtContent)).getText().toString());
		// After the retry has restarted from page one, the last request asks for page 2.
		assertEquals(2, last("BuyerProductService/GetProductTradeRecords").getIntValue("PageIndex"));
	}

	@Test
	public void commentsAreSplitIntoGoodMiddlingAndBad() {
		Product p = backend.addProduct(seller(), 401, "金银花", 60, 100);
		for (int i = 1; i <= 10; i++)
			p.Comments.add(comment("好评" + i, 0));
		// Kind 0 lands in the good tab and kind 4 in the bad tab. That gives 12 good comments, 1
		// bad and no middling; the newest good one, 还行, heads the list.
		p.Comments.addAll(Arrays.asList(comment("货真价实", 0), comment("发货慢", 4), comment("还行", 0)));
		startTabs();
		click(open(p.Skus.get(0)), R.id.commentLayoutTag);
		ProductCommentActivity comments = next(ProductCommentActivity.class);
		ViewPager pager = view(comments, R.id.trade_view_pager);
		ListView good = pager.getChildAt(0).findViewById(R.id.lv_comment_list);
		idleUntil("the good comments", () -> rows(good) == 10);
		assertEquals("还行", ((TextView) good.getAdapter().getView(1, null, good).findViewById(R.id.txtContent)).getText().toString());
		// Three comment requests are awaited in all, one for each of the good, middling and bad
		// tabs, before the paging failure is staged.
		idleUntil("the middling and bad comments asked for", () -> count("BuyerProductService/GetProductComments") == 3);
		failTheNextPageThenRetry(good, pager.getChildAt(0), 12);
		click(comments, R.id.txtBad);
		assertEquals(2, pager.getCurrentItem());
		ListView bad = pager.getChildAt(2).findViewById(R.id.lv_comment_list);
		idleUntil("the bad comment", () -> rows(bad) == 1);
		View mid = pager.getChildAt(1);
		idleUntil("no middling comment", () -> mid.findViewById(R.id.no_comment).getVisibility() == View.VISIBLE);
	}

	@Test
	public void favouriteAndUnfavouriteAProductWithinTheQuota() {
		User seller = seller();
		Product p = backend.addProduct(seller, 202, "五味子", 70, 100), q = backend.addProduct(seller, 402, "菊花", 20, 100);
		// A quota of one favourite means the first product fills it. The toast reports 1 used and
		// 0 left, and the second product is refused with the server's message.
		backend.module(ProductModule.class).favoriteLimit = 1;
		startTabs();
		User buyer = loginAs(buyer());
		ProductDisplayActivity page = open(p.Skus.get(0));
		click(page, R.id.right_btn);
		idleUntil("the favourite", () -> "取消收藏".equals(text(page, R.id.tv_common_title)));
		assertEquals("您已收藏1个药材,您还可继续收藏0个药材", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList(p.Skus.get(0).SkuID), favourites(buyer));
		// the quota is used up: the second product is refused with the server's reason
		ProductDisplayActivity other = open(q.Skus.get(0));
		click(other, R.id.right_btn);
		idleUntil("the refusal", () -> "您最多只能收藏1个药材".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("收藏", text(other, R.id.tv_common_title));
		// removed again: leaving the page tells its opener which SKU is no longer a favourite
		click(page, R.id.right_btn);
		idleUntil("the removal", () -> "收藏".equals(text(page, R.id.tv_common_title)));
		assertTrue(favourites(buyer).isEmpty());
		// Leaving the page returns result code 0 with the SKU that was unfavourited, so the opener
		// can drop it from its list.
		page.back(null);
		assertEquals(0, shadowOf(page).getResultCode());
		assertEquals(p.Skus.get(0).SkuID, shadowOf(page).getResultIntent().getIntExtra("SkuID", -1));
	}

	@Test
	public void callTheSellerOrTheThirdPartyNumber() {
		User seller = seller(), partner = backend.addSeller("daili", "13800000003", "123456", "代理药行");
		// The partner flag shows the third-party badge, and the page then uses the partner's
		// third-party number instead of the seller's mobile. The extension is displayed after 转,
		// but only the main number is dialled.
		partner.MFlagID |= ProductModule.DPARTNAR;
		partner.ThirdpartnarPhoneNumber = "4008001234";
		partner.ThirdpartnarPhoneNumberExtensionNumber = "66";
		Product p = backend.addProduct(seller, 103, "当归", 40, 10), q = backend.addProduct(partner, 103, "当归", 38, 10);
		startTabs();
		click(open(p.Skus.get(0)), R.id.mobileTag);
		Intent dial = nextIntent();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());
		ProductDisplayActivity third = open(q.Skus.get(0));
		assertEquals(View.VISIBLE, visibility(third, R.id.iv_dpartnar));
		assertEquals("4008001234 转 66", text(third, R.id.tv_mobile));
		click(third, R.id.mobileTag);
		assertEquals("tel:4008001234", nextIntent().getDataString());
		// on the seller's own product there is no one to contact and nothing to buy
		loginAs(seller);
		ProductDisplayActivity own = open(p.Skus.get(0));
		for (int id : new int[] { R.id.contactLayout, R.id.bottomBar, R.id.right_btn })
			assertEquals(View.GONE, visibility(own, id));
	}

	@Test
	public void visitTheShopOfTheProduct() {
		User seller = seller();
		Product p = backend.addProduct(seller, 601, "厚朴", 15, 100);
		startTabs();
		click(open(p.Skus.get(0)), R.id.productStoreTag);
		Intent shop = nextIntent();
		assertEquals(MyStoreActivity.class.getName(), shop.getComponent().getClassName());
		// The shop is opened with the seller's PerID_g under the key perid_g, and the started shop
		// shows the seller's name as its title.
		assertEquals(seller.PerID_g, shop.getStringExtra("perid_g"));
		MyStoreActivity store = (MyStoreActivity) start(shop);
		idleUntil("the shop", () -> "亳州药行".equals(text(store, R.id.title_tv)));
	}

	@Test
	public void myFavouritesListProductsAndShopsAndRemoveSeveral() {
		User seller = seller();
		Product[] products = new Product[22];
		for (int i = 0; i < products.length; i++)
			products[i] = backend.addProduct(seller, 101 + i % 3, "药材" + i, 10 + i, 100);
		startTabs();
		User buyer = loginAs(buyer());
		// favourites made on the product pages earlier
		for (Product p : products)
			favourites(buyer).add(p.Skus.get(0).SkuID);
		backend.module(ProductModule.class).favoriteShops.put(buyer.UserId, new java.util.ArrayList<Integer>(Arrays.asList(seller.UserId)));
		click(XMTabActivity.getInstance().getCurrentActivity(), R.id.rl_favorite);
		MyFavoriteActivity favs = next(MyFavoriteActivity.class);
		ViewPager pager = view(favs, R.id.favorite_view_pager);
		ListView list = pager.getChildAt(0).findViewById(R.id.lv_product_list);
		idleUntil("the first page of products", () -> rows(list) == 10);
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("药材21", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("31.00元", ((TextView) first.findViewById(R.id.tv_price)).getText().toString());
		// long press: delete mode; tick two rows and confirm
		list.getOnItemLongClickListener().onItemLongClick(list, first, 1, 0);
		assertEquals(View.VISIBLE, visibility(favs, R.id.delete_layout));
		list.performItemClick(first, 1, 0);
		list.performItemClick(first, 2, 0);
		click(favs, R.id.del_btn);
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// pages were still to come: the list loads again from the first page, and no favourite is skipped
		idleUntil("the first page again", () -> rows(list) == 10 || rows(list) == 20);
		assertFalse(favourites(buyer).contains(products[21].Skus.get(0).SkuID));
		scrollToEnd(list);
		idleUntil("the rest", () -> rows(list) == 20);
		assertEquals(20, favourites(buyer).size());
		// a row opens its product; unfavourited there, the row goes when the page is left
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		ProductDisplayActivity page = next(ProductDisplayActivity.class);
		idleUntil("the product page", () -> "取消收藏".equals(text(page, R.id.tv_common_title)));
		click(page, R.id.right_btn);
		idleUntil("the removal", () -> "收藏".equals(text(page, R.id.tv_common_title)));
		page.back(null);
		// Delivering the product page's result to the list removes the unfavourited row, leaving
		// 19.
		result(favs, page);
		assertEquals(19, rows(list));
		// the shops tab
		click(favs, R.id.tv_store);
		ListView shops = pager.getChildAt(1).findViewById(R.id.lv_product_list);
		idleUntil("the shops", () -> rows(shops) == 1);
		View shop = shops.getAdapter().getView(1, null, shops);
		// The shop row counts all 22 products of the seller that are on sale.
		assertEquals("22种上架商品", ((TextView) shop.findViewById(R.id.tv_sellpro_count)).getText().toString());
		assertEquals("安徽省亳州市谯城区", ((TextView) shop.findViewById(R.id.tv_address)).getText().toString());
		assertEquals(View.VISIBLE, shop.findViewById(R.id.iv_pic3).getVisibility());
	}

	@Test
	public void theDetailScreenShowsTheIntroduction() {
		startTabs();
		// ProductDetailActivity takes the introduction as the productIntroduce extra and loads it
		// into its WebView as HTML.
		Activity detail = start(new Intent(app(), ProductDetailActivity.class).putExtra("productIntroduce", "<p>道地药材</p>"));
		assertEquals("商品详情", text(detail, R.id.title_tv));
		assertTrue(shadowOf((WebView) view(detail, R.id.detailLayout)).getLastLoadDataWithBaseURL().data.contains("道地药材"));
	}

	@Test
	public void aReloadAfterLoggingInKeepsOnePagePerPhoto() {
		Product p = backend.addProduct(seller(), 102, "黄芪", 30, 100);
		picture(p, "#0000aa");
		User buyer = buyer();
		// a cold start leaves the user logged out
		StoreViewDatas.saveUserData(app(), new UserData());
		startTabs();
		ProductDisplayActivity page = open(p.Skus.get(0));
		click(page, R.id.right_btn);
		LoginActivity login = next(LoginActivity.class);
		type(login, R.id.my_account, buyer.LoginName);
		type(login, R.id.my_password, buyer.Password);
		click(login, R.id.login);
		idleUntil("the login", () -> login.isFinishing());
		ViewPager pager = view(page, R.id.img_view_pager);
		// After login the page's result reloads the product with a fresh adapter. The single
		// picture must still give two pages and two dots, so the reload must not add the pages a
		// second time.
		Object before = pager.getAdapter();
		result(page, login);
		idleUntil("the reload", () -> pager.getAdapter() != before);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, ((android.view.ViewGroup) view(page, R.id.indicator)).getChildCount());
	}

	// ---- helpers ----

	private User seller() {
		// Every call adds a seller with the same login name, mobile and shop name; the assertions
		// above compare against these values.
		User u = backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行");
		u.Address = "药都路1号";
		return u;
	}

	private User buyer() {
		return backend.addUser("maijia", "13900000009", "abc123");
	}

	/** the product page as the app's lists open it (search results, special areas, orders, the cart) */
	private ProductDisplayActivity open(Sku sku) {
		ProductDisplayActivity page = (ProductDisplayActivity) start(
				new Intent(app(), ProductDisplayActivity.class).putExtra("productGUID", sku.SkuID_g));
		// The page counts as loaded once its detail layout is visible, because the data arrives
		// asynchronously after start.
		idleUntil("the product page", () -> visibility(page, R.id.detailLayout) == View.VISIBLE);
		return page;
	}

	/**
	 * The new SKU copies the first SKU's option name and its STime–ExpTime window, so it differs
	 * only in price and state. It gets a fresh id, a random GUID and 100 units in stock.
	 */
	private Sku sku(Product p, double price, int state) {
		Sku s = new Sku();
		Sku first = p.Skus.get(0);
		s.SkuID = backend.nextId();
		s.SkuID_g = java.util.UUID.randomUUID().toString();
		s.OptName = first.OptName;
		s.StateID = state;
		s.UnitsInStock = 100;
		s.RangePrice1 = price;
		s.STime = first.STime;
		s.ExpTime = first.ExpTime;
		p.Skus.add(s);
		return s;
	}

	private void picture(Product p, String color) {
		Product.Picture pic = new Product.Picture();
		pic.IMGID = backend.nextId();
		// OrderID continues from the current picture count, starting at 1. The same stored image
		// serves as both the picture and its thumbnail.
		pic.OrderID = p.Pictures.size() + 1;
		pic.Picture = pic.Thumbnail = backend.image(Backend.png(color, 200, 200));
		p.Pictures.add(pic);
	}

	private static Product.Trade trade(String buyer, String quantity) {
		Product.Trade t = new Product.Trade();
		t.BuyerNm = buyer;
		t.Quantity = quantity;
		// Each trade costs 10 per 千克 and is paid now, so a row's total is its quantity times 10.
		t.UnitPrice = 10;
		t.UnitName = "千克";
		t.PayTime = Backend.time(System.currentTimeMillis());
		return t;
	}

	private static Product.Comment comment(String content, int kind) {
		Product.Comment c = new Product.Comment();
		c.BuyerNm = "买家";
		c.Content = content;
		// Kind decides the comment's tab: 0 is read as good and 4 as bad in the comment test.
		c.Kind = kind;
		c.PubTime = Backend.time(System.currentTimeMillis());
		return c;
	}

	private java.util.List<Integer> favourites(User u) {
		// computeIfAbsent returns the backend's own list, first creating an empty one, so callers
		// read and change the server's favourites directly.
		return backend.module(ProductModule.class).favoriteProducts.computeIfAbsent(u.UserId, k -> new java.util.ArrayList<Integer>());
	}

	static int visibility(Activity a, int id) {
		return ((View) view(a, id)).getVisibility();
	}

	/** scrolls the list to its last row, as a finger does, so it asks for its next page */
	/**
	 * The next page of list fails and the list asks again; the retry under root's error view then
	 * starts again from the first page, whose rows replace those shown, so all rows stand once.
	 */
	private static void failTheNextPageThenRetry(ListView list, View root, int all) {
		// The old proxy port is kept aside and restored once the error view shows. While the port
		// is 1, the next page request fails.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		scrollToEnd(list);
		idleUntil("the error", () -> root.findViewById(R.id.mmt_data_error).getVisibility() == View.VISIBLE);
		System.setProperty("http.proxyPort", port);
		// After the failure the list asks again by itself and ends with all rows and no loading
		// footer.
		idleUntil("the next page", () -> rows(list) == all && list.getFooterViewsCount() == 0);
		// The retry reloads from the first page, replacing the rows shown. A second scroll must
		// then reach all rows again, with none doubled.
		click(root.findViewById(R.id.mmt_error_retrybtn));
		idleUntil("the first page again", () -> list.getVisibility() == View.VISIBLE);
		scrollToEnd(list);
		idleUntil("the next page again", () -> rows(list) == all);
	}

	static void scrollToEnd(ListView list) {
		// The adapter's count includes any header and footer rows, so this selects the very last
		// entry, and idle lets the page request run.
		list.setSelection(list.getAdapter().getCount() - 1);
		idle();
	}

	/** the rows of a list, its header and footer left out */}
