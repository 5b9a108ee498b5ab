/*
 * Runs a product or shop search screen: a keyword from the intent extras or the search box goes
 * through searchGO, which picks the list type, resets paging and starts a worker thread that fills
 * lstProductMid or lstShopsMid and posts a result code. handleOtherMessage then shows the loading,
 * error or no-result view and, on success, copies the accumulated rows into the adapter's list,
 * advances curPage and adds or removes the load-more footer. Scrolling to the end, pull-down
 * refresh, the more button and retry all re-enter the same request methods, sharing curPage,
 * pageCount, loadingMore, scrollLoad and isReLoad. The product header tabs set productSort, and
 * the right drawer's place and filter pages set m_address, m_Identification and the price range
 * before filterSearchGo reruns the product search.
 */
package com.ralvavo.mmt.search;

import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.MenuDrawer;
import com.ralvavo.mmt.Position;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.RightDrawer;
import com.ralvavo.mmt.XMTabActivity;
import com.ralvavo.mmt.adapter.SearchProductListAdapter;
import com.ralvavo.mmt.adapter.SearchShopsListAdapter;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.view.PullDownRefreshView;
import com.ralvavo.mmt.db.DBOperate;
import com.ralvavo.mmt.pojo.InitData;
import com.ralvavo.mmt.pojo.ProductPlace;
import com.ralvavo.mmt.pojo.ProductPlaceSC;
import com.ralvavo.mmt.pojo.SearchProductCS;
import com.ralvavo.mmt.pojo.SearchProductResult;
import com.ralvavo.mmt.pojo.SearchProductSC;
import com.ralvavo.mmt.pojo.SearchShopsSC;
import com.ralvavo.mmt.pojo.SearchStoreResult;
import com.ralvavo.mmt.store.MyStoreActivity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.NetworkUtil;
import net.tsz.afinal.utils.Utils;

/**
 * Searches products or shops, and keeps a right drawer with a place page and a filter page. Worker
 * threads report through onNext and onError with the same codes that handleOtherMessage handles: 2
 * for no data, 4 for errors, MUICode.FLAG_UI_SUC_HASDATA for success.
 */
public class SearchMainActivity extends BaseActivity implements InitMethod,
		MenuDrawer.OnDrawerStateChangeListener {

	/**
	 * Both the type layout and its label route clicks to ShowTypes, so a tap on either toggles the
	 * type used by the next search.
	 */
	@ViewInject(click = "ShowTypes", id = R.id.select_type_btn)
	private LinearLayout layoutType;
	@ViewInject(click = "ShowTypes", id = R.id.search_txttype)
	private TextView txtTypes;
	
	@ViewInject(id = R.id.search_type_icon)
	private ImageView imgSearchType;

	/**
	 * Set before the shop thread starts and cleared in its finally block; while it is set,
	 * searchShopList returns at once, so a second shop request is dropped rather than queued.
	 */
	private boolean isShopRequesting = false;;
	/** Counts product searches; only the latest one's reply is used. */
	private int productSearches = 0;

	@ViewInject(id = R.id.search_product_activity)
	private LinearLayout search_productActivity;
	@ViewInject(id = R.id.search_shops_activity)
	private LinearLayout search_shopActivity;

	/**
	 * Indicator under the five product header tabs; initCurSelectTab sizes it to one tab width and
	 * moveTopSelect slides it.
	 */
	@ViewInject(id = R.id.search_producttab_select)
	private ImageView tab_top_select;
	@ViewInject(id = R.id.search_txtkey)
	private EditText txtSearchKey;

	/**
	 * The header tabs all call tabClick, which parses the view's tag as the tab index, so each
	 * tab's tag must hold an integer.
	 */
	@ViewInject(click = "tabClick", id = R.id.search_product_default)
	private LinearLayout txtDefault;

	@ViewInject(click = "tabClick", id = R.id.search_product_price)
	private LinearLayout txtPrice;

	@ViewInject(click = "tabClick", id = R.id.search_product_amount)
	private LinearLayout txtAmount;

	/**
	 * Arrow on the price tab: base_down when productSort is 2, base_up otherwise.
	 */
	@ViewInject(id = R.id.imgPricePoint)
	private ImageView imgPricePoint;

	@ViewInject(click = "tabClick", id = R.id.search_product_madearea)
	private LinearLayout txtMadeArea;

	@ViewInject(click = "tabClick", id = R.id.search_product_filter)
	private LinearLayout txtFilter;

	@ViewInject(id = R.id.search_product_headlayout)
	private LinearLayout tab_topproduct_layout;

	// 当前选择的主选项卡
	private int mCurSelectTabIndex = 0;
	/**
	 * Tab that was selected before the latest moveTopSelect; onDrawerStateChange restores it when
	 * the drawer closes, so the highlight leaves the place or filter tab.
	 */
	private int mOldSelectTabIndex = 0;
	// 当前tab的价格的排序
	private int priceOldSort = 2;
	// 商品排序规则
	private int productSort = 0;

	/**
	 * Width of one product tab (screenWidth / 5); moveTopSelect multiplies tab indexes by it, so
	 * on a 720-pixel screen tab 2 starts at x = 288.
	 */
	private int productOffset;

	/**
	 * Last accepted product reply, written on the worker thread and read by handleOtherMessage to
	 * check its ErrorCode.
	 */
	private SearchProductSC productResult;

	private SearchProductListAdapter productLstAdapter;

	@ViewInject(id = R.id.lv_searchproduct_list, itemClick = "productItemClick")
	private PullDownRefreshView lvProduct;

	@ViewInject(id = R.id.lv_searchshops_list, itemLongClick = "")
	private PullDownRefreshView lvShops;

	@ViewInject(id = R.id.search_noresult)
	private LinearLayout lineNoResult;

	/**
	 * Gate for scroll paging: the scroll listeners request the next page only while this is false.
	 * Each worker sets it true at start, and the bind methods set it back.
	 */
	boolean loadingMore = true;
	/**
	 * Pages already bound. Requests ask for page curPage + 1, so 0 asks for page 1, and each
	 * successful bind increments it.
	 */
	public int curPage = 0;

	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;

	// 无网络加载数据
	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;

	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;

	@ViewInject(id = R.id.mmt_error_retrybtn)
	private Button mmt_error_retrybtn;

	/**
	 * Total pages from Utils.getPageCount(recordCount); scroll paging stops once curPage reaches
	 * it.
	 */
	private int pageCount;
	/**
	 * Shop type filter sent with product searches: 0 for all shops, otherwise the ShopType value
	 * chosen in rg_shop_type.
	 */
	private int m_Identification = 0;
	/**
	 * Price range sent with product searches; filterConfirmSearch writes 0 for a blank or
	 * non-positive minimum and for a blank maximum.
	 */
	private double minPrice = 0;
	private double maxPrice = 0;
	/**
	 * Place filter taken from the checked radio button's text; set to an empty string by the
	 * all-places box and by clearRightViewState.
	 */
	private String m_address;

	private RadioGroup radGpMadeAddess;
	private CheckBox chkAllAddress;
	/**
	 * True while the drawer was opened from a header tab. It stops moveTopSelect from flipping the
	 * price sort, and makes searchGO clear the drawer filters when the keyword changes.
	 */
	private Boolean isRightSearch = false;
	/**
	 * Set by searchGO so that its own moveTopSelect call only restyles the tabs; for tabs 0, 3 and
	 * 4 it then neither changes productSort nor opens the drawer. tabClick clears it.
	 */
	private boolean isSearchKeyFirst = true;

	/**
	 * Worker threads append pages to the Mid list; the Now list is the adapter's data and is
	 * refilled from Mid on the UI thread in loadProductsListAdapter.
	 */
	private List<SearchProductResult.ProductResult> lstProductNow = new ArrayList<SearchProductResult.ProductResult>();
	private List<SearchProductResult.ProductResult> lstProductMid = new ArrayList<SearchProductResult.ProductResult>();

	private RadioButton  rb_all_shop;
	private RadioButton  rb_integrity_business;
	private RadioButton  rb_sell_by_td_business;
	private RadioButton  rb_delivery_by_business;
	/**
	 * Same split as the product lists: lstShopsMid collects pages on the worker thread, and
	 * lstShops backs shopLstAdapter.
	 */
	private List<SearchStoreResult.SearchStore> lstShops = new ArrayList<SearchStoreResult.SearchStore>();
	private List<SearchStoreResult.SearchStore> lstShopsMid = new ArrayList<SearchStoreResult.SearchStore>();

	private int recordCount;
	/**
	 * One load-more row, inflated once and moved between whichever list is active.
	 */
	private View footerView;
	/**
	 * Set by resetParams; the next bind calls notifyDataSetInvalidated instead of
	 * notifyDataSetChanged and then clears it.
	 */
	private boolean scrollBy;
	/**
	 * True for scroll paging and pull-down refresh; while true, the request methods skip the
	 * full-screen loading view.
	 */
	private boolean scrollLoad;
	// 点击或更多查询名称
	private boolean isClick;
	/**
	 * Keyword of the last started search; checkIsReSearch compares the box against it.
	 */
	private String searchKey;
	/**
	 * Type of the results on screen, which can differ from the type in txtTypes' tag that the next
	 * search will use.
	 */
	private EnumInterface.SearchType searchType = EnumInterface.SearchType.SEARCH_PRODUCT;
	private LinearLayout search_addressLinear;
	/**
	 * Passed as the message obj by loadProductPlace so that handleOtherMessage updates the
	 * drawer's place page and not the main list.
	 */
	private int PRODUCT_PLACE = 2;
	private RelativeLayout mmt_palcedata_error;
	private RelativeLayout mmt_palcedata_loading;
	private Button mmt_palceerror_retrybtn;
	/**
	 * Set by retry; the next non-empty reply clears the accumulated rows before appending, so the
	 * retried page is not added twice.
	 */
	private boolean isReLoad = false;
	private ProgressBar iv_progress;
	private TextView tv_more;
	private TextView search_rightAddress_label;
	private TextView search_rightfilter_label;
	private LinearLayout search_layout_filter;
	private ImageView tab_topfilter_select;
	/**
	 * Half the drawer width, computed in initCurSelectTab(tabType) and used by moveFilterTabSelect
	 * to place the drawer's indicator.
	 */
	private int filterOffset;
	private View varietyRightView;
	private SearchShopsListAdapter shopLstAdapter;
	private SearchShopsSC shopResult;
	private EditText txtMinPrice;
	private EditText txtMaxPrice;
	private RadioGroup rg_shop_type;
	
	private Button btnConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup runs in init, after the base class has created the activity.
		init();
	}

	/**
	 * Toggles the tag between the two search types and updates the label and icon to match.
	 * searchGO branches on the label text, while checkIsReSearch and searchTextClickListener read
	 * the tag, so both must change together.
	 */
	public void ShowTypes(View v) {
		EnumInterface.SearchType nowType = (EnumInterface.SearchType)txtTypes.getTag();
		if(nowType == EnumInterface.SearchType.SEARCH_SHOP){
			txtTypes.setTag(EnumInterface.SearchType.SEARCH_PRODUCT);
			imgSearchType.setImageResource(R.drawable.proicon);
			txtTypes.setText("商品");
		}else if(nowType == EnumInterface.SearchType.SEARCH_PRODUCT){
			txtTypes.setText("店铺");
			imgSearchType.setImageResource(R.drawable.shopicon);
			txtTypes.setTag(EnumInterface.SearchType.SEARCH_SHOP);
		}
	}

	public void init() {
		initSlidingMenu();
		findByViewId();
		initSpinnerTypes();
		initCurSelectTab();
		txtSearchKey.setOnClickListener(searchTextClickListener);
		hasSearchData();
	}

	/**
	 * Only acts when the intent carries extras. "searchType" must hold an exact SearchType
	 * constant name for valueOf to accept it, and the label and tag are set to match before
	 * searching.
	 */
	private void hasSearchData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			searchType = EnumInterface.SearchType.valueOf(bundle.getString("searchType"));
			txtSearchKey.setText(bundle.getString("searchKey"));
			if(searchType == EnumInterface.SearchType.SEARCH_PRODUCT){
				txtTypes.setText("商品");
				imgSearchType.setImageResource(R.drawable.proicon);
				txtTypes.setTag(EnumInterface.SearchType.SEARCH_PRODUCT);
			}else if(searchType == EnumInterface.SearchType.SEARCH_SHOP){
				txtTypes.setText("店铺");
				imgSearchType.setImageResource(R.drawable.shopicon);
				txtTypes.setTag(EnumInterface.SearchType.SEARCH_SHOP);
			}
			// searchGO runs even when the passed key is empty; it then only shows the
			// enter-keyword toast.
			searchGO();
		}
	}
	
	/**
	 * Returns the drawer filters to none. Checking rb_all_shop also fires shopTypeListener, which
	 * sets m_Identification to 0 again.
	 */
	private void clearRightViewState(){
		m_Identification = 0;
		minPrice = 0;
		maxPrice = 0;
		m_address = "";
		radGpMadeAddess.clearCheck();
		chkAllAddress.setChecked(false);
		rb_all_shop.setChecked(true);
		txtMinPrice.setText("");
		txtMaxPrice.setText("");
	}
	
	/** 历史关键字检索事件 */
	private View.OnClickListener searchTextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap on the box opens XMTabActivity at tab 1 with the current text and the type
			// code from the tag's getData(), instead of editing the text here.
			String txtKey = txtSearchKey.getText().toString();
			EnumInterface.SearchType nowType = (EnumInterface.SearchType)txtTypes.getTag();
			Bundle pBundle = new Bundle();
			pBundle.putString("searchKey", txtKey);
			pBundle.putInt("tab", 1);
			pBundle.putInt("searchType", nowType.getData());
			openActivity(XMTabActivity.class, pBundle);
		}
	};

	/**
	 * Sets the default tag; ShowTypes and searchTextClickListener cast the tag, so it has to be
	 * set before any click.
	 */
	private void initSpinnerTypes() {
		txtTypes.setText("商品");
		txtTypes.setTag(EnumInterface.SearchType.SEARCH_PRODUCT);
	}
	
	/**
	 * The product header has five tabs, each screenWidth / 5 wide. The indicator gets one tab's
	 * width, and its image is translated by one tab width; on a 720-pixel screen that is 144.
	 */
	private void initCurSelectTab() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tab_top_select
				.getLayoutParams();
		params.width = screenWidth / 5;
		tab_top_select.setLayoutParams(params);

		productOffset = screenWidth / 5;

		Matrix matrix = new Matrix();
		matrix.postTranslate(productOffset, 0);
		tab_top_select.setImageMatrix(matrix);
	}
	
	/**
	 * Animates the indicator from the current tab's x to the new one (tab 0 to 1 on 720 pixels: 0
	 * to 144), restyles the header, then maps the tab to productSort: tab 0 sets 4 unless
	 * isSearchKeyFirst, tab 1 picks a price sort, tab 2 sets 1, and tabs 3 and 4 open the drawer
	 * for product searches.
	 */
	public void moveTopSelect(int selectIndex) {
		TranslateAnimation animation = new TranslateAnimation(
				mCurSelectTabIndex * productOffset, productOffset
						* selectIndex, 0, 0);

		animation.setDuration(200);
		// The animation does not move the view's layout position, so fill-after keeps the
		// indicator drawn at its end position.
		animation.setFillAfter(true);

		tab_top_select.bringToFront();
		tab_top_select.startAnimation(animation);
		// The old index is saved before it is overwritten so that closing the drawer can return to
		// it.
		mOldSelectTabIndex = mCurSelectTabIndex;
		mCurSelectTabIndex = selectIndex;
		
		// The selected child gets order_head_bg and white text, and the others get grey with black
		// text. Children must be TextViews or LinearLayouts, and in a LinearLayout only its first
		// TextView is recoloured.
		for (int i = 0; i < tab_topproduct_layout.getChildCount(); i++) {
			View childView = tab_topproduct_layout.getChildAt(i);
			if (mCurSelectTabIndex == i) {
				childView.setBackgroundColor(getResources().getColor(
						R.color.order_head_bg));
				if (childView instanceof TextView) {
					((TextView) childView).setTextColor(Color.rgb(255, 255, 255));
				} else {
					LinearLayout aLayout = (LinearLayout) childView;
					for (int j = 0; j < aLayout.getChildCount(); j++) {
						if (aLayout.getChildAt(j) instanceof TextView) {
							((TextView) aLayout.getChildAt(j))
									.setTextColor(Color.rgb(255, 255, 255));
							break;
						}
					}
				}
			} else {
				childView.setBackgroundColor(Color.rgb(207, 207, 207));
				if (childView instanceof TextView) {
					((TextView) childView).setTextColor(Color.rgb(0, 0, 0));
				} else {
					LinearLayout aLayout = (LinearLayout) childView;
					for (int j = 0; j < aLayout.getChildCount(); j++) {
						if (aLayout.getChildAt(j) instanceof TextView) {
							((TextView) aLayout.getChildAt(j))
									.setTextColor(Color.rgb(0, 0, 0));
							break;
						}
					}
				}
			}
		}
		
		tab_top_select.setBackgroundResource(R.drawable.search_sort_now);
		

		if (selectIndex == 0 && !isSearchKeyFirst) {
			productSort = 4;
			isSearchKeyFirst = false;
		} else if (selectIndex == 1) {
			// Repeated taps flip between the two price sorts: 2 becomes 3 and the arrow turns up,
			// then 3 becomes 2. Coming from another sort restores priceOldSort, which starts at 2.
			if (productSort == 2 || productSort == 3) {
				// 右侧筛选触发时保持当前价格排序
				if (!isRightSearch) {
					productSort = productSort == 2 ? 3 : 2;
					priceOldSort = productSort;
				}
			} else {
				productSort = priceOldSort;
			}

			if (productSort == 2) {
				imgPricePoint.setBackgroundResource(R.drawable.base_down);
			} else {
				imgPricePoint.setBackgroundResource(R.drawable.base_up);
			}
		} else if (selectIndex == 2) {
			productSort = 1;
		}else if(searchType == EnumInterface.SearchType.SEARCH_PRODUCT){
			if(!isSearchKeyFirst){
				mMenuDrawer.openMenu();
				isRightSearch = true;
				filterTabIndex = selectIndex == 3 ? 0 : 1;
			}
		}

		if (isClick) {
			isClick = false;
		}
	}

	/**
	 * Uses the checked button's text as the place filter, unchecks the all-places box and reruns
	 * the product search. isAllClearRad is true while the all-places box clears the group, so that
	 * clear does not start a second search.
	 */
	private RadioGroup.OnCheckedChangeListener groupCheckedListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			RadioButton tempButton = (RadioButton) findViewById(checkedId);
			if (tempButton != null && !isAllClearRad) {
				String address = tempButton.getText().toString();
				m_address = address;
				chkAllAddress.setChecked(false);
				filterSearchGo();
			}
		}
	};

	/**
	 * The tag gives the tab index. The condition skips a tap on tab 2 while tab 2 is already
	 * selected, and a tap on tab 0 while productSort is 4. The price tab always passes, so it can
	 * flip. Tabs 0 to 2 restart the product search from page 1; tabs 3 and 4 only move the
	 * indicator and open the drawer.
	 */
	public void tabClick(View v) {
		isClick = true;
		Integer txtTag = Integer.valueOf(v.getTag().toString());
		isSearchKeyFirst = false;
		if ((txtTag != mCurSelectTabIndex || txtTag != 2)
				&& (productSort != 4 || txtTag != 0)) {
			moveTopSelect(txtTag);
			if(txtTag <= 2){
				if(searchType == EnumInterface.SearchType.SEARCH_PRODUCT){
					mmt_data_error.setVisibility(View.GONE);
					lineNoResult.setVisibility(View.GONE);
					// resetParams runs before the request so that page 1 is asked for and the old
					// rows are dropped.
					resetParams();
					scrollLoad = false;
					searchProductList();
				}
			}
		}
	}

	/**
	 * Wires listeners on the injected views. The footer and its progress bar and label are shared
	 * by both lists, so addMore and onPreView act on the same widgets whichever list is shown.
	 */
	private void findByViewId() {
		mmt_error_retrybtn.setOnClickListener(new RetryLoadDataClick());
		footerView = getLayoutInflater().inflate(R.layout.load_more, null,
				false);
		iv_progress = (ProgressBar) footerView.findViewById(R.id.iv_progress);
		tv_more = (TextView) footerView.findViewById(R.id.tv_more);
		tv_more.setOnClickListener(moreClickListener);
		lvProduct.setOnScrollListener(productOnScrollListener);
		lvProduct.setonRefreshListener(refreshProductListener);
		lvShops.setonRefreshListener(refreshShopListener);
		lvShops.setOnScrollListener(shopOnScrollListener);
	}

	/**
	 * Loads the next page of whichever result type is on screen.
	 */
	private View.OnClickListener moreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (searchType == EnumInterface.SearchType.SEARCH_SHOP)
				searchShopList();
			else
				searchProductList();
		}
	};

	private AbsListView.OnScrollListener productOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		// Requests the next page when the last visible row is the list's last item, loadingMore is
		// false, the list is not empty and pages remain; with curPage 1 and pageCount 3 that
		// requests page 2. Exceptions are printed and swallowed.
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// 2: 正在刷新
			if (lvProduct.state == 2)
				return;
			try {
				lvProduct.firstItemIndex = firstVisibleItem;
				if (NetworkUtil.isNetworkAvailable(SearchMainActivity.this)) {
					int lastInScreen = firstVisibleItem + visibleItemCount;

					if ((lastInScreen == totalItemCount)) {
						if (!loadingMore && totalItemCount > 0
								&& curPage < pageCount) {
							scrollLoad = true;
							// loadingMore is set on the UI thread before the thread starts, so
							// later scroll events in the same gesture do not start another
							// request.
							loadingMore = true;
							onPreView(iv_progress, tv_more);
							searchProductList();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private AbsListView.OnScrollListener shopOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Same paging rule as the product list, for shops, without the exception guard.
			if (lvShops.state == 2)
				return;

			lvShops.firstItemIndex = firstVisibleItem;
			if (NetworkUtil.isNetworkAvailable(SearchMainActivity.this)) {
				int lastInScreen = firstVisibleItem + visibleItemCount;

				if ((lastInScreen == totalItemCount)) {
					if (!loadingMore && totalItemCount > 0
							&& curPage < pageCount) {
						scrollLoad = true;
						loadingMore = true;
						onPreView(iv_progress, tv_more);
						searchShopList();
					}
				}
			}
		}
	};

	/**
	 * Acts only while the list reports state 2. It zeroes paging so page 1 is fetched, and the
	 * worker then sees state 2 and clears the accumulated rows before appending. scrollLoad keeps
	 * the full-screen loading view hidden.
	 */
	private PullDownRefreshView.OnRefreshListener refreshProductListener = new PullDownRefreshView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// 下拉刷新商品明细信息
			if (lvProduct.state == 2) {
				scrollLoad = true;
				curPage = 0;
				recordCount = 0;
				pageCount = 0;
				searchProductList();
			}
		}
	};

	private PullDownRefreshView.OnRefreshListener refreshShopListener = new PullDownRefreshView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// 下拉刷新店铺列表
			if (lvShops.state == 2) {
				scrollLoad = true;
				curPage = 0;
				recordCount = 0;
				pageCount = 0;
				searchShopList();
			}
		}
	};

	/**
	 * Ignores a repeat of the same keyword and type; anything else starts a new search.
	 */
	public void searchToResult(View v) {
		if(!checkIsReSearch())
			searchGO();
	}
	
	/**
	 * True when the trimmed box text equals searchKey and the tag's type equals searchType; before
	 * any search, searchKey is null and the result is false.
	 */
	private boolean checkIsReSearch(){
		EnumInterface.SearchType nowType = (EnumInterface.SearchType)txtTypes.getTag();
		String keyStr = txtSearchKey.getText().toString().trim();
		return searchKey != null && searchKey.equals(keyStr) && nowType == searchType;
	}	

	/**
	 * Branches on the visible label, not the tag; an empty key only shows a toast. productSort is
	 * set to 0, but the moveTopSelect call can replace it: with tab 1 selected it restores
	 * priceOldSort, and with tab 2 it sets 1.
	 */
	private void searchGO() {
		String keyStr = txtSearchKey.getText().toString().trim();
		String typeName = txtTypes.getText().toString().trim();
		txtSearchKey.setFocusable(false);
		scrollLoad = false;
		isSearchKeyFirst = true;
		productSort = 0;
		if (keyStr.equals("")) {
			Toast.makeText(SearchMainActivity.this, "请输入搜索关键词！",
					Toast.LENGTH_SHORT).show();
		} else {
			// The keyword is saved to history before branching, for both search types.
			recodeSearchKey(keyStr);
			if (typeName.equals("商品")) {
				// A drawer-filtered search followed by a new keyword drops the drawer filters.
				if(isRightSearch){
					if(!searchKey.equals(keyStr)){
						clearRightViewState();
						isRightSearch = false;
					}
				}
				searchKey = keyStr;
				search_productActivity.setVisibility(View.VISIBLE);
				search_shopActivity.setVisibility(View.GONE);
				searchType = EnumInterface.SearchType.SEARCH_PRODUCT;
				resetParams();
				moveTopSelect(mCurSelectTabIndex); 
				searchProductList();
			} else if (typeName.equals("店铺")) {
				search_productActivity.setVisibility(View.GONE);
				search_shopActivity.setVisibility(View.VISIBLE);
				searchType = EnumInterface.SearchType.SEARCH_SHOP;
				searchKey = keyStr;
				resetParams();
				searchShopList();
			}
		}
	}

	/**
	 * Ignores null and empty keys; otherwise saves the key through a new DBOperate.
	 */
	private void recodeSearchKey(String searchKey) {
		DBOperate dbtool = new DBOperate(this);
		// 保存历史搜索关键字
		if (searchKey != null && !searchKey.equals(""))
			dbtool.saveSearchKey(searchKey);
	}

	/**
	 * Allows one shop request at a time. The worker reads the key from the box, asks searchShops
	 * for page curPage + 1, updates the counts when Data is present and appends the returned rows.
	 */
	private void searchShopList() {
		if (isShopRequesting) {
			return;
		} else {
			if (!scrollLoad) {
				setLoadLoadingView(mmt_data_loading, lvShops);
				lineNoResult.setVisibility(View.GONE);
			}
			closeInputWin(txtSearchKey);
			isShopRequesting = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 正在加载，禁用滚动加载监听事件
					loadingMore = true;
					try {
						String keyStr = txtSearchKey.getText().toString().trim();
						shopResult = dataReq.searchShops(keyStr,0,curPage +1);
						if (shopResult != null && shopResult.Data != null) {
							recordCount = shopResult.Data.SearchResult.DataCount;
							pageCount = Utils.getPageCount(recordCount);
						}

						if (shopResult != null && shopResult.Data != null
								&& shopResult.Data.SearchResult.DataList != null
								&& shopResult.Data.SearchResult.DataList.size() > 0) {
							if (lvShops.state == 2||isReLoad){
								isReLoad = false;
								lstShopsMid.clear();
							}
							lstShopsMid.addAll(shopResult.Data.SearchResult.DataList);
						}

						// The code depends on all accumulated rows, not on this page: an empty
						// second page with 20 rows already held still reports success.
						if (lstShopsMid.size() == 0) {
							onNext(2);
						} else
							onNext(MUICode.FLAG_UI_SUC_HASDATA);
					} catch (Exception e) {
						onError();
						e.printStackTrace();
					} finally {
						// Cleared even after an exception, so a failed request does not block
						// later ones.
						isShopRequesting = false;
					}
				}
			}).start();
		}
	}

	/** 商品列表接口调用 */
	private void searchProductList() {
		// Has no in-flight guard; each call instead takes a sequence number, and only the latest
		// call's reply is applied. The request fields are read on the worker thread when it runs.
		if (!scrollLoad) {
			setLoadLoadingView(mmt_data_loading, lvProduct);
			lineNoResult.setVisibility(View.GONE);
		}
		closeInputWin(txtSearchKey);
		final int search = ++productSearches;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 正在加载，禁用滚动加载监听事件
				loadingMore = true;
				try {
					SearchProductCS requestSearchProduct = new SearchProductCS();
					// Server pages start at 1, so curPage 0 requests page 1.
					requestSearchProduct.PageIndex = curPage + 1;
					requestSearchProduct.PerPageCount = Constants.PAGE_SIZE;
					requestSearchProduct.M_SortType = productSort;
					requestSearchProduct.SearchKey = searchKey;
					requestSearchProduct.M_Address = m_address;
					requestSearchProduct.M_Identification = m_Identification;
					requestSearchProduct.MinPrice = minPrice;
					requestSearchProduct.MaxPrice = maxPrice;

					SearchProductSC result = dataReq
							.searchProduct(requestSearchProduct);
					// A search, filter or tab change started meanwhile: its reply is the one shown.
					if (search != productSearches)
						return;
					productResult = result;
					if (productResult != null && productResult.Data != null
							&& productResult.Data.SearchResult != null) {
						recordCount = productResult.Data.SearchResult.DataCount;
						pageCount = Utils.getPageCount(recordCount);
					}

					if (productResult != null && productResult.Data != null
							&& productResult.Data.SearchResult.DataList != null
							&& productResult.Data.SearchResult.DataList.size() > 0) {
						// Pull-down refresh or retry replaces the accumulated rows; otherwise the
						// page is appended.
						if (lvProduct.state == 2||isReLoad){
							isReLoad = false;
							lstProductMid.clear();
						}
						lstProductMid.addAll(productResult.Data.SearchResult.DataList);
					}

					if (lstProductMid.size() == 0) {
						onNext(2);
					} else
						onNext(MUICode.FLAG_UI_SUC_HASDATA);
				} catch (Exception e) {
					onError();
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Returns paging to the first page and clears only the accumulated list of the current
	 * searchType, so searchType must already hold the new type. scrollBy makes the next bind
	 * invalidate the adapter.
	 */
	private void resetParams(){
		scrollBy = true;
		recordCount = 0;
		curPage = 0;
		pageCount = 0;
		if(searchType == EnumInterface.SearchType.SEARCH_PRODUCT)
			lstProductMid.clear();
		else if(searchType == EnumInterface.SearchType.SEARCH_SHOP)
			lstShopsMid.clear();
	}

	/**
	 * An obj equal to PRODUCT_PLACE routes the message to the drawer's place page. A place error
	 * breaks early, so the main list stays as it is.
	 */
	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case 4:// 异常错误
			if (msg.obj != null
					&& Integer.valueOf(msg.obj.toString()) == PRODUCT_PLACE) {
				setLoadNetErrorView(mmt_palcedata_error, mmt_palcedata_loading);
				break;
			} else {
				setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			}
			// On a search error, only the list of the current search type is hidden.
			if(searchType == EnumInterface.SearchType.SEARCH_PRODUCT) {
				lvProduct.setVisibility(View.GONE);
				lvProduct.onRefreshComplete();
			} else if(searchType == EnumInterface.SearchType.SEARCH_SHOP) {
				lvShops.setVisibility(View.GONE);
				lvShops.onRefreshComplete();
			}

			lineNoResult.setVisibility(View.GONE);
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:// 成功
			// A place result binds the drawer's radio list and shows it only while its place page
			// is selected.
			if (msg.obj != null
					&& Integer.valueOf(msg.obj.toString()) == PRODUCT_PLACE) {
				// Place data shows whichever drawer page filterTabIndex selects.
				setLoadResultView(mmt_palcedata_loading, filterTabIndex == 0 ? search_addressLinear : search_layout_filter);
				mmt_palcedata_error.setVisibility(View.GONE);
				lineNoResult.setVisibility(View.GONE);
				
				bindProductPlace();
			} else {
				if (searchType == EnumInterface.SearchType.SEARCH_PRODUCT) {
					setLoadResultView(mmt_data_loading, lvProduct);
					mmt_data_error.setVisibility(View.GONE);
					lineNoResult.setVisibility(View.GONE);
					// The code only says that rows were accumulated, so the reply's own ErrorCode
					// is checked again; any other code shows the server's message and ends the
					// refresh.
					if (productResult != null
							&& productResult.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						loadProductsListAdapter();
					} else if (productResult != null) {
						ToastUtil.showToast(this, productResult.ErrorMessage);
						lvProduct.onRefreshComplete();
					}
				} else if (searchType == EnumInterface.SearchType.SEARCH_SHOP) {
					setLoadResultView(mmt_data_loading, lvShops);
					mmt_data_error.setVisibility(View.GONE);
					lineNoResult.setVisibility(View.GONE);
					if (shopResult != null
							&& shopResult.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						loadShopsListAdapter();
					} else if (shopResult != null) {
						ToastUtil.showToast(this, shopResult.ErrorMessage);
						lvShops.onRefreshComplete();
					}
				}
			}
			break;
		case 2:// 无数据
			if (msg.obj != null
					&& Integer.valueOf(msg.obj.toString()) == PRODUCT_PLACE) {
				// No places: the loading view is swapped for the no-data state on the place page.
				setLoadResultNoData(mmt_palcedata_loading, search_addressLinear);
			} else {
				if (searchType == EnumInterface.SearchType.SEARCH_PRODUCT) {
					setLoadResultNoData(mmt_data_loading, lvProduct);
					lineNoResult.setVisibility(View.VISIBLE);
					lvProduct.onRefreshComplete();
				} else if (searchType == EnumInterface.SearchType.SEARCH_SHOP) {
					setLoadResultNoData(mmt_data_loading, lvShops);
					lineNoResult.setVisibility(View.VISIBLE);
					lvShops.onRefreshComplete();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Without network the footer is not added. Otherwise it goes on the active list and onView
	 * switches it to its idle "more" state.
	 */
	private void addMore() {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			return;
		}
		if (searchType == EnumInterface.SearchType.SEARCH_PRODUCT)
			addMore(lvProduct, footerView);
		else if (searchType == EnumInterface.SearchType.SEARCH_SHOP)
			addMore(lvShops, footerView);

		onView(iv_progress, tv_more);
	}

	/** 绑定商品列表数据 */
	private void loadProductsListAdapter() {
		curPage++;
		if (curPage < pageCount && lstProductMid != null
				&& lstProductMid.size() > 0) {
			removeFooterView(lvProduct, footerView);
			addMore();
		} else if (curPage >= pageCount) {
			loadingMore = true;
			removeFooterView(lvProduct, footerView);
		}
		lstProductNow.clear();
		lstProductNow.addAll(lstProductMid);
		if (productLstAdapter == null) {
			productLstAdapter = new SearchProductListAdapter(this, lstProductNow);
			lvProduct.setAdapter(productLstAdapter);
			scrollBy = false;
		} else {
			lvProduct.requestLayout();// 重要
			if (scrollBy) {
				productLstAdapter.notifyDataSetInvalidated();
			} else {
				productLstAdapter.notifyDataSetChanged();
			}
			scrollBy = false;
		}
		lvProduct.onRefreshComplete();
		// False while curPage < pageCount, which re-enables scroll paging.
		loadingMore = curPage == pageCount ? true : false; // 加载完毕
	}

	/** 绑定店铺列表数据 */
	private void loadShopsListAdapter() {
		curPage++;
		if (curPage < pageCount && lstShopsMid != null && lstShopsMid.size() > 0) {
			removeFooterView(lvShops, footerView);
			addMore();
		} else if (curPage == pageCount)
			removeFooterView(lvShops, footerView);

		loadingMore = false;
		lstShops.clear();
		lstShops.addAll(lstShopsMid);
		if (shopLstAdapter == null) {
			shopLstAdapter = new SearchShopsListAdapter(this, lstShops);
			lvShops.setAdapter(shopLstAdapter);
			scrollBy = false;
		} else {
			if (scrollBy) {
				shopLstAdapter.notifyDataSetInvalidated();
			} else {
				shopLstAdapter.notifyDataSetChanged();
			}
			scrollBy = false;
		}
		lvShops.onRefreshComplete();
		if (curPage == pageCount)
			loadingMore = true;// 加载完毕
	}

	/**
	 * Takes the item from the parent's adapter at the clicked position and opens its product page
	 * by SkuID_g; a null item opens nothing.
	 */
	public void productItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		SearchProductResult.ProductResult proItem = (SearchProductResult.ProductResult) parent
				.getAdapter().getItem(position);
		if (proItem != null) {
			Bundle pBundle = new Bundle();
			pBundle.putString("productGUID", proItem.SkuID_g);
			openActivity(ProductDisplayActivity.class, pBundle);
		}
	}

	/**
	 * Opens the store page for a shop row, passing its PerID_g; a null row opens nothing.
	 */
	public void shopIemClick(SearchStoreResult.SearchStore shopItem) {
		if (shopItem != null) {
			Bundle pBundle = new Bundle();
			pBundle.putString("perid_g", shopItem.PerID_g);
			openActivity(MyStoreActivity.class, pBundle);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Both fields hold the same attached drawer; rightDrawer is the RightDrawer view of it, used
	 * for setShadowColor.
	 */
	private MenuDrawer mMenuDrawer;
	private RightDrawer rightDrawer;

	private void initSlidingMenu() {
		mMenuDrawer = MenuDrawer.attach(this, 0, Position.RIGHT);
		rightDrawer = (RightDrawer) mMenuDrawer;
		rightDrawer.setShadowColor();
		mMenuDrawer.setTouchMode(0);
		mMenuDrawer.setContentView(R.layout.search_main_activity);
		initInjectedView(this);
		// 设置右侧菜单内容
		varietyRightView = getLayoutInflater().inflate(
				R.layout.search_filter_activity, null, false);
		tab_topfilter_select = (ImageView) varietyRightView
				.findViewById(R.id.tab_topfilter_select);
		radGpMadeAddess = (RadioGroup) varietyRightView
				.findViewById(R.id.radGpMadeAddress);
		search_addressLinear = (LinearLayout) varietyRightView
				.findViewById(R.id.search_addressLinear);
		// 无网络加载数据
		mmt_palcedata_error = (RelativeLayout) varietyRightView
				.findViewById(R.id.mmt_placedata_error);

		mmt_palcedata_loading = (RelativeLayout) varietyRightView
				.findViewById(R.id.mmt_placedata_loading);

		// The place retry button has the same id as the main one, so it is looked up inside the
		// place error layout to get the drawer's copy.
		mmt_palceerror_retrybtn = (Button) mmt_palcedata_error
				.findViewById(R.id.mmt_error_retrybtn);

		mmt_palceerror_retrybtn.setOnClickListener(new RetryLoadPlaceDataClick());
		
		search_rightAddress_label = (TextView) varietyRightView
				.findViewById(R.id.search_rightAddress_label);
		search_rightfilter_label = (TextView) varietyRightView
				.findViewById(R.id.search_rightfilter_label);
		
		search_layout_filter = (LinearLayout) varietyRightView.findViewById(R.id.search_layout_filter);
		chkAllAddress = (CheckBox) varietyRightView.findViewById(R.id.chkAllAddress);
		rg_shop_type  = (RadioGroup) varietyRightView.findViewById(R.id.rg_shop_type);
		rb_all_shop  = (RadioButton) varietyRightView.findViewById(R.id.rb_all_shop);
		rb_integrity_business  = (RadioButton) varietyRightView.findViewById(R.id.rb_integrity_business);
		rb_sell_by_td_business  = (RadioButton) varietyRightView.findViewById(R.id.rb_sell_by_td_business);
		rb_delivery_by_business  = (RadioButton) varietyRightView.findViewById(R.id.rb_delivery_by_business);
		txtMinPrice = (EditText) varietyRightView.findViewById(R.id.txtMinPrice);
		txtMaxPrice = (EditText) varietyRightView.findViewById(R.id.txtMaxPrice);
		btnConfirm = (Button) varietyRightView.findViewById(R.id.btnComfirm);
		btnConfirm.setOnClickListener(btnConfirmClick);
		
		search_rightAddress_label.setOnClickListener(rightTabClick);
		search_rightfilter_label.setOnClickListener(rightTabClick);
		// The editor action on the maximum price runs the same check and search as the confirm
		// button, and returns false.
		txtMaxPrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				filterConfirmSearch();
				return false;
			}
		});
		
		chkAllAddress.setOnClickListener(chkAllAddressClickListener);
		rg_shop_type.setOnCheckedChangeListener(shopTypeListener);
		radGpMadeAddess.setOnCheckedChangeListener(groupCheckedListener);
		mMenuDrawer.setOnDrawerStateChangeListener(this);
		mMenuDrawer.setMenuView(varietyRightView);
	}
	
	private View.OnClickListener btnConfirmClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			filterConfirmSearch();
		}
	};
	
	/**
	 * Applies the minimum only when it is above 0 (so "-5" gives 0), and a blank maximum gives 0.
	 * A maximum below the minimum, such as 50 to 30, only shows a toast, and non-numeric text
	 * returns without searching.
	 */
	private void filterConfirmSearch(){
		String minPriceValue = txtMinPrice.getText().toString().trim();
		String maxPriceValue = txtMaxPrice.getText().toString().trim();
		try {
			if(!minPriceValue.equals("") && minPriceValue.length() > 0 && Double.parseDouble(minPriceValue) > 0){
				minPrice = Double.valueOf(minPriceValue);
			}else
				minPrice = 0;
			if(!maxPriceValue.equals("") && maxPriceValue.length() > 0){
				maxPrice = Double.valueOf(maxPriceValue);
				if(maxPrice < minPrice){
					ToastUtil.showToast(this,"价格区间后者必须大于前者");
					return;
				}
			}else
				maxPrice = 0;
		} catch (NumberFormatException e) {
			return;
		}
		filterSearchGo();
	} 
	
	/**
	 * Closes the drawer and restarts the product search from page 1. A shop type combined with
	 * sort 4 sends sort 0. isAllClearRad is cleared after the request starts.
	 */
	private void filterSearchGo(){
		mMenuDrawer.closeMenu();
		resetParams();
		scrollLoad = false;
		if(m_Identification > 0 && productSort == 4)
			productSort = 0;
		searchProductList();
		isAllClearRad = false;
	}
	
	
	/**
	 * Drawer page: 0 is the place list and 1 is the shop-type and price filter.
	 */
	private int filterTabIndex = 0;
	private Boolean isAllClearRad = false; 
	private View.OnClickListener rightTabClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int tabIndex = Integer.valueOf(v.getTag().toString());
			moveFilterTabSelect(tabIndex);
		}
	};
	
	/**
	 * Only stores the chosen shop type; the search runs later, on confirm or on a place pick.
	 */
	RadioGroup.OnCheckedChangeListener shopTypeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_all_shop:
				m_Identification = 0;
				break;
			case R.id.rb_integrity_business:
				m_Identification = EnumInterface.ShopType.INTEGRITY.getData();
				break;
			case R.id.rb_sell_by_td_business:
				m_Identification = EnumInterface.ShopType.DPARTNAR.getData();
				break;
			case R.id.rb_delivery_by_business:
				m_Identification =  EnumInterface.ShopType.DELIVERY.getData();
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * Clears the place filter and searches. The flag is set before clearCheck so that
	 * groupCheckedListener ignores the callback from clearing.
	 */
	private View.OnClickListener chkAllAddressClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			m_address = "";
			isAllClearRad = true;
			radGpMadeAddess.clearCheck();
			filterSearchGo();
		}
	};
	
	/**
	 * The drawer is the screen width minus dimen_70_dip wide and holds two tabs, each half that
	 * width; the indicator takes one half as its width and its offset.
	 */
	private void initCurSelectTab(EnumInterface.SearchTabType tabType) {
		int menuWidth = (int) (screenWidth  - getResources().getDimension(R.dimen.dimen_70_dip));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tab_topfilter_select
				.getLayoutParams();
		params.width = menuWidth/2;
		tab_topfilter_select.setLayoutParams(params);

		filterOffset = menuWidth/2;

		Matrix matrix = new Matrix();
		matrix.postTranslate(filterOffset, 0);
		tab_topfilter_select.setImageMatrix(matrix);
	}

	/**
	 * Animates the drawer indicator from the current page's x, plus dimen_5_dip, to the new page's
	 * x. Page 0 shows the place list and loads places if none are bound; page 1 shows the filter
	 * and hides the place loading view.
	 */
	public void moveFilterTabSelect(int selectIndex) {
		TranslateAnimation animation = new TranslateAnimation(
				filterTabIndex * filterOffset + getResources().getDimension(R.dimen.dimen_5_dip), filterOffset
						* selectIndex, 0, 0);

		animation.setDuration(200);
		animation.setFillAfter(true);

		tab_topfilter_select.bringToFront();
		tab_topfilter_select.startAnimation(animation);
		tab_topfilter_select.setBackgroundResource(R.drawable.search_filter);
		filterTabIndex = selectIndex;
		
		if(selectIndex == 0){
			search_rightAddress_label.setBackgroundColor(Color.rgb(41, 41, 41));
			search_rightfilter_label.setBackgroundColor(Color.rgb(56, 56, 56));
			search_addressLinear.setVisibility(View.VISIBLE);
			search_layout_filter.setVisibility(View.GONE);
			// Places are fetched only when the place page is shown and its radio group is still
			// empty.
			if (radGpMadeAddess.getChildCount() == 0) {
				initProPlace();
			}
		}else{
			mmt_palcedata_loading.setVisibility(View.GONE);
			search_rightAddress_label.setBackgroundColor(Color.rgb(56, 56, 56));
			search_rightfilter_label.setBackgroundColor(Color.rgb(41, 41, 41));
			search_addressLinear.setVisibility(View.GONE);
			search_layout_filter.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On open, the drawer indicator is re-sized and the page chosen by filterTabIndex is shown. On
	 * close, the previous header tab is reselected; isRightSearch is cleared only after
	 * moveTopSelect, so reselecting the price tab keeps its sort instead of flipping it.
	 */
	@Override
	public void onDrawerStateChange(int oldState, int newState) {
		// 8: 菜单已打开, 0: 菜单已关闭
		if (newState == 8) {
			initCurSelectTab(EnumInterface.SearchTabType.SFILTER);
			moveFilterTabSelect(filterTabIndex);
		} else if (newState == 0) {
			mCurSelectTabIndex = mOldSelectTabIndex;
			moveTopSelect(mCurSelectTabIndex);
			isRightSearch = false;
			closeInputWin(txtSearchKey);
		}
	}
	
	/**
	 * Adds one radio button per stored place, with Name as its text and Id as its tag, at
	 * MATCH_PARENT width and WRAP_CONTENT height. Existing children are not removed first.
	 */
	private void bindProductPlace() {
		List<ProductPlace> nowHisLst = operater.getProPlace();
		if (nowHisLst.size() > 0) {
			for (ProductPlace element : nowHisLst) {
				RadioButton tempButton = (RadioButton) getLayoutInflater()
						.inflate(R.layout.productplace_radbtn, null);
				tempButton.setText(element.Name);
				tempButton.setTag(element.Id);
				radGpMadeAddess.addView(tempButton, -1,-2);
			}
		}
	}
	

	/**
	 * An empty place table gets a time stamp and a fetch. Otherwise, when
	 * Utils.currentThanShareDate reports the stored time as due, the table is cleared, refetched
	 * and stamped again; if not, the stored places are bound. Exceptions are printed and leave the
	 * list as it is.
	 */
	private void initProPlace() {
		if (operater.getProPlaceCount() == 0) {
			InitData initData = StoreViewDatas.getInitData(this);
			initData.time = Utils.getCurrentTime().toString();
			StoreViewDatas.saveInitData(this, initData);
			loadProductPlace();
		} else {
			InitData initData = StoreViewDatas.getInitData(this);
			try {
				if (Utils.currentThanShareDate(initData.time)) {
					operater.deleteProductPlace();
					loadProductPlace();
					initData.time = Utils.getCurrentTime().toString();
					StoreViewDatas.saveInitData(this, initData);
				} else {
					bindProductPlace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The worker fetches the places, saves them through operater and posts a code tagged
	 * PRODUCT_PLACE. The UI thread then binds them from storage in bindProductPlace.
	 */
	public void loadProductPlace() {
		setLoadLoadingView(mmt_palcedata_loading, search_addressLinear);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ProductPlaceSC productPlaceLst = dataReq
							.getProvinceAndHerbalsMaket();
					if (productPlaceLst != null
							&& productPlaceLst.Data.ProvinceAndHerbalsMaketList != null
							&& productPlaceLst.Data.ProvinceAndHerbalsMaketList
									.size() > 0) {
						operater.saveProductPlace(productPlaceLst.Data.ProvinceAndHerbalsMaketList);
						onNext(MUICode.FLAG_UI_SUC_HASDATA,
								PRODUCT_PLACE);
					} else {
						onNext(2,
								PRODUCT_PLACE);// 无数据
					}
				} catch (Exception e) {
					onError(4, PRODUCT_PLACE);
				}
			}
		}).start();
	}

	@Override
	public void back(View v) {
		// Returns to the search screen with SearchActivity.SEARCH_INDEX as the result.
		setResultToActivity(SearchActivity.SEARCH_INDEX);
	}
	
	/**
	 * Consumes every key. Only the first press of Back, not repeats, runs back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back(null);
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Marks a reload so the next reply replaces the accumulated rows, then repeats the current
	 * type's request for page curPage + 1.
	 */
	private final class RetryLoadDataClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mmt_error_retrybtn:
				isReLoad = true;
				if (searchType == EnumInterface.SearchType.SEARCH_PRODUCT){
					setRetryView(mmt_data_loading, mmt_data_server_error,
							mmt_data_error, lvProduct);
					searchProductList();
				}else if(searchType == EnumInterface.SearchType.SEARCH_SHOP){
					setRetryView(mmt_data_loading, mmt_data_server_error,
							mmt_data_error, lvShops);
					searchShopList();
				}
				break;
			}
		}
	}
	
	/**
	 * Resets the place page to loading and fetches the places again.
	 */
	private final class RetryLoadPlaceDataClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mmt_error_retrybtn:
				setRetryView(mmt_palcedata_loading, mmt_data_server_error,
						mmt_palcedata_error, search_addressLinear);
				loadProductPlace();
				break;
			}
		}
	}
}
