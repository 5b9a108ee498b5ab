/*
 * Robolectric tests that drive the app's address screens against the local Backend and check both
 * what the screens show and the server-side user's Addresses list. Each test calls start() first,
 * because it sets the fields u and tabs that every helper relies on. start() seeds a default
 * address, logs in and waits until the local area table matches the server's. The helpers
 * newAddress, pick and list walk the same taps a user makes, and deliver each finished activity's
 * result back to its caller. Reloads are detected by counting backend.calls before an action and
 * then waiting for new calls to arrive.
 */
package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavo.mmt.commodity.ProductBuyActivity;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.commodity.ProductOrderActivity;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.personal.AddressManageActivity;
import com.ralvavo.mmt.personal.AddressPCAActivity;
import com.ralvavo.mmt.personal.EditAddressActivity;
import com.ralvavo.mmt.personal.MyAddressListActivity;
import com.ralvavo.mmt.pojo.Address;
import com.ralvavo.mmt.pojo.Area;
import com.ralvavo.mmt.pojo.InitData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.AddressModule;
import backend.Backend;
import backend.HomeModule;
import backend.Reply;
import backend.Sku;
import backend.User;

/** the addresses: list, add, edit, delete, default, the area picker, an order's address */
public class AddressTest extends AppHarness {

	/**
	 * The buyer made by start(). Its Addresses list is the server's own state, so tests read it
	 * directly or change it to stand for edits made elsewhere.
	 */
	private User u;
	private XMTabActivity tabs;

	/** a logged-in buyer with a default address (谯城区), on the tab host */
	private void start() {
		u = backend.addUser("maijia", "13900000002", "123456");
		// The final true makes this the default address, which the assertions below see as AddFlag
		// 4096.
		addresses().addAddress(u, "李四", "13900000002", "236800", 341602, "药都路88号", true);
		tabs = startTabs();
		// loginAs needs the tab host that startTabs opened, and it leaves the personal tab
		// selected, which newAddress taps next.
		loginAs(u);
		// the tab change loads the area table
		idleUntil("the area table", () -> BaseActivity.operater.findAllAreaPCA() == backend.ref("Areas").size());
	}

	/**
	 * Seeds addresses on the server directly, without going through the UI.
	 */
	private AddressModule addresses() {
		return backend.module(AddressModule.class);
	}

	/** 我的 → 收货地址管理 → 新增收货地址: the editor */
	private EditAddressActivity newAddress(AddressManageActivity[] manage) {
		// The address-management entry on the personal tab, which is the current tab after
		// loginAs.
		click(tabs.getCurrentActivity(), R.id.receiver_address_layout);
		// The array acts as an out-parameter, so list() can later deliver the editor's result to
		// this management activity.
		manage[0] = next(AddressManageActivity.class);
		click(manage[0], R.id.add_new_address);
		return next(EditAddressActivity.class);
	}

	/** the picker, opened from the editor, province, city, district tapped; its result back in the editor */
	private void pick(EditAddressActivity edit, String... names) {
		// layout3 opens the area picker from the editor.
		click(edit, R.id.layout3);
		AddressPCAActivity pca = next(AddressPCAActivity.class);
		pick(pca, names);
		// Delivering the picker's result is what fills the editor's tv_area with the chosen names.
		result(edit, pca);
	}

	/**
	 * Each tapped name moves the picker down one level (province, city, district); idle() lets the
	 * adapter refill before the next name is searched.
	 */
	private void pick(AddressPCAActivity pca, String... names) {
		ListView list = view(pca, R.id.lv_address);
		for (String name : names) {
			int pos = 0;
			// A linear scan for the row whose PCAName matches the name exactly.
			while (!((Area) list.getAdapter().getItem(pos)).PCAName.equals(name))
				pos++;
			list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
			idle();
		}
		// The picker finishes itself only after the last level, so this checks that the names
		// reached a district.
		assertTrue(pca.isFinishing());
	}

	/** the list as the app opens it after the first address was added; adds 王五 (安国市, default) */
	private MyAddressListActivity list() {
		AddressManageActivity[] manage = new AddressManageActivity[1];
		EditAddressActivity edit = newAddress(manage);
		type(edit, R.id.et_name, "王五");
		type(edit, R.id.et_mobile, "13900000003");
		type(edit, R.id.et_post_code, "071200");
		type(edit, R.id.et_detail_address, "药市街1号院");
		pick(edit, "河北省", "保定市", "安国市");
		// layout2 toggles the default checkbox, so this new address becomes the default.
		click(edit, R.id.layout2);
		click(edit, R.id.save_btn);
		idleUntil("the new address", edit::isFinishing);
		// Once management gets the editor's result, it opens the address list and finishes itself,
		// which the next lines assert.
		result(manage[0], edit);
		MyAddressListActivity list = next(MyAddressListActivity.class);
		assertTrue(manage[0].isFinishing());
		loaded(list);
		return list;
	}

	private void loaded(MyAddressListActivity list) {
		// The list hides mmt_data_loading once its load has been shown.
		idleUntil("the address list", () -> ((View) view(list, R.id.mmt_data_loading)).getVisibility() == View.GONE);
	}

	/** waits for the list's reload after an action sent when the server had seen sent calls */
	private void reloaded(MyAddressListActivity list, int sent) {
		// Waits for two calls after the count taken before the action: the action itself and the
		// list's reload. For example, with sent = 10 it waits for at least 12 calls and for the
		// loading view to be hidden.
		idleUntil("the reload", () -> backend.calls.size() >= sent + 2
				&& ((View) view(list, R.id.mmt_data_loading)).getVisibility() == View.GONE);
	}

	private View row(MyAddressListActivity list, int pos) {
		ListView lv = view(list, R.id.gv_my_address_list);
		// getChildAt counts only the visible children, so the adapter position is shifted by the
		// first visible one; a row scrolled out of view gives null.
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	private String rowText(MyAddressListActivity list, int pos) {
		return texts(row(list, pos));
	}

	@Test
	public void addingAnAddressFromMyAccountOpensTheList() {
		start();
		MyAddressListActivity list = list();
		// the server keeps one default: the new one
		assertEquals(2, u.Addresses.size());
		User.Address added = u.Addresses.get(1);
		assertEquals("王五", added.LinkMan);
		assertEquals("河北省保定市安国市-药市街1号院", added.Address);
		assertEquals(130683, added.AddressID);
		assertEquals("071200", added.Postcode);
		// 4096 marks the default, and the former default drops to 0.
		assertEquals(4096, added.AddFlag);
		assertEquals(0, u.Addresses.get(0).AddFlag);
		// rows: area names from the local table, the detail, one cell per postcode digit, the badge on the default
		assertEquals("李四 | 13900000002 | 安徽省亳州市谯城区 | 药都路88号 | 2 | 3 | 6 | 8 | 0 | 0", rowText(list, 0));
		assertEquals("王五 | 13900000003 | 默认 | 河北省保定市安国市 | 药市街1号院 | 0 | 7 | 1 | 2 | 0 | 0", rowText(list, 1));
		// a recycled row loses the default's badge and background
		ListView lv = view(list, R.id.gv_my_address_list);
		// Row 1's view, the default one, is passed as convertView for row 0, which is not the
		// default, so the adapter must reset the badge and the background.
		View recycled = lv.getAdapter().getView(0, lv.getAdapter().getView(1, null, lv), lv);
		assertEquals(View.INVISIBLE, recycled.findViewById(R.id.tv_default_address).getVisibility());
		assertNull(recycled.findViewById(R.id.layout1).getBackground());
	}

	@Test
	public void theEditorChecksItsFieldsAndAddsAnAddressThatIsNotTheDefault() {
		start();
		EditAddressActivity edit = newAddress(new AddressManageActivity[1]);
		assertEquals("新增收货地址", ((TextView) view(edit, R.id.title_tv)).getText().toString());
		// A new address offers no delete button.
		assertEquals(View.GONE, ((View) view(edit, R.id.del_btn)).getVisibility());
		type(edit, R.id.et_name, "张");
		type(edit, R.id.et_mobile, "1390000");
		type(edit, R.id.et_post_code, "7481");
		type(edit, R.id.et_detail_address, "文峰路");
		// no area yet: one toast
		click(edit, R.id.save_btn);
		assertEquals("请填写完整的收货地址信息", ShadowToast.getTextOfLatestToast());
		pick(edit, "甘肃省", "定西市", "陇西县");
		assertEquals("甘肃省定西市陇西县", ((TextView) view(edit, R.id.tv_area)).getText().toString());
		// each field too short: its own message
		click(edit, R.id.save_btn);
		assertEquals("收货人姓名为2-15个字符", ((TextView) view(edit, R.id.valid_username)).getText().toString());
		assertEquals("请输入11位手机号码", ((TextView) view(edit, R.id.valid_mobile)).getText().toString());
		assertEquals("请输入6位邮政编码", ((TextView) view(edit, R.id.valid_postcode)).getText().toString());
		assertEquals("详细地址为5-60个字符", ((TextView) view(edit, R.id.valid_address)).getText().toString());
		assertTrue(texts(edit).contains("收货人姓名为2-15个字符 | 手机号码"));
		type(edit, R.id.et_name, "张三");
		type(edit, R.id.et_mobile, "13900000004");
		type(edit, R.id.et_post_code, "748100");
		type(edit, R.id.et_detail_address, "文峰路12号");
		// The failed saves sent nothing to the server.
		assertEquals(1, u.Addresses.size());
		click(edit, R.id.save_btn);
		idleUntil("the new address", edit::isFinishing);
		for (int id : new int[] { R.id.valid_username, R.id.valid_mobile, R.id.valid_postcode, R.id.valid_address })
			assertEquals(View.GONE, ((View) view(edit, id)).getVisibility());
		// not ticked: the default stays where it was
		assertEquals(2, u.Addresses.size());
		assertEquals("甘肃省定西市陇西县-文峰路12号", u.Addresses.get(1).Address);
		assertEquals(0, u.Addresses.get(1).AddFlag);
		assertEquals(4096, u.Addresses.get(0).AddFlag);
		// 101 is the result of a save or delete; selectAddr carries the address the server
		// created.
		assertEquals(101, shadowOf(edit).getResultCode());
		assertEquals(u.Addresses.get(1).AddID, ((Address) shadowOf(edit).getResultIntent().getSerializableExtra("selectAddr")).AddID);
	}

	@Test
	public void editingAnAddressSendsOnlyWhatChanged() {
		start();
		MyAddressListActivity list = list();
		ListView lv = view(list, R.id.gv_my_address_list);
		// unchanged: back without a request
		lv.performItemClick(row(list, 0), 0, 0);
		EditAddressActivity edit = next(EditAddressActivity.class);
		assertEquals("修改收货地址", ((TextView) view(edit, R.id.title_tv)).getText().toString());
		assertEquals(View.VISIBLE, ((View) view(edit, R.id.del_btn)).getVisibility());
		assertEquals("李四", ((TextView) view(edit, R.id.et_name)).getText().toString());
		assertEquals("安徽省亳州市谯城区", ((TextView) view(edit, R.id.tv_area)).getText().toString());
		assertEquals("药都路88号", ((TextView) view(edit, R.id.et_detail_address)).getText().toString());
		// After list(), 王五 is the default, so 李四's box is unticked.
		assertFalse(((CheckBox) view(edit, R.id.chk_default_address)).isChecked());
		int sent = backend.calls.size();
		click(edit, R.id.save_btn);
		// Saving with nothing changed returns 102 and sends no request.
		assertEquals(102, shadowOf(edit).getResultCode());
		assertEquals(sent, backend.calls.size());
		// only the tick: the default moves
		lv.performItemClick(row(list, 0), 0, 0);
		edit = next(EditAddressActivity.class);
		// Only the default tick changes, which the server receives as UpdateAddress.
		click(edit, R.id.layout2);
		click(edit, R.id.save_btn);
		idleUntil("the update", edit::isFinishing);
		assertEquals("AddressService/UpdateAddress", last().CommandName);
		assertEquals(4096, u.Addresses.get(0).AddFlag);
		assertEquals(0, u.Addresses.get(1).AddFlag);
		result(list, edit);
		loaded(list);
		assertTrue(rowText(list, 0).startsWith("李四 | 13900000002 | 默认"));
		// a new name and area: the edited address comes back
		lv.performItemClick(row(list, 1), 1, 1);
		edit = next(EditAddressActivity.class);
		type(edit, R.id.et_name, "王小五");
		// A new area alone changes AddressID to the picked district's id; the detail text is kept.
		pick(edit, "北京市", "北京市", "东城区");
		click(edit, R.id.save_btn);
		idleUntil("the update", edit::isFinishing);
		User.Address edited = u.Addresses.get(1);
		assertEquals("王小五", edited.LinkMan);
		assertEquals("北京市北京市东城区-药市街1号院", edited.Address);
		assertEquals(110101, edited.AddressID);
		Address back = (Address) shadowOf(edit).getResultIntent().getSerializableExtra("selectAddr");
		assertEquals("王小五", back.LinkMan);
		// The returned address is the same server record, matched by AddID.
		assertEquals(edited.AddID, back.AddID);
		result(list, edit);
		loaded(list);
		assertTrue(rowText(list, 1).startsWith("王小五 | 13900000003 | 北京市北京市东城区"));
	}

	@Test
	public void anAddressIsDeletedFromTheEditorOrTheList() {
		start();
		MyAddressListActivity list = list();
		ListView lv = view(list, R.id.gv_my_address_list);
		lv.performItemClick(row(list, 0), 0, 0);
		EditAddressActivity edit = next(EditAddressActivity.class);
		click(edit, R.id.del_btn);
		// The delete button asks for confirmation in a dialog first.
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		idleUntil("the deletion", edit::isFinishing);
		assertEquals(1, u.Addresses.size());
		assertEquals("王五", u.Addresses.get(0).LinkMan);
		assertEquals(101, shadowOf(edit).getResultCode());
		// A deletion also returns 101, but without a selectAddr extra.
		assertNull(shadowOf(edit).getResultIntent().getSerializableExtra("selectAddr"));
		result(list, edit);
		loaded(list);
		assertEquals(1, lv.getAdapter().getCount());
		// the row's buttons: the default offers no "set default"
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, 0), 0, 0);
		idle();
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.layout2).getVisibility());
		// The only address left is the default, so set-default is hidden.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.tv_set_default).getVisibility());
		int sent = backend.calls.size();
		click(row(list, 0).findViewById(R.id.tv_del_address));
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		reloaded(list, sent);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(u.Addresses.isEmpty());
		// An empty list swaps the ListView for noAddrLayout.
		assertEquals(View.VISIBLE, ((View) view(list, R.id.noAddrLayout)).getVisibility());
		assertEquals(View.GONE, lv.getVisibility());
	}

	@Test
	public void theListSetsTheDefaultOfAnAddressWithAPostcode() {
		start();
		// Seeded before list() with a null postcode and not default, so the list holds 李四, 赵六 and
		// 王五 in that order.
		addresses().addAddress(u, "赵六", "13900000005", null, 621122, "北关路3号", false);
		MyAddressListActivity list = list();
		ListView lv = view(list, R.id.gv_my_address_list);
		assertEquals(3, lv.getAdapter().getCount());
		int sent = backend.calls.size();
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, 0), 0, 0);
		idle();
		click(row(list, 0).findViewById(R.id.tv_set_default));
		reloaded(list, sent);
		assertTrue(rowText(list, 0).startsWith("李四 | 13900000002 | 默认"));
		// The first call after the count is the set-default command; the reload follows it.
		assertEquals("AddressService/SetDefauleAddress", backend.calls.get(sent).CommandName);
		assertEquals(4096, u.Addresses.get(0).AddFlag);
		// Index 2 is 王五, the default that list() made.
		assertEquals(0, u.Addresses.get(2).AddFlag);
		// no postcode: completed first
		sent = backend.calls.size();
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, 1), 1, 1);
		idle();
		click(row(list, 1).findViewById(R.id.tv_set_default));
		// 赵六 has no postcode, so the app refuses to set it as default and shows this toast.
		assertEquals("该地址没有邮政编码，请先完善地址", ShadowToast.getTextOfLatestToast());
		loaded(list);
		// Only one call reaches the server, 赵六's flag stays 0, and the row's action bar is closed
		// again.
		assertEquals(sent + 1, backend.calls.size());
		assertEquals(0, u.Addresses.get(1).AddFlag);
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.layout2).getVisibility());
	}

	@Test
	public void thePickerReloadsAnExpiredAreaTableAndRetriesWhenNoAnswerCame() {
		start();
		InitData init = StoreViewDatas.getInitData(app());
		// Two days is 172,800,000 ms; backdating the stored init data makes opening the picker
		// fetch the area table again.
		init.time = Backend.time(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		StoreViewDatas.saveInitData(app(), init);
		// the server keeps refusing this client's keys: the app gets no answer
		backend.command("AreaPCAService/GetAreaPCA", (s, d) -> Reply.error(Backend.EXCHKEY_FAIL, ""));
		EditAddressActivity edit = newAddress(new AddressManageActivity[1]);
		click(edit, R.id.layout3);
		AddressPCAActivity pca = next(AddressPCAActivity.class);
		idleUntil("the error view", () -> ((View) view(pca, R.id.mmt_data_error)).getVisibility() == View.VISIBLE);
		assertEquals(0, BaseActivity.operater.findAllAreaPCA());
		// Registering HomeModule again replaces the refusing handler, so the retry gets the real
		// table.
		backend.module(HomeModule.class).register(backend);
		click(pca, R.id.mmt_error_retrybtn);
		ListView lv = view(pca, R.id.lv_address);
		idleUntil("the provinces", () -> lv.getAdapter() != null);
		// The backend's area table has four provinces at its top level.
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals(backend.ref("Areas").size(), BaseActivity.operater.findAllAreaPCA());
		assertEquals(View.GONE, ((View) view(pca, R.id.mmt_data_error)).getVisibility());
		pick(pca, "北京市", "北京市", "东城区");
		// The picker returns the district's id as pcaid.
		assertEquals(110101, shadowOf(pca).getResultIntent().getIntExtra("pcaid", 0));
		result(edit, pca);
		assertEquals("北京市北京市东城区", ((TextView) view(edit, R.id.tv_area)).getText().toString());
	}

	@Test
	public void theServerRefusesAnAddressDeletedElsewhereAndAnEndedSession() {
		start();
		MyAddressListActivity list = list();
		ListView lv = view(list, R.id.gv_my_address_list);
		// deleted on another device: refused, the list shows the server's
		u.Addresses.remove(0);
		int sent = backend.calls.size();
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, 0), 0, 0);
		idle();
		click(row(list, 0).findViewById(R.id.tv_set_default));
		reloaded(list, sent);
		assertEquals("地址不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(1, lv.getAdapter().getCount());
		// the session ended: the login screen
		backend.sessions.clear();
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, 0), 0, 0);
		idle();
		click(row(list, 0).findViewById(R.id.tv_del_address));
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		Intent login = nextIntent();
		assertEquals("com.ralvavo.mmt.personal.LoginActivity", login.getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertFalse(StoreViewDatas.getUserData(app()).activate);
		assertEquals(1, u.Addresses.size());
	}

	@Test
	public void anOrderTakesTheDefaultAddressOrOneChosenFromTheList() {
		start();
		// A second address that is not the default, for the order to switch to.
		User.Address other = addresses().addAddress(u, "王五", "13900000003", "071200", 130683, "药市街1号院", false);
		User seller = backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行");
		Sku sku = backend.addProduct(seller, 101, "当归统货", 30, 500).Skus.get(0);
		// a product page as a list opens it, its buy button, then the buy screen's
		ProductDisplayActivity page = (ProductDisplayActivity) start(
				new Intent(app(), ProductDisplayActivity.class).putExtra("productGUID", sku.SkuID_g));
		idleUntil("the product page", () -> ((View) view(page, R.id.detailLayout)).getVisibility() == View.VISIBLE);
		click(page, R.id.btnBuy);
		ProductBuyActivity buy = next(ProductBuyActivity.class);
		click(buy, R.id.btnBuy);
		ProductOrderActivity order = next(ProductOrderActivity.class);
		// The order screen fills hasAddrLayout with the server's default address.
		idleUntil("the default address", () -> ((View) view(order, R.id.hasAddrLayout)).getVisibility() == View.VISIBLE);
		assertEquals("李四 | 13900000002 | 安徽省亳州市谯城区-药都路88号", texts(view(order, R.id.hasAddrLayout)));
		// another one from the list
		click(order, R.id.hasAddrLayout);
		MyAddressListActivity list = next(MyAddressListActivity.class);
		loaded(list);
		ListView lv = view(list, R.id.gv_my_address_list);
		// Tapping a row in a list opened from the order selects that address and returns it,
		// rather than opening the editor.
		lv.performItemClick(row(list, 1), 1, 1);
		result(order, list);
		assertEquals("王五 | 13900000003 | 河北省保定市安国市-药市街1号院", texts(view(order, R.id.hasAddrLayout)));
		// the chosen one deleted there: back leaves the order without one
		click(order, R.id.hasAddrLayout);
		MyAddressListActivity again = next(MyAddressListActivity.class);
		loaded(again);
		ListView lv2 = view(again, R.id.gv_my_address_list);
		int sent = backend.calls.size();
		// Row 1 is 王五, the address the order currently holds.
		lv2.getOnItemLongClickListener().onItemLongClick(lv2, row(again, 1), 1, 1);
		idle();
		click(row(again, 1).findViewById(R.id.tv_del_address));
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		reloaded(again, sent);
		// Back from the list after the chosen address was deleted: the order drops its address and
		// shows noAddrLayout.
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		result(order, again);
		assertEquals(View.GONE, ((View) view(order, R.id.hasAddrLayout)).getVisibility());
		assertEquals(View.VISIBLE, ((View) view(order, R.id.noAddrLayout)).getVisibility());
		// chosen again: the order goes to it
		click(order, R.id.noAddrLayout);
		list = next(MyAddressListActivity.class);
		loaded(list);
		lv = view(list, R.id.gv_my_address_list);
		// Only 李四 remains, at row 0.
		lv.performItemClick(row(list, 0), 0, 0);
		result(order, list);
		type(order, R.id.edtCarriage, "8");
		click(order, R.id.bt_common_button);
		// Waits until the last call is a CreateOrder the server accepted.
		idleUntil("the order", () -> last().CommandName.equals("BuyerOrderService/CreateOrder") && last().ErrorCode == Backend.OK);
		assertEquals(u.Addresses.get(0).AddID, last().Data.getIntValue("AddressId"));
		// The deleted address is gone from the server, so the order could only use 李四's.
		assertFalse(u.Addresses.contains(other));
	}
}
