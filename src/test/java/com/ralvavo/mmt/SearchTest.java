/*
 * Drives the app's browsing and search screens end to end against the `backend` fixture. Each test
 * seeds sellers, products or reference rows, starts the tab activity, then clicks, types and pulls
 * through the screens, waiting on the main looper until the expected rows or requests appear.
 * Requests are checked through the backend's recorded calls (`count` and `last` give their number
 * and latest body), so assertions cover both what is shown and what was sent. Server failures are
 * provoked by setting the http.proxyPort system property to 1 and restoring the saved value before
 * the retry is clicked.
 */
package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.common.view.PullDownRefreshView;
import com.ralvavo.mmt.common.view.QExListView;
import com.ralvavo.mmt.home.HomeActivity;
import com.ralvavo.mmt.home.SpecialAreaActivity;
import com.ralvavo.mmt.search.CategoryActivity;
import com.ralvavo.mmt.search.CategoryBreedActivity;
import com.ralvavo.mmt.search.SearchActivity;
import com.ralvavo.mmt.search.SearchMainActivity;
import com.ralvavo.mmt.store.MyStoreActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Product;
import backend.SearchModule;
import backend.Sku;
import backend.User;

/** browsing and search: special areas, web pages, categories and breeds, hot keys, history, suggestions, products, filters, shops */
public class SearchTest extends AppHarness {

	@Test
	public void aSpecialAreaListsWhatTheBackOfficePutThereAndRefreshes() {
		// The number after the title becomes the price shown in the row: 120 is displayed as
		// "￥120.0".
		User seller = backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行");
		Product ginseng = backend.addProduct(seller, 101, "人参 统货", 120, 50);
		Product soldOut = backend.addProduct(seller, 103, "当归 片", 60, 10);
		// With its first SKU sold out, the second product stays out of the area, which is why the
		// first load waits for one row although two products were put under "NEW".
		soldOut.Skus.get(0).StateID = Sku.SOLD_OUT;
		SearchModule areas = backend.module(SearchModule.class);
		areas.addSpecial("NEW", ginseng);
		areas.addSpecial("NEW", soldOut);
		HomeActivity home = home(startTabs());
		// The first prefecture entry opens the area filled under "NEW"; the second entry, clicked
		// later, opens an area with nothing in it.
		click(home, R.id.recommend_prefecture_first);
		SpecialAreaActivity special = next(SpecialAreaActivity.class);
		PullDownRefreshView lv = view(special, R.id.lv_special_list);
		// Rows are read from position 1 because position 0 of the pull list is its header.
		idleUntil("the area's products", () -> rows(lv) == 1);
		assertEquals("人参 统货 | ￥120.0 | 千克 | 已成交0笔", row(lv, 1));
		// the back office adds one more; a pull shows it
		areas.addSpecial("NEW", backend.addProduct(seller, 102, "黄芪 选货", 30, 80));
		pull(lv);
		idleUntil("the refreshed area", () -> rows(lv) == 2);
		// After the pull, the pull view's state is expected to be back at 0 once the refreshed
		// page has arrived.
		assertEquals(0, lv.state);
		assertTrue(row(lv, 2).startsWith("黄芪 选货"));
		// Flat position 2 is the newest product, the third one added, so its first SKU's guid is
		// the productGUID that must be passed on.
		lv.performItemClick(null, 2, 0);
		assertEquals(backend.products.get(2).Skus.get(0).SkuID_g, nextIntent().getStringExtra("productGUID"));
		// an area without products says so
		special.finish();
		click(home, R.id.recommend_prefecture_second);
		SpecialAreaActivity sale = next(SpecialAreaActivity.class);
		// An empty area is detected by the no_special_area view becoming visible, not by a row
		// count.
		idleUntil("the empty area", () -> ((View) view(sale, R.id.no_special_area)).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aWebPageKeepsItsLinks() {
		HomeActivity home = home(startTabs());
		Gallery banners = view(home, R.id.home_banner);
		// The banner is built through the gallery's adapter at position 1 and its image clicked,
		// which opens the web page screen.
		click(banners.getAdapter().getView(1, null, banners).findViewById(R.id.banner_imgView));
		WebViewActivity web = next(WebViewActivity.class);
		WebView page = view(web, R.id.wv_view);
		// The client the activity installed is taken from the shadow so page events can be fed to
		// it by hand.
		WebViewClient client = shadowOf(page).getWebViewClient();
		// loading shows until the page is there
		assertTrue(dialog() != null);
		// Calling onPageFinished by hand ends the loading state; the dialog checks before and
		// after tie the loading dialog to it.
		client.onPageFinished(page, "http://api.example/page/notice.html");
		assertTrue(dialog() == null);
		// a link opens in the same view, not in another app
		assertTrue(client.shouldOverrideUrlLoading(page, "http://api.example/page/rules.html"));
		assertEquals("http://api.example/page/rules.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(dialog() != null);
		assertTrue(shadowOf(app()).getNextStartedActivity() == null);
	}

	@Test
	public void aCategorysBreedsArePagedFromTheLocalTable() {
		// the reference data holds twelve more whole herbs (class 3)
		for (int i = 0; i < 12; i++)
			backend.ref("Breeds").add(JSON.parseObject("{MbID:" + (310 + i) + ",MTypeID:3,MName:'草" + i + "',MPinYin:'cao" + i + "'}"));
		HomeActivity home = home(startTabs());
		GridView categories = view(home, R.id.home_category);
		// Grid position 2 is the category titled 全草类, whose breeds are the type-3 rows.
		click(categories.getAdapter().getView(2, null, categories).findViewById(R.id.tv_category));
		CategoryBreedActivity breeds = next(CategoryBreedActivity.class);
		assertEquals("全草类", ((TextView) view(breeds, R.id.title_tv)).getText().toString());
		PullDownRefreshView lv = view(breeds, R.id.lv_categorybreed_list);
		idleUntil("the first page", () -> rows(lv) == 10);
		// The local table must hold every reference breed before paging, so paging reads it rather
		// than the server.
		assertEquals(backend.ref("Breeds").size(), BaseActivity.operater.findAllMCodexBasesCount());
		assertEquals("薄荷", row(lv, 1));
		// The adapter's last item is the "more" footer; clicking its tv_more asks for the next
		// page.
		click(lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.tv_more));
		// The existing 薄荷 plus the twelve added make 13 breeds: ten on the first page, three on
		// the second, after which no footer is left.
		idleUntil("the second page", () -> rows(lv) == 13 && lv.getFooterViewsCount() == 0);
		// Position 13 is the last breed, 草11, since position 0 is the header; clicking it starts a
		// product search for that name.
		lv.performItemClick(null, 13, 0);
		Intent found = nextIntent();
		assertEquals(SearchMainActivity.class.getName(), found.getComponent().getClassName());
		assertEquals("草11", found.getStringExtra("searchKey"));
		assertEquals("SEARCH_PRODUCT", found.getStringExtra("searchType"));
	}

	@Test
	public void theCategoryIndexListsGroupsAndTheirHerbs() {
		SearchActivity search = searchTab(startTabs());
		click(search, R.id.img_category_Index_btn);
		CategoryActivity index = next(CategoryActivity.class);
		QExListView lv = view(index, R.id.lv_category_list);
		idleUntil("the groups", () -> lv.getExpandableListAdapter() != null);
		ExpandableListAdapter groups = lv.getExpandableListAdapter();
		// One group per reference category row.
		assertEquals(backend.ref("Categories").size(), groups.getGroupCount());
		assertEquals("根及根茎类 | 人参 黄芪 当归 ", texts(groups.getGroupView(0, false, null, lv)));
		lv.expandGroup(0);
		idle();
		// performItemClick on an ExpandableListView takes flat positions, so child (0,1) is
		// converted; it has one only because group 0 was expanded just before.
		int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
		lv.performItemClick(groups.getChildView(0, 1, false, null, lv), flat, 0);
		assertEquals("黄芪", nextIntent().getStringExtra("searchKey"));
		// back to the search tab; the herbs stay in the local table for the next visit
		index.back(null);
		assertEquals(SearchActivity.SEARCH_INDEX, shadowOf(index).getResultCode());
		result(search, index);
		click(search, R.id.img_category_Index_btn);
		CategoryActivity again = next(CategoryActivity.class);
		idleUntil("the groups again", () -> ((QExListView) view(again, R.id.lv_category_list)).getExpandableListAdapter() != null);
		// The second visit makes no new GetMCodexsInfo request, so the herbs come from the local
		// table.
		assertEquals(1, count("MCodexService/GetMCodexsInfo"));
	}

	@Test
	public void hotKeysAreTheMostSearchedOnes() {
		XMTabActivity tabs = startTabs();
		SearchMainActivity main = search(tabs, "黄芪");
		// With the opening search, 黄芪 is searched three times, 人参 twice and 当归 once, the order the
		// hot keys must show.
		for (String key : new String[] { "人参", "黄芪", "人参", "黄芪", "当归" }) {
			// The count is taken before each search so the wait ends exactly when that search's
			// own request has arrived.
			int sent = count("SearchService/SearchProduct");
			type(main, R.id.search_txtkey, key);
			click(main, R.id.search_btngo);
			idleUntil("the search", () -> count("SearchService/SearchProduct") == sent + 1);
		}
		// the search tab asks for them each time it is chosen
		click(tabs.getTabHost().getTabWidget().getChildTabViewAt(0));
		SearchActivity search = searchTab(tabs);
		ListView lv = view(search, R.id.lv_searchHistory_list);
		idleUntil("the hot keys", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		assertEquals("热门搜索", ((TextView) view(search, R.id.txtHistoryKey)).getText().toString());
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("1 | 黄芪", texts(first));
		// The top-ranked hot key is drawn in red.
		assertEquals(Color.RED, ((TextView) first.findViewById(R.id.txtHistoryKey)).getCurrentTextColor());
		assertEquals("3 | 当归", texts(lv.getAdapter().getView(2, null, lv)));
		click(lv.getAdapter().getView(1, null, lv));
		assertEquals("人参", nextIntent().getStringExtra("searchKey"));
	}

	@Test
	public void theHistoryListsEarlierSearchesUntilCleared() {
		XMTabActivity tabs = startTabs();
		SearchMainActivity main = search(tabs, "人参");
		type(main, R.id.search_txtkey, "黄芪");
		click(main, R.id.search_btngo);
		// Leaving the results page returns to the search tab, whose activity is then given the
		// page's result.
		main.back(null);
		SearchActivity search = (SearchActivity) tabs.getCurrentActivity();
		result(search, main);
		// the empty box, once touched, shows the history, newest first
		type(search, R.id.search_txtkey, "");
		click(search, R.id.search_txtkey);
		ListView lv = view(search, R.id.lv_searchHistory_list);
		idleUntil("the history", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2
				&& "历史搜索".equals(((TextView) view(search, R.id.txtHistoryKey)).getText().toString()));
		// Newest first: 黄芪 was searched after 人参.
		assertEquals("1 | 黄芪", texts(lv.getAdapter().getView(0, null, lv)));
		click(lv.getAdapter().getView(1, null, lv));
		assertEquals("人参", nextIntent().getStringExtra("searchKey"));
		// clearing empties the table and brings the hot keys back
		click(search, R.id.btnHistoryClear);
		assertEquals(0, BaseActivity.operater.findSearchHistory().size());
		idleUntil("the hot keys", () -> "热门搜索".equals(((TextView) view(search, R.id.txtHistoryKey)).getText().toString()));
	}

	@Test
	public void typingSuggestsHerbsAndTheTypeSwitchesToShops() {
		SearchActivity search = searchTab(startTabs());
		click(search, R.id.search_txtkey);
		// Waiting here lets the hot-key request that showing the tab sent finish, so its answer
		// cannot replace the suggestions later.
		quiet();
		TextView header = view(search, R.id.txtHistoryKey);
		ListView lv = view(search, R.id.lv_searchHistory_list);
		type(search, R.id.search_txtkey, "huang");
		// Advancing the looper clock by 800 ms lets any delayed work posted by the typing run, so
		// the prompt request goes out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		idleUntil("the suggestions", () -> header.getText().toString().equals("找到1个和“huang”相关的品种"));
		assertEquals("1 | 黄芪", texts(lv.getAdapter().getView(0, null, lv)));
		// The prompt request asks for up to 99 names.
		assertEquals(99, last("SearchService/McodePrompt").getIntValue("TopNum"));
		type(search, R.id.search_txtkey, "参");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		idleUntil("the next suggestions", () -> header.getText().toString().equals("找到1个和“参”相关的品种"));
		assertEquals("1 | 人参", texts(lv.getAdapter().getView(0, null, lv)));
		// emptied, the box shows the history; the same key typed again is looked up again
		int asked = count("SearchService/McodePrompt");
		type(search, R.id.search_txtkey, "");
		type(search, R.id.search_txtkey, "参");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		idleUntil("the key looked up again", () -> count("SearchService/McodePrompt") == asked + 1);
		idleUntil("the suggestions again", () -> lv.getAdapter().getCount() == 1);
		// shops instead of products
		click(search, R.id.select_type_btn);
		assertEquals("店铺", ((TextView) view(search, R.id.search_txttype)).getText().toString());
		click(lv.getAdapter().getView(0, null, lv));
		Intent found = nextIntent();
		assertEquals("人参", found.getStringExtra("searchKey"));
		assertEquals("SEARCH_SHOP", found.getStringExtra("searchType"));
	}

	@Test
	public void productsAreFoundSortedAndPaged() {
		User seller = backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行");
		// Twelve ginseng products priced 10 to 120 with sales i % 5, that is
		// 1,2,3,4,0,1,2,3,4,0,1,2; the 黄芪 product must not match the key.
		for (int i = 1; i <= 12; i++)
			backend.addProduct(seller, 101, "人参 统货" + i, 10 * i, 100).Skus.get(0).TransactionAmount = i % 5;
		backend.addProduct(seller, 102, "黄芪 统货", 20, 100);
		SearchMainActivity main = search(startTabs(), "人参");
		PullDownRefreshView lv = view(main, R.id.lv_searchproduct_list);
		idleUntil("the first page", () -> rows(lv) == 10);
		assertEquals("人参 统货1 | ￥10.00 | / | 千克 | 已成交1笔", row(lv, 1));
		JSONObject sent = last("SearchService/SearchProduct");
		assertEquals("人参", sent.getString("SearchKey"));
		// The first request asks for page 1 with sort type 0.
		assertEquals(1, sent.getIntValue("PageIndex"));
		assertEquals(0, sent.getIntValue("M_SortType"));
		// the second page comes with "more"
		click(lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.tv_more));
		// The second page adds the remaining two rows, 12 in all.
		idleUntil("the second page", () -> rows(lv) == 12);
		assertEquals(2, last("SearchService/SearchProduct").getIntValue("PageIndex"));
		// price: high to low, then low to high; sales
		click(main, R.id.search_product_price);
		// A price click reloads from page one, hence 10 rows again with the ￥120.00 product on
		// top; the second click reverses the order.
		idleUntil("the dearest first", () -> row(lv, 1).startsWith("人参 统货12 | ￥120.00"));
		assertEquals(10, rows(lv));
		click(main, R.id.search_product_price);
		idleUntil("the cheapest first", () -> row(lv, 1).startsWith("人参 统货1 | ￥10.00"));
		click(main, R.id.search_product_amount);
		// Two products have 4 sales (i = 4 and 9) and two have 3, so 4 on row 1 and 3 on row 3
		// proves the sales order.
		idleUntil("the best sellers first", () -> row(lv, 1).endsWith("已成交4笔") && row(lv, 3).endsWith("已成交3笔"));
		assertEquals(1, last("SearchService/SearchProduct").getIntValue("M_SortType"));
		// a row opens the product
		lv.performItemClick(null, 1, 0);
		Intent product = nextIntent();
		assertEquals(ProductDisplayActivity.class.getName(), product.getComponent().getClassName());
		// The first best seller is product index 3, the one with i = 4.
		assertEquals(backend.products.get(3).Skus.get(0).SkuID_g, product.getStringExtra("productGUID"));
	}

	@Test
	public void theDrawerFiltersByPlaceShopTypeAndPrice() {
		User bozhou = backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行");
		bozhou.MFlagID |= 1 << 19; // integrity (EnumInterface.ShopType bits)
		User anguo = backend.addSeller("anguo", "13800000002", "123456", "安国参茸行");
		// The second seller gets another ShopType bit so the integrity filter later drops its
		// product.
		anguo.MFlagID |= 1 << 24;
		backend.addProduct(bozhou, 101, "人参 亳州", 50, 10);
		// Area 130683 puts this product in 河北省; the other keeps the default area.
		backend.addProduct(anguo, 101, "人参 安国", 150, 10).AreaFromID = 130683;
		SearchMainActivity main = search(startTabs(), "人参");
		PullDownRefreshView lv = view(main, R.id.lv_searchproduct_list);
		idleUntil("both", () -> rows(lv) == 2);
		// origin: the places come from the server into the local table
		click(main, R.id.search_product_madearea);
		RadioGroup places = view(main, R.id.radGpMadeAddress);
		// One radio button per Markets reference row; the next check shows the same rows were
		// stored locally.
		idleUntil("the places", () -> places.getChildCount() == backend.ref("Markets").size());
		assertEquals(places.getChildCount(), BaseActivity.operater.getProPlaceCount());
		// The button is found by its text because its index depends on the reference data.
		for (int i = 0; i < places.getChildCount(); i++)
			if (((TextView) places.getChildAt(i)).getText().toString().equals("河北省"))
				check(places.getChildAt(i));
		idleUntil("the Hebei one", () -> rows(lv) == 1 && row(lv, 1).startsWith("人参 安国"));
		// The place filter is sent as the province name in M_Address.
		assertEquals("河北省", last("SearchService/SearchProduct").getString("M_Address"));
		click(main, R.id.search_product_madearea);
		// chkAllAddress drops the place filter, bringing both products back.
		click(main, R.id.chkAllAddress);
		idleUntil("all places", () -> rows(lv) == 2);
		// shop type
		click(main, R.id.search_product_filter);
		check(view(main, R.id.rb_integrity_business));
		click(main, R.id.btnComfirm);
		idleUntil("the integrity shop's", () -> rows(lv) == 1 && row(lv, 1).startsWith("人参 亳州"));
		// M_Identification carries the chosen shop-type bit.
		assertEquals(1 << 19, last("SearchService/SearchProduct").getIntValue("M_Identification"));
		// price range; a minimum above the maximum is refused
		click(main, R.id.search_product_filter);
		check(view(main, R.id.rb_all_shop));
		// A minimum of 200 above a maximum of 100 is refused with a toast and no request.
		type(main, R.id.txtMinPrice, "200");
		type(main, R.id.txtMaxPrice, "100");
		int sent = count("SearchService/SearchProduct");
		click(main, R.id.btnComfirm);
		assertEquals("价格区间后者必须大于前者", ShadowToast.getTextOfLatestToast());
		// A bare "." as minimum sends nothing either: the final count proves only the valid range
		// was searched.
		type(main, R.id.txtMinPrice, ".");
		click(main, R.id.btnComfirm);
		type(main, R.id.txtMinPrice, "100");
		type(main, R.id.txtMaxPrice, "200");
		click(main, R.id.btnComfirm);
		// The range 100 to 200 leaves only the ￥150 product.
		idleUntil("the dearer one", () -> rows(lv) == 1 && row(lv, 1).startsWith("人参 安国"));
		assertEquals(sent + 1, count("SearchService/SearchProduct"));
	}

	@Test
	public void shopsAreFoundAndTheKeyGoesBackToTheSearchTab() {
		backend.addProduct(backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行"), 101, "人参 统货", 50, 10);
		User anguo = backend.addSeller("anguo", "13800000002", "123456", "安国参茸行");
		backend.addProduct(anguo, 102, "黄芪 统货", 20, 10);
		XMTabActivity tabs = startTabs();
		SearchActivity search = searchTab(tabs);
		// The type is switched to shops before the key is typed, so the results page shows the
		// shop list.
		click(search, R.id.select_type_btn);
		type(search, R.id.search_txtkey, "参");
		click(search, R.id.search_btngo);
		SearchMainActivity main = next(SearchMainActivity.class);
		PullDownRefreshView lv = view(main, R.id.lv_searchshops_list);
		// one sells ginseng, the other has it in its name
		idleUntil("the shops", () -> rows(lv) == 2);
		// A shop row shows its name and district.
		assertEquals("亳州药行 | 谯城区", row(lv, 1));
		// Position 2 is the second shop; clicking it opens its store with its PerID_g.
		click(lv.getAdapter().getView(2, null, lv));
		Intent shop = nextIntent();
		assertEquals(MyStoreActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(anguo.PerID_g, shop.getStringExtra("perid_g"));
		// back on the search tab with the key (as products now) to edit it
		click(main, R.id.select_type_btn);
		click(main, R.id.search_txtkey);
		Intent back = nextIntent();
		assertEquals(1, back.getIntExtra("tab", 0));
		// The tab activity is already running, so the intent is delivered through onNewIntent by
		// hand.
		tabs.onNewIntent(back);
		idleUntil("the suggestions", () -> "找到1个和“参”相关的品种".equals(((TextView) view(search, R.id.txtHistoryKey)).getText().toString()));
		assertEquals("参", ((TextView) view(search, R.id.search_txtkey)).getText().toString());
		assertEquals("商品", ((TextView) view(search, R.id.search_txttype)).getText().toString());
	}

	@Test
	public void aFailedCategoryOrBreedLoadCanBeRetried() {
		XMTabActivity tabs = startTabs();
		HomeActivity home = home(tabs);
		// The saved port is restored before each retry so only the first attempt fails.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		click(searchTab(tabs), R.id.img_category_Index_btn);
		CategoryActivity index = next(CategoryActivity.class);
		idleUntil("the category error", () -> ((View) view(index, R.id.mmt_data_error)).getVisibility() == View.VISIBLE);
		System.setProperty("http.proxyPort", port);
		click(index, R.id.mmt_error_retrybtn);
		idleUntil("the groups", () -> ((QExListView) view(index, R.id.lv_category_list)).getExpandableListAdapter() != null);
		// the breeds: the herb table is refilled from the server, which is away again
		BaseActivity.operater.deleteCategoryData();
		System.setProperty("http.proxyPort", "1");
		GridView categories = view(home, R.id.home_category);
		click(categories.getAdapter().getView(0, null, categories).findViewById(R.id.tv_category));
		CategoryBreedActivity breeds = next(CategoryBreedActivity.class);
		PullDownRefreshView lv = view(breeds, R.id.lv_categorybreed_list);
		idleUntil("the breed error", () -> ((View) view(breeds, R.id.mmt_data_error)).getVisibility() == View.VISIBLE);
		// While the error view shows, the list itself is hidden.
		assertEquals(View.GONE, lv.getVisibility());
		System.setProperty("http.proxyPort", port);
		click(breeds, R.id.mmt_error_retrybtn);
		// Category 0 shows three breeds once loaded.
		idleUntil("the breeds", () -> rows(lv) == 3 && lv.getVisibility() == View.VISIBLE);
	}

	@Test
	public void aFailedSearchCanBeRetriedAndAPullRefreshesIt() {
		User seller = backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行");
		backend.addProduct(seller, 101, "人参 统货", 50, 10);
		XMTabActivity tabs = startTabs();
		home(tabs);
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		SearchMainActivity main = search(tabs, "人参");
		PullDownRefreshView lv = view(main, R.id.lv_searchproduct_list);
		// With the port set to 1 the first search fails and shows the error view.
		idleUntil("the error", () -> ((View) view(main, R.id.mmt_data_error)).getVisibility() == View.VISIBLE);
		System.setProperty("http.proxyPort", port);
		click(main, R.id.mmt_error_retrybtn);
		idleUntil("the product", () -> rows(lv) == 1 && lv.getVisibility() == View.VISIBLE);
		backend.addProduct(seller, 101, "人参 新货", 60, 10);
		pull(lv);
		idleUntil("the refreshed list", () -> rows(lv) == 2);
		assertEquals(0, lv.state);
	}

	@Test
	public void aFailedPlaceLoadCanBeRetriedAndPlacesArrivingOnTheFilterPageAreKept() {
		User seller = backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行");
		backend.addProduct(seller, 101, "人参 统货", 50, 10);
		SearchMainActivity main = search(startTabs(), "人参");
		PullDownRefreshView lv = view(main, R.id.lv_searchproduct_list);
		idleUntil("the product", () -> rows(lv) == 1);
		// the server is away: the drawer says so, the products stay
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		click(main, R.id.search_product_madearea);
		View error = view(main, R.id.mmt_placedata_error);
		idleUntil("the place error", () -> error.getVisibility() == View.VISIBLE);
		// The failed place load leaves the product list as it was.
		assertEquals(View.VISIBLE, lv.getVisibility());
		System.setProperty("http.proxyPort", port);
		// the retry is slow; meanwhile the user turns to the filter page
		synchronized (backend) {
			click(error.findViewById(R.id.mmt_error_retrybtn));
			click(main, R.id.search_rightfilter_label);
		}
		RadioGroup places = view(main, R.id.radGpMadeAddress);
		idleUntil("the places", () -> places.getChildCount() == backend.ref("Markets").size());
		// Places arriving with the filter page open keep that page and do not reopen the address
		// drawer.
		assertEquals(View.VISIBLE, ((View) view(main, R.id.search_layout_filter)).getVisibility());
		assertEquals(View.GONE, ((View) view(main, R.id.search_addressLinear)).getVisibility());
		// Neither the place load nor its retry sent a new product search.
		assertEquals(1, count("SearchService/SearchProduct"));
	}

	@Test
	public void anEmptyKeyIsNotSearched() {
		SearchActivity search = searchTab(startTabs());
		// A key of spaces only counts as empty.
		type(search, R.id.search_txtkey, "  ");
		click(search, R.id.search_btngo);
		assertEquals("请输入搜索关键词！", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(app()).getNextStartedActivity() == null);
	}

	/** the search tab, once its hot keys are shown (its loads share one list, so each waits for the last) */
	private SearchActivity searchTab(XMTabActivity tabs) {
		// Tab 1 is the search tab.
		click(tabs.getTabHost().getTabWidget().getChildTabViewAt(1));
		quiet();
		return (SearchActivity) tabs.getCurrentActivity();
	}

	/** runs the main looper until the app's requests have ended: no new one for 300 ms */
	private void quiet() {
		// `n` is taken before each pass; a pass that ends with more calls than it started with
		// repeats the loop.
		int n;
		do {
			n = backend.calls.size();
			idle();
			try {
				// Real time, not looper time: the sleep lets background threads send and finish
				// requests, and the second idle delivers their answers.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		} while (backend.calls.size() != n);
	}

	/** types the key on the search tab and starts the search it asks for */
	private SearchMainActivity search(XMTabActivity tabs, String key) {
		SearchActivity search = searchTab(tabs);
		type(search, R.id.search_txtkey, key);
		click(search, R.id.search_btngo);
		return next(SearchMainActivity.class);
	}

	/** the rows of a list, less its pull header and footer */
	/** the texts of a list's row (position counts the pull header) */
	private static String row(ListView lv, int position) {
		// Position 1 is the first item because the pull header takes position 0.
		return texts(lv.getAdapter().getView(position, null, lv));
	}

	/** checks a radio button (it has no click listener of its own) */
	private static void check(View radio) {
		// performClick toggles the button and fires its group's listener; idle then runs the work
		// that follows.
		radio.performClick();
		idle();
	}

	/** pulls the list down and lets it go */
	private static void pull(ListView lv) {
		// One move from y 10 to y 1200 within 50 ms and a release there drag the list 1190 px down
		// in a single step.
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 1200, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 1200, 0));
		idle();
	}
}
