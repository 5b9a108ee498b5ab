/*
 * Shows one shop's products in a paged, pull-to-refresh list that can be sorted by tab (newest,
 * price up or down, sales) and filtered by a category picked from a right-hand drawer, along with
 * the shop header and a favorite toggle. Each network call runs on its own background thread,
 * guarded by a running flag. That thread stores the response in a field and reports through onNext
 * or onError, usually with a tag, and handleOtherMessage matches the tag on the UI thread to
 * update views. Paging state (curPage, pageCount, loadingMore) and filter state (mbid, sortType,
 * tabIndex) are shared by the scroll listener, tab clicks and drawer selection. Every sort or
 * category change clears the list and restarts from page one.
 */
package com.ralvavo.mmt.store;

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
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.MenuDrawer;
import com.ralvavo.mmt.Position;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.RightDrawer;
import com.ralvavo.mmt.adapter.StoreListAdapter;
import com.ralvavo.mmt.adapter.StoreVarietyAdapter;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.view.PullDownRefreshView;
import com.ralvavo.mmt.common.view.SmileyListView;
import com.ralvavo.mmt.pojo.AddProductFavoriteSC;
import com.ralvavo.mmt.pojo.ShopMCode;
import com.ralvavo.mmt.pojo.ShopMCodeSC;
import com.ralvavo.mmt.pojo.ShowShopInfo;
import com.ralvavo.mmt.pojo.ShowShopProsCS;
import com.ralvavo.mmt.pojo.ShowShopProsSC;
import com.ralvavo.mmt.pojo.StoreSearchResult;
import com.ralvavo.mmt.pojo.UserData;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.NetworkUtil;
import net.tsz.afinal.utils.Utils;

/**
 * 我的商铺
 */
public class MyStoreActivity extends BaseActivity implements InitMethod, MenuDrawer.OnDrawerStateChangeListener,
        CompoundButton.OnCheckedChangeListener {

    @ViewInject(id = R.id.tv_common_title)
    private TextView tv_common_title;
    @ViewInject(id = R.id.title_tv)
    private TextView title_tv;
    @ViewInject(id = R.id.layout_product_amount, click = "tabClick")
    private LinearLayout layout_product_amount;
    @ViewInject(id = R.id.layout_new_releases, click = "tabClick")
    private LinearLayout layout_new_releases;
    @ViewInject(id = R.id.layout_product_price, click = "tabClick")
    private LinearLayout layout_product_price;
    /**
     * Tapping the shop header opens the shop detail screen through showStoreView.
     */
    @ViewInject(id = R.id.layout_store_header_mn, click = "showStoreView")
    private LinearLayout layout_store_header_mn;
    @ViewInject(id = R.id.layout_store_variety, click = "showRightView")
    private RelativeLayout layout_store_variety;
    @ViewInject(id = R.id.layout4)
    private TextView layout4;
    @ViewInject(id = R.id.tv_store_name)
    private TextView tv_store_name;
    @ViewInject(id = R.id.iv_common_right)
    private ImageView iv_common_right;
    @ViewInject(id = R.id.no_store_product)
    private TextView no_store_product;
    @ViewInject(id = R.id.iv_price)
    private ImageView iv_price;
    /**
     * These three badges start GONE and are only ever made visible, in refreshView.
     */
    @ViewInject(id = R.id.iv_dpartnar, visibility = View.GONE)
    private ImageView iv_dpartnar;
    @ViewInject(id = R.id.iv_integrity, visibility = View.GONE)
    private ImageView iv_integrity;
    @ViewInject(id = R.id.iv_delivery, visibility = View.GONE)
    private ImageView iv_delivery;
    /**
     * Starts INVISIBLE and is shown only after shop info loads successfully; it is hidden for good
     * when the viewer owns the shop.
     */
    @ViewInject(id = R.id.right_btn, click = "collectionClick", visibility = View.INVISIBLE)
    private LinearLayout right_btn;
    @ViewInject(id = R.id.txt1)
    private TextView txt1;
    @ViewInject(id = R.id.txt2)
    private TextView txt2;
    @ViewInject(id = R.id.txt3)
    private TextView txt3;
    @ViewInject(id = R.id.tv_sell_count)
    private TextView tv_sell_count;
    @ViewInject(id = R.id.tab_top_select)
    private ImageView tab_top_select;
    @ViewInject(id = R.id.tabLayout)
    private LinearLayout tabLayout;

    /**
     * Tags passed to onNext and onError, which handleOtherMessage compares against msg.obj to tell
     * which request finished.
     */
    private static final String STORE_LIST = "store_list";
    private static final String VARIETY_LIST = "variety_list";
    private static final String STORE = "store";

    /**
     * The remove request reports ADD_STORE_FAVORITE and the add request reports
     * REMOVE_STORE_FAVORITE. handleOtherMessage treats ADD_STORE_FAVORITE as the outcome of a
     * cancel and REMOVE_STORE_FAVORITE as the outcome of adding, so both sides must change
     * together.
     */
    private static final String ADD_STORE_FAVORITE = "AddStoreFavorite";
    private static final String REMOVE_STORE_FAVORITE = "RemoveStoreFavorite";

    /**
     * Item taps reach productItemClick through the itemClick name given to the injection.
     */
    @ViewInject(id = R.id.lv_store_list, visibility = View.GONE, itemClick = "productItemClick")
    private PullDownRefreshView lv;


    private StoreListAdapter adapter;
    private LinearLayout layout_load_more;

    private TextView tv_more;
    private ProgressBar iv_progress;
    /**
     * Load-more footer, inflated once in initListView and then attached or detached as paging
     * starts and ends.
     */
    private View footerView;
    private StoreVarietyAdapter varietyAdapter;
    private MenuDrawer mMenuDrawer;
    private RightDrawer rightDrawer;
    private Button chk_variety_default;

    private View varietyRightView;
    private SmileyListView lv_variety;
    /**
     * Starts at 0, becomes PRICE_FLAG when tab 0 or 2 is chosen, and becomes 2 after a price tap
     * from that state; calPriceVolume reads it to decide whether a price tap keeps or flips the
     * direction.
     */
    private int flag;//标识符

    private boolean price_volume = true;//true价格升序，否则反之

    /**
     * mbid is the category filter sent with every product request and is set to 0 by the
     * all-categories button. recordCount and pageCount come from the latest product response.
     */
    private int mbid, recordCount, pageCount;
    /**
     * Number of pages already fetched; the next request asks for curPage + 1, and a successful
     * response increments it.
     */
    public int curPage;

    private ShopMCodeSC shopMCodeSC;

    private AddProductFavoriteSC storeFavorite;

    private List<StoreSearchResult.ShopPros> saveShopPros;
    private List<ShopMCode> varietes;

    private ShowShopProsCS shopProsCS;
    private ShowShopProsSC shopProsSC;

    private ShowShopInfo shopInfo;

    private String perid_g;

    private int tabIndex;
    private int sortType;

    /**
     * When true, the next adapter refresh calls notifyDataSetInvalidated instead of
     * notifyDataSetChanged. Tab clicks and pull refresh set it, and loadStoreListAdapter clears it
     * after one refresh.
     */
    private boolean scrollBy;

    /**
     * True for scroll-triggered and pull-to-refresh loads, which keep the list on screen.
     * resetClickParams sets it false so that showShopPros covers the list with the loading view.
     */
    private boolean scrollLoad;

    @ViewInject(id = R.id.mmt_data_loading)
    private RelativeLayout mmt_data_loading;
    @ViewInject(id = R.id.mmt_data_error)
    private RelativeLayout mmt_data_error;
    @ViewInject(id = R.id.mmt_data_server_error)
    private RelativeLayout mmt_data_server_error;

    @ViewInject(id = R.id.mmt_error_retrybtn, click = "tabClick")
    private Button mmt_error_retrybtn;

    private RelativeLayout variety_mmt_data_loading;
    private RelativeLayout variety_mmt_data_error;
    private RelativeLayout variety_mmt_data_server_error;

    private Button variety_mmt_error_retrybtn;

    private static final int PRICE_FLAG = 1;

    private static final int TIME_NEAR_FAR = 0;
    private static final int SALES_VOLUME = 2;

    /**
     * Passed as an int to onNext and matched as msg.what, unlike the string tags, which arrive in
     * msg.obj.
     */
    private static final int VARIETY_DATA = 101;

    @ViewInject(id = R.id.favorite_progressbar)
    private RelativeLayout favorite_progressbar;

    /**
     * Width of one tab slot for the underline: a quarter of screenWidth, set in initCurSelectTab.
     */
    private int offset;

    /**
     * Slot where the underline currently rests; each new animation starts from here.
     */
    private int mCurSelectTabIndex = 0;

    /**
     * findByViewId must run first because it attaches the drawer, sets the content view, injects
     * fields and inflates varietyRightView. Everything after it uses those views, and init starts
     * the loads last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findByViewId();

        initCurSelectTab();
        mMenuDrawer.setOnDrawerStateChangeListener(this);
        mMenuDrawer.setMenuView(varietyRightView);
        init();

    }

    /**
     * 初始化选中的那个菜单tab
     */
    private void initCurSelectTab() {
        // With a screen 1080 px wide, offset is 270, so the underline is 270 px wide and its image
        // is shifted 270 px by the matrix.
        FrameLayout.LayoutParams cursor_Params = (FrameLayout.LayoutParams) tab_top_select.getLayoutParams();
        offset = screenWidth / 4;

        cursor_Params.width = offset;
        tab_top_select.setLayoutParams(cursor_Params);

        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        tab_top_select.setImageMatrix(matrix);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    public void moveTopSelect(int selectIndex) {
        // The animation slides from the old slot to the new one: with offset 270, going from slot
        // 2 to slot 0 moves from x 540 to x 0. setFillAfter keeps it at the end position, because
        // the animation does not change the view's layout.
        TranslateAnimation animation = new TranslateAnimation(mCurSelectTabIndex * offset, selectIndex * offset, 0, 0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        tab_top_select.bringToFront();//保证它能显示在最上层
        tab_top_select.startAnimation(animation);

        // Updated after the animation is built, so the next call starts from where this one ends.
        mCurSelectTabIndex = selectIndex;
    }

    private void findByViewId() {
        // The drawer is attached on the right and owns the content view. setContentView through
        // the drawer must come before initInjectedView, because the injected ids live in
        // my_store_activity.
        mMenuDrawer = MenuDrawer.attach(this, 0, Position.RIGHT);
        rightDrawer = (RightDrawer) mMenuDrawer;
        rightDrawer.setShadowColor();
        mMenuDrawer.setContentView(R.layout.my_store_activity);
        initInjectedView(this);

        // The drawer's menu view is inflated separately and is not covered by injection, so its
        // widgets are looked up on varietyRightView.
        varietyRightView = getLayoutInflater().inflate(R.layout.store_variety_list, null, false);

        lv_variety = (SmileyListView) varietyRightView.findViewById(R.id.lv_variety);

        variety_mmt_data_error = (RelativeLayout) varietyRightView.findViewById(R.id.variety_mmt_data_error);
        variety_mmt_data_server_error = (RelativeLayout) varietyRightView.findViewById(R.id.variety_mmt_data_server_error);
        variety_mmt_data_loading = (RelativeLayout) varietyRightView.findViewById(R.id.variety_mmt_data_loading);

        variety_mmt_error_retrybtn = (Button) varietyRightView.findViewById(R.id.mmt_error_retrybtn);
        // This button shares the id mmt_error_retrybtn with the main page's retry button, but its
        // own listener makes it reload categories instead of products.
        variety_mmt_error_retrybtn.setOnClickListener(new RetryLoadDataClick());

        chk_variety_default = (Button) varietyRightView.findViewById(R.id.chk_variety_default);

        chk_variety_default.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A position of -1 selects all categories; see setVarietyText.
                setVarietyText(-1, "全部");

            }
        });

        initListView();
    }

    private void initListView() {
        footerView = getLayoutInflater().inflate(R.layout.load_more, null, false);
        iv_progress = (ProgressBar) footerView.findViewById(R.id.iv_progress);
        tv_more = (TextView) footerView.findViewById(R.id.tv_more);
        layout_load_more = (LinearLayout) footerView.findViewById(R.id.layout_load_more);

        lv.setonRefreshListener(refreshListener);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // 正在下拉刷新时不处理
                if (lv.state == 2) {
                    return;
                }

                //计算听过firstVisibleItem 记下最后刷新的位置
                lv.firstItemIndex = firstVisibleItem;

                // The network check comes after firstItemIndex is recorded, so the position is
                // still tracked while offline.
                if (!NetworkUtil.isNetworkAvailable(MyStoreActivity.this)) {
                    return;
                }

                // Example: firstVisibleItem 12, visibleItemCount 8 and totalItemCount 20 give 20
                // == 20, so the last row is visible and the next page may load.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                //如果是最后一行则分页查询 并且加入尾部
                if (lastInScreen == totalItemCount) {
                    // loadingMore blocks repeat triggers while a page is in flight, and only
                    // resetLoadMorePara clears it once a result or failure is handled. curPage <
                    // pageCount stops paging after the last page.
                    if (!loadingMore && curPage < pageCount) {
                        scrollLoad = true;
                        loadingMore = true;
                        addMore();

                        //显示下一页的进度
                        onPreView(iv_progress, tv_more);

                        //执行查询下一页
                        showShopPros();
                    }
                }
            }
        });
    }

    boolean loadingMore = false;

    /**
     * The footer is attached only when the network is available, mirroring the check in onScroll.
     */
    private void addMore() {
        if (NetworkUtil.isNetworkAvailable(MyStoreActivity.this)) {
            addMore(lv, footerView);
            //显示下一页的进度
            onView(iv_progress, tv_more);
        }
    }

    private PullDownRefreshView.OnRefreshListener refreshListener = new PullDownRefreshView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Acts only in state 2, the pull-down refresh state named in onScroll. resetParams
            // zeroes the paging counters but leaves saveShopPros alone. getShopPros clears that
            // list only when the response arrives in this state, so the old rows stay visible
            // until then.
            if (lv.state == 2) {
                scrollLoad = true;
                resetParams();//刷新之前重置参数
                showShopPros();
            }
        }
    };

    /**
     * Example with pageCount 3: curPage 2 sets loadingMore false, so scrolling can fetch page 3;
     * curPage 3 sets it true, which stops paging. A curPage above pageCount leaves the flag
     * unchanged.
     */
    private void resetLoadMorePara() {
        //加载完成去掉尾部布局
        removeFooterView(lv, footerView);

        if (curPage < pageCount) {
            loadingMore = false;
        } else if (curPage == pageCount) {
            loadingMore = true;
        }
    }

    @Override
    public void init() {

        // Starting on tab 0 with newest-first sorting means tapping the newest tab first does
        // nothing, because tabClick skips the tab that is already selected.
        tabIndex = 0;
        sortType = EnumInterface.SortType.TIME_NEAR_FAR.getData();
        saveShopPros = new ArrayList<StoreSearchResult.ShopPros>();
        varietes = new ArrayList<ShopMCode>();

        if (getIntent() != null) {
            // Both loads start only when the perid_g extra passes Utils.isCheck; otherwise nothing
            // is requested. The two requests run in parallel and report back separately.
            if (Utils.isCheck(getIntent().getStringExtra("perid_g"))) {
                perid_g = getIntent().getStringExtra("perid_g");

                //查询商铺信息
                showShopInfo();

                //加载该商铺的商品信息
                showShopPros();

            }
        }
    }

    /**
     * Runs on the UI thread from handleOtherMessage after the background fetch has stored
     * shopProsSC. An empty or missing DataList leaves the accumulated rows unchanged.
     */
    private void getShopPros() {
        if (shopProsSC != null) {
            recordCount = shopProsSC.Data.SearchResult.DataCount;
            pageCount = Utils.getPageCount(recordCount);
        }

        if (shopProsSC != null && shopProsSC.Data.SearchResult.DataList != null && shopProsSC.Data.SearchResult.DataList.size() > 0) {
            // During a pull refresh the new page replaces the old rows instead of being appended.
            if (lv.state == 2) {
                saveShopPros.clear();
            }

            saveShopPros.addAll(shopProsSC.Data.SearchResult.DataList);
        }
    }

    private boolean runningShopMCodes = false;
    private boolean runningShopPros = false;
    private boolean runningShopInfo = false;
    private boolean runningFavorite = false;

    /**
     * Builds the request from the shared filter and paging fields and fetches one page on a
     * background thread; the result comes back through the STORE_LIST tag.
     */
    private void showShopPros() {

        // 如果不是下拉刷新
        if (!scrollLoad) {
            setLoadLoadingView(mmt_data_loading, lv);
        }

        // A call made while a fetch is in flight sends no request.
        if (!runningShopPros) {
            runningShopPros = true;
            shopProsCS = new ShowShopProsCS();
            shopProsCS.PerID_g = perid_g;
            shopProsCS.Mbid = mbid;
            shopProsCS.M_SortType = sortType;
            shopProsCS.PerPageCount = Constants.PAGE_SIZE;
            // Example: after resetClickParams curPage is 0, so PageIndex 1 is requested; after
            // that succeeds curPage is 1 and the next scroll load asks for page 2.
            shopProsCS.PageIndex = curPage + 1;

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        shopProsSC = dataReq.showShopPros(shopProsCS);
                        // curPage is incremented only when the call returns without an exception,
                        // so a failed page is requested again with the same index.
                        if (shopProsCS != null && shopProsCS.PerPageCount > 0) {
                            curPage++;
                        }

                        onNext(STORE_LIST);

                    } catch (Exception e) {
                        onError(STORE_LIST);
                        e.printStackTrace();
                    } finally {
                        // Cleared in finally so the flag resets on both success and failure.
                        runningShopPros = false;
                    }
                }
            }).start();
        }
    }

    /**
     * Loads the shop header; success reports the STORE tag, and a failure calls onError with no
     * tag.
     */
    private void showShopInfo() {
        if (!runningShopInfo) {
            runningShopInfo = true;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        shopInfo = dataReq.showShopInfo(perid_g);

                        onNext(MUICode.FLAG_UI_SUC_HASDATA, STORE);

                    } catch (Exception e) {

                        e.printStackTrace();
                        onError();
                    } finally {
                        runningShopInfo = false;
                    }
                }
            }).start();
        }
    }

    /**
     * Used by every sort and category change. It drops all rows, restarts at page 0, detaches the
     * footer, stores the new sort and tab, and shows the loading view through setRetryView before
     * the caller fetches again.
     */
    private void resetClickParams(int tabIndex, int sortType) {
        // 点击排序按钮重置标志位
        scrollLoad = false;
        saveShopPros.clear();
        curPage = 0;

        // 去掉尾部布局
        removeFooterView(lv, footerView);

        this.sortType = sortType;
        this.tabIndex = tabIndex;

        setRetryView();
    }

    /**
     * Used only by pull refresh; it sets scrollBy and zeroes the counters, but keeps the rows on
     * screen.
     */
    private void resetParams() {

        scrollBy = true;
        curPage = 0;
        recordCount = 0;
        pageCount = 0;
    }

    /**
     * The spinner stands in for the favorite button while a request runs, which also prevents a
     * second tap.
     */
    private void setTopRightLoading() {
        favorite_progressbar.setVisibility(View.VISIBLE);
        right_btn.setVisibility(View.INVISIBLE);
    }

    private void setTopRightFinish() {
        favorite_progressbar.setVisibility(View.INVISIBLE);
        right_btn.setVisibility(View.VISIBLE);
    }

    /**
     * Needs loaded shop info, a network connection and a passing detectionUserState(). The current
     * IsFavorite value decides whether this tap removes or adds the favorite.
     */
    public void collectionClick(View v) {

        if (!runningFavorite) {
            if (shopInfo != null && shopInfo.Data != null && NetworkUtil.isNetworkAvailable(MyStoreActivity.this) && detectionUserState()) {
                if (shopInfo.Data.IsFavorite) {
                    runningFavorite = true;
                    setTopRightLoading();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                storeFavorite = dataReq.removeStoreFavorite(shopInfo.Data.SupplierID);
                                onNext(ADD_STORE_FAVORITE);
                            } catch (Exception e) {
                                onError(ADD_STORE_FAVORITE);
                                e.printStackTrace();
                            } finally {
                                runningFavorite = false;
                            }

                        }
                    }).start();
                } else if (!shopInfo.Data.IsFavorite) {
                    runningFavorite = true;
                    setTopRightLoading();
                    // 添加收藏商铺信息
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {

                                storeFavorite = dataReq.addStoreFavorite(shopInfo.Data.SupplierID);
                                onNext(REMOVE_STORE_FAVORITE);
                            } catch (Exception e) {
                                onError(REMOVE_STORE_FAVORITE);
                                e.printStackTrace();
                            } finally {
                                runningFavorite = false;
                            }

                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Runs on the UI thread. Case 4 handles failures, VARIETY_DATA handles the category list, and
     * FLAG_UI_SUC_HASDATA handles successes, with msg.obj naming the request.
     */
    @Override
    protected void handleOtherMessage(Message msg) {
        switch (msg.what) {
            // 请求失败
            case 4:
                // Runs for every failure, list failures included, so the favorite button always
                // comes back.
                setTopRightFinish();
                if (msg.obj != null && msg.obj.toString().equals(ADD_STORE_FAVORITE)) {
                    ToastUtil.showToast(this, R.string.cancel_store_failed);
                } else if (msg.obj != null && msg.obj.toString().equals(REMOVE_STORE_FAVORITE)) {
                    ToastUtil.showToast(this, R.string.favorite_store_failed);
                } else if (msg.obj != null && !"".equals(msg.obj) && Utils.isCheck(msg.obj.toString())) {

                    // List failures show the network error view for the list or the drawer,
                    // whichever failed.
                    if (msg.obj.toString().equals(VARIETY_LIST)) {
                        setLoadNetErrorView(variety_mmt_data_error, variety_mmt_data_loading);
                    } else if (msg.obj.toString().equals(STORE_LIST)) {
                        setLoadNetErrorView(mmt_data_error, mmt_data_loading);
                        lv.onRefreshComplete();
                    }
                }

                // After any failure this reopens load-more if pages remain, so scrolling to the
                // bottom can try again.
                resetLoadMorePara();

                break;

            case VARIETY_DATA:

                // Depends on the background thread having stored shopMCodeSC before it reported.
                if (shopMCodeSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                    setLoadResultView(variety_mmt_data_loading, lv_variety);

                    loadVarietyAdapter();

                } else {
                    ToastUtil.showToast(this, shopMCodeSC.ErrorMessage);
                }

                resetLoadMorePara();

                break;

            // 请求成功
            case MUICode.FLAG_UI_SUC_HASDATA:

                // ADD_STORE_FAVORITE is the outcome of a cancel, as set up in collectionClick.
                if (msg.obj != null && msg.obj.toString().equals(ADD_STORE_FAVORITE)) {
                    setTopRightFinish();
                    if (storeFavorite != null && storeFavorite.Data != null && storeFavorite.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                        ToastUtil.showToast(this, R.string.cancel_store_success);
                        iv_common_right.setBackgroundResource(R.drawable.add_collection);
                        tv_common_title.setText(getString(R.string.add_favorite));
                        // CanFavorite true with IsFavorite false is the pair back() checks to tell
                        // the caller this shop was unfavorited.
                        shopInfo.Data.CanFavorite = true;
                        shopInfo.Data.IsFavorite = false;
                    } else if (storeFavorite != null && storeFavorite.ErrorCode == MUICode.DATA_NO_LOGIN) {

                        ToastUtil.showToast(this, storeFavorite.ErrorMessage);
                        // Not logged in: after the server's message, the user is sent to sign in.
                        redirectUserStateForResult(107);
                    } else {
                        if (storeFavorite != null) {
                            ToastUtil.showToast(this, R.string.cancel_store_failed);
                        } else {
                            if (detectionUserState()) {
                                ToastUtil.showToast(this, R.string.request_error);
                            }
                        }
                    }
                } else if (msg.obj != null && msg.obj.toString().equals(REMOVE_STORE_FAVORITE)) {
                    setTopRightFinish();
                    if (storeFavorite != null && storeFavorite.Data != null && storeFavorite.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                        // On success the toast shows how many shops are favorited and how many
                        // more are allowed, both taken from the response.
                        ToastUtil.showToast(this, "您已收藏" + storeFavorite.Data.FavoriteCount + "个商铺,您还可继续收藏" + storeFavorite.Data.LeftFavoriteCount + "个商铺");
                        iv_common_right.setBackgroundResource(R.drawable.cancel_collection);
                        tv_common_title.setText(getString(R.string.cancel_favorite));
                        shopInfo.Data.CanFavorite = false;
                        shopInfo.Data.IsFavorite = true;
                    } else if (storeFavorite != null && storeFavorite.ErrorCode == MUICode.DATA_PARAMS_VAILD_EXCEPTION) {
                        ToastUtil.showToast(this, storeFavorite.ErrorMessage);
                    } else if (storeFavorite != null && storeFavorite.ErrorCode == MUICode.DATA_NO_LOGIN) {
                        ToastUtil.showToast(this, storeFavorite.ErrorMessage);
                        redirectUserStateForResult(107);
                    } else {
                        if (storeFavorite != null) {
                            ToastUtil.showToast(this, R.string.favorite_store_failed);
                        } else {
                            if (detectionUserState()) {
                                ToastUtil.showToast(this, R.string.request_error);
                            }
                        }
                    }
                } else if (msg.obj != null && !"".equals(msg.obj) && Utils.isCheck(msg.obj.toString())) {

                    // Shop info result: the header is filled only when the server reports data.
                    if (msg.obj.toString().equals(STORE)) {

                        if (shopInfo.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
                            right_btn.setVisibility(View.VISIBLE);

                            refreshView();

                            UserData userData = StoreViewDatas.getUserData(this);

                            // A viewer whose UserId equals the shop's SupplierID cannot favorite
                            // their own shop, so the button is hidden.
                            if (userData != null && userData.UserId == shopInfo.Data.SupplierID) {
                                right_btn.setVisibility(View.GONE);
                            }

                            // The cancel icon appears only for an activated user when the server
                            // says the shop is already a favorite and cannot be added again.
                            if (userData != null && userData.activate && !shopInfo.Data.CanFavorite && shopInfo.Data.IsFavorite) {
                                iv_common_right.setBackgroundResource(R.drawable.cancel_collection);
                                tv_common_title.setText(getString(R.string.cancel_favorite));
                            }
                        } else {
                            ToastUtil.showToast(this, shopInfo.ErrorMessage);
                        }
                    } else if (msg.obj.toString().equals(STORE_LIST)) {
                        // getShopPros must run before the adapter update, since it appends the new
                        // page to saveShopPros.
                        getShopPros();
                        setLoadResultView(mmt_data_loading, lv);
                        loadStoreListAdapter();
                        // recordCount was set by getShopPros just above.
                        tv_sell_count.setText(getString(R.string.onsell_commodity) + recordCount);
                    }

                    // Favorite results take the other branches and skip this, so they do not
                    // affect paging.
                    resetLoadMorePara();
                }
                break;
            default:
                break;
        }
    }

    /**
     * When no rows have accumulated, the list is hidden and the empty-shop text is shown; the
     * empty path does not call onRefreshComplete.
     */
    private void loadStoreListAdapter() {
        no_store_product.setVisibility(View.GONE);
        if (saveShopPros != null && saveShopPros.size() == 0) {
            lv.setVisibility(View.GONE);
            no_store_product.setVisibility(View.VISIBLE);
        } else {
            // The adapter is created once over saveShopPros. Later pages are added to that same
            // list, so a notify call is enough.
            if (adapter == null) {
                adapter = new StoreListAdapter(this, saveShopPros);
                lv.setAdapter(adapter);
            } else {
                if (scrollBy) {
                    adapter.notifyDataSetInvalidated();
                } else {
                    adapter.notifyDataSetChanged();
                }
                scrollBy = false;
            }
            lv.onRefreshComplete();
        }
    }

    /**
     * 刷新设置
     */
    private void refreshView() {

        // The shop name fills both the store label and the title. The "" + prefix turns a null
        // name into the text "null" instead of failing.
        if (shopInfo != null) {
            tv_store_name.setText("" + shopInfo.Data.ShopName);
            title_tv.setText("" + shopInfo.Data.ShopName);
            if (shopInfo.Data.AuthenticationInfo.IsIntegrity) {
                iv_integrity.setVisibility(View.VISIBLE);
            }
            if (shopInfo.Data.AuthenticationInfo.IsThirdpartnar) {
                iv_dpartnar.setVisibility(View.VISIBLE);
            }
            if (shopInfo.Data.AuthenticationInfo.IsThrirdpartDelivery) {
                iv_delivery.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * 显示商品分类树
     *
     * @param v
     */
    public void showRightView(View v) {
        mMenuDrawer.openMenu();
    }

    /**
     * 显示商铺信息
     *
     * @param v
     */

    public void showStoreView(View v) {
        // Passes the shop id and the name currently shown to the detail screen.
        Bundle pBundle = new Bundle();
        pBundle.putString("perid_g", perid_g);
        pBundle.putString("title", tv_store_name.getText().toString());
        openActivity(ShowMyStoreActivity.class, pBundle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // Only the first Back press is handled here; repeats and other keys go to the superclass.
        // When the drawer is in state 8 or 4, Back closes the drawer instead of leaving the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            final int drawerState = mMenuDrawer.getDrawerState();
            // 抽屉打开或正在打开时先关闭抽屉
            if (drawerState == 8 || drawerState == 4) {
                mMenuDrawer.closeMenu();
            } else {
                back(null);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void back(View v) {

        // Reports result 1 with the supplier id only after an unfavorite, identified by the pair
        // set in the cancel branch. Every other exit, including one without loaded shop info,
        // reports 1004.
        if (shopInfo != null && shopInfo.Data != null) {
            if (shopInfo.Data.CanFavorite && !shopInfo.Data.IsFavorite) {
                LoggerUtil.d("magic", "你已经取消了收藏..");
                Bundle pBundle = new Bundle();
                pBundle.putInt("PerID", shopInfo.Data.SupplierID);
                setResultToActivity(1, pBundle);
            } else {
                setResultToActivity(1004);
            }
        } else {
            setResultToActivity(1004);
        }

    }

    @Override
    public void onDrawerStateChange(int oldState, int newState) {
        // State 8 loads or shows the categories; state 4 only refreshes an adapter that already
        // has data.
        if (newState == 8) {
            findShopMCodes();
        } else if (newState == 4) {
            if (varietyAdapter != null && varietes != null && varietes.size() > 0) {
                varietyAdapter.notifyDataSetChanged();
            }
        }
    }

    private void findShopMCodes() {
        // Categories are fetched once per screen and reused from varietes afterwards; the retry
        // button calls this again when the list is still empty.
        if (varietes != null && varietes.size() > 0) {
            loadVarietyAdapter();
        } else {

            setRetryView(variety_mmt_data_loading, variety_mmt_data_server_error, variety_mmt_data_error, lv_variety);

            if (!runningShopMCodes) {
                runningShopMCodes = true;

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        try {

                            shopMCodeSC = dataReq.getShopMCodes(perid_g);

                            // Cleared on the background thread before refilling, so a retry does
                            // not duplicate entries.
                            varietes.clear();

                            for (ShopMCode entity : shopMCodeSC.Data.McodexPromptResult.DataList) {
                                // Entries whose MName fails Utils.isCheck are left out of the
                                // drawer.
                                if (Utils.isCheck(entity.MName)) {
                                    varietes.add(entity);
                                }
                            }

                            onNext(VARIETY_DATA);

                        } catch (Exception e) {
                            e.printStackTrace();
                            onError(VARIETY_LIST);
                        } finally {
                            runningShopMCodes = false;

                        }
                    }
                }).start();

            }
        }
    }

    /**
     * The adapter is created once over varietes, so later refills only need a notify call.
     */
    private void loadVarietyAdapter() {
        if (varietyAdapter == null) {
            varietyAdapter = new StoreVarietyAdapter(varietes, this);
            lv_variety.setAdapter(varietyAdapter);
        } else {
            varietyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 切换商铺种类
     *
     * @param pos     索引
     * @param varName 商铺分类名称
     */
    public void setVarietyText(int pos, String varName) {
        // 设置商铺种类显示
        layout4.setText(getString(R.string.variety) + ":" + varName);

        // A valid position selects exactly one category. A new Mbid restarts the product list, and
        // picking the same category again only closes the drawer.
        if (pos > -1 && varietes != null && varietes.size() > 0) {

            if (varietes.size() > pos && varietes.get(pos) != null) {

                for (ShopMCode varietyItem : varietes) {
                    varietyItem.isSelected = false;
                }

                ShopMCode varietyItem = varietes.get(pos);
                varietyItem.isSelected = true;

                if (mbid != varietyItem.Mbid) {
                    mbid = varietyItem.Mbid;
                    // 重置点击排序初始化参数
                    resetClickParams(tabIndex, sortType);
                    // 调用服务，分页查询商铺商品
                    showShopPros();
                }
            }

            // The all-categories button is drawn unchecked whenever a category position is given,
            // even one out of range.
            chk_variety_default.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.radbtn_unchecked,
                    0);
            chk_variety_default.setTextColor(Color.WHITE);
        } else if (pos == -1 && mbid != 0) {
            // Returning to all categories reloads only when a filter was active; with mbid already
            // 0 the drawer just closes.
            mbid = 0;

            // 重置点击排序初始化参数
            resetClickParams(tabIndex, sortType);
            // 调用服务，分页查询商铺商品
            showShopPros();

            //默认item置为非选中
            if (varietes != null) {

                for (ShopMCode varietyItem : varietes) {
                    varietyItem.isSelected = false;
                }
            }

            chk_variety_default.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.radbtn_checked,
                    0);
            chk_variety_default.setTextColor(Color.rgb(254, 112, 10));
        }
        // 关闭栏目对应的抽屉
        mMenuDrawer.closeMenu();
    }

    /**
     * 处理点击事件
     */
    public void tabClick(View v) {

        // Tabs use indexes 0 (newest), 1 (price) and 2 (sales), which updateTab and moveTopSelect
        // share.
        switch (v.getId()) {
            // 新品
            case R.id.layout_new_releases:

                if (tabIndex != 0) {
                    setLoadResultView(mmt_data_loading, lv);
                    scrollBy = true;
                    resetClickParams(0, EnumInterface.SortType.TIME_NEAR_FAR.getData());
                    // resetClickParams has already stored the new tabIndex, so the underline
                    // slides to the tapped tab.
                    moveTopSelect(tabIndex); //选择到这个Tab 有水平滚动效果
                    updateTab(0);
                    showShopPros();
                    // Setting flag here makes the next price tap keep the last price direction
                    // instead of flipping it.
                    flag = PRICE_FLAG;
                }

                break;
            // 商品数量
            case R.id.layout_product_amount:
                setLoadResultView(mmt_data_loading, lv);
                if (tabIndex != 2) {
                    scrollBy = true;
                    resetClickParams(2, EnumInterface.SortType.SALES_VOLUME.getData());
                    moveTopSelect(tabIndex); //选择到这个Tab 有水平滚动效果
                    updateTab(2);
                    showShopPros();
                    flag = PRICE_FLAG;
                }
                break;

            // 商品价格
            case R.id.layout_product_price:
                // The price tab is handled on every tap, because each repeat tap may change the
                // direction.
                setLoadResultView(mmt_data_loading, lv);
                scrollBy = true;
                calPriceVolume();
                break;

            // 错误重试
            case R.id.mmt_error_retrybtn:
                setRetryView();
                showShopPros();
                break;
            default:
                break;
        }

    }

    /**
     * Trace from the start, with flag 0 and price_volume true: the first price tap takes the else
     * branch and sorts high to low, and a second tap switches to low to high. After tab 0 or 2,
     * flag is PRICE_FLAG, so the next price tap keeps the current direction and sets flag to 2;
     * later taps flip it again.
     */
    private void calPriceVolume() {
        // 处理价格查询正序，逆序
        if (flag == PRICE_FLAG) {
            tabIndex = 1;
            moveTopSelect(tabIndex); //选择到这个Tab 有水平滚动效果
            updateTab(1);
            flag = 2;
            if (price_volume) {
                price_volume = true;
                iv_price.setBackgroundResource(R.drawable.base_up);
                resetClickParams(1, EnumInterface.SortType.PRICE_LOW_HIGH.getData());
                showShopPros();
            } else {
                price_volume = false;
                iv_price.setBackgroundResource(R.drawable.base_down);
                resetClickParams(1, EnumInterface.SortType.PRICE_HIGH_LOW.getData());
                showShopPros();
            }
        } else {
            tabIndex = 1;
            moveTopSelect(tabIndex); //选择到这个Tab 有水平滚动效果
            updateTab(1);
            if (price_volume) {
                price_volume = false;
                iv_price.setBackgroundResource(R.drawable.base_down);
                resetClickParams(1, EnumInterface.SortType.PRICE_HIGH_LOW.getData());
                showShopPros();
            } else {
                price_volume = true;
                iv_price.setBackgroundResource(R.drawable.base_up);
                resetClickParams(1, EnumInterface.SortType.PRICE_LOW_HIGH.getData());
                showShopPros();
            }
        }
    }

    /**
     * Hides the empty-shop text before setRetryView switches the list area to its loading state.
     */
    private void setRetryView() {
        // 商铺无商品隐藏
        no_store_product.setVisibility(View.GONE);
        setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, lv);
    }

    /**
     * The last child of tabLayout is skipped. Indexes 0 to 2 line up with txt1 to txt3 and with
     * the tab indexes used by tabClick.
     */
    private void updateTab(int index) {

        //   int 父布局下 最后一个元素（最后一个下划线）不作处理
        for (int i = 0; i < tabLayout.getChildCount() - 1; i++) {
            View txt = tabLayout.getChildAt(i);
            if (i == index) {
                txt.setBackgroundColor(getResources().getColor(R.color.order_head_bg));

                if (i == 0) {
                    txt1.setTextColor(Color.WHITE);
                } else if (i == 1) {
                    txt2.setTextColor(Color.WHITE);
                } else if (i == 2) {
                    txt3.setTextColor(Color.WHITE);
                }
            } else {

                txt.setBackgroundColor(getResources().getColor(R.color.message_status_unread_tag));
                if (i == 0) {
                    txt1.setTextColor(Color.BLACK);
                } else if (i == 1) {
                    txt2.setTextColor(Color.BLACK);
                } else if (i == 2) {
                    txt3.setTextColor(Color.BLACK);
                }
            }
        }
    }

    public void productItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The row comes from the adapter's getItem at the clicked position, and its SkuID_g is
        // passed as productGUID.
        StoreSearchResult.ShopPros entity = (StoreSearchResult.ShopPros) arg0.getAdapter().getItem(position);
        if (entity != null) {
            Bundle bundle = new Bundle();
            bundle.putString("productGUID", entity.SkuID_g);
            openActivity(ProductDisplayActivity.class, bundle);
        }
    }

    @Override
    protected void onDestroy() {

        // Lists are emptied and fields dropped before recycleGC and super.onDestroy run.
        if (varietes != null && varietes.size() > 0) {
            varietes.clear();
            varietes = null;
        } else {
            varietes = null;
        }

        if (saveShopPros != null && saveShopPros.size() > 0) {
            saveShopPros.clear();
            saveShopPros = null;
        } else {
            saveShopPros = null;
        }

        adapter = null;
        mMenuDrawer = null;
        rightDrawer = null;
        varietyAdapter = null;

        shopMCodeSC = null;
        shopInfo = null;
        shopProsCS = null;
        shopProsSC = null;
        recycleGC();
        super.onDestroy();
    }

    /**
     * Attached only to the drawer's retry button; it matches the shared retry id and reloads
     * categories.
     */
    private final class RetryLoadDataClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.mmt_error_retrybtn:
                    findShopMCodes();
                    break;

                default:
                    break;
            }
        }
    }
}
