package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.common.view.PullDownRefreshView;
import com.ralvavo.mmt.home.HomeActivity;
import com.ralvavo.mmt.home.SpecialAreaActivity;
import com.ralvavo.mmt.search.SearchActivity;
import com.ralvavo.mmt.search.SearchMainActivity;

import org.junit.Test;

import java.util.List;

import backend.Backend;
import backend.Product;
import backend.SearchModule;
import backend.Sku;
import backend.User;

/** browsing and search (B3-B12): special areas, web pages, categories and breeds, hot keys, history, suggestions, products, filters, shops */
public class SearchTest extends AppHarness {

	@Test
	public void productsAreFoundSortedAndPaged() {
		User seller = backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行");
		for (int i = 1; i <= 12; i++)
			backend.addProduct(seller, 101, "人参 统货" + i, 10 * i, 100).Skus.get(0).TransactionAmount = i % 5;
		backend.addProduct(seller, 102, "黄芪 统货", 20, 100);
		SearchMainActivity main = search(startTabs(), "人参");
		PullDownRefreshView lv = view(main, R.id.lv_searchproduct_list);
		idleUntil("the first page", () -> rows(lv) == 10);
		assertEquals("人参 统货1 | ￥10.00 | / | 千克 | 已成交1笔", row(lv, 1));
		JSONObject sent = last("SearchService/SearchProduct");
		assertEquals("人参", sent.getString("SearchKey"));
		assertEquals(1, sent.getIntValue("PageIndex"));
		assertEquals(0, sent.getIntValue("M_SortType"));
		// the second page comes with "more"
		click(lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.tv_more));
		idleUntil("the second page", () -> rows(lv) == 12);
		assertEquals(2, last("SearchService/SearchProduct").getIntValue("PageIndex"));
		// price: high to low, then low to high; sales
		click(main, R.id.search_product_price);
		idleUntil("the dearest first", () -> row(lv, 1).startsWith("人参 统货12 | ￥120.00"));
		assertEquals(10, rows(lv));
		click(main, R.id.search_product_price);
		idleUntil("the cheapest first", () -> row(lv, 1).startsWith("人参 统货1 | ￥10.00"));
		click(main, R.id.search_product_amount);
		idleUntil("the best sellers first", () -> row(lv, 1).endsWith("已成交4笔") && row(lv, 3).endsWith("已成交3笔"));
		assertEquals(1, last("SearchService/SearchProduct").getIntValue("M_SortType"));
		// a row opens the product
		lv.performItemClick(null, 1, 0);
		Intent product = nextIntent();
		assertEquals(ProductDisplayActivity.class.getName(), product.getComponent().getClassName());
		assertEquals(backend.products.get(3).Skus.get(0).SkuID_g, product.getStringExtra("productGUID"));
	}

	@Test
	public void aSpecialAreaListsWhatTheBackOfficePutThereAndRefreshes() {
		User seller = backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行");
		Product ginseng = backend.addProduct(seller, 101, "人参 统货", 120, 50);
		Product soldOut = backend.addProduct(seller, 103, "当归 片", 60, 10);
		soldOut.Skus.get(0).StateID = Sku.SOLD_OUT;
		SearchModule areas = backend.module(SearchModule.class);
		areas.addSpecial("NEW", ginseng);
		areas.addSpecial("NEW", soldOut);
		HomeActivity home = home(startTabs());
		click(home, R.id.recommend_prefecture_first);
		SpecialAreaActivity special = next(SpecialAreaActivity.class);
		PullDownRefreshView lv = view(special, R.id.lv_special_list);
		idleUntil("the area's products", () -> rows(lv) == 1);
		assertEquals("人参 统货 | ￥120.0 | / | 千克 | 已成交0笔", row(lv, 1));
		// the back office adds one more; a pull shows it
		areas.addSpecial("NEW", backend.addProduct(seller, 102, "黄芪 选货", 30, 80));
		pull(lv);
		idleUntil("the refreshed area", () -> rows(lv) == 2);
		assertEquals(0, lv.state);
		assertTrue(row(lv, 2).startsWith("黄芪 选货"));
		lv.performItemClick(null, 2, 0);
		assertEquals(backend.products.get(2).Skus.get(0).SkuID_g, nextIntent().getStringExtra("productGUID"));
		// an area without products says so
		special.finish();
		click(home, R.id.recommend_prefecture_second);
		SpecialAreaActivity sale = next(SpecialAreaActivity.class);
		idleUntil("the empty area", () -> ((View) view(sale, R.id.no_special_area)).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aWebPageKeepsItsLinks() {
		HomeActivity home = home(startTabs());
		Gallery banners = view(home, R.id.home_banner);
		click(banners.getAdapter().getView(1, null, banners).findViewById(R.id.banner_imgView));
		WebViewActivity web = next(WebViewActivity.class);
		WebView page = view(web, R.id.wv_view);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// loading shows until the page is there
		assertTrue(dialog() != null);
		client.onPageFinished(page, "http://api.example/page/notice.html");
		assertTrue(dialog() == null);
		// a link opens in the same view, not in another app
		assertTrue(client.shouldOverrideUrlLoading(page, "http://api.example/page/rules.html"));
		assertEquals("http://api.example/page/rules.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(dialog() != null);
		assertTrue(shadowOf(app()).getNextStartedActivity() == null);
	}

	/** the Data of the last command of this name the server received */
	private JSONObject last(String command) {
		synchronized (backend.calls) {
			for (int i = backend.calls.size() - 1; i >= 0; i--)
				if (backend.calls.get(i).CommandName.equals(command))
					return backend.calls.get(i).Data;
		}
		throw new AssertionError("no " + command);
	}

	private HomeActivity home(XMTabActivity tabs) {
		HomeActivity home = (HomeActivity) tabs.getCurrentActivity();
		idleUntil("the home page", () -> ((View) view(home, R.id.lv_host_list)).getVisibility() == View.VISIBLE);
		return home;
	}

	/** types the key on the search tab and starts the search it asks for */
	private SearchMainActivity search(XMTabActivity tabs, String key) {
		click(tabs.getTabHost().getTabWidget().getChildTabViewAt(1));
		SearchActivity search = (SearchActivity) tabs.getCurrentActivity();
		type(search, R.id.search_txtkey, key);
		click(search, R.id.search_btngo);
		return next(SearchMainActivity.class);
	}

	/** the rows of a list, less its pull header and footer */
	private static int rows(ListView lv) {
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** the texts of a list's row (position counts the pull header) */
	private static String row(ListView lv, int position) {
		return texts(lv.getAdapter().getView(position, null, lv));
	}

	/** pulls the list down and lets it go */
	private static void pull(ListView lv) {
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 1200, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 1200, 0));
		idle();
	}
}
