/*
 * Home tab screen: a background thread fetches the adverts and hot items, and the result message
 * fills the list header (endless banner with dot indicator, category grid, up to four special-area
 * images) and the hot list below. Each part is shown on its own when its reply is good, and the
 * loading, network-error and server-error views are switched from whether anything was shown. Taps
 * on adverts, categories and hot items open other screens with a Bundle, and the search box
 * switches tabs.
 */
package com.ralvavo.mmt.home;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.WebViewActivity;
import com.ralvavo.mmt.XMTabActivity;
import com.ralvavo.mmt.adapter.BannerAdapter;
import com.ralvavo.mmt.adapter.HomeCategoryAdapter;
import com.ralvavo.mmt.adapter.HotContentAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.view.BaseIndicator;
import com.ralvavo.mmt.pojo.Advertise;
import com.ralvavo.mmt.pojo.AdvertiseInfoSC;
import com.ralvavo.mmt.pojo.HotMCodex;
import com.ralvavo.mmt.pojo.HotMCodexsSC;
import com.ralvavo.mmt.pojo.HotMCodexsSpecialEntity;
import com.ralvavo.mmt.pojo.MCodexsInfo;
import com.ralvavo.mmt.search.CategoryBreedActivity;
import com.ralvavo.mmt.search.SearchMainActivity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

/**
 * 首页: banners, the category grid and the four special areas in the list header, hot items in
 * groups of four below. Without network IDataRequestImp answers from its cache (entries 1000, 1001).
 */
@SuppressWarnings("deprecation")
public class HomeActivity extends BaseActivity implements InitMethod {

	@ViewInject(id = R.id.lv_host_list)
	private ListView lv_host_list;
	/**
	 * The click attribute names the public method that handles taps on this view.
	 */
	@ViewInject(id = R.id.layout_home_search, click = "goSearch")
	private LinearLayout layout_home_search;
	@ViewInject(id = R.id.txtMsgCount)
	private TextView txtMsgCount;

	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;
	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;
	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;
	@ViewInject(id = R.id.mmt_error_retrybtn, click = "retryLoadDataClick")
	private Button mmt_error_retrybtn;

	// 列表头部(home_page_top_view)
	private Gallery home_banner;
	private BaseIndicator banner_flowindic;
	private GridView home_category;
	private ImageView[] prefectures;

	private List<Advertise> advertises = new ArrayList<Advertise>();
	private List<HotMCodexsSpecialEntity> hotEntitys = new ArrayList<HotMCodexsSpecialEntity>();
	private HotContentAdapter hotAdapter;

	private AdvertiseInfoSC advertiseInfo;
	private HotMCodexsSC hotMCodexs;
	/**
	 * Keeps a second load from starting while one thread is still running.
	 */
	private boolean running = false;
	/** true once the adverts or the hot items have been shown */
	private boolean loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_page_activity);
		// Back on the home tab leaves the app (BaseActivity.onKeyDown).
		keyBack = true;
		findByViewId();
		init();
	}

	private void findByViewId() {
		// Inflated without a parent and added as a non-selectable list header.
		View header = getLayoutInflater().inflate(R.layout.home_page_top_view, null, false);
		home_banner = (Gallery) header.findViewById(R.id.home_banner);
		banner_flowindic = (BaseIndicator) header.findViewById(R.id.banner_flowindic);
		home_category = (GridView) header.findViewById(R.id.home_category);
		prefectures = new ImageView[] { (ImageView) header.findViewById(R.id.recommend_prefecture_first),
				(ImageView) header.findViewById(R.id.recommend_prefecture_second),
				(ImageView) header.findViewById(R.id.recommend_prefecture_third),
				(ImageView) header.findViewById(R.id.recommend_prefecture_four) };
		home_banner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (advertises.size() > 0) {
					// Banner positions run far past the list, so the modulo maps them back, e.g.
					// 1073741823 with 4 adverts gives dot 3.
					banner_flowindic.setSelectIndex(position % advertises.size());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Added before setAdapter, which older ListView versions require for header views.
		lv_host_list.addHeaderView(header, null, false);
		hotAdapter = new HotContentAdapter(this, hotEntitys);
		lv_host_list.setAdapter(hotAdapter);
	}

	@Override
	public void init() {
		if (running) {
			return;
		}
		running = true;
		setLoadLoadingView(mmt_data_loading, lv_host_list);
		// Both requests run in order off the UI thread; their results wait in fields until the
		// FLAG_UI_SUC_HASDATA message is handled.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					advertiseInfo = dataReq.getAdvertiseInfo();
					// If the advert request throws, the hot items are not requested and onError is
					// called.
					hotMCodexs = dataReq.getHotMCodexs();
					onNext(MUICode.FLAG_UI_SUC_HASDATA);
				} catch (Exception e) {
					e.printStackTrace();
					onError();
				} finally {
					// Cleared even after a failure, so a retry can start a new load.
					running = false;
				}
			}
		}).start();
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case 4:// 网络错误
			// Content already shown stays on screen instead of the error view.
			if (!loaded) {
				setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			}
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:
			// Adverts and hot items are checked separately; either good reply marks the page
			// loaded.
			if (advertiseInfo != null && advertiseInfo.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA && advertiseInfo.Data != null) {
				loaded = true;
				setAdvertise(advertiseInfo.Data);
			}
			if (hotMCodexs != null && hotMCodexs.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA && hotMCodexs.Data != null
					&& hotMCodexs.Data.HotMCodexs != null) {
				loaded = true;
				setHotList(hotMCodexs.Data.HotMCodexs);
			}
			if (loaded) {
				setLoadResultView(mmt_data_loading, lv_host_list);
			} else if (advertiseInfo != null && advertiseInfo.ErrorCode != MUICode.FLAG_UI_SUC_HASDATA) {
				ToastUtil.showToast(this, advertiseInfo.ErrorMessage);
				setLoadErrorView(mmt_data_loading, mmt_data_server_error, lv_host_list);
			} else {
				// No reply and no cache (first start without network).
				setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			}
			break;
		}
	}

	private void setAdvertise(AdvertiseInfoSC.Data data) {
		// 广告
		if (data.AdvertiseLst != null && data.AdvertiseLst.size() > 0) {
			// The list is refilled in place because the banner listener reads its size.
			advertises.clear();
			advertises.addAll(data.AdvertiseLst);
			home_banner.setAdapter(new BannerAdapter(this, advertises));
			banner_flowindic.removeAllViews();
			banner_flowindic.setIndicatorCount(advertises.size(), getResources().getDrawable(R.drawable.barcode_btn_sel),
					getResources().getDrawable(R.drawable.barcode_btn_nor));
			// BannerAdapter is endless: start in the middle, on the first advert.
			int start = Integer.MAX_VALUE / 2;
			// Start is 1073741823; with 4 adverts it drops 3 to 1073741820, a multiple of 4, so
			// the banner opens on advert 0.
			home_banner.setSelection(start - start % advertises.size());
		}
		// 商品分类
		if (data.CategoryLst != null) {
			HomeCategoryAdapter categoryAdapter = new HomeCategoryAdapter(this, data.CategoryLst);
			home_category.setAdapter(categoryAdapter);
			// Height is set after the adapter so the grid shows every row.
			setCategoryHeight(categoryAdapter);
		}
		// 专区
		for (int i = 0; i < prefectures.length; i++) {
			if (data.SpecialAreaLst != null && i < data.SpecialAreaLst.size()) {
				final Advertise special = data.SpecialAreaLst.get(i);
				prefectures[i].setVisibility(View.VISIBLE);
				// Shows the image at the special area's URL in this slot.
				FinalBitmap.create(this).display(prefectures[i], special.AdvertiseImgUrl);
				prefectures[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each listener captures its own slot's advert.
						runBindConfigForwardAni(special);
					}
				});
			} else {
				// Slots beyond the list, or all four when it is null, are hidden.
				prefectures[i].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * In the list header the grid would measure one row only, so its height is set to all rows of
	 * three.
	 */
	private void setCategoryHeight(HomeCategoryAdapter adapter) {
		int height = 0;
		if (adapter.getCount() > 0) {
			View item = adapter.getView(0, null, home_category);
			// measure(0, 0) asks for the item's natural size with no limits.
			item.measure(0, 0);
			// Rows of three rounded up, e.g. 7 items give (7 + 2) / 3 = 3 rows at the first item's
			// height; no items give height 0.
			height = item.getMeasuredHeight() * ((adapter.getCount() + 2) / 3);
		}
		ViewGroup.LayoutParams lp = home_category.getLayoutParams();
		lp.height = height;
		home_category.setLayoutParams(lp);
	}

	/**
	 * HotContentAdapter binds four items a row, so only whole groups of four are shown.
	 */
	private void setHotList(List<HotMCodex> hots) {
		hotEntitys.clear();
		// Leftovers are dropped, e.g. 10 items make two groups from items 0 to 7 and skip 8 and 9.
		for (int i = 0; i + 3 < hots.size(); i += 4) {
			HotMCodexsSpecialEntity entity = new HotMCodexsSpecialEntity();
			entity.hotMCodexTop = hots.get(i);
			entity.hotMCodexBottomLeft = hots.get(i + 1);
			entity.hotMCodexBottomHeader = hots.get(i + 2);
			entity.hotMCodexBottomFooter = hots.get(i + 3);
			hotEntitys.add(entity);
		}
		hotAdapter.notifyDataSetChanged();
	}

	public void retryLoadDataClick(View v) {
		// Swaps the error views for the loading view before reloading.
		setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, lv_host_list);
		init();
	}

	/**
	 * 广告跳转: 专区 opens SpecialAreaActivity, 网页 opens WebViewActivity (the link, or the
	 * advert's HTML content when it has no link), 品种 the product search for the herb in its link;
	 * other entrance types do nothing.
	 */
	public void runBindConfigForwardAni(Advertise advertise) {
		Bundle pBundle = new Bundle();
		if (advertise.EntranceType == EnumInterface.EntranceType.SPECIAL.getData()) {
			pBundle.putSerializable("advertise", advertise);
			openActivity(SpecialAreaActivity.class, pBundle);
		} else if (advertise.EntranceType == EnumInterface.EntranceType.WEB.getData()) {
			// Falls back to the no_title string when the title fails Utils.isCheck.
			pBundle.putString("title", Utils.isCheck(advertise.AdvertiseTitle) ? advertise.AdvertiseTitle : getString(R.string.no_title));
			if (Utils.isCheck(advertise.AdvertiseUrl)) {
				pBundle.putString("url", advertise.AdvertiseUrl);
				pBundle.putInt("type", WebViewActivity.URL_TYPE);
			} else {
				pBundle.putString("url", advertise.AdvertiseContent);
				// Without a link the advert's content is passed instead, flagged as content for
				// WebViewActivity.
				pBundle.putInt("type", WebViewActivity.URL_CONTENT_TYPE);
			}
			openActivity(WebViewActivity.class, pBundle);
		} else if (advertise.EntranceType == EnumInterface.EntranceType.HOTMCODEXS.getData()) {
			// For this entrance type the link field holds the herb name used as the search key.
			searchProduct(advertise.AdvertiseUrl);
		}
	}

	/** 分类 → 品种列表 */
	public void forwardCategoryBreedActivity(MCodexsInfo category) {
		Bundle pBundle = new Bundle();
		pBundle.putString("mbName", category.MName);
		pBundle.putInt("mbID", category.MbID);
		openActivity(CategoryBreedActivity.class, pBundle);
	}

	/** 热销 → 商品搜索结果 */
	public void forwardSearchResultActivity(HotMCodex hot) {
		searchProduct(hot.MName);
	}

	/** 商品搜索结果 for a herb's name */
	private void searchProduct(String key) {
		Bundle pBundle = new Bundle();
		pBundle.putString("searchKey", key);
		pBundle.putString("searchType", EnumInterface.SearchType.SEARCH_PRODUCT.toString());
		openActivity(SearchMainActivity.class, pBundle);
	}

	/** 搜索框 → 搜索标签 */
	public void goSearch(View v) {
		// Switches the tab host's shown tab rather than starting an activity.
		XMTabActivity.mTabHost.setCurrentTab(XMTabActivity.SEARCH_TAB_INDEX);
	}

	/**
	 * Called on every change to this tab; loads again only when nothing has been shown yet.
	 */
	public void setExeInit(boolean exeInit) {
		// After something has been shown, returning to the tab does not reload.
		if (exeInit && !loaded) {
			setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, lv_host_list);
			init();
		}
	}

	/** 未读消息数 */
	public void changeNotReadCount() {
		showNotReadCount(txtMsgCount);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the unread count on each return to this screen.
		changeNotReadCount();
	}
}
