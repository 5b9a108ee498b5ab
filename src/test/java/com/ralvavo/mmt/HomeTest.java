/*
 * Tests of the tab host and the home page against the replacement server. They switch the five
 * tabs and check each screen and the selected label colour. The first tab change loads the area
 * table and sends the stored location, and the menu key leads out of the app. The home page must
 * show the server's adverts, categories, special areas and hot items. Each special area and banner
 * opens its own screen: a special-area list, a web page, a product search or a page of text.
 */
package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.home.HomeActivity;
import com.ralvavo.mmt.home.SpecialAreaActivity;
import com.ralvavo.mmt.pojo.MyLocation;
import com.ralvavo.mmt.search.SearchMainActivity;

import org.junit.Test;

import java.util.List;

import backend.HomeModule;
import backend.Sku;
import backend.User;

/** the tab host (five tabs) and the home page */
public class HomeTest extends AppHarness {

	@Test
	public void theFiveTabsSwitch() {
		XMTabActivity tabs = startTabs();
		// a fix from the location SDK
		MyLocation fix = new MyLocation();
		fix.latitude = 33.84;
		fix.longitude = 115.78;
		fix.address = "安徽省亳州市谯城区";
		StoreViewDatas.saveMyLocation(app(), fix);
		TabWidget widget = tabs.getTabHost().getTabWidget();
		String[] names = { "HomeActivity", "SearchActivity", "OrderActivity", "CommodityActivity", "MyAccountActivity" };
		// The order makes each click a real change and ends on the home tab.
		for (int i : new int[] { 1, 2, 3, 4, 0 }) {
			click(widget.getChildTabViewAt(i));
			assertEquals(names[i], tabs.getCurrentActivity().getClass().getSimpleName());
			// Child 1 of each tab view is its label, which is orange when selected.
			TextView label = (TextView) tabs.viewsList.get(i).getChildAt(1);
			assertEquals(Color.rgb(243, 132, 0), label.getCurrentTextColor());
		}
		// the first change loads the area table and sends the location
		idleUntil("the area table", () -> BaseActivity.operater.findAllAreaPCA() == backend.ref("Areas").size());
		List<JSONObject> sent = backend.module(HomeModule.class).locations;
		idleUntil("the location", () -> sent.size() == 1);
		assertEquals("安徽省亳州市谯城区", sent.get(0).getString("Position"));
		assertEquals(115.78, sent.get(0).getDoubleValue("Longitude"), 0);
		// the menu key offers to leave; without a login the home tab finishes (and with it the tab host)
		Activity home = tabs.getCurrentActivity();
		// The menu key opens a dialog, and its cancel button finishes the home tab.
		home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		click(dialog().findViewById(R.id.cancel_btn));
		assertTrue(home.isFinishing());
	}

	@Test
	public void homePageShowsBannersCategoriesSpecialAreasAndHotItems() {
		User seller = backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行");
		int[] herbs = { 101, 102, 103, 201, 401 };
		for (int i = 0; i < herbs.length; i++)
			backend.addProduct(seller, herbs[i], "统货" + i, 10 + i, 100).Skus.get(0).TransactionAmount = 10 * i;
		// the best seller is sold out: not a hot item
		backend.products.get(4).Skus.get(0).StateID = Sku.SOLD_OUT;
		HomeActivity home = home(startTabs());
		ListView list = view(home, R.id.lv_host_list);
		assertEquals(backend.ref("Adverts").size(), ((ViewGroup) view(home, R.id.banner_flowindic)).getChildCount());
		GridView categories = view(home, R.id.home_category);
		assertEquals(6, categories.getAdapter().getCount());
		for (int id : new int[] { R.id.recommend_prefecture_first, R.id.recommend_prefecture_four })
			assertEquals(View.VISIBLE, ((View) view(home, id)).getVisibility());
		// one row of the four best sellers, the best first
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		click(row.findViewById(R.id.hot_content_pic1));
		// The first picture is the best seller left (product 3, with 30 sales), and it opens a
		// search for its herb.
		assertEquals("枸杞子", nextIntent().getStringExtra("searchKey"));
	}

	@Test
	public void aSpecialAreaOrABannerOpensItsScreen() {
		HomeActivity home = home(startTabs());
		click(home, R.id.recommend_prefecture_first);
		SpecialAreaActivity special = next(SpecialAreaActivity.class);
		assertEquals("新品专区", ((TextView) view(special, R.id.title_tv)).getText().toString());
		idleUntil("the special area's products", () -> last().CommandName.equals("SpecialService/GetSpecialProducts"));
		// The first special area is asked for with code NEW.
		assertEquals("NEW", last().Data.getString("SpecialCode"));
		// the second banner is a web page
		Gallery banners = view(home, R.id.home_banner);
		// getView builds the banner at position 1; its image is tapped.
		click(banners.getAdapter().getView(1, null, banners).findViewById(R.id.banner_imgView));
		WebViewActivity web = next(WebViewActivity.class);
		assertEquals("交易须知", ((TextView) view(web, R.id.title_tv)).getText().toString());
		assertEquals("http://api.example/page/notice.html", shadowOf((WebView) view(web, R.id.wv_view)).getLastLoadedUrl());
		// the fourth banner names a herb: the products found for it
		click(banners.getAdapter().getView(3, null, banners).findViewById(R.id.banner_imgView));
		next(SearchMainActivity.class);
		// Exactly one search is made, with the banner's herb as its key.
		idleUntil("the herb's products", () -> count("SearchService/SearchProduct") == 1);
		assertEquals("黄芪", last("SearchService/SearchProduct").getString("SearchKey"));
		// the fourth special area is a page of its own text
		click(home, R.id.recommend_prefecture_four);
		web = next(WebViewActivity.class);
		// The page's text is loaded as data, not from a URL.
		assertTrue(shadowOf((WebView) view(web, R.id.wv_view)).getLastLoadDataWithBaseURL().data.contains("本周当归、黄芪价格平稳"));
	}
}
