/*
 * Drives the seller's screens through the tab activity against the `backend` fixture. A seller is
 * logged in on the first commodityTab call of each test, products are seeded straight into the
 * backend with a chosen SKU state, and tests then walk the publish pager, photo pages, unit and
 * description pickers, the state lists and the editors, checking both the screens and the
 * backend's product records. Results of started activities are fed back by hand through answer and
 * result, and intents carrying photo lists are copied through a Parcel first, as on a device.
 * Photos are real JPEG files under /sdcard, mapped to external storage before each test and
 * removed after it.
 */
package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavo.mmt.commodity.CommodityActivity;
import com.ralvavo.mmt.commodity.CommodityShowListActivity;
import com.ralvavo.mmt.commodity.EditPublishProductActivity;
import com.ralvavo.mmt.commodity.EditPublishProductImagesActivity;
import com.ralvavo.mmt.commodity.HerbsVarietyActivity;
import com.ralvavo.mmt.commodity.PublishIntroActivity;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.commodity.PublishProductActivity;
import com.ralvavo.mmt.commodity.PublishProductImagesActivity;
import com.ralvavo.mmt.commodity.RepublishProductActivity;
import com.ralvavo.mmt.commodity.UnitActivity;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.view.PullDownRefreshView;
import com.ralvavo.mmt.personal.AddressPCAActivity;
import com.ralvavo.mmt.personal.LoginActivity;
import com.ralvavo.mmt.pojo.Unit;
import com.ralvavo.mmt.pojo.UploadImage;
import com.ralvavo.mmt.search.SearchMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import backend.Backend;
import backend.Product;
import backend.Reply;
import backend.SellerModule;
import backend.Sku;
import backend.User;

/** the seller's jobs: publishing, photos, units, the lists by state, off sale, delete, edit, republish */
public class SellerTest extends AppHarness {

	/** the upload folder the app's photo slots point at (file:///sdcard/zycmmt/upload/...) */
	private static final String UPLOAD = "/sdcard/zycmmt/upload";

	/**
	 * Null until commodityTab first runs; it doubles as the sign that the tabs are started and the
	 * seller logged in.
	 */
	private User seller;

	/** external storage at /sdcard, as on the phone, where the app's fixed photo paths point */
	@Before
	public void sdcard() {
		// The directory is created on the machine running the test and registered as external
		// storage so the app's fixed photo paths resolve to it.
		new File("/sdcard").mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
	}

	@After
	public void clearSdcard() {
		// listFiles gives null when the folder is absent; files go first because File.delete
		// removes only empty directories, then the folders from the inside out.
		File[] left = new File(UPLOAD).listFiles();
		for (File f : left == null ? new File[0] : left)
			f.delete();
		new File(UPLOAD).delete();
		new File("/sdcard/zycmmt").delete();
		new File("/sdcard").delete();
	}

	@Test
	public void theCommodityTabCountsTheProductsByState() {
		// The first call logs in; products added afterwards are only counted once the tab is
		// chosen again.
		CommodityActivity tab = commodityTab();
		product("在售甲", Sku.PUT_AWAY);
		product("在售乙", Sku.PUT_AWAY);
		product("待售", Sku.SOLD_OUT);
		product("审核中", Sku.WAIT_AUDIT);
		product("未通过", Sku.AUDIT_FAIL);
		tab = commodityTab();
		// Counts read selling, unsold, auditing and failed: two on sale, one each of the rest.
		assertEquals("2 1 1 1", counts(tab));
	}

	@Test
	public void publishStepOneMakesADraftButNotOfAProtectedHerb() {
		PublishProductActivity publish = publishScreen();
		// a protected herb is refused before anything is sent
		herb(publish, 901, "麝香");
		type(publish, R.id.tv_sell_spec, "统货");
		origin(publish, R.id.rl_herbs_address, 341602, "安徽省亳州市谯城区");
		click(publish, R.id.next);
		assertEquals("禁止发布国家受保护商品!", ShadowToast.getTextOfLatestToast());
		herb(publish, 102, "黄芪");
		// the spec keeps letters, digits and Chinese
		type(publish, R.id.tv_sell_spec, "a1-#");
		assertEquals("a1", ((TextView) view(publish, R.id.tv_sell_spec)).getText().toString());
		type(publish, R.id.tv_sell_spec, "统货");
		click(publish, R.id.next);
		ViewPager pager = view(publish, R.id.publish_view_pager);
		idleUntil("page two", () -> pager.getCurrentItem() == 1);
		// The proposed title joins herb, spec, the word 产地 and the origin with tabs.
		assertEquals("黄芪\t统货\t产地\t安徽省亳州市谯城区", ((TextView) view(publish, R.id.et_title)).getText().toString());
		Product draft = backend.products.get(0);
		assertEquals(seller.UserId, draft.PerID);
		// The draft is saved on the server with herb, spec and origin but no SKU yet.
		assertEquals("黄芪 统货 341602 0", draft.Brand + " " + draft.Spec + " " + draft.AreaFromID + " " + draft.Skus.size());
		// back on page one, leaving asks first
		click(publish, R.id.pre);
		back(publish);
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		assertTrue(publish.isFinishing());
	}

	@Test
	public void publishStepTwoUploadsThePhotosInChunksThenWaitsForTheAudit() throws Exception {
		PublishProductActivity publish = stepTwo();
		// The taken photo is saved as first.jpg and the picked one as second.jpg, the names read
		// back below.
		takePhoto(publish);
		pickPhoto(publish);
		byte[] first = Files.readAllBytes(new File(UPLOAD, "first.jpg").toPath()), second = Files.readAllBytes(new File(UPLOAD, "second.jpg").toPath());
		type(publish, R.id.et_title, "黄芪 统货 亳州产");
		origin(publish, R.id.rl_store_address, 130683, "河北省保定市安国市");
		unit(publish, "吨");
		type(publish, R.id.et_store_count, "30");
		type(publish, R.id.et_product_price, "12.5");
		type(publish, R.id.et_buy_low_count, "2");
		intro(publish, "产地直供，质量上乘，欢迎选购");
		click(publish, R.id.commit);
		idleUntil("the publishing", publish::isFinishing);
		assertEquals("商品已发布，等待审核", ShadowToast.getTextOfLatestToast());
		Product p = backend.products.get(0);
		Sku sku = p.Skus.get(0);
		assertEquals("黄芪 统货 亳州产|河北省保定市安国市|吨|产地直供，质量上乘，欢迎选购", p.Title + "|" + p.AreaAt + "|" + p.UnitName + "|" + p.Introduce);
		// The SKU gets its state, a stock of 30, a minimum of 2 and the price 12.5 as typed.
		assertEquals("7 30 2 12.5", sku.StateID + " " + sku.UnitsInStock + " " + sku.RangeLimit1 + " " + sku.RangePrice1);
		// both photos arrived whole, in 50 KB chunks; the first is the cover; the upload folder is emptied
		assertEquals(2, p.Pictures.size());
		assertTrue(Arrays.equals(first, served(p, 1)) && Arrays.equals(second, served(p, 2)));
		assertEquals(p.Pictures.get(0).Picture, p.cover());
		// Each photo sends length / 51200 full chunks plus one more request; a 120000-byte photo,
		// for example, takes 2 + 1 = 3.
		assertEquals(2 + first.length / 51200 + second.length / 51200, count("FileUploadService/UpdateImage"));
		// A finished upload leaves the upload folder empty.
		assertEquals(0, new File(UPLOAD).list().length);
		CommodityActivity tab = (CommodityActivity) XMTabActivity.getInstance().getCurrentActivity();
		result(tab, publish);
		// Once the publish screen's result reaches the tab, the new product counts as auditing.
		idleUntil("the new counts", () -> counts(tab).equals("0 0 1 0"));
		// the back office approves it: on sale for 30 days, and found by a search
		backend.module(SellerModule.class).approve(p);
		assertTrue(sku.onSale());
		assertEquals("1 0 0 0", counts(commodityTab()));
		// Tab 1 is the search tab, where the approved product must be found.
		click(XMTabActivity.getInstance().getTabHost().getTabWidget().getChildTabViewAt(1));
		Activity search = XMTabActivity.getInstance().getCurrentActivity();
		type(search, R.id.search_txtkey, "黄芪");
		click(search, R.id.search_btngo);
		SearchMainActivity found = next(SearchMainActivity.class);
		ListView results = view(found, R.id.lv_searchproduct_list);
		idleUntil("the search", () -> rows(results) == 1);
		assertTrue(texts(results.getAdapter().getView(1, null, results)).contains("黄芪 统货 亳州产"));
	}

	@Test
	public void anUploadTheServerRefusesStopsAndTheNextCommitStartsItAgain() {
		PublishProductActivity publish = stepTwo();
		takePhoto(publish);
		takePhoto(publish);
		type(publish, R.id.et_title, "黄芪 统货");
		origin(publish, R.id.rl_store_address, 341602, "安徽省亳州市谯城区");
		type(publish, R.id.et_store_count, "30");
		type(publish, R.id.et_product_price, "12");
		intro(publish, "产地直供，质量上乘，欢迎选购");
		// the image store fails for a while
		backend.userCommand("FileUploadService/UpdateImage", (session, data) -> Reply.error(67305475, "图片服务器繁忙"));
		click(publish, R.id.commit);
		// The upload stops after its first chunk and closes the progress dialog, while the product
		// itself was published once.
		idleUntil("the upload stopped", () -> count("FileUploadService/UpdateImage") == 1 && dialog() == null);
		assertEquals(1, count("ShopProductManageService/PublishProduct"));
		// Registering the seller module again restores its own upload handler, so the second
		// commit can finish.
		backend.module(SellerModule.class).register(backend);
		click(publish, R.id.commit);
		idleUntil("the publishing", publish::isFinishing);
		assertEquals(2, backend.products.get(0).Pictures.size());
		assertEquals(Sku.WAIT_AUDIT, backend.products.get(0).Skus.get(0).StateID);
	}

	@Test
	public void photosComeFromTheCameraOrTheGalleryIntoTheUploadFolderFourAtMost() {
		PublishProductActivity publish = stepTwo();
		takePhoto(publish);
		// the camera left without a photo adds nothing
		click(addButton(publish));
		click(dialog().findViewById(R.id.photograph_btn));
		answer(publish, nextIntent(), Activity.RESULT_CANCELED, null);
		pickPhoto(publish);
		takePhoto(publish);
		pickPhoto(publish);
		GridView grid = view(publish, R.id.gv_upload_img);
		assertEquals(4, grid.getAdapter().getCount());
		// Four photos in all; the fifth add is refused with a toast.
		assertEquals("[first.jpg, four.jpg, second.jpg, third.jpg]", sorted(new File(UPLOAD).list()));
		click(addButton(publish));
		assertEquals("最多只能上传4张图片", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void arrangingThePhotosDeletesOneAndMovesTheCover() {
		PublishProductActivity publish = stepTwo();
		takePhoto(publish);
		pickPhoto(publish);
		takePhoto(publish);
		GridView grid = view(publish, R.id.gv_upload_img);
		// Clicking grid item 1 opens the photo pager at that photo, titled "2/3".
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// The pager is started from a Parcel copy of the intent because the photo list it carries
		// is made of Parcelables.
		PublishProductImagesActivity images = (PublishProductImagesActivity) start(parceled(nextIntent()));
		assertEquals("2/3", ((TextView) view(images, R.id.title_tv)).getText().toString());
		click(images, R.id.btn_del);
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		// Deleting photo 2 of 3 leaves two, titled "1/2", and removes second.jpg from disk.
		assertEquals("1/2", ((TextView) view(images, R.id.title_tv)).getText().toString());
		assertEquals("[first.jpg, third.jpg]", sorted(new File(UPLOAD).list()));
		((ViewPager) view(images, R.id.publish_photo_view_pager)).setCurrentItem(1);
		idle();
		click(images, R.id.btn_set_cover);
		assertTrue(images.isFinishing());
		answer(publish, images.getIntent(), shadowOf(images).getResultCode(), parceled(shadowOf(images).getResultIntent()));
		// the photos left move to the first slots, the cover with them
		assertEquals(2, grid.getAdapter().getCount());
		// The remaining files move to the first slots, so third.jpg becomes second.jpg and stays
		// the cover with orderID 2.
		assertEquals("[first.jpg, second.jpg]", sorted(new File(UPLOAD).list()));
		UploadImage cover = (UploadImage) grid.getAdapter().getItem(1);
		assertTrue(cover.IsDefault && cover.fileUrl.endsWith("second.jpg") && cover.orderID == 2);
	}

	@Test
	public void unitsComeFromTheServerOnceThenFromTheUnitTable() {
		PublishProductActivity publish = stepTwo();
		// Before any choice the unit is 千克 and the price label reads per 千克.
		assertEquals("千克 元/千克", text(publish, R.id.tv_unit) + " " + text(publish, R.id.tv_unit_first));
		unit(publish, "件");
		assertEquals("元/件", ((TextView) view(publish, R.id.tv_unit_first)).getText().toString());
		click(publish, R.id.layout_unit);
		UnitActivity units = next(UnitActivity.class);
		ListView list = view(units, R.id.lv_unit_list);
		// Four units, fetched with one request; findUnits reports the same four stored in the
		// local table.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(1, count("ShopProductManageService/GetAllUnits"));
		assertEquals(4, BaseActivity.operater.findUnits());
		// the chosen unit is marked
		TextView marked = (TextView) list.getAdapter().getView(2, null, list);
		// Row 2, the chosen 件, is drawn in the orange rgb(254, 112, 10).
		assertEquals(Color.rgb(254, 112, 10), marked.getCurrentTextColor());
	}

	@Test
	public void theDescriptionNeedsTenCharactersAtLeast() {
		PublishProductActivity publish = stepTwo();
		click(publish, R.id.rl_detail);
		PublishIntroActivity intro = next(PublishIntroActivity.class);
		type(intro, R.id.product_intro, "太短了");
		// Three characters typed leave 497 in the counter.
		assertEquals("还可输入497字", ((TextView) view(intro, R.id.tv_limit)).getText().toString());
		click(intro, R.id.save_btn);
		assertEquals("商品描述长度未达到要求", ShadowToast.getTextOfLatestToast());
		// A description that is too short keeps the screen open.
		assertTrue(!intro.isFinishing());
		type(intro, R.id.product_intro, "道地药材，产地直供，品质保证");
		click(intro, R.id.save_btn);
		result(publish, intro);
		assertEquals("道地药材，产地直供，品质保证", ((TextView) view(publish, R.id.tv_detail)).getText().toString());
	}

	@Test
	public void theListsByStateLoadByPagesAndRefreshWhenPulled() {
		commodityTab();
		// Twelve products on sale, plus one auditing and one failed that the selling list must not
		// show.
		for (int i = 1; i <= 12; i++)
			product("在售" + i, Sku.PUT_AWAY);
		product("审核中", Sku.WAIT_AUDIT);
		product("未通过", Sku.AUDIT_FAIL);
		click(commodityTab(), R.id.selling_commondity_layout);
		CommodityShowListActivity lists = next(CommodityShowListActivity.class);
		PullDownRefreshView selling = list(lists, "selling");
		idleUntil("page one", () -> rows(selling) == 10);
		// One footer means more pages remain.
		assertEquals(1, selling.getFooterViewsCount());
		// The newest product comes first; price 20 shows as ￥20.00 and stock 100 as 100千克.
		assertTrue(texts(row(selling, 0)).startsWith("在售12 | ￥20.00 | 元/千克 | 已成交0笔 | 库存: 100千克 | 过期: "));
		// the end of the list brings page two, the last
		settled(() -> selling.setSelection(10));
		idleUntil("page two, the last", () -> rows(selling) == 12 && selling.getFooterViewsCount() == 0);
		// a pull at the top reloads page one, with what was published since
		product("在售新", Sku.PUT_AWAY);
		selling.setSelection(0);
		idle();
		settled(() -> pull(selling));
		idleUntil("the refresh", () -> rows(selling) == 10 && texts(row(selling, 0)).startsWith("在售新"));
		assertEquals(0, selling.state);
		// the audit-failed tab, with the cause; a row opens the product page
		click(lists, R.id.tv_auditfail);
		PullDownRefreshView failed = list(lists, "auditfail");
		idleUntil("the failed list", () -> rows(failed) == 1);
		// The failed row shows the cause set by product().
		assertTrue(texts(row(failed, 0)).startsWith("未通过 | 未通过原因： \n图片不清晰"));
		// After the refresh row 0 is 在售新 and row 1 is 在售12, product index 11.
		click(row(selling, 1).findViewById(R.id.layout3));
		Intent detail = nextIntent();
		assertEquals(ProductDisplayActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(backend.products.get(11).Skus.get(0).SkuID_g, detail.getStringExtra("productGUID"));
	}

	@Test
	public void takingAProductOrOneOfItsSkusOffSale() {
		commodityTab();
		Product single = product("单规格", Sku.PUT_AWAY);
		Product two = product("双规格", Sku.PUT_AWAY);
		// The second product gets a second SKU so one SKU can leave sale while the product stays.
		Sku second = sku(two, "双规格 大货", Sku.PUT_AWAY);
		click(commodityTab(), R.id.selling_commondity_layout);
		CommodityShowListActivity lists = next(CommodityShowListActivity.class);
		PullDownRefreshView selling = list(lists, "selling");
		// One row per product; its SKUs are rows inside it.
		idleUntil("the selling list", () -> rows(selling) == 2);
		// the second SKU of the newest product, opened, then taken off sale
		click(skuRow(selling, 0, 1).findViewById(R.id.commondity_selling_sku_layout));
		assertEquals(View.VISIBLE, skuRow(selling, 0, 1).findViewById(R.id.layout_sku_detail_item).getVisibility());
		assertTrue(texts(skuRow(selling, 0, 1)).startsWith("双规格 大货 | 库存： | 100 | 千克 | 1千克以上 | ￥20.00元/千克 | 过期："));
		click(skuRow(selling, 0, 1).findViewById(R.id.layout_sold_out));
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		idleUntil("the SKU off sale", () -> ((ViewGroup) row(selling, 0).findViewById(R.id.add_column_sku)).getChildCount() == 0);
		assertEquals("下架成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Sku.SOLD_OUT, second.StateID);
		assertEquals(Sku.PUT_AWAY, two.Skus.get(0).StateID);
		// the single SKU product goes from the list
		click(row(selling, 1).findViewById(R.id.layout_sold_out));
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		idleUntil("the row gone", () -> rows(selling) == 1);
		assertEquals(Sku.SOLD_OUT, single.Skus.get(0).StateID);
		// sold out meanwhile elsewhere: refused, the row stays
		two.Skus.get(0).StateID = Sku.SOLD_OUT;
		click(row(selling, 0).findViewById(R.id.layout_sold_out));
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		idleUntil("the refusal", () -> "该商品不在出售中".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(selling));
		// the counts follow when the list is left
		CommodityActivity tab = (CommodityActivity) XMTabActivity.getInstance().getCurrentActivity();
		back(lists);
		result(tab, lists);
		// Both products are now counted as unsold.
		idleUntil("the new counts", () -> counts(tab).equals("0 2 0 0"));
	}

	@Test
	public void deletingRecordsOfTheUnsoldAuditingAndFailedLists() {
		commodityTab();
		Product unsold = product("待售", Sku.SOLD_OUT);
		Sku second = sku(unsold, "待售 二等", Sku.SOLD_OUT);
		Product auditing = product("审核中", Sku.WAIT_AUDIT);
		Product failed = product("未通过", Sku.AUDIT_FAIL);
		CommodityActivity tab = commodityTab();
		click(tab, R.id.wait_commondity_layout);
		CommodityShowListActivity lists = next(CommodityShowListActivity.class);
		PullDownRefreshView unsell = list(lists, "unsell");
		idleUntil("the unsold list", () -> rows(unsell) == 1);
		// Only the second SKU of the unsold product is deleted.
		click(skuRow(unsell, 0, 1).findViewById(R.id.layout_delete));
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		idleUntil("the SKU gone", () -> ((ViewGroup) row(unsell, 0).findViewById(R.id.add_column_sku)).getChildCount() == 0);
		// The deleted SKU's state becomes 4 while the first keeps its sold-out state.
		assertEquals("4 6", second.StateID + " " + unsold.Skus.get(0).StateID);
		// The auditing and failed tabs are each checked the same way: delete the single record,
		// then the empty view.
		for (String name : new String[] { "auditing", "auditfail" }) {
			click(lists, name.equals("auditing") ? R.id.tv_auditing : R.id.tv_auditfail);
			PullDownRefreshView list = list(lists, name);
			idleUntil("the " + name + " list", () -> rows(list) == 1);
			click(row(list, 0).findViewById(R.id.layout_delete));
			click(dialog().findViewById(R.id.btn_mydialog_ok));
			idleUntil("the record gone", () -> rows(list) == 0);
			// The empty-list text is a sibling of the list in its parent.
			assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.no_store_product).getVisibility());
		}
		assertEquals("4 4", auditing.Skus.get(0).StateID + " " + failed.Skus.get(0).StateID);
		// nothing on sale: the empty list says so
		click(lists, R.id.tv_selling);
		TextView none = ((View) list(lists, "selling").getParent()).findViewById(R.id.no_store_product);
		idleUntil("the empty list", () -> none.getVisibility() == View.VISIBLE);
		assertEquals("没有找到相关结果", none.getText().toString());
		back(lists);
		result(tab, lists);
		// The unsold product with its remaining SKU is the only one counted.
		idleUntil("the new counts", () -> counts(tab).equals("0 1 0 0"));
	}

	@Test
	public void theHerbIsPickedAmongTheNamesMatchingWhatIsTyped() {
		PublishProductActivity publish = publishScreen();
		click(publish, R.id.rl_sell_herbs);
		HerbsVarietyActivity herbs = next(HerbsVarietyActivity.class);
		ListView list = view(herbs, R.id.lv_herbs_variety);
		// Two keys are typed quickly, yet only one prompt request is sent after 600 ms.
		type(herbs, R.id.et_herbs_variety, "h");
		type(herbs, R.id.et_herbs_variety, "huang");
		// one search, 600 ms after the last key
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		idleUntil("the names", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && list.isShown());
		assertEquals(1, count("SearchService/McodePrompt"));
		// 龙 matches nothing, which shows no_search instead of the list.
		type(herbs, R.id.et_herbs_variety, "龙");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		idleUntil("no name", () -> ((View) view(herbs, R.id.no_search)).isShown());
		type(herbs, R.id.et_herbs_variety, "黄");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		idleUntil("the names", () -> list.isShown());
		click(list.getAdapter().getView(0, null, list).findViewById(R.id.layout2));
		result(publish, herbs);
		assertEquals("黄芪", ((TextView) view(publish, R.id.tv_sell_herbs)).getText().toString());
	}

	@Test
	public void editingAProductOnSaleTakesItOffSaleFirst() {
		commodityTab();
		Product p = product("在售人参", Sku.PUT_AWAY);
		picture(p, 2);
		Sku sku = p.Skus.get(0);
		CommodityActivity tab = commodityTab();
		click(tab, R.id.selling_commondity_layout);
		CommodityShowListActivity lists = next(CommodityShowListActivity.class);
		PullDownRefreshView selling = list(lists, "selling");
		idleUntil("the selling list", () -> rows(selling) == 1);
		// Editing a product on sale asks first; confirming takes its SKU off sale, opens the
		// editor and finishes the lists screen.
		click(row(selling, 0).findViewById(R.id.layout_edit));
		assertTrue(texts(dialog().getWindow().getDecorView()).startsWith("编辑出售中的商品需要先下架"));
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		EditPublishProductActivity edit = next(EditPublishProductActivity.class);
		assertEquals(Sku.SOLD_OUT, sku.StateID);
		assertTrue(lists.isFinishing());
		EditText stock = view(edit, R.id.et_units_in_stock);
		idleUntil("the product", () -> stock.getText().toString().equals("100"));
		String shown = "";
		for (int id : new int[] { R.id.tv_variety_name, R.id.tv_opt_name, R.id.tv_spec_name, R.id.tv_address, R.id.tv_unit, R.id.tv_range_limit1 })
			shown += ((TextView) view(edit, id)).getText() + " ";
		assertEquals("人参 :在售人参 统货 谯城区 千克 1千克以上 ", shown);
		type(edit, R.id.et_units_in_stock, "80");
		type(edit, R.id.et_range_price1, "18.5");
		click(edit, R.id.btn_edit);
		idleUntil("the save", edit::isFinishing);
		assertEquals("商品已保存", ShadowToast.getTextOfLatestToast());
		// The saved SKU keeps the state it got when taken off sale, with the new stock and price.
		assertEquals("6 80 18.5", sku.StateID + " " + sku.UnitsInStock + " " + sku.RangePrice1);
		result(tab, lists);
		// After the edit the product counts as unsold.
		idleUntil("the new counts", () -> counts(tab).equals("0 1 0 0"));
	}

	@Test
	public void anUnsoldProductIsPutOnSaleWithItsTierPricesStockAndPhotos() throws Exception {
		commodityTab();
		Product p = product("待售黄芪", Sku.SOLD_OUT);
		picture(p, 2);
		Sku sku = p.Skus.get(0);
		// Three tiers: 1 to 9 at 20, 10 to 49 at 18, 50 and over at 16.
		sku.RangeLimit2 = 10;
		sku.RangePrice2 = 18;
		sku.RangeLimit3 = 50;
		sku.RangePrice3 = 16;
		EditPublishProductActivity edit = editor(R.id.layout_put_away);
		assertEquals("上架", ((TextView) view(edit, R.id.btn_edit)).getText().toString());
		assertEquals("1 - 9千克 10 - 49千克 50千克以上", ((TextView) view(edit, R.id.tv_range_limit1)).getText() + " "
				+ ((TextView) view(edit, R.id.tv_range_limit2)).getText() + " " + ((TextView) view(edit, R.id.tv_range_limit3)).getText());
		// prices must fall tier by tier, and the stock cover the top tier
		type(edit, R.id.et_range_price2, "21");
		click(edit, R.id.btn_edit);
		assertEquals("后面的销售单价必须小于前面的销售单价!", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.et_range_price2, "19");
		// A stock of 40 is below the top tier's 50, so it is refused.
		type(edit, R.id.et_units_in_stock, "40");
		click(edit, R.id.btn_edit);
		assertEquals("库存量只能大于最大销售区间的数量", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.et_units_in_stock, "200");
		// a photo taken; the first photo deleted on the server; the new one made the cover
		takePhoto(edit);
		// The new photo is written as third.jpg because the product already has two slots.
		byte[] photo = Files.readAllBytes(new File(UPLOAD, "third.jpg").toPath());
		// Deleting photo 0 is sent to the server at once, leaving only slot 2.
		EditPublishProductImagesActivity images = photoPage(edit, 0);
		click(images, R.id.btn_del);
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		idleUntil("the photo deleted", () -> "删除图片成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[2]", slots(p));
		((ViewPager) view(images, R.id.publish_photo_view_pager)).setCurrentItem(1);
		idle();
		click(images, R.id.btn_set_cover);
		answer(edit, images.getIntent(), shadowOf(images).getResultCode(), parceled(shadowOf(images).getResultIntent()));
		click(edit, R.id.btn_edit);
		idleUntil("the product on sale", edit::isFinishing);
		assertEquals("商品已上架", ShadowToast.getTextOfLatestToast());
		assertEquals("9 200 20.0 19.0 16.0", sku.StateID + " " + sku.UnitsInStock + " " + sku.RangePrice1 + " " + sku.RangePrice2 + " " + sku.RangePrice3);
		assertTrue(sku.onSale());
		// The new photo is stored in slot 3, byte for byte, and is the product's cover.
		assertEquals("[2, 3]", slots(p));
		assertTrue(Arrays.equals(photo, served(p, 3)));
		assertEquals(served(p, 3), backend.file(p.cover().substring(Backend.IMAGE_HOST.length())));
	}

	@Test
	public void aSessionLostOnThePhotoPageLogsInAgainAndOpensTheCommodityTab() {
		commodityTab();
		picture(product("待售", Sku.SOLD_OUT), 2);
		EditPublishProductActivity edit = editor(R.id.layout_edit);
		EditPublishProductImagesActivity images = photoPage(edit, 1);
		// Dropping the session's user makes the next request find the session lost.
		backend.sessions.get(Constants.GUID).user = null;
		click(images, R.id.btn_del);
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		LoginActivity login = next(LoginActivity.class);
		backend.addSeller("yaohang", "13800000002", "123456", "安国药行");
		type(login, R.id.my_account, "yaohang");
		type(login, R.id.my_password, "123456");
		click(login, R.id.login);
		idleUntil("the login", login::isFinishing);
		// The login result goes back to the photo page, which then opens the tab activity on tab
		// 3, the commodity tab.
		result(images, login);
		Intent tabs = nextIntent();
		assertEquals(XMTabActivity.class.getName(), tabs.getComponent().getClassName());
		assertEquals(3, tabs.getIntExtra("tab", 0));
	}

	@Test
	public void anAuditFailedProductIsRepublishedWithAnotherPhoto() {
		commodityTab();
		Product p = product("未通过", Sku.AUDIT_FAIL);
		picture(p, 2);
		CommodityActivity tab = commodityTab();
		click(tab, R.id.no_check_commondity_layout);
		CommodityShowListActivity lists = next(CommodityShowListActivity.class);
		PullDownRefreshView failed = list(lists, "auditfail");
		idleUntil("the failed list", () -> rows(failed) == 1);
		click(row(failed, 0).findViewById(R.id.layout_reset_release));
		RepublishProductActivity again = next(RepublishProductActivity.class);
		idleUntil("the product", () -> ((TextView) view(again, R.id.tv_variety_name)).getText().toString().equals("人参"));
		pickPhoto(again);
		click(again, R.id.btn_re_publish);
		idleUntil("the republishing", again::isFinishing);
		assertEquals("商品已发布，等待审核", ShadowToast.getTextOfLatestToast());
		assertEquals(Sku.WAIT_AUDIT, p.Skus.get(0).StateID);
		// Slots 1 and 2 stay; the picked photo takes slot 3.
		assertEquals("[1, 2, 3]", slots(p));
		result(lists, again);
		// The republish result finishes the lists screen too.
		assertTrue(lists.isFinishing());
		result(tab, lists);
		idleUntil("the new counts", () -> counts(tab).equals("0 0 1 0"));
		// refused again by the back office
		backend.module(SellerModule.class).refuse(p, "产地信息不符");
		assertEquals("0 0 0 1", counts(commodityTab()));
	}

	// ---- helpers ----

	/** the editor opened from the unsold list's first row by its put-away or edit button */
	private EditPublishProductActivity editor(int button) {
		// The unsold list is opened; `button` picks the first row's put-away or edit entry.
		click(commodityTab(), R.id.wait_commondity_layout);
		CommodityShowListActivity lists = next(CommodityShowListActivity.class);
		PullDownRefreshView unsell = list(lists, "unsell");
		idleUntil("the unsold list", () -> rows(unsell) == 1);
		click(row(unsell, 0).findViewById(button));
		EditPublishProductActivity edit = next(EditPublishProductActivity.class);
		// A filled stock field means the product has been loaded into the editor.
		idleUntil("the product", () -> ((TextView) view(edit, R.id.et_units_in_stock)).getText().length() > 0);
		return edit;
	}

	/** the photo page of the editor's grid, at photo i */
	private EditPublishProductImagesActivity photoPage(EditPublishProductActivity edit, int i) {
		GridView grid = view(edit, R.id.gv_upload_img);
		// The grid position doubles as the item id.
		grid.performItemClick(grid.getChildAt(i), i, i);
		return (EditPublishProductImagesActivity) start(parceled(nextIntent()));
	}

	/** a second picture of the product, in this slot */
	private void picture(Product p, int slot) {
		Product.Picture pic = new Product.Picture();
		pic.IMGID = backend.nextId();
		pic.OrderID = slot;
		// Picture and thumbnail share one stored 200x200 PNG.
		pic.Picture = pic.Thumbnail = backend.image(Backend.png("#1565c0", 200, 200));
		p.Pictures.add(pic);
	}

	private static String slots(Product p) {
		// The OrderIDs are sorted so the result does not depend on the order of the pictures list.
		List<Integer> slots = new ArrayList<Integer>();
		for (Product.Picture pic : p.Pictures)
			slots.add(pic.OrderID);
		Collections.sort(slots);
		return slots.toString();
	}

	private static void back(Activity a) {
		// The key goes through onKeyDown, so the activity's own back handling runs, such as the
		// leave dialog.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** the j-th SKU row of the product row i */
	private static View skuRow(ListView list, int i, int j) {
		return ((ViewGroup) row(list, i).findViewById(R.id.add_column_sku)).getChildAt(j);
	}

	/** one more SKU of the product, like its first */
	private Sku sku(Product p, String name, int state) {
		// The new SKU copies stock, first tier and times from the first SKU, with a fresh id and a
		// random guid.
		Sku first = p.Skus.get(0), s = new Sku();
		s.SkuID = backend.nextId();
		s.SkuID_g = java.util.UUID.randomUUID().toString();
		s.OptName = name;
		s.StateID = state;
		s.UnitsInStock = first.UnitsInStock;
		s.RangeLimit1 = first.RangeLimit1;
		s.RangePrice1 = first.RangePrice1;
		s.STime = first.STime;
		s.ExpTime = first.ExpTime;
		p.Skus.add(s);
		return s;
	}

	/**
	 * The action, then the layouts it asks for, while the server holds back its answers: the lists' workers add
	 * the rows of a page to the list the adapter shows, so a layout between that and the handler's notice would
	 * find the list changed behind its back.
	 */
	private void settled(Runnable action) {
		// Holding the backend's monitor keeps its answers back while the 100 ms of looper time
		// runs the layouts the action asked for.
		synchronized (backend) {
			action.run();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** a list of the lists screen: selling, unsell, auditing or auditfail */
	private static PullDownRefreshView list(CommodityShowListActivity lists, String name) {
		try {
			// The field is named after the list, so "selling" reads selling_lv_product_list; a
			// renamed field ends the test with an AssertionError.
			java.lang.reflect.Field f = CommodityShowListActivity.class.getDeclaredField(name + "_lv_product_list");
			f.setAccessible(true);
			return (PullDownRefreshView) f.get(lists);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** the row shown for item i (laid out, on screen) */
	private static View row(ListView list, int i) {
		// Item i is child i + headers − first visible; with one header and the top shown, item 0
		// is child 1. Items off screen give null.
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** a finger pulling the list down from its top and letting go */
	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Nine moves from y 60 to 460 in 50 px steps, then the release at 460.
		for (int y = 60; y <= 460; y += 50)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 460, 0));
		idle();
	}

	/** the publish screen on page two, after step one for 黄芪 统货 from 亳州 */
	private PublishProductActivity stepTwo() {
		PublishProductActivity publish = publishScreen();
		herb(publish, 102, "黄芪");
		type(publish, R.id.tv_sell_spec, "统货");
		origin(publish, R.id.rl_herbs_address, 341602, "安徽省亳州市谯城区");
		click(publish, R.id.next);
		ViewPager pager = view(publish, R.id.publish_view_pager);
		idleUntil("page two", () -> pager.getCurrentItem() == 1);
		return publish;
	}

	/** the unit picked in UnitActivity */
	private void unit(PublishProductActivity publish, String name) {
		click(publish, R.id.layout_unit);
		UnitActivity units = next(UnitActivity.class);
		ListView list = view(units, R.id.lv_unit_list);
		idleUntil("the units", () -> list.getAdapter() != null);
		// The unit is found by its Value, so its index does not matter.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Unit) list.getAdapter().getItem(i)).Value.equals(name))
				list.performItemClick(null, i, i);
		result(publish, units);
	}

	/** the description written in PublishIntroActivity */
	private void intro(PublishProductActivity publish, String text) {
		click(publish, R.id.rl_detail);
		PublishIntroActivity intro = next(PublishIntroActivity.class);
		type(intro, R.id.product_intro, text);
		click(intro, R.id.save_btn);
		result(publish, intro);
	}

	/** the add-photo entry shown: the big one while there is no photo, then the small one beside the grid */
	private static View addButton(Activity a) {
		View big = a.findViewById(R.id.default_top_add_img);
		// Child 1 of ll_top_add_img is the small add entry used once a photo exists.
		return big.getVisibility() == View.VISIBLE ? big : ((ViewGroup) a.findViewById(R.id.ll_top_add_img)).getChildAt(1);
	}

	/** a photo taken: the camera writes it where it is asked to, then the crop writes the 760x760 square there */
	private void takePhoto(Activity a) {
		click(addButton(a));
		click(dialog().findViewById(R.id.photograph_btn));
		Intent camera = nextIntent();
		// The camera is asked to write at EXTRA_OUTPUT; a 1200 px photo is written there before
		// RESULT_OK.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		jpeg(camera, 1200);
		answer(a, camera, Activity.RESULT_OK, null);
		Intent crop = nextIntent();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop must work on the file the camera wrote; it then writes a 760 px square at its
		// own EXTRA_OUTPUT.
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
		jpeg(crop, 760);
		answer(a, crop, Activity.RESULT_OK, null);
	}

	/** a photo picked in the gallery, which crops it into the place asked */
	private void pickPhoto(Activity a) {
		click(addButton(a));
		click(dialog().findViewById(R.id.photo_btn));
		Intent pick = nextIntent();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery is asked for a 760 px wide output.
		assertEquals(760, pick.getIntExtra("outputX", 0));
		jpeg(pick, 760);
		answer(a, pick, Activity.RESULT_OK, null);
	}

	/**
	 * Counts the JPEG files written; it seeds the noise and tints the colour so each photo
	 * differs. It is static, so it keeps counting across tests.
	 */
	private static int photos;

	/** a real JPEG (a square with noise, over 50 KB) written at the intent's EXTRA_OUTPUT */
	private static void jpeg(Intent asked, int size) {
		try {
			BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			Random r = new Random(++photos);
			for (int y = 0; y < size; y++)
				for (int x = 0; x < size; x++)
					img.setRGB(x, y, x < 240 && y < 240 ? r.nextInt() : (x * 255 / size) << 8 | photos * 40);
			// The file goes where the intent's EXTRA_OUTPUT points, creating its folder first.
			File f = new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			f.getParentFile().mkdirs();
			ImageIO.write(img, "jpg", f);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** the bytes the server serves for the product's picture of this slot */
	private byte[] served(Product p, int slot) {
		for (Product.Picture pic : p.Pictures)
			if (pic.OrderID == slot)
				return backend.file(pic.Picture.substring(Backend.IMAGE_HOST.length()));
		return null;
	}

	private static String sorted(String[] names) {
		// File.list gives no fixed order, so the names are sorted before comparison.
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	/** the publish screen opened from the commodity tab */
	private PublishProductActivity publishScreen() {
		click(commodityTab(), R.id.layout_publish_product);
		return next(PublishProductActivity.class);
	}

	/** the herb picked, as HerbsVarietyActivity answers */
	private void herb(PublishProductActivity publish, int mbId, String name) {
		click(publish, R.id.rl_sell_herbs);
		Intent asked = nextIntent();
		assertEquals(HerbsVarietyActivity.class.getName(), asked.getComponent().getClassName());
		// Result code 4 with the herb's id and name, as the herb picker would answer.
		answer(publish, asked, 4, new Intent().putExtra("mMbid", mbId).putExtra("mName", name));
	}

	/** an area picked, as AddressPCAActivity answers */
	private void origin(PublishProductActivity publish, int row, int pcaId, String address) {
		click(publish, row);
		Intent asked = nextIntent();
		assertEquals(AddressPCAActivity.class.getName(), asked.getComponent().getClassName());
		// Result code 3 with the area id and its full address.
		answer(publish, asked, 3, new Intent().putExtra("pcaid", pcaId).putExtra("address", address));
	}

	/** the intent as another activity gets it on the phone: a copy through a Parcel (the photo lists are Parcelables) */
	private static Intent parceled(Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		// The Parcel is rewound to its start before the copy is read back.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	/** the result of an activity the app started for one, as the phone delivers it */
	private static void answer(Activity a, Intent asked, int code, Intent data) {
		shadowOf(a).receiveResult(asked, code, data);
		idle();
	}

	/** the seller logged in, on the commodity tab with its counts loaded */
	private CommodityActivity commodityTab() {
		if (seller == null) {
			// Only the first call of a test starts the tabs and logs the seller in.
			startTabs();
			seller = loginAs(backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行"));
		}
		// Choosing tab 0 and then tab 3 makes the commodity tab selected anew, so it loads its
		// counts again.
		click(XMTabActivity.getInstance().getTabHost().getTabWidget().getChildTabViewAt(0));
		click(XMTabActivity.getInstance().getTabHost().getTabWidget().getChildTabViewAt(3));
		CommodityActivity tab = (CommodityActivity) XMTabActivity.getInstance().getCurrentActivity();
		// The manage layout shows once the counts have loaded.
		idleUntil("the counts", () -> tab.findViewById(R.id.manageLayout).isShown());
		return tab;
	}

	private static String counts(CommodityActivity tab) {
		String s = "";
		for (int id : new int[] { R.id.tv_selling_commondity_count, R.id.tv_wait_commondity_count, R.id.tv_check_commondity_count,
				R.id.tv_no_check_commondity_count })
			s += (s.isEmpty() ? "" : " ") + ((TextView) view(tab, id)).getText();
		return s;
	}

	/** a product of the seller (herb 101) whose one SKU is in this state */
	private Product product(String title, int state) {
		// Herb 101, price 20 and stock 100, which the rows show as ￥20.00 and 100千克.
		Product p = backend.addProduct(seller, 101, title, 20, 100);
		p.Skus.get(0).StateID = state;
		// Failed products get a cause, shown in the failed list.
		if (state == Sku.AUDIT_FAIL)
			p.FailureCause = "图片不清晰";
		return p;
	}
}
