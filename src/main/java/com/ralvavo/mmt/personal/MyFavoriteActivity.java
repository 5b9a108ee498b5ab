/*
 * Shows the user's favorite products and favorite shops as two pages of a ViewPager, with products
 * at page 0 and shops at page 1, each in a pull-to-refresh list that is filled one server page at
 * a time through dataReq. Each load runs on a worker thread behind a per-list busy flag and merges
 * rows into the shared list through onUiThread. It then reports through onNext or onError with
 * codes that handleOtherMessage switches on to fill the adapter, show empty, error or loading
 * views, or send the user to login. A long press puts a list into delete mode, where rows are
 * checked and removed together after a confirm dialog. Tab clicks and page swipes keep the tab
 * colours, the sliding indicator and delete mode in step.
 */
package com.ralvavo.mmt.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.ProductFavoriteAdapter;
import com.ralvavo.mmt.adapter.StoreFavoriteAdapter;
import com.ralvavo.mmt.adapter.ViewPagerAdapter;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.view.PullDownRefreshView;
import com.ralvavo.mmt.common.view.PullDownRefreshView.OnRefreshListener;
import com.ralvavo.mmt.pojo.AddProductFavoriteSC;
import com.ralvavo.mmt.pojo.FavoriteProductDTO;
import com.ralvavo.mmt.pojo.FavoriteProductSC;
import com.ralvavo.mmt.pojo.FavoriteShopSC;
import com.ralvavo.mmt.pojo.ShopFavInfo;
import com.ralvavo.mmt.store.MyStoreActivity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.NetworkUtil;
import net.tsz.afinal.utils.Utils;

/**
 * Implements OnPageChangeListener itself so that swipes reach onPageSelected; the other two page
 * callbacks do nothing.
 */
public class MyFavoriteActivity extends BaseActivity implements InitMethod,OnPageChangeListener{
	@ViewInject(id=R.id.title_tv,textId=R.string.my_favorite)
	private TextView title_tv;
	@ViewInject(id = R.id.tv_common_title)
	private TextView tv_common_title;
	@ViewInject(id = R.id.iv_common_right)
	private ImageView iv_common_right;
	/**
	 * The click attribute names the handler method by string, so renaming onClick, deleteClick or
	 * cancelDeleteMode needs the same change in these annotations.
	 */
	@ViewInject(click = "onClick", id=R.id.tv_product)
	private TextView tv_product;
	@ViewInject(click = "onClick", id=R.id.tv_store)
	private TextView tv_store;
	
	@ViewInject(id = R.id.tab_top_select)
	private ImageView tab_top_select; // 标签栏上面选中表示的图片
	@ViewInject(id = R.id.tabLayout)
	private LinearLayout tabLayout; // 标签
	@ViewInject(id=R.id.favorite_view_pager)
	private ViewPager vPager; // viewpager布局
	
	@ViewInject(id = R.id.delete_layout)
	private LinearLayout delete_layout;
	/**
	 * Disabled when delete mode starts and re-enabled only while at least one row of the current
	 * list is checked.
	 */
	@ViewInject(click = "deleteClick", id = R.id.del_btn)
	private Button deleteButton;
	/**
	 * Starts invisible and is shown only in delete mode; tapping it runs cancelDeleteMode.
	 */
	@ViewInject(click = "cancelDeleteMode", visibility = View.INVISIBLE,id = R.id.right_btn)
	private LinearLayout right_btn;
	// 填充变量
	private View product_footerView; // 商品下一页布局
	private ProgressBar product_iv_progress; // 商品加载中动画
	private TextView product_tv_more; // 商品动画后面的文字
	private LinearLayout product_layout_load_more;
	private PullDownRefreshView lv_product; // 下拉刷新加载更多的listview
	private ProductFavoriteAdapter productListAdapter;
	private TextView no_product_view; // 没有商品展示布局
	private RelativeLayout product_mmt_data_error; // 本地加载错误布局
	private RelativeLayout product_mmt_data_server_error; // 远程服务器加载错误布局
	private RelativeLayout product_mmt_data_loading; // 数据正在加载的布局
	private Button product_mmt_error_retrybtn; // 本地网络错误时，重新加载按钮
	
	private View store_footerView; // 店铺下一页布局
	private ProgressBar store_iv_progress; // 店铺加载中动画
	private TextView store_tv_more; // 店铺动画后面的文字
	private LinearLayout store_layout_load_more;
	private PullDownRefreshView lv_store; // 下拉刷新加载更多的listview
	private TextView no_store_view; // 没有店铺展示布局
	private RelativeLayout store_mmt_data_error; // 本地加载错误布局
	private RelativeLayout store_mmt_data_server_error; // 远程服务器加载错误布局
	private RelativeLayout store_mmt_data_loading; // 数据正在加载的布局
	private Button store_mmt_error_retrybtn; // 本地网络错误时，重新加载按钮
	
	private StoreFavoriteAdapter storeListAdapter;
	private ViewPagerAdapter adapter; // viewpager适配器
	/**
	 * initProductView adds its page before initStoreView does, so index 0 is products and index 1
	 * is shops, matching PRODUCT and STORE, which vPager.getCurrentItem() is compared against.
	 */
	private List<View> views = new ArrayList<View>(); // viewpager页面集合
	/**
	 * The same list instance is handed to StoreFavoriteAdapter, so edits followed by
	 * notifyDataSetChanged show up without a new adapter.
	 */
	private List<ShopFavInfo> shopFavInfos = new ArrayList<ShopFavInfo>(); // 店铺收藏集合
	/**
	 * True while a shop page request thread runs; it is cleared in a finally block, so a failed
	 * request does not block later loads.
	 */
	private boolean storeing;
	/**
	 * Half the screen width, used both as the indicator width and as the distance between the two
	 * tab positions.
	 */
	private int offset; // 动画图片偏移量
	/**
	 * Changed only in moveTopSelect, so it is the tab the indicator was last moved to.
	 */
	private int mCurSelectTabIndex;
	private int bmpWidth; // 动画图片宽度
	public static final int PRODUCT = 0; // 商品
	public static final int STORE = 1; // 店铺
	/**
	 * These are the msg.what values for delete results and the msg.obj codes for delete failures.
	 * All four codes must stay distinct, and CANCEL_STORE and CANCEL_PRODUCT must not equal 4 or
	 * MUICode.FLAG_UI_SUC_HASDATA, the other msg.what cases.
	 */
	private static final int CANCEL_STORE = 2; // 取消店铺收藏
	private static final int CANCEL_PRODUCT = 3; // 取消商品收藏
	/**
	 * Number of pages already merged into the list. The next request asks for product_curPage + 1,
	 * and 0 means the next rows that arrive replace the list.
	 */
	public int product_curPage; // 当前商品页码
	private int product_recordCount;
	/**
	 * Derived from the record count by Utils.getPageCount. Reaching it with product_curPage marks
	 * the last page.
	 */
	private int product_pageCount;
	public int store_curPage; // 当前店铺页码
	private int store_recordCount;
	private int store_pageCount;
	/**
	 * Set by a tab click and cleared in moveTopSelect after setCurrentItem, so onPageSelected does
	 * not repeat the tab update the click already did.
	 */
	private boolean isClick; // 是否单击事件
	/**
	 * Starts true, so scrolling fetches nothing until the first page fills the adapter. It is set
	 * true again once the last page is shown.
	 */
	private boolean store_loadingMore = true; // 为true时不能滑动加载数据
	/**
	 * Result of the latest delete request, shared by shop and product deletes. It is written on
	 * the worker thread and read in handleOtherMessage.
	 */
	private AddProductFavoriteSC mAddProductFavoriteSC;
	private FavoriteShopSC mFavoriteShopSC;
	//商品收藏
	private List<FavoriteProductDTO> mFavoriteProductDTOs = new ArrayList<FavoriteProductDTO>(); // 商品收藏集合
	private FavoriteProductSC mFavoriteProductSC;
	private boolean producting;
	private boolean product_loadingMore = true;
	/**
	 * Request codes for the login redirect, kept apart from STORE and PRODUCT, which serve as
	 * request codes for the detail screens.
	 */
	private static final int STORE_NO_LOGIN = 3001;
	private static final int PRODUCT_NO_LOGIN = 3002;
	private OnRefreshListener storeRefreshListener = new OnRefreshListener() {
		@Override
		public void onRefresh() {
			// State 2 is the pull-to-refresh state. Counters are reset only when online, so the
			// next request asks for page 1, whose rows then replace the list.
			if (lv_store.state == 2) {
				if (NetworkUtil.isNetworkAvailable(MyFavoriteActivity.this)) {
					resetStoreParams();
				}
				LoggerUtil.d("logic", "onRefresh....");
				loadStoreFavorite();
			}
		}
	};
	private OnRefreshListener productRefreshListener=new OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Mirrors storeRefreshListener for the product list: reset counters when online, then
			// load.
			if (lv_product.state == 2) {
				if (NetworkUtil
						.isNetworkAvailable(MyFavoriteActivity.this)) {
					resetProductParams();
				}
				LoggerUtil.d("logic", "onRefresh....");
				loadProductFavorite();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_favorite_activity);
		init();
	}

	@Override
	public void init() {
		// Must run before initStoreView so the product page lands at index 0 of views.
		initProductView();
		initStoreView();
		initCurSelectTab();
		updateTab(PRODUCT);
		adapter = new ViewPagerAdapter(views); // 实体化适配器
		vPager.setAdapter(adapter); // 设置适配器
		// mCurSelectTabIndex is still 0 here, so the product page shows first.
		vPager.setCurrentItem(mCurSelectTabIndex); // 默认展示商品界面
		vPager.setOnPageChangeListener(this); // 设置滑动监听
		
		// Only products load at start. The shop list loads the first time its tab is shown,
		// through isloadedData.
		loadProductFavorite();
	}
	
	/**
	 * Two tabs share the width, so the indicator is half of screenWidth wide. On a 1080 px screen
	 * it is 540 px wide, and the shop tab position is x = 540.
	 */
	private void initCurSelectTab() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tab_top_select
				.getLayoutParams();
		/**
		 * 获得手机屏幕的宽度（像素）
		 */
		offset = screenWidth / 2; // 设置底层图片偏移量
		params.width = offset; // 设置底层图片宽度
		tab_top_select.setLayoutParams(params);

		// Shifts the indicator drawable inside its view; the slide between tabs is done by the
		// TranslateAnimation in moveTopSelect.
		Matrix matrix = new Matrix();
		/**
		 * 动画图片平移至下一个位置时的偏移量
		 */
		matrix.postTranslate(offset, 0);
		tab_top_select.setImageMatrix(matrix);
	}
	/**
	 * Builds the shop page from the shared page layout and wires retry, row click, long press,
	 * pull refresh and scroll paging. The footer is inflated here but attached only by
	 * loadStoreAdapter through addStoreFavoriteMore.
	 */
	private void initStoreView() {
		View oneCards = getLayoutInflater().inflate(R.layout.commondity_page_show_common_view, null, false);
		store_mmt_data_error = (RelativeLayout) oneCards.findViewById(R.id.mmt_data_error);
		store_mmt_data_server_error = (RelativeLayout) oneCards.findViewById(R.id.mmt_data_server_error);
		store_mmt_data_loading = (RelativeLayout) oneCards.findViewById(R.id.mmt_data_loading);
		store_mmt_error_retrybtn = (Button) oneCards.findViewById(R.id.mmt_error_retrybtn);
		store_mmt_error_retrybtn.setOnClickListener(new RetryLoadStoreClick());
		no_store_view = (TextView) oneCards.findViewById(R.id.no_store_product);
		no_store_view.setText(R.string.no_favotire_data);
		lv_store = (PullDownRefreshView) oneCards.findViewById(R.id.lv_product_list);
		lv_store.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ShopFavInfo itemFavInfo=(ShopFavInfo) parent.getItemAtPosition(position);
				if (itemFavInfo!=null) {
					// In delete mode a tap toggles the row's check. The whole list is scanned
					// afterwards, because the tap may have unchecked the only checked row.
					if (storeListAdapter!=null&&storeListAdapter.isDeleteMode()) {
						itemFavInfo.isChecked=itemFavInfo.isChecked ? false:true;
						storeListAdapter.notifyDataSetChanged();
						boolean hasChecked=false;
						for (ShopFavInfo s:shopFavInfos) {
							if (s.isChecked) {
								hasChecked=true;
								break;
							}
						}
						deleteButton.setEnabled(hasChecked);
					}else {
						Bundle pBundle=new Bundle();
						pBundle.putString("perid_g",itemFavInfo.PersonID_g);
						pBundle.putString("title",itemFavInfo.ShopName); 
						// Opens the shop with request code STORE so onActivityResult can drop a
						// shop that was unfavorited there.
						openForResultActivity(MyStoreActivity.class,pBundle, STORE);
					}
				}
				
			}
		});
		lv_store.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The adapter is null until the first page arrives, so a long press does nothing
				// before that. Returning true consumes the press, so no item click follows it.
				if (storeListAdapter!=null) {
					storeListAdapter.setDeleteMode(true);
					right_btn.setVisibility(View.VISIBLE);
					iv_common_right.setVisibility(View.GONE);
					tv_common_title.setText("取消");
					tv_common_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					delete_layout.setVisibility(View.VISIBLE);
					deleteButton.setEnabled(false);
				}
				return true;
			}
		});
		views.add(oneCards);
		store_footerView = getLayoutInflater().inflate(R.layout.load_more, null, false);
		store_iv_progress = (ProgressBar) store_footerView.findViewById(R.id.iv_progress);
		store_tv_more = (TextView) store_footerView.findViewById(R.id.tv_more);
		store_layout_load_more = (LinearLayout) store_footerView.findViewById(R.id.layout_load_more);
		lv_store.setonRefreshListener(storeRefreshListener);
		lv_store.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Scrolling is ignored while the list is in pull state 2, so a refresh and a page
				// load are not started together.
				if (lv_store.state!= 2) {
					lv_store.firstItemIndex=firstVisibleItem;
					if (!NetworkUtil.isNetworkAvailable(MyFavoriteActivity.this)) {
						noNetViewStatus(store_iv_progress, store_tv_more);
						return;
					}
					// Equality means the last row, footer included, is on screen. For example,
					// first 5, visible 6 and total 11 give 11 == 11, and the next page is
					// requested unless store_loadingMore blocks it.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if (lastInScreen == totalItemCount && store_loadingMore != true) {
						onPreView(store_iv_progress, store_tv_more);
						loadStoreFavorite();
					}
				}
			}
		});
	}
	/**
	 * Asks for confirmation, then collects the ids of the checked rows on the current page:
	 * PersonID for shops, SkuID for products. With nothing checked it shows a toast and sends no
	 * request.
	 */
	public void deleteClick(View v) {
		new AlertDialog.Builder(this)
		.setTitle("取消收藏")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//店铺
				if (vPager.getCurrentItem()==STORE) {
					List<Integer> deleteList=new ArrayList<Integer>();
					for (ShopFavInfo s:shopFavInfos) {
						if (s.isChecked) {
							deleteList.add(s.PersonID);
						}
					}
					if(deleteList.isEmpty()){
						ToastUtil.showToast(MyFavoriteActivity.this,"请勾选要取消收藏的商家");
					}else{
						deleteFavShopMultiple(deleteList);
					}
				} else if(vPager.getCurrentItem()==PRODUCT) {
					List<Integer> deleteList=new ArrayList<Integer>();
					for (FavoriteProductDTO s:mFavoriteProductDTOs) {
						if (s.isChecked) {
							deleteList.add(s.SkuID);
						}
					}
					if(deleteList.isEmpty()){
						ToastUtil.showToast(MyFavoriteActivity.this,"请勾选要取消收藏的商品");
					}else{
						removeFavProductMuti(deleteList);
					}
				}
			}
		})
		.setNegativeButton("取消", null)
		.setMessage("确定取消所有勾选项？")
		.show();
	}
	/**
	 * Clears every check before leaving delete mode, so old checks do not carry into the next
	 * delete. It acts only on the current page; v is unused, and handleOtherMessage passes null.
	 */
	public void cancelDeleteMode(View v) {
		if (vPager.getCurrentItem()==STORE) {
			if(storeListAdapter!=null){
				for (ShopFavInfo f	: shopFavInfos) {
					f.isChecked=false;
				}
				storeListAdapter.setDeleteMode(false);
			}
		}else if (vPager.getCurrentItem()==PRODUCT) {
			if (productListAdapter!=null) {
				for (FavoriteProductDTO f : mFavoriteProductDTOs) {
					f.isChecked=false;
				}
				productListAdapter.setDeleteMode(false);
			}
		}
		
		right_btn.setVisibility(View.INVISIBLE);
		delete_layout.setVisibility(View.GONE);
	}
	/**
	 * Offline, nothing happens and no progress dialog opens. Success passes CANCEL_STORE as an int
	 * and failure passes it as a string, matching the msg.what case and the case-4 msg.obj branch
	 * of handleOtherMessage.
	 */
	private void deleteFavShopMultiple(final List<Integer> ids) {
		if (NetworkUtil.isNetworkAvailable(this)) {
			optDailogShow("处理中...",false);
			new Thread(new Runnable() {
				public void run() {
					try {
						mAddProductFavoriteSC = dataReq.removeMutiShopFavorite(ids);
						onNext(CANCEL_STORE);
					} catch (Exception e) {
						e.printStackTrace();
						onError(String.valueOf(CANCEL_STORE));
					}
				}
			}).start();
		}
	}
	/**
	 * After this, the next load requests page 1, and its rows replace the list because
	 * store_curPage is 0.
	 */
	private void resetStoreParams() {
		store_curPage = 0;
		store_recordCount = 0;
		store_pageCount = 0;
	}
	/**
	 * Used when offline with rows already shown: the rows stay and only the footer and the refresh
	 * header are updated. store_loadingMore is set false so a later scroll can try again.
	 */
	private void setNoNetStore() { // 当没有网络时，设置页面的显示
		noNetViewStatus(store_iv_progress, store_tv_more);
		store_loadingMore = false;
		lv_store.onRefreshComplete();
	}
	/**
	 * 加载收藏店铺列表,在后台线程请求下一页数据
	 */
	private void loadStoreFavorite() {
		// Only the offline case with existing rows stops here. An offline call with an empty list
		// goes on to make the request.
		if (!NetworkUtil.isNetworkAvailable(this)
				&& shopFavInfos != null && shopFavInfos.size() > 0) {
			setNoNetStore();
		} else {
			// A call made while a request is in flight is dropped, not queued.
			if (storeing == false) {
				// The loading view replaces the list only when nothing is shown yet. Existing rows
				// stay visible while later pages load.
				if (shopFavInfos != null && shopFavInfos.size() == 0) {
					setRetryView(store_mmt_data_loading, store_mmt_data_server_error, store_mmt_data_error,
							lv_store);
					no_store_view.setVisibility(View.GONE);
				}
				storeing = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Counters are updated on the worker thread before the merge below, so
							// loadStoreAdapter sees the new page count.
							mFavoriteShopSC=dataReq.getPagedFavoriteShopList(store_curPage+1);
							if (mFavoriteShopSC!=null&&mFavoriteShopSC.Data!=null) {
								store_recordCount=mFavoriteShopSC.Data.FavoriteShopPageData.DataCount;
								store_pageCount = Utils.getPageCount(store_recordCount);
							}
							// The merge runs on the UI thread because the list backs the adapter.
							// Only a page with rows advances the counter: from 0, page 1 clears
							// the list, adds its rows and sets store_curPage to 1.
							onUiThread(new Runnable() {
								@Override
								public void run() {
									if (mFavoriteShopSC!=null&&mFavoriteShopSC.Data!=null&&mFavoriteShopSC.Data.FavoriteShopPageData.DataList!=null&&mFavoriteShopSC.Data.FavoriteShopPageData.DataList.size()>0) {
										if (store_curPage==0) {
											shopFavInfos.clear();
										}
										shopFavInfos.addAll(mFavoriteShopSC.Data.FavoriteShopPageData.DataList);
										store_curPage++;
									}
								}
							});
							// Reported as success even when Data is null; handleOtherMessage
							// checks ErrorCode and nullness.
							onNext(String.valueOf(STORE));
						}catch (Exception e) {
							e.printStackTrace();
							onError(String.valueOf(STORE));
						}finally {
							storeing = false;
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Runs after each good page load, after a delete and after a shop is removed on return. If
	 * pages remain, the footer is re-attached as a load-more row; on the last page it is removed.
	 * With page count 3, after page 1 (1 < 3) the footer shows, and after page 3 (3 == 3) it is
	 * gone.
	 */
	private void loadStoreAdapter() {
		if (store_curPage < store_pageCount) {
			removeFooterView(lv_store,store_footerView);
			addStoreFavoriteMore();
		} else if (store_curPage == store_pageCount) {
			removeFooterView(lv_store,store_footerView);
		}
		LoggerUtil.d("magic", "填充店铺收藏列表...");
		
		no_store_view.setVisibility(View.GONE);
		// An empty list hides the ListView and shows the empty-state text instead.
		if (shopFavInfos != null && shopFavInfos.size() == 0) {
			lv_store.setVisibility(View.GONE);
			no_store_view.setVisibility(View.VISIBLE);
		} else {
			// Re-enables scroll paging, which the last-page check below switches off again.
			store_loadingMore = false;
			if (storeListAdapter == null) {
				storeListAdapter = new StoreFavoriteAdapter(this, shopFavInfos);
				lv_store.setAdapter(storeListAdapter);
			} else
				storeListAdapter.notifyDataSetChanged();
			lv_store.onRefreshComplete();
			// 判断是否为最后一页
			if (store_curPage == store_pageCount) {
				store_loadingMore = true;
				LoggerUtil.d("magic", "Set flag so we cant't load new items");
			}
		}
	}
	/**
	 * 加载更多收藏店铺
	 */
	private void addStoreFavoriteMore() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			addMore(lv_store, store_footerView);
			onView(store_iv_progress, store_tv_more);
		}
	}
	
	/**
	 * Builds the product page the same way as initStoreView, with FavoriteProductDTO rows and the
	 * product footer.
	 */
	private void initProductView() {
		View twoCards = getLayoutInflater().inflate(R.layout.commondity_page_show_common_view, null, false);
		product_mmt_data_error = (RelativeLayout) twoCards.findViewById(R.id.mmt_data_error);
		product_mmt_data_server_error = (RelativeLayout) twoCards.findViewById(R.id.mmt_data_server_error);
		product_mmt_data_loading = (RelativeLayout) twoCards.findViewById(R.id.mmt_data_loading);
		product_mmt_error_retrybtn = (Button) twoCards.findViewById(R.id.mmt_error_retrybtn);
		product_mmt_error_retrybtn.setOnClickListener(new RetryLoadProductClick());
		no_product_view = (TextView) twoCards.findViewById(R.id.no_store_product);
		no_product_view.setText(R.string.no_favotire_data);
		lv_product = (PullDownRefreshView) twoCards.findViewById(R.id.lv_product_list);
		lv_product.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FavoriteProductDTO itemDto=(FavoriteProductDTO) parent.getItemAtPosition(position);
				if (itemDto!=null) {
					if (productListAdapter!=null&&productListAdapter.isDeleteMode()) {
						itemDto.isChecked=itemDto.isChecked ? false:true;
						productListAdapter.notifyDataSetChanged();
						boolean hasChecked=false;
						for (FavoriteProductDTO s:mFavoriteProductDTOs) {
							if (s.isChecked) {
								hasChecked=true;
								break;
							}
						}
						deleteButton.setEnabled(hasChecked);
					}else {
						Bundle pBundle=new Bundle();
						pBundle.putString("productGUID", itemDto.SkuID_g);
						// Request code PRODUCT lets onActivityResult drop a product that was
						// unfavorited on the product screen.
						openForResultActivity(ProductDisplayActivity.class, pBundle, PRODUCT);
					}
				}
			}
		});
		lv_product.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if (productListAdapter!=null) {
					productListAdapter.setDeleteMode(true);
					right_btn.setVisibility(View.VISIBLE);
					iv_common_right.setVisibility(View.GONE);
					tv_common_title.setText("取消");
					tv_common_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					delete_layout.setVisibility(View.VISIBLE);
					deleteButton.setEnabled(false);
				}
				return true;
			}
		});
		views.add(twoCards);
		product_footerView = getLayoutInflater().inflate(R.layout.load_more, null, false);
		product_iv_progress = (ProgressBar) product_footerView.findViewById(R.id.iv_progress);
		product_tv_more = (TextView) product_footerView.findViewById(R.id.tv_more);
		product_layout_load_more = (LinearLayout) product_footerView.findViewById(R.id.layout_load_more);
		lv_product.setonRefreshListener(productRefreshListener);
		lv_product.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (lv_product.state!= 2) {
					lv_product.firstItemIndex=firstVisibleItem;
					if (!NetworkUtil.isNetworkAvailable(MyFavoriteActivity.this)) { // 网络未连接
						noNetViewStatus(product_iv_progress, product_tv_more);
						return;
					}
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if (lastInScreen == totalItemCount && product_loadingMore != true) {
						onPreView(product_iv_progress, product_tv_more);
						loadProductFavorite();
					}
				}
			}
		});
	}
	/**
	 * Offline, nothing happens. The CANCEL_PRODUCT code reaches handleOtherMessage as msg.what on
	 * success and as msg.obj under case 4 on failure.
	 */
	private void removeFavProductMuti(final List<Integer> ids) {
		if (NetworkUtil.isNetworkAvailable(this)) {
			optDailogShow("处理中...",false);
			new Thread(new Runnable() {
				public void run() {
					try {
						mAddProductFavoriteSC = dataReq.removeProductFavoriteMuti(ids);
						onNext(CANCEL_PRODUCT);
					} catch (Exception e) {
						e.printStackTrace();
						onError(String.valueOf(CANCEL_PRODUCT));
					}
				}
			}).start();
		}
	}
	/**
	 * Keeps the shown products, updates the footer, ends the refresh and lets a later scroll try
	 * again.
	 */
	private void setNoNetProduct() {
		noNetViewStatus(product_iv_progress, product_tv_more);
		product_loadingMore = false;
		lv_product.onRefreshComplete();
	}
	private void resetProductParams() {
		product_curPage=0;
		product_recordCount=0;
		product_pageCount=0;
	}
	
	/**
	 * 加载收藏商品列表,在后台线程请求下一页数据
	 */
	private void loadProductFavorite() {
		// Returns early only when offline with rows already shown; otherwise a request is started
		// unless one is running.
		if (!NetworkUtil.isNetworkAvailable(this)
				&& mFavoriteProductDTOs != null && mFavoriteProductDTOs.size() > 0) {
			setNoNetProduct();
		} else {
			if (producting == false) {
				// The full-page loading view is shown only for an empty list.
				if (mFavoriteProductDTOs != null && mFavoriteProductDTOs.size() == 0) {
					setRetryView(product_mmt_data_loading, product_mmt_data_server_error, product_mmt_data_error,
							lv_product);
					no_product_view.setVisibility(View.GONE);
				}
				producting = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Asks for the page after the last merged one and updates the record
							// and page counts off the UI thread.
							mFavoriteProductSC=dataReq.getProductFavoriteList(product_curPage+1);
							if (mFavoriteProductSC!=null&&mFavoriteProductSC.Data!=null) {
								product_recordCount=mFavoriteProductSC.Data.FavoriteProductPageData.DataCount;
								product_pageCount = Utils.getPageCount(product_recordCount);
							}
							// Merging on the UI thread keeps the adapter's list from changing
							// under it. An empty page leaves product_curPage unchanged.
							onUiThread(new Runnable() {
								@Override
								public void run() {
									if (mFavoriteProductSC!=null&&mFavoriteProductSC.Data!=null&&mFavoriteProductSC.Data.FavoriteProductPageData.DataList!=null&&mFavoriteProductSC.Data.FavoriteProductPageData.DataList.size()>0) {
										if (product_curPage==0) {
											mFavoriteProductDTOs.clear();
										}
										mFavoriteProductDTOs.addAll(mFavoriteProductSC.Data.FavoriteProductPageData.DataList);
										product_curPage++;
									}
								}
							});
							// handleOtherMessage decides from mFavoriteProductSC's ErrorCode
							// whether this counts as data, a login prompt or an error toast.
							onNext(String.valueOf(PRODUCT));
						}catch (Exception e) {
							e.printStackTrace();
							onError(String.valueOf(PRODUCT));
						}finally {
							producting = false;
						}
					}
				}).start();
			}
		}
	}
	/**
	 * 加载更多商品
	 */
	private void addProductFavoriteMore() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			addMore(lv_product, product_footerView);
			onView(product_iv_progress, product_tv_more);
		}
	}
	
	/**
	 * Same footer and empty-state logic as loadStoreAdapter, applied to the product list.
	 */
	private void loadProductAdapter() {
		if (product_curPage < product_pageCount) {
			removeFooterView(lv_product,product_footerView);
			addProductFavoriteMore();
		} else if (product_curPage == product_pageCount) {
			removeFooterView(lv_product,product_footerView);
		}
		LoggerUtil.d("magic", "填充商品收藏列表...");
		no_product_view.setVisibility(View.GONE);
		if (mFavoriteProductDTOs != null && mFavoriteProductDTOs.size() == 0) {
			lv_product.setVisibility(View.GONE);
			no_product_view.setVisibility(View.VISIBLE);
		} else {
			product_loadingMore = false;
			if (productListAdapter == null) {
				productListAdapter = new ProductFavoriteAdapter(this, mFavoriteProductDTOs);
				lv_product.setAdapter(productListAdapter);
			}else
				productListAdapter.notifyDataSetChanged();
			lv_product.onRefreshComplete();
			// 判断是否为最后一页
			if (product_curPage == product_pageCount) {
				product_loadingMore = true;
				LoggerUtil.d("magic", "Set flag so we cant't load new items");
			}
		}
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a login redirect that returns with result 107, the screen closes if the user is
		// still logged out; otherwise loadData fetches the current tab's next page.
		if ((requestCode == STORE_NO_LOGIN||requestCode == PRODUCT_NO_LOGIN)&&resultCode == 107) {
			if (!getLoginState()) {
				this.finish();
				return;
			}
			loadData();
		}else if (requestCode==STORE&&resultCode==STORE&&data!=null) {
			if (shopFavInfos!=null&&shopFavInfos.size()>0) {
				notifyStoreListChanged(data.getIntExtra("PerID", 0));
			}
		}else if (requestCode==PRODUCT&&resultCode==PRODUCT&&data!=null) {
			if (mFavoriteProductDTOs!=null&&mFavoriteProductDTOs.size()>0) {
				notifyProductListChanged(data.getIntExtra("SkuID", 0));
			}
		}
		// The superclass still gets every result, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Removes only the first shop with this PersonID. The break is required, because continuing a
	 * for-each after remove would throw ConcurrentModificationException. The list is refilled only
	 * when a row was removed.
	 */
	private void notifyStoreListChanged(int perID) {
		boolean temp=false;
		for (ShopFavInfo info:shopFavInfos) {
			if (perID==info.PersonID) {
				shopFavInfos.remove(info);
				temp=true;
				break;
			}
		}
		if (temp) {
			loadStoreAdapter();
		}
	}
	/**
	 * Same as notifyStoreListChanged, keyed by SkuID.
	 */
	private void notifyProductListChanged(int skuID) {
		boolean temp=false;
		for (FavoriteProductDTO info:mFavoriteProductDTOs) {
			if (skuID==info.SkuID) {
				mFavoriteProductDTOs.remove(info);
				temp=true;
				break;
			}
		}
		if (temp) {
			loadProductAdapter();
		}
	}
	@Override
	protected void handleOtherMessage(Message msg) {
		// msg.what selects the case: CANCEL_STORE and CANCEL_PRODUCT are delete results, 4 is a
		// failed request keyed by msg.obj, and FLAG_UI_SUC_HASDATA is a finished list load keyed
		// by msg.obj.
		switch (msg.what) {
		case CANCEL_STORE:
			LoggerUtil.d("magic", "店铺取消收藏请求成功,有数据返回....");
			// On success, the checked rows are dropped locally instead of refetching the page,
			// then delete mode ends and the list redraws.
			if (mAddProductFavoriteSC != null&&mAddProductFavoriteSC.ErrorCode==MUICode.FLAG_UI_SUC_HASDATA) {
				List<ShopFavInfo> delList=new ArrayList<ShopFavInfo>();
				for (ShopFavInfo s:shopFavInfos) {
					if (s.isChecked) {
						delList.add(s);
					}
				}
				shopFavInfos.removeAll(delList);
				cancelDeleteMode(null);
				loadStoreAdapter();
				// The server's later favorites move up into the freed places, so while pages remain the
				// list loads again from page 1 instead of asking for a next page that would skip them.
				if (store_curPage < store_pageCount) {
					resetStoreParams();
					loadStoreFavorite();
				}
				ToastUtil.showToast(MyFavoriteActivity.this, "取消收藏成功");
			}else if (mAddProductFavoriteSC != null&&mAddProductFavoriteSC.ErrorCode==MUICode.DATA_NO_LOGIN) {
				ToastUtil.showToast(MyFavoriteActivity.this, mAddProductFavoriteSC.ErrorMessage);
				redirectUserStateForResult(STORE_NO_LOGIN);
			}else if (mAddProductFavoriteSC!=null) {
				ToastUtil.showToast(MyFavoriteActivity.this, mAddProductFavoriteSC.ErrorMessage);
			}else {
				// With no response object at all, the generic error toast appears only when
				// detectionUserState returns true.
				if (detectionUserState()) {
					ToastUtil.showToast(MyFavoriteActivity.this, R.string.request_error);
				}
			}
			break;
		case CANCEL_PRODUCT:
			LoggerUtil.d("magic", "商品取消收藏请求成功,有数据返回....");
			if (mAddProductFavoriteSC != null&&mAddProductFavoriteSC.ErrorCode==MUICode.FLAG_UI_SUC_HASDATA) {
				List<FavoriteProductDTO> delList=new ArrayList<FavoriteProductDTO>();
				for (FavoriteProductDTO s:mFavoriteProductDTOs) {
					if (s.isChecked) {
						delList.add(s);
					}
				}
				mFavoriteProductDTOs.removeAll(delList);
				cancelDeleteMode(null);
				loadProductAdapter();
				// The server's later favorites move up into the freed places, so while pages remain the
				// list loads again from page 1 instead of asking for a next page that would skip them.
				if (product_curPage < product_pageCount) {
					resetProductParams();
					loadProductFavorite();
				}
				ToastUtil.showToast(MyFavoriteActivity.this, "取消收藏成功");
			}else if (mAddProductFavoriteSC != null&&mAddProductFavoriteSC.ErrorCode==MUICode.DATA_NO_LOGIN) {
				ToastUtil.showToast(MyFavoriteActivity.this, mAddProductFavoriteSC.ErrorMessage);
				redirectUserStateForResult(PRODUCT_NO_LOGIN);
			}else if (mAddProductFavoriteSC!=null) {
				ToastUtil.showToast(MyFavoriteActivity.this, mAddProductFavoriteSC.ErrorMessage);
			}else {
				if (detectionUserState()) {
					ToastUtil.showToast(MyFavoriteActivity.this, R.string.request_error);
				}
			}
			break;
		case 4: // 请求失败
			// msg.obj is parsed as an int only after it passes Utils.isCheck. For list loads the
			// error view is shown only while the list is empty, so rows already shown stay
			// visible.
			if (msg.obj != null&&!"".equals(msg.obj)&&Utils.isCheck(msg.obj.toString())) {
				switch (Integer.parseInt(msg.obj.toString())) {
				case PRODUCT:
					LoggerUtil.d("magic", "商品请求失败,无法获取服务器数据....");
					if (mFavoriteProductDTOs.size()==0)
						setLoadNetErrorView(product_mmt_data_error, product_mmt_data_loading);
					break;
				case STORE:
					LoggerUtil.d("magic", "店铺请求失败,无法获取服务器数据....");
					if (shopFavInfos.size()==0)
						setLoadNetErrorView(store_mmt_data_error, store_mmt_data_loading);
					break;
				case CANCEL_STORE:
					LoggerUtil.d("magic", "店铺取消收藏请求失败,无法获取服务器数据....");
					ToastUtil.showToast(MyFavoriteActivity.this, getString(R.string.del_failed));
					break;
				case CANCEL_PRODUCT:
					LoggerUtil.d("magic", "商品取消收藏请求失败,无法获取服务器数据....");
					ToastUtil.showToast(MyFavoriteActivity.this, getString(R.string.del_failed));
					break;
				default:
					break;
				}
			}
			break;
		case MUICode.FLAG_UI_SUC_HASDATA: // 请求成功
			if (msg.obj != null&&!"".equals(msg.obj)&&Utils.isCheck(msg.obj.toString())) {
				switch (Integer.parseInt(msg.obj.toString())) {
				case PRODUCT:
					LoggerUtil.d("magic", "商品请求成功,有数据返回....");
					// Only a success ErrorCode swaps the loading view for the list and fills the
					// adapter; the other branches leave the list contents as they were.
					if (mFavoriteProductSC != null&&mFavoriteProductSC.ErrorCode==MUICode.FLAG_UI_SUC_HASDATA) {
						setLoadResultView(product_mmt_data_loading, lv_product);
						loadProductAdapter();
					}else if (mFavoriteProductSC != null&&mFavoriteProductSC.ErrorCode==MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(MyFavoriteActivity.this, mFavoriteProductSC.ErrorMessage);
						redirectUserStateForResult(PRODUCT_NO_LOGIN);
					}else if (mFavoriteProductSC != null) {
						ToastUtil.showToast(MyFavoriteActivity.this, mFavoriteProductSC.ErrorMessage);
					}else {
						if (detectionUserState()) {
							ToastUtil.showToast(MyFavoriteActivity.this, R.string.request_error);
						}
					}
					// The refresh header is completed on every branch, so it never stays open
					// after a response.
					lv_product.onRefreshComplete();
					break;
				case STORE:
					LoggerUtil.d("magic", "店铺请求成功,有数据返回....");
					if (mFavoriteShopSC != null&&mFavoriteShopSC.ErrorCode==MUICode.FLAG_UI_SUC_HASDATA) {
						setLoadResultView(store_mmt_data_loading, lv_store);
						loadStoreAdapter();
					}else if (mFavoriteShopSC != null&&mFavoriteShopSC.ErrorCode==MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(MyFavoriteActivity.this, mFavoriteShopSC.ErrorMessage);
						redirectUserStateForResult(STORE_NO_LOGIN);
					}else if (mFavoriteShopSC != null) {
						ToastUtil.showToast(MyFavoriteActivity.this, mFavoriteShopSC.ErrorMessage);
					}else {
						if (detectionUserState()) {
							ToastUtil.showToast(MyFavoriteActivity.this, R.string.request_error);
						}
					}
					lv_store.onRefreshComplete();
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
		// Runs after every message, including list loads and unmatched codes, so any progress
		// dialog opened for a delete is closed.
		optDailogDismiss();
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}
	/**
	 * Tab-driven changes arrive here with isClick set and skip the tab update; swipes do the
	 * update here. The page left behind leaves delete mode.
	 */
	@Override
	public void onPageSelected(int index) {
		if (!isClick) {
			updateTab(index);
			moveTopSelect(index);
			isloadedData();
		}
		// 离开的页面退出删除模式
		if (index==PRODUCT ) {
			if (storeListAdapter!=null&&storeListAdapter.isDeleteMode()) {
				for (ShopFavInfo f	: shopFavInfos) {
					f.isChecked=false;
				}
				storeListAdapter.setDeleteMode(false);
			}
		}else if ( index==STORE) {
			if (productListAdapter!=null&&productListAdapter.isDeleteMode()) {
				for (FavoriteProductDTO f : mFavoriteProductDTOs) {
					f.isChecked=false;
				}
				productListAdapter.setDeleteMode(false);
			}
		}
		// The delete bar is hidden on every page change, whether or not delete mode was active.
		right_btn.setVisibility(View.INVISIBLE);
		delete_layout.setVisibility(View.GONE);
	}
	
	/**
	 * Reads mCurSelectTabIndex, so it must run after moveTopSelect has updated it. A list is
	 * loaded only when it is still empty.
	 */
	private void isloadedData() {
		switch (mCurSelectTabIndex) {
		case STORE:
			if (shopFavInfos.size() == 0) {
				loadStoreFavorite();
			}
			break;
		case PRODUCT:
			if (mFavoriteProductDTOs.size() == 0) {
				loadProductFavorite();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Unlike isloadedData, this always requests the next page of the current tab's list, even when
	 * rows are shown.
	 */
	private void loadData() {
		switch (mCurSelectTabIndex) {
		case STORE:
			loadStoreFavorite();
			break;
		case PRODUCT:
			loadProductFavorite();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Slides the indicator from the old tab's x to the new one's. With offset 540, moving from
	 * PRODUCT to STORE animates 0 to 540, and setFillAfter keeps it there. On the click path,
	 * setCurrentItem runs while isClick is still true, so onPageSelected skips the tab work.
	 */
	public void moveTopSelect(int selectIndex) {
		TranslateAnimation animation = new TranslateAnimation(mCurSelectTabIndex
				* offset, offset * selectIndex, 0, 0);
		animation.setDuration(200);
		animation.setFillAfter(true);
		tab_top_select.bringToFront(); // 移动到最上层
		tab_top_select.startAnimation(animation);
		mCurSelectTabIndex = selectIndex;
		if (isClick) {
			vPager.setCurrentItem(mCurSelectTabIndex); // 设置切换
			isClick = false;
		}
	}
	
	/**
	 * 更改tab监听选中对象
	 * 
	 * @param index
	 */
	private void updateTab(int index) {
		TextView txt;
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			txt = (TextView) tabLayout.getChildAt(i);
			if (i == index) {
				txt.setTextColor(Color.argb(0XFF, 0XFF, 0X90, 0X01));
			} else {
				txt.setTextColor(Color.argb(0XFF, 0X33, 0X33, 0X33));
			}
		}
	}
	
	/**
	 * The order matters: moveTopSelect sets mCurSelectTabIndex before isloadedData reads it.
	 */
	public void onClick(View v) {
		isClick = true;
		switch (v.getId()) {
		case R.id.tv_product: // 商品
			moveTopSelect(PRODUCT);
			updateTab(PRODUCT);
			isloadedData(); // 列表为空时加载数据
			break;
		case R.id.tv_store: // 店铺
			moveTopSelect(STORE);
			updateTab(STORE);
			isloadedData();
			break;
		}
	}
	/**
	 * Reacts only to the retry button: it shows the loading view again and restarts the product
	 * load.
	 */
	private final class RetryLoadProductClick implements View.OnClickListener {
		@Override
		public void onClick(View v) { // 点击重新加载
			LoggerUtil.d("magic", "商品标签点击事件....");
			switch (v.getId()) {
			case R.id.mmt_error_retrybtn:
				setRetryView(product_mmt_data_loading, product_mmt_data_server_error, product_mmt_data_error,
						lv_product);
				loadProductFavorite();
				break;
			}
		}
	}
	/**
	 * Reacts only to the retry button: it shows the loading view again and restarts the shop load.
	 */
	private final class RetryLoadStoreClick implements View.OnClickListener {
		@Override
		public void onClick(View v) { // 点击重新加载
			LoggerUtil.d("magic", "店铺标签点击事件....");
			switch (v.getId()) {
			case R.id.mmt_error_retrybtn:
				setRetryView(store_mmt_data_loading, store_mmt_data_server_error, store_mmt_data_error,
						lv_store);
				loadStoreFavorite();
				break;
			}
		}
	}
}
