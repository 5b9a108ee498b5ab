/*
 * Drives the store screens under Robolectric against the harness's backend. Each test seeds users
 * and products, starts the tab host, and opens a screen through the harness helpers. It then waits
 * with idleUntil for the asynchronous loads before asserting on views, toasts, activity results
 * and backend fields. A screen reached by a click is taken with next, and an answer from a child
 * screen is delivered by hand through result or receiveResult, so the order click, next, type,
 * save, wait matters. The private helpers at the end build the shared seller, open a shop page or
 * the manage screen, and read list rows.
 */
package com.ralvavo.mmt;

import static com.ralvavo.mmt.ProductTest.scrollToEnd;
import static com.ralvavo.mmt.ProductTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavo.mmt.commodity.CommodityActivity;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.personal.AddressPCAActivity;
import com.ralvavo.mmt.store.EditStoreActivity;
import com.ralvavo.mmt.store.MyStoreActivity;
import com.ralvavo.mmt.store.ShowMyStoreActivity;
import com.ralvavo.mmt.store.StoreIntroActivity;
import com.ralvavo.mmt.store.StoreManageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.ProductModule;
import backend.User;

/** the store jobs: a shop's page, favourite shops, the shop's info page, managing, opening and editing one */
public class StoreTest extends AppHarness {

	@Test
	public void aShopShowsItsProductsSortedPagedAndByHerb() {
		User seller = seller();
		for (int i = 0; i < 12; i++)
			backend.addProduct(seller, i < 3 ? 101 : 201, "货" + i, 10 + (i * 7) % 12, 100).Skus.get(0).TransactionAmount = i == 5 ? 99 : i;
		startTabs();
		MyStoreActivity shop = shop(seller);
		assertEquals("亳州药行", text(shop, R.id.tv_store_name));
		assertEquals("在售商品：12", text(shop, R.id.tv_sell_count));
		ListView list = view(shop, R.id.lv_store_list);
		// In the default order 货11, the last one added, comes first.
		assertEquals("货11", name(list, 0));
		scrollToEnd(list);
		// The first load shows fewer than all twelve rows; scrolling to the end fetches the rest.
		idleUntil("the second page", () -> rows(list) == 12);
		// the first price tap sorts from dear to cheap, the next from cheap to dear
		click(shop, R.id.layout_product_price);
		idleUntil("the dearest first", () -> rows(list) > 0 && price(list, 0).equals("￥21.00"));
		click(shop, R.id.layout_product_price);
		idleUntil("the cheapest first", () -> rows(list) > 0 && price(list, 0).equals("￥10.00"));
		click(shop, R.id.layout_product_amount);
		// 货5's amount of 99 puts it ahead of every other product.
		idleUntil("the best seller first", () -> rows(list) > 0 && name(list, 0).equals("货5"));
		// the herb drawer lists the shop's herbs; picking one shows only its products
		click(shop, R.id.layout_store_variety);
		// Advances the main looper's clock by a second so delayed work posted when the drawer
		// opens runs before the herb list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView herbs = view(shop, R.id.lv_variety);
		idleUntil("the herbs", () -> rows(herbs) == 2);
		click(herbs.getAdapter().getView(1, null, herbs).findViewById(R.id.store_item_layout));
		// Herb row 1 leaves three products, matching the three added with herb 101.
		idleUntil("the herb's products", () -> rows(list) == 3);
		assertEquals("品种:人参", text(shop, R.id.layout4));
		// Adapter position 1 is the first product row, since name and price also read from
		// position row + 1. In the filtered list that row is the third product added, index 2.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent product = nextIntent();
		assertEquals(ProductDisplayActivity.class.getName(), product.getComponent().getClassName());
		assertEquals(backend.products.get(2).Skus.get(0).SkuID_g, product.getStringExtra("productGUID"));
	}

	@Test
	public void favouriteAndUnfavouriteAShop() {
		User seller = seller();
		backend.addProduct(seller, 101, "人参", 300, 10);
		startTabs();
		User buyer = loginAs(backend.addUser("maijia", "13900000009", "abc123"));
		MyStoreActivity shop = shop(seller);
		// The favourite button only becomes visible once the shop has loaded for the logged-in
		// buyer.
		idleUntil("the favourite button", () -> visibility(shop, R.id.right_btn) == View.VISIBLE);
		click(shop, R.id.right_btn);
		idleUntil("the favourite", () -> "取消收藏".equals(text(shop, R.id.tv_common_title)));
		assertEquals("您已收藏1个商铺,您还可继续收藏99个商铺", ShadowToast.getTextOfLatestToast());
		// favoriteShops maps the buyer's id to the ids of saved shops. The cast unboxes the stored
		// value so the numbers are compared, not an Integer against an int.
		assertEquals(seller.UserId, (int) backend.module(ProductModule.class).favoriteShops.get(buyer.UserId).get(0));
		click(shop, R.id.right_btn);
		idleUntil("the removal", () -> "收藏".equals(text(shop, R.id.tv_common_title)));
		assertTrue(backend.module(ProductModule.class).favoriteShops.get(buyer.UserId).isEmpty());
		shop.back(null);
		// Leaving through back reports result code 1, with the shop owner's id under PerID, to the
		// caller.
		assertEquals(1, shadowOf(shop).getResultCode());
		assertEquals(seller.UserId, shadowOf(shop).getResultIntent().getIntExtra("PerID", 0));
	}

	@Test
	public void theShopsInfoPageAndItsVisitorView() {
		User seller = seller();
		seller.Introduce = "三代经营道地药材";
		startTabs();
		loginAs(backend.addUser("maijia", "13900000009", "abc123"));
		// The address line joins the area names with seller.Address from seller(), so the area
		// table must be loaded before the info page opens.
		areas();
		click(shop(seller), R.id.layout_store_header_mn);
		ShowMyStoreActivity info = next(ShowMyStoreActivity.class);
		idleUntil("the shop's info", () -> text(info, R.id.tv_intro).length() > 0);
		assertEquals("亳州药行", text(info, R.id.title_tv));
		assertEquals("王老板", text(info, R.id.tv_contact_name));
		assertEquals("13800000001", text(info, R.id.tv_phone));
		assertEquals("安徽省亳州市谯城区药都路1号", text(info, R.id.tv_address));
		assertEquals("三代经营道地药材", text(info, R.id.tv_intro));
		click(info, R.id.layout_store_visitor);
		// The visitor view reopens the shop page for the same owner by passing the owner's
		// PerID_g.
		assertEquals(seller.PerID_g, next(MyStoreActivity.class).getIntent().getStringExtra("perid_g"));
	}

	@Test
	public void onlyTheOwnerMayEditAShop() {
		User seller = seller();
		seller.Introduce = "道地药材";
		startTabs();
		loginAs(backend.addUser("maijia", "13900000009", "abc123"));
		click(shop(seller), R.id.layout_store_header_mn);
		ShowMyStoreActivity info = next(ShowMyStoreActivity.class);
		idleUntil("the shop's info", () -> text(info, R.id.tv_intro).length() > 0);
		click(info, R.id.layout_store_edit);
		EditStoreActivity edit = next(EditStoreActivity.class);
		type(edit, R.id.et_name, "别人的药行");
		click(edit, R.id.save_btn);
		// The buyer reaches the editor for someone else's shop, but saving is refused. The
		// assertion below shows the shop name stays unchanged.
		idleUntil("the refusal", () -> "只能修改自己的店铺".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("亳州药行", seller.ShopName);
	}

	@Test
	public void manageMyShopAndGoToMyGoods() {
		User seller = seller();
		startTabs();
		StoreManageActivity manage = manage(loginAs(seller));
		idleUntil("the shop", () -> "亳州药行".equals(text(manage, R.id.tv_store_name)));
		// layout4 holds the open-shop button that openAShop finds visible; it is gone for a seller
		// whose shop is already open.
		assertEquals(View.GONE, visibility(manage, R.id.layout4));
		click(manage, R.id.layout_commodity_manage);
		assertTrue(XMTabActivity.getInstance().getCurrentActivity() instanceof CommodityActivity);
		// Going to the goods switches the tab host to CommodityActivity and closes the manage
		// screen.
		assertTrue(manage.isFinishing());
	}

	@Test
	public void aUserNotYetVerifiedIsSentToTheWebsite() {
		startTabs();
		// A freshly added user has neither auth state set, so the manage screen shows only the
		// notice and hides the store section.
		StoreManageActivity manage = manage(loginAs(backend.addUser("xinren", "13900000008", "abc123")));
		assertEquals(View.VISIBLE, visibility(manage, R.id.tv_result));
		assertTrue(text(manage, R.id.tv_result).startsWith("你还没有认证通过"));
		assertEquals(View.GONE, visibility(manage, R.id.storeLayout));
	}

	@Test
	public void openAShop() {
		User u = backend.addUser("xinshang", "13900000007", "abc123");
		// With both auth states set to 2, the manage screen offers to open a shop.
		u.IDCardAuthState = 2;
		u.BankCardAuthState = 2;
		startTabs();
		StoreManageActivity manage = manage(loginAs(u));
		assertEquals(View.VISIBLE, visibility(manage, R.id.layout4));
		click(manage, R.id.btnOpenShop);
		EditStoreActivity edit = next(EditStoreActivity.class);
		assertEquals("开通店铺", text(edit, R.id.title_tv));
		type(edit, R.id.et_name, "陇西药材行");
		type(edit, R.id.et_address, "文峰镇药市1号");
		type(edit, R.id.et_contact_name, "李四");
		type(edit, R.id.et_mobile, "13900000007");
		pickArea(edit, 621122, "甘肃省定西市陇西县");
		click(edit, R.id.layout_store_intro);
		StoreIntroActivity intro = next(StoreIntroActivity.class);
		assertEquals("", text(intro, R.id.et_store_intro));
		type(intro, R.id.et_store_intro, "专营党参黄芪");
		click(intro, R.id.save_btn);
		// The intro screen's answer is handed back to the editor by hand. Only after that does the
		// editor show the new text.
		result(edit, intro);
		assertEquals("专营党参黄芪", text(edit, R.id.tv_intro));
		click(edit, R.id.save_btn);
		idleUntil("the new shop", () -> edit.isFinishing());
		assertEquals("店铺开通成功", ShadowToast.getTextOfLatestToast());
		assertTrue(u.IsOpenShop);
		assertEquals("陇西药材行", u.ShopName);
		assertEquals(621122, u.AddressID);
		assertEquals("文峰镇药市1号", u.Address);
		// Opening the shop also updates the user data cached on the device, not only the backend
		// record.
		assertTrue(StoreViewDatas.getUserData(app()).IsOpenShop);
		// The new shop can be looked up in the backend by the user's PerID_g.
		assertEquals(u, backend.shop(u.PerID_g));
	}

	@Test
	public void editMyShopWithinTheFieldRules() {
		User seller = seller();
		seller.Introduce = "道地药材";
		startTabs();
		StoreManageActivity manage = manage(loginAs(seller));
		idleUntil("the shop", () -> "亳州药行".equals(text(manage, R.id.tv_store_name)));
		click(manage, R.id.layout_store_edit);
		EditStoreActivity edit = next(EditStoreActivity.class);
		assertEquals("安徽省亳州市谯城区", text(edit, R.id.tv_address));
		// nothing changed: closed without a request
		click(edit, R.id.save_btn);
		// Saving with no field changed ends the editor with result code 3 and sends no request.
		assertEquals(3, shadowOf(edit).getResultCode());
		edit = next(EditStoreActivity.class, manage, R.id.layout_store_edit);
		type(edit, R.id.et_contact_name, "");
		click(edit, R.id.save_btn);
		// A blank contact name is rejected with a toast before any name rule is checked.
		assertEquals("请填写完整的店铺信息", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.et_contact_name, "王老板");
		// The rules are checked in turn: 3 characters is too short, 8 digits is all digits, and 7
		// letters is all letters. Each one shows its own message under the name field.
		String[][] rules = { { "abc", "店铺名称为4-20个汉字、字母或数字" }, { "12345678", "店铺名称不能全为数字" }, { "abcdefg", "店铺名称不能全为字母" } };
		for (String[] rule : rules) {
			type(edit, R.id.et_name, rule[0]);
			click(edit, R.id.save_btn);
			assertEquals(View.VISIBLE, visibility(edit, R.id.layout_valid_name));
			assertEquals(rule[1], text(edit, R.id.valid_shopname));
		}
		type(edit, R.id.et_name, "亳州百年药行");
		// Seven digits fail the eleven-digit mobile rule.
		type(edit, R.id.et_mobile, "1380013");
		click(edit, R.id.save_btn);
		assertEquals("请输入11位手机号码", text(edit, R.id.valid_mobile));
		type(edit, R.id.et_mobile, "13800000002");
		click(edit, R.id.save_btn);
		// edit is reassigned above, so the lambda needs this unchanging copy.
		EditStoreActivity saved = edit;
		idleUntil("the save", () -> saved.isFinishing());
		assertEquals("店铺信息已保存", ShadowToast.getTextOfLatestToast());
		assertEquals("亳州百年药行", seller.ShopName);
		assertEquals("13800000002", seller.LinkTell);
		// Passing the editor's result to the manage screen makes it reload, and the new name
		// appears there.
		result(manage, saved);
		idleUntil("the reload", () -> "亳州百年药行".equals(text(manage, R.id.tv_store_name)));
	}

	@Test
	public void theIntroScreenCountsDownTo500Characters() {
		User seller = seller();
		seller.Introduce = "道地药材";
		startTabs();
		StoreManageActivity manage = manage(loginAs(seller));
		idleUntil("the shop", () -> "道地药材".equals(text(manage, R.id.tv_intro)));
		EditStoreActivity edit = next(EditStoreActivity.class, manage, R.id.layout_store_edit);
		click(edit, R.id.layout_store_intro);
		StoreIntroActivity intro = next(StoreIntroActivity.class);
		assertEquals("道地药材", text(intro, R.id.et_store_intro));
		StringBuilder longer = new StringBuilder();
		for (int i = 0; i < 51; i++)
			longer.append("一二三四五六七八九十");
		type(intro, R.id.et_store_intro, longer.substring(0, 495));
		// 495 typed of a 500 limit leaves 5.
		assertEquals("还可输入5字", text(intro, R.id.tv_limit));
		android.widget.EditText field = view(intro, R.id.et_store_intro);
		// Puts the cursor at the end, where typing would leave it, before six more characters are
		// added.
		field.setSelection(field.length());
		field.getText().append("甲乙丙丁戊己");
		idle();
		// 495 + 6 = 501 is cut back to the 500 limit.
		assertEquals(500, text(intro, R.id.et_store_intro).length());
		click(intro, R.id.save_btn);
		result(edit, intro);
		assertEquals(500, text(edit, R.id.tv_intro).length());
	}

	// ---- helpers ----

	private User seller() {
		// LinkMan and Address are the values the info page tests expect for contact and street.
		User u = backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行");
		u.LinkMan = "王老板";
		u.Address = "药都路1号";
		return u;
	}

	/** the shop's page as the product page's "visit the shop" opens it */
	private MyStoreActivity shop(User seller) {
		MyStoreActivity shop = (MyStoreActivity) start(new Intent(app(), MyStoreActivity.class).putExtra("perid_g", seller.PerID_g));
		ListView list = view(shop, R.id.lv_store_list);
		// A shop may have no products, so the wait also ends when the empty-list view shows
		// instead of rows.
		idleUntil("the shop", () -> text(shop, R.id.tv_store_name).length() > 0 && (rows(list) > 0
				|| visibility(shop, R.id.no_store_product) == View.VISIBLE));
		return shop;
	}

	/** 店铺管理 on the personal tab */
	private StoreManageActivity manage(User u) {
		areas();
		click(XMTabActivity.getInstance().getCurrentActivity(), R.id.store_layout);
		return next(StoreManageActivity.class);
	}

	/** the area table the tab host loads on the first tab change */
	private void areas() {
		// Waits until the device's area count equals the backend's Areas list, so area ids can be
		// turned into names.
		idleUntil("the area table", () -> BaseActivity.operater.findAllAreaPCA() == backend.ref("Areas").size());
	}

	/** clicks the view and starts the activity it asks for */
	private <T extends Activity> T next(Class<T> type, Activity on, int id) {
		click(on, id);
		return next(type);
	}

	/** the area picker asked for by the editor, answered as a user picks the district (the address area's screen) */
	private void pickArea(EditStoreActivity edit, int pcaid, String address) {
		click(edit, R.id.layout_address);
		Intent picker = nextIntent();
		assertEquals(AddressPCAActivity.class.getName(), picker.getComponent().getClassName());
		// Answers the picker with result code 3 and the chosen area id and address text, as the
		// picker would. idle then lets the editor handle the answer.
		shadowOf(edit).receiveResult(picker, 3, new Intent().putExtra("pcaid", pcaid).putExtra("address", address));
		idle();
		assertEquals(address, text(edit, R.id.tv_address));
	}

	private static String name(ListView list, int row) {
		// Adds one to skip adapter position 0, which holds no product row.
		return ((TextView) list.getAdapter().getView(row + 1, null, list).findViewById(R.id.tv_name)).getText().toString();
	}

	private static String price(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row + 1, null, list).findViewById(R.id.tv_price)).getText().toString();
	}
}
