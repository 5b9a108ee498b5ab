/*
 * Shows the user's products in four paged lists, one per ViewPager page and tab: selling (state
 * 3), waiting for sale (state 10), in audit (state 11) and failed audit (state 13). Each list runs
 * the same cycle: its load method raises a page counter and a busy flag, fetches on a worker
 * thread, appends rows on the UI thread, then posts a message. handleOtherMessage reacts to that
 * message by filling the adapter or showing an empty, error or login view, and clears the busy
 * flag. Row deletions and sold-out changes are confirmed in a PromptDialog, keep their row view
 * and arguments in fields, run the request on a worker thread, and on success collapse the row
 * before removing its data. The tab cursor image is placed by a matrix and moved by a
 * TranslateAnimation whose steps come from the screen width, and login redirects come back through
 * onActivityResult, which reloads the tab that failed.
 */
package com.ralvavo.mmt.commodity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.AuditfailListAdapter;
import com.ralvavo.mmt.adapter.AuditingListAdapter;
import com.ralvavo.mmt.adapter.SellingListAdapter;
import com.ralvavo.mmt.adapter.UnsellListAdapter;
import com.ralvavo.mmt.adapter.ViewPagerAdapter;
import com.ralvavo.mmt.adapter.vh.AudifailViewHolder;
import com.ralvavo.mmt.adapter.vh.AuditingViewHolder;
import com.ralvavo.mmt.adapter.vh.SellingViewHolder;
import com.ralvavo.mmt.adapter.vh.UnsellViewHolder;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.view.PromptDialog;
import com.ralvavo.mmt.common.view.PullDownRefreshView;
import com.ralvavo.mmt.pojo.CommonEntity;
import com.ralvavo.mmt.pojo.ProductInfoDTO;
import com.ralvavo.mmt.pojo.ShowAuditFailProductsSC;
import com.ralvavo.mmt.pojo.ShowAuditSuccProductsSC;
import com.ralvavo.mmt.pojo.SkuInfo;
import com.ralvavo.mmt.pojo.UserData;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.LoggerUtil;
import net.tsz.afinal.utils.NetworkUtil;
import net.tsz.afinal.utils.Utils;

/**
 * Implements InitMethod through init(), which loads the current page, and OnPageChangeListener, so
 * swiping updates the tabs, moves the cursor and loads a page on its first view.
 */
public class CommodityShowListActivity extends BaseActivity implements InitMethod,
		ViewPager.OnPageChangeListener {

	/**
	 * Each tab's tag is its page index. onClick parses the tag to switch pages, and initData reads
	 * it to turn a product state into a page, so the tag constants must match the order in which
	 * initViewAdapter adds the pages.
	 */
	@ViewInject(click = "onClick", id = R.id.tv_selling, tag = SELLING)
	private TextView tv_selling;
	@ViewInject(click = "onClick", id = R.id.tv_unsell, tag = UNSELL)
	private TextView tv_unsell;

	@ViewInject(click = "onClick", id = R.id.tv_auditing, tag = AUDITING)
	private TextView tv_auditing;

	@ViewInject(click = "onClick", id = R.id.tv_auditfail, tag = AUDITFAIL)
	private TextView tv_auditfail;

	/**
	 * updateTab casts every child of this layout to TextView and treats child i as the tab for
	 * page i.
	 */
	@ViewInject(id = R.id.tabLayout)
	private LinearLayout tabLayout;

	/**
	 * Cursor image under the tabs; initCurSelectTab sets its start matrix and onPageSelected
	 * animates it between tab positions.
	 */
	@ViewInject(id = R.id.tab_top_select)
	private ImageView cursor;

	@ViewInject(id = R.id.commondity_view_pager)
	private ViewPager vPager;

	@ViewInject(id = R.id.title_tv, textId = R.string.commodity)
	private TextView title_tv;

	/** | 销售中 | start **/
	private static final int SELLING_NO_LOGIN = 0x0bbc;
	/**
	 * Request code used when opening the republish screen; onActivityResult compares the result
	 * code, not the request code, with this value.
	 */
	private static final int RE_PUBLISH_PRODUCT = 0x07d1;
	/**
	 * Request code used when opening the edit screen from editPublishProduct.
	 */
	private static final int EDIT_PUBLISH_PRODUCT = 0x07d2;
	private Button selling_mmt_error_retrybtn;
	private View selling_footerView;
	private ProgressBar selling_iv_progress;
	private TextView selling_tv_more;

	private RelativeLayout selling_mmt_data_loading, selling_mmt_data_server_error,
			selling_mmt_data_error;
	private LinearLayout selling_layout_load_more;
	private PullDownRefreshView selling_lv_product_list;
	private TextView selling_no_store_product;

	/**
	 * Last page requested for the selling tab, 0 when none. loadSelling raises it before each
	 * request; accidentSelling and the login branch of the handler lower it again when that page
	 * did not arrive, so the next attempt asks for the same page.
	 */
	public int selling_curPage;
	// 总条数
	private int selling_recordCount;
	// 总页数
	private int selling_pageCount;
	/**
	 * Rows shown by the selling adapter. The adapter is built over this same list object, so the
	 * list is changed in place with clear, addAll and remove and is never replaced while the
	 * screen is alive.
	 */
	private List<ProductInfoDTO> sellingDataList;
	private SellingListAdapter sellingListAdapter;
	/**
	 * True blocks loads triggered by scrolling. It starts true so nothing pages in before the
	 * first result, is cleared when a page with rows fills the adapter, and is set again once the
	 * last page is shown.
	 */
	private boolean selling_loadingMore = true;
	/**
	 * View, state code and argument array of the pending selling operation. They are stored when
	 * the confirmation opens because the handler needs them only after the worker thread has
	 * returned, to pass them to deleteCell.
	 */
	private View sellingView;
	private int sellingProductStats;
	/**
	 * Set by initSellingSoldOut after a successful sold-out.
	 */
	private boolean sellingSoldOut;
	/**
	 * Operation code of the sold-out request that runs before the edit screen opens; it shares the
	 * handler switch with the tab and delete codes.
	 */
	private static final int SELLING_SOLD_OUT = 0x03ed;
	private PromptDialog sellingDialog;
	private PromptDialog sellingPromptDialog;
	private Object[] sellingObj;
	/**
	 * Holds skuID_g, skuID, isUpdateState and flag, in that order, from updateProductStateConfirm
	 * until the SELLING_SOLD_OUT success branch parses them back and passes them to
	 * editPublishProduct. The four slots match those four values.
	 */
	private Object[] sellingDatas = new Object[4];
	/**
	 * Pull-down refresh restarts the selling paging at page 1. The reload only runs while the list
	 * reports state 0x2; loadSelling checks that same state on the UI thread and then drops the
	 * old rows, so the first page replaces them instead of being appended after them.
	 */
	private PullDownRefreshView.OnRefreshListener sellingRefreshListener = new PullDownRefreshView.OnRefreshListener() {
		public void onRefresh() {
			if (selling_lv_product_list.state == 0x2) {
				LoggerUtil.d("logic", "onRefresh....");
				resetSellingParams();
				loadSelling();
			}
		}
	};
	/** | 销售中 | end **/

	/** | 待上架 | start **/
	private static final int UNSELL_NO_LOGIN = 0x0bbb;
	private Button unsell_mmt_error_retrybtn;
	private View unsell_footerView;
	private ProgressBar unsell_iv_progress;
	private TextView unsell_tv_more;
	private RelativeLayout unsell_mmt_data_loading, unsell_mmt_data_server_error,
			unsell_mmt_data_error;
	private LinearLayout unsell_layout_load_more;
	private PullDownRefreshView unsell_lv_product_list;
	private TextView unsell_no_store_product;

	/**
	 * Last page requested for the unsell tab, kept with the same rules as selling_curPage;
	 * resetunsellParams sets it back to 0.
	 */
	public int unsell_curPage;
	// 总条数
	private int unsell_recordCount;
	// 总页数
	private int unsell_pageCount;
	private List<ProductInfoDTO> unsellDataList;
	private UnsellListAdapter unsellListAdapter;
	/**
	 * Blocks scroll paging for the unsell tab, with the same start value and rules as
	 * selling_loadingMore.
	 */
	private boolean unsell_loadingMore = true;
	private View unsellView;
	private int unsellProductStats;
	private PromptDialog unsellDialog;
	private Object[] unsellObj;
	/**
	 * Same refresh rule as the selling list, applied to the unsell tab and its own paging fields.
	 */
	private PullDownRefreshView.OnRefreshListener unsellRefreshListener = new PullDownRefreshView.OnRefreshListener() {

		public void onRefresh() {
			if (unsell_lv_product_list.state == 0x2) {
				LoggerUtil.d("logic", "onRefresh....");
				resetunsellParams();
				loadUnsell();
			}
		}
	};
	/** | 待上架 | end **/

	/** | 审核失败 | start **/
	private static final int AUDITFAIL_NO_LOGIN = 0x0bb9;
	private Button auditfail_mmt_error_retrybtn;
	private View auditfail_footerView;
	private ProgressBar auditfail_iv_progress;
	private TextView auditfail_tv_more;
	private RelativeLayout auditfail_mmt_data_loading, auditfail_mmt_data_server_error,
			auditfail_mmt_data_error;
	private LinearLayout auditfail_layout_load_more;
	private PullDownRefreshView auditfail_lv_product_list;
	private TextView auditfail_no_store_product;

	/**
	 * Last page requested for the audit-failed tab, raised and lowered like selling_curPage.
	 */
	public int auditfail_curPage;
	// 总条数
	private int auditfail_recordCount;
	// 总页数
	private int auditfail_pageCount;
	private List<ProductInfoDTO> auditfailDataList;
	private AuditfailListAdapter auditfailListAdapter;
	private boolean auditfail_loadingMore = true;
	private View audifailView;
	private int audifailProductStats;
	private PromptDialog auditfailDialog;
	private Object[] audifailObj;
 	/**
 	 * Same refresh rule as the selling list, applied to the audit-failed tab.
 	 */
 	private PullDownRefreshView.OnRefreshListener auditfailRefreshListener = new PullDownRefreshView.OnRefreshListener() {

		public void onRefresh() {
			if (auditfail_lv_product_list.state == 0x2) {
				LoggerUtil.d("logic", "onRefresh....");
				resetAuditfailParams();
				loadAuditfail();
			}
		}
	};

	/** | 审核失败 | end **/

	/** | 审核中 | start **/
	private static final int AUDITING_NO_LOGIN = 0x0bba;
	private Button auditing_mmt_error_retrybtn;
	private View auditing_footerView;
	private ProgressBar auditing_iv_progress;
	private TextView auditing_tv_more;
	private RelativeLayout auditing_mmt_data_loading, auditing_mmt_data_server_error,
			auditing_mmt_data_error;
	private LinearLayout auditing_layout_load_more;
	private PullDownRefreshView auditing_lv_product_list;
	private TextView auditing_no_store_product;

	/**
	 * Last page requested for the auditing tab, raised and lowered like selling_curPage.
	 */
	public int auditing_curPage;
	// 总条数
	private int auditing_recordCount;
	// 总页数
	private int auditing_pageCount;
	private List<ProductInfoDTO> auditingDataList;
	private AuditingListAdapter auditingListAdapter;
	private boolean auditing_loadingMore = true;
	private View auditingView;
	private int auditingProductStats;
	private PromptDialog auditingDialog;
	private Object[] auditingObj;
	/**
	 * Same refresh rule as the selling list, applied to the auditing tab.
	 */
	private PullDownRefreshView.OnRefreshListener auditingRefreshListener = new PullDownRefreshView.OnRefreshListener() {

		public void onRefresh() {
			if (auditing_lv_product_list.state == 0x2) {
				LoggerUtil.d("logic", "onRefresh....");
				resetAuditingParams();
				loadAuditing();
			}
		}
	};

	/** | 审核中 | end **/

	private static final int UNSELL = 0x0001;
	/**
	 * Tab codes double as page indexes and as msg.obj values: selling 0, unsell 1, auditing 2,
	 * audit failed 3. They must match the order of pages in initViewAdapter, the tab tags and the
	 * cases of loadData.
	 */
	private static final int AUDITFAIL = 0x0003;
	private static final int AUDITING = 0x0002;
	private static final int SELLING = 0x0000;

	/***************************************** base properties ******************************************/
	private List<View> views;

	private ViewPagerAdapter adapter;

	private UserData userData;

	/**
	 * Width of the cursor bitmap and the gap that centres it within a quarter of the screen; set
	 * once in initCurSelectTab and reused by every onPageSelected.
	 */
	private int bmpWidth;
	private int offset;
	/**
	 * Page shown now. initData may set it from the intent; onPageSelected reads the old value to
	 * pick the animation start before overwriting it.
	 */
	private int currentIndex;

	/**
	 * Busy flags, one per tab, true from the start of a request until the handler or an accident
	 * method clears it. While true, the tab's load method returns at once, so scroll, refresh,
	 * retry and tab changes cannot start a second request for the same tab.
	 */
	private boolean selling;
	private boolean unsell;
	private boolean auditfailing;
	private boolean auditinging;

	/**
	 * Set by each successful removal or sold-out in any tab; back() reads it.
	 */
	public boolean refreshProductCount;

	/**
	 * Latest list responses per tab, written on the worker thread and read by the handler once
	 * that tab's message arrives.
	 */
	private ShowAuditSuccProductsSC sellingProductsSC;
	private ShowAuditSuccProductsSC unsellProductsSC;
	private ShowAuditFailProductsSC auditfailProductsSC;
	private ShowAuditFailProductsSC auditingProductsSC;
	/**
	 * Results of the delete and state-change requests, one per tab plus soldOutCommonEntity for
	 * the sold-out that comes before editing.
	 */
	private CommonEntity sellingCommonEntity;
	private CommonEntity unsellCommonEntity;
	private CommonEntity audifailCommonEntity;
	private CommonEntity auditingCommonEntity;
	private CommonEntity soldOutCommonEntity;

	/**
	 * Operation codes for whole-product deletes and sold-outs. They differ from each other, from
	 * the tab codes and from the literal codes 102 and 301 used for single SKUs, since all of them
	 * meet in the same handler switch.
	 */
	private static final int AUDIFAIL_DEL = 0x03e9;
	private static final int AUDITING_DEL = 0x03ea;
	private static final int UNSELL_DEL = 0x03eb;
	private static final int SELLING_DEL = 0x03ec;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commondity_page_show_list_activity);
		// initData reads the tags of the injected tab views, so the layout has to be set before it
		// runs.
		initData();
	}

	private void initData() {
		// The four lists are created before the pages are built, because the adapters, onResume
		// and onPageSelected all read their sizes.
		sellingDataList = new ArrayList<ProductInfoDTO>();
		unsellDataList = new ArrayList<ProductInfoDTO>();
		auditfailDataList = new ArrayList<ProductInfoDTO>();
		auditingDataList = new ArrayList<ProductInfoDTO>();

		// A positive productStats extra chooses the starting page; a missing extra, 0 or an
		// unknown code keeps page 0. Example: productStats 11 reads the tag of tv_auditing and
		// sets currentIndex to 2.
		if (getIntent() != null && getIntent().getIntExtra("productStats", 0) > 0) {
			int productStats = getIntent().getIntExtra("productStats", 0);

			LoggerUtil.d("magic", "productStats:>>" + productStats);
			// map the product state code to its tab index
			switch (productStats) {
			case 3:
				currentIndex = Integer.parseInt(tv_selling.getTag().toString());
				break;
			case 10:
				currentIndex = Integer.parseInt(tv_unsell.getTag().toString());
				break;
			case 11:
				currentIndex = Integer.parseInt(tv_auditing.getTag().toString());
				break;
			case 13:
				currentIndex = Integer.parseInt(tv_auditfail.getTag().toString());
				break;
			default:
				break;
			}
		}
		// currentIndex must be final before these calls, because initViewAdapter selects that page
		// and initCurSelectTab places the cursor under it.
		initViewAdapter();
		initCurSelectTab();
	}

	private void initCurSelectTab() {

		// The cursor bitmap is decoded only to read its width.
		bmpWidth = BitmapFactory.decodeResource(getResources(), R.drawable.trans_selected)
				.getWidth();// 获取图片宽度
		// Example: with screenWidth 1080 and a 170-pixel bitmap, a quarter is 270, so offset is
		// (270 - 170) / 2 = 50.
		offset = (screenWidth / 4 - bmpWidth) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		int one = offset * 2 + bmpWidth;// 移动一页的偏移量,比如1->0滑动
		// In that example one is 50 * 2 + 170 = 270, so page 2 puts the cursor at 2 * 270 + 50 =
		// 590; for page 0 both branches give offset.
		matrix.postTranslate(currentIndex == 0 ? offset : (currentIndex) * one + offset, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}

	private void initViewAdapter() {

		views = new ArrayList<View>();

		// Pages are added in tab-index order: selling, unsell, auditing, audit failed. Changing
		// this order would put a page under the wrong tab and break loadData and onPageSelected.
		initSellingView();
		initUnsellView();
		initAuditingView();
		initAuditfailView();

		adapter = new ViewPagerAdapter(views);
		vPager.setAdapter(adapter);
		// The page is selected before the listener is attached, so onPageSelected does not run for
		// the starting page; updateTab is therefore called directly here.
		vPager.setCurrentItem(currentIndex);
		this.updateTab(currentIndex);
		vPager.setOnPageChangeListener(this);
	}

	/**
	 * Loads only the page shown now; the other pages load the first time onPageSelected finds
	 * their list empty.
	 */
	public void init() {
		loadData();
	}

	@Override
	protected void onResume() {
		super.init();
		UserData userData = StoreViewDatas.getUserData(this);
		// Loads only for an activated user and only when all four lists are empty, so returning
		// from another screen keeps rows already shown.
		if (userData != null && userData.activate) {
			if (sellingDataList != null && sellingDataList.size() == 0
					&& unsellDataList != null && unsellDataList.size() == 0
					&& auditfailDataList != null && auditfailDataList.size() == 0
					&& auditingDataList != null && auditingDataList.size() == 0) {
				// This is the class's own init(), which calls loadData, distinct from the base
				// class init called at the top of onResume.
				init();
			}
		}
		super.onResume();
	}

	private void loadData() {
		// Dispatches on currentIndex with the tab-index values; an index outside 0 to 3 loads
		// nothing.
		switch (currentIndex) {
		case 0x0000:
			loadSelling();
			break;
		case 0x0001:
			loadUnsell();
			break;
		case 0x0002:
			loadAuditing();
			break;
		case 0x0003:
			loadAuditfail();
			break;

		default:
			break;
		}
	}

	@Override
	protected void handleOtherMessage(Message msg) {

		// msg.what picks the outcome: 2 for an empty page, 4 for the codes each worker's catch
		// block passes to onError, and MUICode.FLAG_UI_SUC_HASDATA for a finished request.
		// msg.obj, parsed as an int, names the tab or operation.
		switch (msg.what) {

		case 2:

			// The object must be non-null and non-empty because its text is parsed into the tab or
			// operation code.
			if (msg.obj != null && "".equals(msg.obj) == false
					&& Utils.isCheck(msg.obj.toString())) {
				String value = msg.obj.toString();
				switch (Integer.parseInt(value)) {
				case SELLING:
					// accidentSelling clears the busy flag and steps the page counter back, so the
					// next pull, scroll or retry asks for the same page again.
					accidentSelling();
					LoggerUtil.d("magic", "selling no data......");
					setLoadResultNoData(selling_mmt_data_loading, selling_lv_product_list);
					selling_no_store_product.setVisibility(View.VISIBLE);
					break;
				case UNSELL:
					accidentUnsell();
					LoggerUtil.d("magic", "unsell no data......");
					setLoadResultNoData(unsell_mmt_data_loading, unsell_lv_product_list);
					unsell_no_store_product.setVisibility(View.VISIBLE);
					break;
				case AUDITING:
					accidentAuditing();
					LoggerUtil.d("magic", "auditing no data......");
					setLoadResultNoData(auditing_mmt_data_loading, auditing_lv_product_list);
					auditing_no_store_product.setVisibility(View.VISIBLE);
					break;
				case AUDITFAIL:
					accidentAuditfail();
					LoggerUtil.d("magic", "auditfail no data......");
					setLoadResultNoData(auditfail_mmt_data_loading, auditfail_lv_product_list);
					auditfail_no_store_product.setVisibility(View.VISIBLE);
					break;
				}
			}
			break;
		// Tab codes roll paging back and show the network error view with its retry button. Delete
		// and sold-out codes are only logged here; the progress dialog they opened is still closed
		// at the end of this method.
		case 4:

			if (msg.obj != null && "".equals(msg.obj) == false
					&& Utils.isCheck(msg.obj.toString())) {
				String value = msg.obj.toString();
				switch (Integer.parseInt(value)) {
				case SELLING:
					accidentSelling();
					LoggerUtil.d("magic", "selling error......");
					setLoadNetErrorView(selling_mmt_data_error, selling_mmt_data_loading);
					break;
				case UNSELL:
					accidentUnsell();
					LoggerUtil.d("magic", "unsell error......");
					setLoadNetErrorView(unsell_mmt_data_error, unsell_mmt_data_loading);
					break;
				case AUDITING:
					accidentAuditing();
					LoggerUtil.d("magic", "auditing error......");
					setLoadNetErrorView(auditing_mmt_data_error, auditing_mmt_data_loading);
					// Only the auditing tab also shows the server message of its last response,
					// and only when one exists.
					if (auditingProductsSC != null) {
						ToastUtil.showToast(this, auditingProductsSC.ErrorMessage);
					}
					break;
				case AUDITFAIL:
					LoggerUtil.d("magic", "auditfail error......");
					accidentAuditfail();
					setLoadNetErrorView(auditfail_mmt_data_error, auditfail_mmt_data_loading);
					break;
				case 102:
					LoggerUtil.d("magic", "unsell del item error......");
					break;
				case 301:
					LoggerUtil.d("magic", "selling del item error......");
					break;
				case AUDIFAIL_DEL:
					LoggerUtil.d("magic", "auditfail del error......");
					break;
				case AUDITING_DEL:
					LoggerUtil.d("magic", "auditing del error......");
					break;
				case UNSELL_DEL:
					LoggerUtil.d("magic", "unsell del error......");
					break;
				case SELLING_DEL:
					LoggerUtil.d("magic", "selling del error......");
					break;
				case SELLING_SOLD_OUT:
					LoggerUtil.d("magic", "selling sold out error......");
					break;
				}
			}
			break;
		// MUICode.FLAG_UI_SUC_HASDATA is the first argument every loader and operation passes to onNext.
		// The stored result object for that tab or operation decides what follows.
		case MUICode.FLAG_UI_SUC_HASDATA:
			if (msg.obj != null && "".equals(msg.obj) == false
					&& Utils.isCheck(msg.obj.toString())) {
				String value = msg.obj.toString();
				switch (Integer.parseInt(value)) {
				case SELLING:

					// ErrorCode MUICode.FLAG_UI_SUC_HASDATA fills the list. MUICode.DATA_NO_LOGIN shows the message, starts
					// redirectUserStateForResult with SELLING_NO_LOGIN, and steps the page back so
					// onActivityResult reloads the same page. Any other code closes the activity.
					// A null response shows a generic error when detectionUserState allows it.
					if (sellingProductsSC != null && sellingProductsSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						setLoadResultView(selling_mmt_data_loading, selling_lv_product_list);
						loadSellingAdapter();
					} else if (sellingProductsSC != null
							&& sellingProductsSC.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, sellingProductsSC.ErrorMessage);
						redirectUserStateForResult(SELLING_NO_LOGIN);
						selling_curPage--;
					} else if (sellingProductsSC != null) {
						ToastUtil.showToast(this, sellingProductsSC.ErrorMessage);
						finish();
					} else {
						if (detectionUserState()) {
							ToastUtil.showToast(this, R.string.request_error);
						}
					}
					// Cleared here, once the result is shown, so that no scroll starts the next
					// page before this one is in.
					selling = false;
					break;
				case UNSELL:

					// Same outcome rules as the selling case, with UNSELL_NO_LOGIN as the login
					// request code and the unsell page counter stepped back.
					if (unsellProductsSC != null && unsellProductsSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						setLoadResultView(unsell_mmt_data_loading, unsell_lv_product_list);
						loadUnsellAdapter();
					} else if (unsellProductsSC != null
							&& unsellProductsSC.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, unsellProductsSC.ErrorMessage);
						redirectUserStateForResult(UNSELL_NO_LOGIN);
						unsell_curPage--;
					} else if (unsellProductsSC != null) {
						ToastUtil.showToast(this, unsellProductsSC.ErrorMessage);
						finish();
					} else {
						if (detectionUserState()) {
							ToastUtil.showToast(this, R.string.request_error);
						}
					}
					unsell = false;
					break;
				case AUDITING:
					// Same outcome rules as the selling case, with AUDITING_NO_LOGIN as the login
					// request code.
					if (auditingProductsSC != null && auditingProductsSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						setLoadResultView(auditing_mmt_data_loading, auditing_lv_product_list);
						loadAuditingAdapter();
					} else if (auditingProductsSC != null
							&& auditingProductsSC.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, auditingProductsSC.ErrorMessage);
						redirectUserStateForResult(AUDITING_NO_LOGIN);
						auditing_curPage--;
					} else if (auditingProductsSC != null) {
						ToastUtil.showToast(this, auditingProductsSC.ErrorMessage);
						finish();
					} else {
						if (detectionUserState()) {
							ToastUtil.showToast(this, R.string.request_error);
						}
					}
					auditinging = false;
					break;
				case AUDITFAIL:

					// Same outcome rules as the selling case, with AUDITFAIL_NO_LOGIN as the login
					// request code.
					if (auditfailProductsSC != null && auditfailProductsSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						setLoadResultView(auditfail_mmt_data_loading, auditfail_lv_product_list);
						loadAuditfailAdapter();
					} else if (auditfailProductsSC != null
							&& auditfailProductsSC.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, auditfailProductsSC.ErrorMessage);
						redirectUserStateForResult(AUDITFAIL_NO_LOGIN);
						auditfail_curPage--;
					} else if (auditfailProductsSC != null) {
						ToastUtil.showToast(this, auditfailProductsSC.ErrorMessage);
						finish();
					} else {
						if (detectionUserState()) {
							ToastUtil.showToast(this, R.string.request_error);
						}
					}
					auditfailing = false;
					break;
				case 102:
					// a single SKU of an unsold product was deleted
					LoggerUtil.d("magic", "unsell item del..");
					// Operation results compare ErrorCode with MUICode.FLAG_UI_SUC_HASDATA.
					if (unsellCommonEntity != null && unsellCommonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						refreshProductCount = true;
						// deleteCell case 102 removes one SKU from its product rather than the
						// whole row, using unsellObj stored when the confirmation opened.
						deleteCell(102, unsellView, unsellObj);
						ToastUtil.showToast(this, getString(R.string.del_success));

						LoggerUtil.d("magic", "unsell size:>>" + unsellDataList.size());
					} else if (unsellCommonEntity != null
							&& unsellCommonEntity.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, unsellCommonEntity.ErrorMessage);
						// Operation failures that need login use request code 107;
						// onActivityResult then only forwards and does not reload a tab.
						redirectUserStateForResult(107);
					} else if (unsellCommonEntity != null) {
						ToastUtil.showToast(this, unsellCommonEntity.ErrorMessage);
					} else {
						if (detectionUserState()) {
							ToastUtil.showToast(this, R.string.request_error);
						}
					}
					break;
				case 301:
					// a single SKU of a selling product was sold out
					LoggerUtil.d("magic", "selling item del..");
					if (sellingCommonEntity != null && sellingCommonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						refreshProductCount = true;
						deleteCell(301, sellingView, sellingObj);
						// After a sold-out, initSellingSoldOut empties the unsell list and its
						// paging, so onPageSelected reloads that tab the next time it is shown.
						initSellingSoldOut();
						ToastUtil.showToast(this, getString(R.string.sold_out_success));
						LoggerUtil.d("magic", "selling size:>>" + sellingDataList.size());
					} else if (sellingCommonEntity != null
							&& sellingCommonEntity.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, sellingCommonEntity.ErrorMessage);
						redirectUserStateForResult(107);
					} else if (sellingCommonEntity != null) {
						ToastUtil.showToast(this, sellingCommonEntity.ErrorMessage);
					} else {
						if (detectionUserState()) {
							ToastUtil.showToast(this, R.string.request_error);
						}
					}
					break;
				case UNSELL_DEL:
					LoggerUtil.d("magic", "unsell del..");
					if (unsellCommonEntity != null && unsellCommonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						refreshProductCount = true;
						// deleteCell receives the state code stored by deleteUnsellProductState;
						// that code decides which list loses the row.
						deleteCell(unsellProductStats, unsellView, unsellObj);
						ToastUtil.showToast(this, getString(R.string.del_success));
						LoggerUtil.d("magic", "unsell size:>>" + unsellDataList.size());
						// The row is removed only when the collapse animation ends, so at this
						// point the list still holds it and a size of 1 means it is about to
						// become empty. Example: with two rows and one deleted, size is 2 here and
						// the empty text stays hidden.
						if (unsellDataList != null && unsellDataList.size() == 1) {
							unsell_no_store_product.setVisibility(View.VISIBLE);
						}
					} else if (unsellCommonEntity != null
							&& unsellCommonEntity.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, unsellCommonEntity.ErrorMessage);
						redirectUserStateForResult(107);
					} else if (unsellCommonEntity != null) {
						ToastUtil.showToast(this, unsellCommonEntity.ErrorMessage);
					} else {
						if (detectionUserState()) {
							ToastUtil.showToast(this, R.string.request_error);
						}
					}
					break;
				case SELLING_DEL:
					LoggerUtil.d("magic", "selling del..");
					if (sellingCommonEntity != null && sellingCommonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						refreshProductCount = true;
						deleteCell(sellingProductStats, sellingView, sellingObj);
						initSellingSoldOut();
						ToastUtil.showToast(this, getString(R.string.sold_out_success));
						LoggerUtil.d("magic", "selling size:>>" + sellingDataList.size());
						// Same size check as the unsell delete: 1 here means the sold-out row was
						// the last one in the selling list.
						if (sellingDataList != null && sellingDataList.size() == 1) {
							selling_no_store_product.setVisibility(View.VISIBLE);
						}
					} else if (sellingCommonEntity != null
							&& sellingCommonEntity.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, sellingCommonEntity.ErrorMessage);
						redirectUserStateForResult(107);
					} else if (sellingCommonEntity != null) {
						ToastUtil.showToast(this, sellingCommonEntity.ErrorMessage);
					} else {
						if (detectionUserState()) {
							ToastUtil.showToast(this, R.string.request_error);
						}
					}
					break;
				case AUDIFAIL_DEL:
					if (audifailCommonEntity != null && audifailCommonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						refreshProductCount = true;
						// audifailProductStats comes from the caller of
						// deleteAuditfailProductState; deleteCell removes from the audit-failed
						// list only when it is 13.
						deleteCell(audifailProductStats, audifailView, audifailObj);
						ToastUtil.showToast(this, getString(R.string.del_success));
						LoggerUtil.d("magic", "auditfail size:>>" + auditfailDataList.size());
						if (auditfailDataList != null && auditfailDataList.size() == 1) {
							auditfail_no_store_product.setVisibility(View.VISIBLE);
						}
					} else if (audifailCommonEntity != null
							&& audifailCommonEntity.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, audifailCommonEntity.ErrorMessage);
						redirectUserStateForResult(107);
					} else if (audifailCommonEntity != null) {
						ToastUtil.showToast(this, audifailCommonEntity.ErrorMessage);
					} else {
						if (detectionUserState()) {
							ToastUtil.showToast(this, R.string.request_error);
						}
					}
					break;
				case AUDITING_DEL:
					if (auditingCommonEntity != null && auditingCommonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						refreshProductCount = true;
						// Same as the audit-failed delete: deleteCell removes from the auditing
						// list only when the stored state code is 11.
						deleteCell(auditingProductStats, auditingView, auditingObj);
						ToastUtil.showToast(this, getString(R.string.del_success));
						LoggerUtil.d("magic", "auditing size:>>" + auditingDataList.size());
						if (auditingDataList != null && auditingDataList.size() == 1) {
							auditing_no_store_product.setVisibility(View.VISIBLE);
						}
					} else if (auditingCommonEntity != null
							&& auditingCommonEntity.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, auditingCommonEntity.ErrorMessage);
						redirectUserStateForResult(107);
					} else if (auditingCommonEntity != null) {
						ToastUtil.showToast(this, auditingCommonEntity.ErrorMessage);
					} else {
						if (detectionUserState()) {
							ToastUtil.showToast(this, R.string.request_error);
						}
					}
					break;
				case SELLING_SOLD_OUT:
					// On success the saved edit arguments open the edit screen and this activity
					// finishes. If any slot fails to parse, the exception is caught before both
					// steps and the screen stays as it is.
					if (soldOutCommonEntity != null && soldOutCommonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {

						if (sellingDatas != null && sellingDatas.length > 0) {
							try {
								editPublishProduct(sellingDatas[0].toString(),
										Integer.parseInt(sellingDatas[1].toString()),
										Boolean.parseBoolean(sellingDatas[2].toString()),
										Integer.parseInt(sellingDatas[3].toString()));
								finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} else if (soldOutCommonEntity != null
							&& soldOutCommonEntity.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, soldOutCommonEntity.ErrorMessage);
						redirectUserStateForResult(107);
					} else if (soldOutCommonEntity != null) {
						ToastUtil.showToast(this, soldOutCommonEntity.ErrorMessage);
					} else {
						if (detectionUserState()) {
							ToastUtil.showToast(this, R.string.request_error);
						}
					}
					break;
				}
			}
			break;
		}
		// Runs after every message, closing the progress dialog that the delete and sold-out
		// confirmations show before their requests.
		optDailogDismiss();
	}

	/**
	 * The unsell list is cleared here rather than reloaded, so the reload waits until its page is
	 * selected and finds the list empty.
	 */
	private void initSellingSoldOut() {
		sellingSoldOut = true;
		resetunsellParams();
		unsellDataList.clear();

	}

	/**
	 * Scroll progress is not used; only page selection updates tabs, cursor and data.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/******************************************| 销售中 | start **********************************************/
	private void loadSelling() {
		// Returns at once while a selling request is in flight; every caller, including scroll,
		// refresh, retry, tab change and login return, goes through this check.
		if (!selling) {
			selling_no_store_product.setVisibility(View.GONE);
			LoggerUtil.d("magic", "invoke 销售中...");
			// Only an empty list switches to the full-page loading view; later pages keep the rows
			// visible and show progress in the footer.
			if (sellingDataList != null && sellingDataList.size() == 0) {
				setRetryView(selling_mmt_data_loading, selling_mmt_data_server_error,
						selling_mmt_data_error, selling_lv_product_list);
			}
			// The page counter is raised before the request starts. The no-data, error and
			// MUICode.DATA_NO_LOGIN paths step it back, so a retry asks for the same page. Example: the first
			// load asks for page 1, and an error returns the counter to 0.
			selling_curPage++;
			// The busy flag is set before the worker starts and cleared by the handler.
			// loadSelling does nothing while it is true.
			selling = true;
			LoggerUtil.d("magic", "selling_curPage:>>" + selling_curPage + ","
					+ (selling_mmt_data_loading.getVisibility() == View.VISIBLE));
			new Thread(new Runnable() {

				public void run() {
					try {
						// Products in state 3 are fetched one page at a time with the counter
						// raised above.
						sellingProductsSC = dataReq.getAuditSuccProdects(3, selling_curPage);
						// Totals come from each response, so the page count follows the latest
						// DataCount the server sends.
						if (sellingProductsSC != null && sellingProductsSC.Data != null) {
							selling_recordCount = sellingProductsSC.Data.ProductResult.DataCount;
							selling_pageCount = Utils.getPageCount(selling_recordCount);
							LoggerUtil.d("magic", "销售中...总数量：" + selling_recordCount + ","
									+ selling_pageCount);
						}
						// Rows are added on the UI thread because the adapter reads this list.
						onUiThread(new Runnable() {
							@Override
							public void run() {
								if (sellingProductsSC != null
										&& sellingProductsSC.Data != null
										&& sellingProductsSC.Data.ProductResult.DataList != null
										&& sellingProductsSC.Data.ProductResult.DataList.size() > 0) {
									// In state 0x2, the state onRefresh requires, the old rows are
									// dropped so the first page replaces them.
									if (selling_lv_product_list.state == 0x2) {
										sellingDataList.clear();
									}
									sellingDataList.addAll(sellingProductsSC.Data.ProductResult.DataList);
									LoggerUtil.d("magic", "sellingDataList：" + sellingDataList.size());
								}
							}
						});
						// An empty list with ErrorCode MUICode.FLAG_UI_SUC_HASDATA is reported with code 2, the
						// handler's no-data branch. Everything else, including server error codes,
						// goes through MUICode.FLAG_UI_SUC_HASDATA, where the handler inspects
						// sellingProductsSC.ErrorCode.
						if (sellingDataList.size() == 0
								&& sellingProductsSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
							onNext(2, String.valueOf(SELLING));
						} else {
							onNext(MUICode.FLAG_UI_SUC_HASDATA, SELLING);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception, including a null response reached at the ErrorCode check,
						// is passed to onError with the tab code, which the handler's case 4 turns
						// into the error view.
						onError(String.valueOf(SELLING));
					}
				}
			}).start();
		}

	}

	/**
	 * Retry on the selling error view: shows the loading view again, then asks for the page that
	 * the failed attempt had stepped back from.
	 */
	private final class RetryLoadsellingClick implements View.OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mmt_error_retrybtn:
				setRetryView(selling_mmt_data_loading, selling_mmt_data_server_error,
						selling_mmt_data_error, selling_lv_product_list);
				loadSelling();
				break;

			default:
				break;
			}
		}
	}

	private void loadSellingAdapter() {
		// Example: with pageCount 3, pages 1 and 2 remove and re-add the load-more footer, keeping
		// at most one; page 3 only removes it and, below, sets selling_loadingMore so scrolling
		// stops paging.
		if (selling_curPage < selling_pageCount) {
			removeFooterView(selling_lv_product_list, selling_footerView);
			addSellingMore();
		} else if (selling_curPage == selling_pageCount) {
			removeFooterView(selling_lv_product_list, selling_footerView);
		}
		LoggerUtil.d("magic", "填充待上架列表...");
		selling_no_store_product.setVisibility(View.GONE);
		// An empty list hides the list view and shows the empty text instead.
		if (sellingDataList != null && sellingDataList.size() == 0) {
			selling_lv_product_list.setVisibility(View.GONE);
			selling_no_store_product.setVisibility(View.VISIBLE);
		} else {
			selling_loadingMore = false;
			// The adapter is built once over sellingDataList; later pages only notify it.
			if (sellingListAdapter == null) {
				sellingListAdapter = new SellingListAdapter(this, sellingDataList);
				selling_lv_product_list.setAdapter(sellingListAdapter);
			} else {
				sellingListAdapter.notifyDataSetChanged();
			}
			// Ends any pull-down refresh display now that the rows are in.
			selling_lv_product_list.onRefreshComplete(); 
			if (selling_curPage == selling_pageCount) {
				selling_loadingMore = true;
				LoggerUtil.d("magic", "Set flag so we cant't load new items");
			}
		}
	}

	private void addSellingMore() {
		// The footer is shown only with a network; without one the list ends without it.
		if (NetworkUtil.isNetworkAvailable(this)) {
			addMore(selling_lv_product_list, selling_footerView);
			onView(selling_iv_progress, selling_tv_more);
		}
	}

	private void resetSellingParams() {
		// A counter of 0 means the next loadSelling asks for page 1 and, through the refresh
		// state, replaces the rows.
		selling_curPage = 0;
		selling_recordCount = 0;
		selling_pageCount = 0;
	}

	private void accidentSelling() {
		selling = false;
		// The counter never goes below 0, even if an error arrives after a reset.
		if (selling_curPage > 0) {
			selling_curPage--;
		}
	}

	private void initSellingView() {
		// Builds the selling page from the shared layout, wires its retry button and its refresh
		// and scroll listeners, and adds it to views at index 0.
		View twoCards = getLayoutInflater().inflate(R.layout.commondity_page_show_common_view,
				null, false);

		selling_mmt_data_error = (RelativeLayout) twoCards.findViewById(R.id.mmt_data_error);
		selling_mmt_data_server_error = (RelativeLayout) twoCards
				.findViewById(R.id.mmt_data_server_error);
		selling_mmt_data_loading = (RelativeLayout) twoCards.findViewById(R.id.mmt_data_loading);
		selling_mmt_error_retrybtn = (Button) twoCards.findViewById(R.id.mmt_error_retrybtn);
		selling_mmt_error_retrybtn.setOnClickListener(new RetryLoadsellingClick());
		selling_no_store_product = (TextView) twoCards.findViewById(R.id.no_store_product);
		selling_lv_product_list = (PullDownRefreshView) twoCards.findViewById(R.id.lv_product_list);

		views.add(twoCards);

		// 加载更多
		selling_footerView = getLayoutInflater().inflate(R.layout.load_more, null, false);
		selling_iv_progress = (ProgressBar) selling_footerView.findViewById(R.id.iv_progress);
		selling_tv_more = (TextView) selling_footerView.findViewById(R.id.tv_more);
		selling_layout_load_more = (LinearLayout) selling_footerView
				.findViewById(R.id.layout_load_more);

		selling_lv_product_list.setonRefreshListener(sellingRefreshListener);
		selling_lv_product_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Scroll paging is skipped in state 0x2, so it cannot run alongside a refresh
				// reload.
				if (selling_lv_product_list.state == 0x2) {
					return;
				}
				selling_lv_product_list.firstItemIndex = firstVisibleItem;

				if (NetworkUtil.isNetworkAvailable(CommodityShowListActivity.this)) {
					// The end is reached when the last visible row is the last row. Example: 10
					// items, first visible 6 and 4 visible gives 6 + 4 == 10, which triggers the
					// next page.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if (lastInScreen == totalItemCount) {
						if (!selling_loadingMore) {
							onPreView(selling_iv_progress, selling_tv_more);
							loadSelling();
						}
					}
				}
			}
		});
	}

	/******************************************| 销售中 | end **********************************************/

	/***************************************| 待上架 | start ***********************************************/

	private void loadUnsell() {
		// Same flow as loadSelling for products in state 10, with the unsell fields and the UNSELL
		// code in the messages.
		if (!unsell) {
			unsell_no_store_product.setVisibility(View.GONE);
			LoggerUtil.d("magic", "invoke 待上架...");
			if (unsellDataList != null && unsellDataList.size() == 0) {
				setRetryView(unsell_mmt_data_loading, unsell_mmt_data_server_error,
						unsell_mmt_data_error, unsell_lv_product_list);
			}
			unsell_curPage++;
			unsell = true;
			LoggerUtil.d("magic", "unsell_curPage:>>" + unsell_curPage + ","
					+ (unsell_mmt_data_loading.getVisibility() == View.VISIBLE));
			new Thread(new Runnable() {

				public void run() {
					try {
						unsellProductsSC = dataReq.getAuditSuccProdects(10, unsell_curPage);
						if (unsellProductsSC != null && unsellProductsSC.Data != null) {
							unsell_recordCount = unsellProductsSC.Data.ProductResult.DataCount;
							unsell_pageCount = Utils.getPageCount(unsell_recordCount);
							LoggerUtil.d("magic", "待上架...总数量：" + unsell_recordCount + ","
									+ unsell_pageCount);
						}
						onUiThread(new Runnable() {
							@Override
							public void run() {
								if (unsellProductsSC != null
										&& unsellProductsSC.Data != null
										&& unsellProductsSC.Data.ProductResult.DataList != null
										&& unsellProductsSC.Data.ProductResult.DataList.size() > 0) {
									if (unsell_lv_product_list.state == 0x2) {
										unsellDataList.clear();
									}
									unsellDataList.addAll(unsellProductsSC.Data.ProductResult.DataList);
									LoggerUtil.d("magic", "unsellDataList：" + unsellDataList.size());
								}
							}
						});

						if (unsellDataList.size() == 0
								&& unsellProductsSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
							onNext(2, String.valueOf(UNSELL));
						} else {
							onNext(MUICode.FLAG_UI_SUC_HASDATA, UNSELL);
						}

					} catch (Exception e) {
						e.printStackTrace();
						onError(String.valueOf(UNSELL));
					}
				}
			}).start();
		}

	}

	private void loadUnsellAdapter() {
		if (unsell_curPage < unsell_pageCount) {
			removeFooterView(unsell_lv_product_list, unsell_footerView);
			addUnsellMore();
		} else if (unsell_curPage == unsell_pageCount) {
			removeFooterView(unsell_lv_product_list, unsell_footerView);
		}
		LoggerUtil.d("magic", "填充待上架列表...");
		unsell_no_store_product.setVisibility(View.GONE);
		if (unsellDataList != null && unsellDataList.size() == 0) {
			unsell_lv_product_list.setVisibility(View.GONE);
			unsell_no_store_product.setVisibility(View.VISIBLE);
		} else {
			unsell_loadingMore = false;
			if (unsellListAdapter == null) {
				// Unlike the other tabs, the unsell adapter is only created once its list holds
				// rows.
				if (unsellDataList != null && unsellDataList.size() > 0) {
					unsellListAdapter = new UnsellListAdapter(this, unsellDataList);
					unsell_lv_product_list.setAdapter(unsellListAdapter);
				}
			} else {
				unsellListAdapter.notifyDataSetChanged();
			}
			unsell_lv_product_list.onRefreshComplete();
			if (unsell_curPage == unsell_pageCount) {
				unsell_loadingMore = true;
				LoggerUtil.d("magic", "Set flag so we cant't load new items");
			}
		}
	}

	private void addUnsellMore() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			addMore(unsell_lv_product_list, unsell_footerView);
			onView(unsell_iv_progress, unsell_tv_more);
		}
	}

	private void resetunsellParams() {
		// Also called from initSellingSoldOut, so the unsell tab restarts at page 1 after a
		// sold-out.
		unsell_curPage = 0;
		unsell_recordCount = 0;
		unsell_pageCount = 0;
	}

	private void accidentUnsell() {
		unsell = false;
		if (unsell_curPage > 0) {
			unsell_curPage--;
		}
	}

	private final class RetryLoadUnsellClick implements View.OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mmt_error_retrybtn:
				setRetryView(unsell_mmt_data_loading, unsell_mmt_data_server_error,
						unsell_mmt_data_error, unsell_lv_product_list);
				loadUnsell();
				break;

			default:
				break;
			}
		}
	}

	private void initUnsellView() {

		View twoCards = getLayoutInflater().inflate(R.layout.commondity_page_show_common_view,
				null, false);
		unsell_mmt_data_error = (RelativeLayout) twoCards.findViewById(R.id.mmt_data_error);
		unsell_mmt_data_server_error = (RelativeLayout) twoCards
				.findViewById(R.id.mmt_data_server_error);
		unsell_mmt_data_loading = (RelativeLayout) twoCards.findViewById(R.id.mmt_data_loading);
		unsell_mmt_error_retrybtn = (Button) twoCards.findViewById(R.id.mmt_error_retrybtn);
		unsell_mmt_error_retrybtn.setOnClickListener(new RetryLoadUnsellClick());
		unsell_no_store_product = (TextView) twoCards.findViewById(R.id.no_store_product);
		unsell_lv_product_list = (PullDownRefreshView) twoCards.findViewById(R.id.lv_product_list);

		views.add(twoCards);

		// 加载更多
		unsell_footerView = getLayoutInflater().inflate(R.layout.load_more, null, false);
		unsell_iv_progress = (ProgressBar) unsell_footerView.findViewById(R.id.iv_progress);
		unsell_tv_more = (TextView) unsell_footerView.findViewById(R.id.tv_more);
		unsell_layout_load_more = (LinearLayout) unsell_footerView
				.findViewById(R.id.layout_load_more);

		unsell_lv_product_list.setonRefreshListener(unsellRefreshListener);
		unsell_lv_product_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (unsell_lv_product_list.state == 0x2) {
					return;
				}
				unsell_lv_product_list.firstItemIndex = firstVisibleItem;

				if (NetworkUtil.isNetworkAvailable(CommodityShowListActivity.this)) {
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if (lastInScreen == totalItemCount) {
						if (!unsell_loadingMore) {
							onPreView(unsell_iv_progress, unsell_tv_more);
							loadUnsell();
						}
					}
				}
			}
		});
	}

	/****************************************| 待上架 | end **********************************************/

	/***************************************| 审核失败 | start ***********************************************/

	private void loadAuditfail() {
		// Same flow as loadSelling for products in state 13, fetched with getAuditFailProdects and
		// reported with the AUDITFAIL code.
		if (!auditfailing) {
			auditfail_no_store_product.setVisibility(View.GONE);
			LoggerUtil.d("magic", "invoke 审核失败...");
			if (auditfailDataList != null && auditfailDataList.size() == 0) {
				setRetryView(auditfail_mmt_data_loading, auditfail_mmt_data_server_error,
						auditfail_mmt_data_error, auditfail_lv_product_list);
			}
			auditfail_curPage++;
			auditfailing = true;
			LoggerUtil.d("magic", "auditfail_curPage:>>" + auditfail_curPage + ","
					+ (auditfail_mmt_data_loading.getVisibility() == View.VISIBLE));
			new Thread(new Runnable() {

				public void run() {
					try {
						auditfailProductsSC = dataReq.getAuditFailProdects(13, auditfail_curPage);

						if (auditfailProductsSC != null && auditfailProductsSC.Data != null) {
							auditfail_recordCount = auditfailProductsSC.Data.ProductResult.DataCount;
							auditfail_pageCount = Utils.getPageCount(auditfail_recordCount);
							LoggerUtil.d("magic", "审核失败...总数量：" + auditfail_recordCount + ","
									+ auditfail_pageCount);
						}

						onUiThread(new Runnable() {
							@Override
							public void run() {
								if (auditfailProductsSC != null
										&& auditfailProductsSC.Data != null
										&& auditfailProductsSC.Data.ProductResult.DataList != null
										&& auditfailProductsSC.Data.ProductResult.DataList.size() > 0) {
									if (auditfail_lv_product_list.state == 0x2) {
										auditfailDataList.clear();
									}
									auditfailDataList
											.addAll(auditfailProductsSC.Data.ProductResult.DataList);
								}
							}
						});

						if (auditfailDataList.size() == 0
								&& auditfailProductsSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
							onNext(2, String.valueOf(AUDITFAIL));
						} else {
							onNext(MUICode.FLAG_UI_SUC_HASDATA, AUDITFAIL);
						}

					} catch (Exception e) {
						e.printStackTrace();
						onError(String.valueOf(AUDITFAIL));
					}
				}
			}).start();
		}
	}

	private void loadAuditfailAdapter() {
		// Same footer and end-of-list rules as loadSellingAdapter, applied to the audit-failed
		// list.
		if (auditfail_curPage < auditfail_pageCount) {
			removeFooterView(auditfail_lv_product_list, auditfail_footerView);
			addAuditfailMore();
		} else if (auditfail_curPage == auditfail_pageCount) {
			removeFooterView(auditfail_lv_product_list, auditfail_footerView);
		}
		LoggerUtil.d("test", "填充审核失败列表...");
		auditfail_no_store_product.setVisibility(View.GONE);
		if (auditfailDataList != null && auditfailDataList.size() == 0) {
			auditfail_lv_product_list.setVisibility(View.GONE);
			auditfail_no_store_product.setVisibility(View.VISIBLE);
		} else {
			auditfail_loadingMore = false;
			if (auditfailListAdapter == null) {
				auditfailListAdapter = new AuditfailListAdapter(this, auditfailDataList);
				auditfail_lv_product_list.setAdapter(auditfailListAdapter);
			} else {
				auditfailListAdapter.notifyDataSetChanged();
			}
			auditfail_lv_product_list.onRefreshComplete();
			if (auditfail_curPage == auditfail_pageCount) {
				auditfail_loadingMore = true;
				LoggerUtil.d("magic", "Set flag so we cant't load new items");
			}
		}
	}

	private void addAuditfailMore() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			addMore(auditfail_lv_product_list, auditfail_footerView);
			onView(auditfail_iv_progress, auditfail_tv_more);
		}
	}

	private void resetAuditfailParams() {
		auditfail_curPage = 0;
		auditfail_recordCount = 0;
		auditfail_pageCount = 0;
	}

	private void accidentAuditfail() {
		auditfailing = false;
		if (auditfail_curPage > 0) {
			auditfail_curPage--;
		}
	}

	private final class RetryLoadAuditfailClick implements View.OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mmt_error_retrybtn:
				setRetryView(auditfail_mmt_data_loading, auditfail_mmt_data_server_error,
						auditfail_mmt_data_error, auditfail_lv_product_list);
				loadAuditfail();
				break;

			default:
				break;
			}
		}
	}

	private void initAuditfailView() {

		View fourCards = getLayoutInflater().inflate(R.layout.commondity_page_show_common_new_view,
				null, false);

		auditfail_mmt_data_error = (RelativeLayout) fourCards.findViewById(R.id.mmt_data_error);
		auditfail_mmt_data_server_error = (RelativeLayout) fourCards
				.findViewById(R.id.mmt_data_server_error);
		auditfail_mmt_data_loading = (RelativeLayout) fourCards.findViewById(R.id.mmt_data_loading);
		auditfail_mmt_error_retrybtn = (Button) fourCards.findViewById(R.id.mmt_error_retrybtn);
		auditfail_mmt_error_retrybtn.setOnClickListener(new RetryLoadAuditfailClick());
		auditfail_no_store_product = (TextView) fourCards.findViewById(R.id.no_store_product);
		auditfail_lv_product_list = (PullDownRefreshView) fourCards
				.findViewById(R.id.lv_product_list);

		auditfail_lv_product_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				ProductInfoDTO entity = (ProductInfoDTO) arg0.getAdapter().getItem(position);
				// Only products with at least one SKU open; the first SKU's SkuID_g is sent under
				// the key productGUID.
				if (entity != null && entity.SkuLst != null && entity.SkuLst.size() > 0) {
					Bundle bundle = new Bundle();
					bundle.putString("productGUID", entity.SkuLst.get(0).SkuID_g);
					openActivity(ProductDisplayActivity.class, bundle);
				}

			}
		});

		views.add(fourCards);

		// 加载更多
		auditfail_footerView = getLayoutInflater().inflate(R.layout.load_more, null, false);
		auditfail_iv_progress = (ProgressBar) auditfail_footerView.findViewById(R.id.iv_progress);
		auditfail_tv_more = (TextView) auditfail_footerView.findViewById(R.id.tv_more);
		auditfail_layout_load_more = (LinearLayout) auditfail_footerView
				.findViewById(R.id.layout_load_more);

		auditfail_lv_product_list.setonRefreshListener(auditfailRefreshListener);
		auditfail_lv_product_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (auditfail_lv_product_list.state == 0x2) {
					return;
				}
				auditfail_lv_product_list.firstItemIndex = firstVisibleItem;

				if (NetworkUtil.isNetworkAvailable(CommodityShowListActivity.this)) {
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if (lastInScreen == totalItemCount) {
						if (!auditfail_loadingMore) {
							onPreView(auditfail_iv_progress, auditfail_tv_more);
							loadAuditfail();
						}
					}

				}
			}
		});
	}

	/*************************************** | 审核失败 | end ***********************************************/

	/***************************************| 审核中 | start ***********************************************/

	private void loadAuditing() {
		// Same flow as loadSelling for products in state 11, also fetched with
		// getAuditFailProdects and reported with the AUDITING code.
		if (!auditinging) {
			auditing_no_store_product.setVisibility(View.GONE);
			LoggerUtil.d("magic", "invoke 审核中...");
			if (auditingDataList != null && auditingDataList.size() == 0) {
				setRetryView(auditing_mmt_data_loading, auditing_mmt_data_server_error,
						auditing_mmt_data_error, auditing_lv_product_list);
			}
			auditing_curPage++;
			auditinging = true;
			LoggerUtil.d("magic", "auditing_curPage:>>" + auditing_curPage + ","
					+ (auditing_mmt_data_loading.getVisibility() == View.VISIBLE));
			new Thread(new Runnable() {

				public void run() {
					try {
						auditingProductsSC = dataReq.getAuditFailProdects(11, auditing_curPage);
						if (auditingProductsSC != null && auditingProductsSC.Data != null) {
							auditing_recordCount = auditingProductsSC.Data.ProductResult.DataCount;
							auditing_pageCount = Utils.getPageCount(auditing_recordCount);
							LoggerUtil.d("magic", "审核中...总数量：" + auditing_recordCount + ","
									+ auditing_pageCount);
						}
						onUiThread(new Runnable() {
							@Override
							public void run() {
								if (auditingProductsSC != null
										&& auditingProductsSC.Data != null
										&& auditingProductsSC.Data.ProductResult.DataList != null
										&& auditingProductsSC.Data.ProductResult.DataList.size() > 0) {
									if (auditing_lv_product_list.state == 0x2) {
										auditingDataList.clear();
									}
									auditingDataList
											.addAll(auditingProductsSC.Data.ProductResult.DataList);
								}
							}
						});
						if (auditingDataList.size() == 0
								&& auditingProductsSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
							onNext(2, String.valueOf(AUDITING));
						} else {
							onNext(MUICode.FLAG_UI_SUC_HASDATA, AUDITING);
						}

					} catch (Exception e) {
						e.printStackTrace();
						onError(String.valueOf(AUDITING));
					}
				}
			}).start();
		}
	}

	private void loadAuditingAdapter() {
		// Same footer and end-of-list rules as loadSellingAdapter, applied to the auditing list.
		if (auditing_curPage < auditing_pageCount) {
			removeFooterView(auditing_lv_product_list, auditing_footerView);
			addAuditingMore();
		} else if (auditing_curPage == auditing_pageCount) {
			removeFooterView(auditing_lv_product_list, auditing_footerView);
		}
		LoggerUtil.d("magic", "填充审核中列表...");
		auditing_no_store_product.setVisibility(View.GONE);
		if (auditingDataList != null && auditingDataList.size() == 0) {
			auditing_lv_product_list.setVisibility(View.GONE);
			auditing_no_store_product.setVisibility(View.VISIBLE);
		} else {
			auditing_loadingMore = false;
			if (auditingListAdapter == null) {
				auditingListAdapter = new AuditingListAdapter(this, auditingDataList);
				auditing_lv_product_list.setAdapter(auditingListAdapter);
			} else {
				auditingListAdapter.notifyDataSetChanged();
			}
			auditing_lv_product_list.onRefreshComplete();
			if (auditing_curPage == auditing_pageCount) {
				auditing_loadingMore = true;
				LoggerUtil.d("magic", "Set flag so we cant't load new items");
			}
		}
	}

	private void addAuditingMore() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			addMore(auditing_lv_product_list, auditing_footerView);
			onView(auditing_iv_progress, auditing_tv_more);
		}
	}

	private void resetAuditingParams() {
		auditing_curPage = 0;
		auditing_recordCount = 0;
		auditing_pageCount = 0;
	}

	private void accidentAuditing() {
		auditinging = false;
		if (auditing_curPage > 0) {
			auditing_curPage--;
		}
	}

	private final class RetryLoadAuditingClick implements View.OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mmt_error_retrybtn:
				setRetryView(auditing_mmt_data_loading, auditing_mmt_data_server_error,
						auditing_mmt_data_error, auditing_lv_product_list);
				loadAuditing();
				break;

			default:
				break;
			}
		}
	}

	private void initAuditingView() {

		View threeCards = getLayoutInflater().inflate(R.layout.commondity_page_show_common_new_view,
				null, false);
		auditing_mmt_data_error = (RelativeLayout) threeCards.findViewById(R.id.mmt_data_error);
		auditing_mmt_data_server_error = (RelativeLayout) threeCards
				.findViewById(R.id.mmt_data_server_error);
		auditing_mmt_data_loading = (RelativeLayout) threeCards.findViewById(R.id.mmt_data_loading);
		auditing_mmt_error_retrybtn = (Button) threeCards.findViewById(R.id.mmt_error_retrybtn);
		auditing_mmt_error_retrybtn.setOnClickListener(new RetryLoadAuditingClick());
		auditing_no_store_product = (TextView) threeCards.findViewById(R.id.no_store_product);
		auditing_lv_product_list = (PullDownRefreshView) threeCards
				.findViewById(R.id.lv_product_list);

		auditing_lv_product_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				ProductInfoDTO entity = (ProductInfoDTO) arg0.getAdapter().getItem(position);
				if (entity != null && entity.SkuLst != null && entity.SkuLst.size() > 0) {
					Bundle bundle = new Bundle();
					bundle.putString("productGUID", entity.SkuLst.get(0).SkuID_g);
					openActivity(ProductDisplayActivity.class, bundle);
				}

			}
		});

		views.add(threeCards);

		// 加载更多
		auditing_footerView = getLayoutInflater().inflate(R.layout.load_more, null, false);
		auditing_iv_progress = (ProgressBar) auditing_footerView.findViewById(R.id.iv_progress);
		auditing_tv_more = (TextView) auditing_footerView.findViewById(R.id.tv_more);
		auditing_layout_load_more = (LinearLayout) auditing_footerView
				.findViewById(R.id.layout_load_more);

		auditing_lv_product_list.setonRefreshListener(auditingRefreshListener);
		auditing_lv_product_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (auditing_lv_product_list.state == 0x2) {
					return;
				}
				auditing_lv_product_list.firstItemIndex = firstVisibleItem;

				if (NetworkUtil.isNetworkAvailable(CommodityShowListActivity.this)) {
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if (lastInScreen == totalItemCount) {
						if (!auditing_loadingMore) {
							onPreView(auditing_iv_progress, auditing_tv_more);
							loadAuditing();
						}
					}
				}
			}
		});
	}

	/*************************************** | 审核中 | end ***********************************************/

	public void onClick(View v) {
		// Tab tags hold page indexes; changing the page here reaches onPageSelected through the
		// listener, which updates the tabs and the cursor.
		int pageIndex = Integer.parseInt(v.getTag().toString());
		vPager.setCurrentItem(pageIndex);
	}

	private void updateTab(int index) {
		// Highlights the child at index and resets every other child, so exactly one tab is
		// highlighted after each call.
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			final TextView txt = (TextView) tabLayout.getChildAt(i);
			if (i == index) {
				txt.setBackgroundColor(getResources().getColor(R.color.order_head_bg));
				txt.setTextColor(Color.WHITE);
			} else {
				txt.setBackgroundColor(getResources().getColor(R.color.message_status_unread_tag));
				txt.setTextColor(Color.BLACK);
			}
		}

	}

	public void onPageSelected(int arg0) {
		// Selecting a page recolours the tabs, animates the cursor from the old tab to the new
		// one, loads the page if its list is empty, and then records the new index.
		LoggerUtil.d("magic", "current pos:>>" + arg0);
		updateTab(arg0);

		// The matrix puts the cursor back at page 0's position; the animation, kept after it ends
		// through setFillAfter, then carries it from the old page to the new one.
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置
		// Example with one = 270: moving from page 1 to page 3 animates x from 270 to 810, and
		// from 3 to 0 animates from 810 to 0.
		int one = offset * 2 + bmpWidth;// 移动一页的偏移量,比如1->0滑动
		int two = one * 2;
		int three = one * 3;
		Animation animation = null;
		switch (arg0) {
		case 0:// 销售中
			if (currentIndex == 1) {
				animation = new TranslateAnimation(one, 0, 0, 0);
			} else if (currentIndex == 3) {
				animation = new TranslateAnimation(three, 0, 0, 0);
			} else if (currentIndex == 2) {
				animation = new TranslateAnimation(two, 0, 0, 0);
			}
			// A page loads only while its list is empty; a page that already has rows keeps them.
			if (sellingDataList.size() == 0) {
				loadSelling();
			}
			break;
		case 1:// 待上架
			if (currentIndex == 0) {
				animation = new TranslateAnimation(0, one, 0, 0);
			} else if (currentIndex == 2) {
				animation = new TranslateAnimation(two, one, 0, 0);
			} else if (currentIndex == 3) {
				animation = new TranslateAnimation(three, one, 0, 0);
			}
			if (unsellDataList.size() == 0) {
				loadUnsell();
			}

			break;
		case 2:// 审核中
			if (currentIndex == 1) {
				animation = new TranslateAnimation(one, two, 0, 0);
			} else if (currentIndex == 3) {
				animation = new TranslateAnimation(three, two, 0, 0);
			} else if (currentIndex == 0) {
				animation = new TranslateAnimation(0, two, 0, 0);
			}
			if (auditingDataList.size() == 0) {
				loadAuditing();
			}
			break;
		case 3: // 审核失败
			if (currentIndex == 2) {
				animation = new TranslateAnimation(two, three, 0, 0);
			} else if (currentIndex == 0) {
				animation = new TranslateAnimation(0, three, 0, 0);
			} else if (currentIndex == 1) {
				animation = new TranslateAnimation(one, three, 0, 0);
			}
			if (auditfailDataList.size() == 0) {
				loadAuditfail();
			}
			break;
		default:
			break;
		}
		// Updated after the switch, which needed the old value for the start position.
		currentIndex = arg0;
		animation.setFillAfter(true);// True:图片停在动画结束位置
		// The cursor moves at constant speed over 200 ms.
		animation.setDuration(200);
		animation.setInterpolator(new LinearInterpolator());
		cursor.startAnimation(animation);
	}

	public void deleteAuditfailProductState(final int productStats, final View v,
			final Object... args) {
		// Stored before the dialog opens because the AUDIFAIL_DEL branch of the handler later
		// passes them to deleteCell.
		audifailProductStats = productStats;
		audifailView = v;
		audifailObj = args;

		auditfailDialog = new PromptDialog(this);
		auditfailDialog.setMessage(getString(R.string.confirm_del_product_record));
		auditfailDialog.setPositiveButton("", new PromptDialog.OnStateChangeListener() {

			public void onStateChange() {
				LoggerUtil.d("magic", "deleteAuditfailProductState...");
				optDailogShow(getString(R.string.opt_loading), false);
				new Thread(new Runnable() {

					public void run() {
						try {
							audifailCommonEntity = dataReq.deleteProductState(args[1].toString(),
									13);
							// Success and server errors both arrive under FLAG_UI_SUC_HASDATA; the
							// handler tells them apart by ErrorCode.
							onNext(MUICode.FLAG_UI_SUC_HASDATA, AUDIFAIL_DEL);
						} catch (Exception e) {
							e.printStackTrace();
							onError(String.valueOf(AUDIFAIL_DEL));
						}
					}
				}).start();
			}
		});
		// The neutral button adds no action of its own.
		auditfailDialog.setNeutralButton("", new PromptDialog.OnStateChangeListener() {

			public void onStateChange() {

			}
		});
		auditfailDialog.show();
	}

	public void deleteAuditingProductState(final int productStats, final View v,
			final Object... args) {
		auditingProductStats = productStats;
		auditingView = v;
		auditingObj = args;
		auditingDialog = new PromptDialog(this);
		auditingDialog.setMessage(getString(R.string.confirm_del_product_record));
		auditingDialog.setPositiveButton("", new PromptDialog.OnStateChangeListener() {

			public void onStateChange() {
				LoggerUtil.d("magic", "deleteAuditingProductState...");
				optDailogShow(getString(R.string.opt_loading), false);
				new Thread(new Runnable() {

					public void run() {
						try {
							auditingCommonEntity = dataReq.deleteProductState(args[1].toString(),
									11);
							onNext(MUICode.FLAG_UI_SUC_HASDATA, AUDITING_DEL);
						} catch (Exception e) {
							e.printStackTrace();
							onError(String.valueOf(AUDITING_DEL));
						}
					}
				}).start();
			}
		});
		auditingDialog.setNeutralButton("", new PromptDialog.OnStateChangeListener() {

			public void onStateChange() {

			}
		});
		auditingDialog.show();
	}

	public void deleteUnsellProductState(final int productStats, final View v,
			final Object... args) {
		unsellProductStats = productStats;
		unsellView = v;
		unsellObj = args;
		unsellDialog = new PromptDialog(this);
		unsellDialog.setMessage(getString(R.string.confirm_del_product_record));
		unsellDialog.setPositiveButton("", new PromptDialog.OnStateChangeListener() {

			public void onStateChange() {
				LoggerUtil.d("magic", "deleteunsellProductState...");
				optDailogShow(getString(R.string.opt_loading), false);

				new Thread(new Runnable() {

					public void run() {
						// exe is declared outside the try so the catch reports the same code the
						// request would have used.
						boolean exe = false;
						try {
							// args[2] == 102 marks the deletion of a single SKU
							if (args != null && args.length > 2 && args[2] != null
									&& Integer.parseInt(args[2].toString()) == 102) {
								exe = true;
							} else {
								exe = false;
							}

							if (exe) {
								unsellCommonEntity = dataReq.deleteProductState(
										args[0].toString(), 10);
								LoggerUtil.d("magic", "item del.....");
								onNext(MUICode.FLAG_UI_SUC_HASDATA, 102);
							} else {
								unsellCommonEntity = dataReq.deleteProductState(
										args[1].toString(), 10);
								LoggerUtil.d("magic", "not item del.....");
								onNext(MUICode.FLAG_UI_SUC_HASDATA, UNSELL_DEL);
							}

						} catch (Exception e) {
							e.printStackTrace();
							if (exe) {
								LoggerUtil.d("magic", "item del.....");
								onError(String.valueOf(102));
							} else {
								LoggerUtil.d("magic", "not item del.....");
								onError(String.valueOf(UNSELL_DEL));
							}
						}
					}
				}).start();

			}
		});
		unsellDialog.setNeutralButton("", new PromptDialog.OnStateChangeListener() {

			public void onStateChange() {

			}
		});
		unsellDialog.show();
	}

	public void deleteSellingProductState(final int productStats, final View v,
			final Object... args) {
		sellingProductStats = productStats;
		sellingView = v;
		sellingObj = args;

		sellingDialog = new PromptDialog(this);
		sellingDialog.setMessage(getString(R.string.confirm_sold_out));
		sellingDialog.setPositiveButton("", new PromptDialog.OnStateChangeListener() {

			public void onStateChange() {
				LoggerUtil.d("magic", "deletesellingProductState...");
				optDailogShow(getString(R.string.opt_loading), false);
				new Thread(new Runnable() {

					public void run() {
						boolean exe = false;
						try {
							// args[2] == 301 marks the sold-out of a single SKU
							if (args != null && args.length > 2 && args[2] != null
									&& Integer.parseInt(args[2].toString()) == 301) {
								exe = true;
							} else {
								exe = false;
							}

							if (exe) {
								sellingCommonEntity = dataReq.updateProductState(
										args[0].toString(), EnumInterface.SkuState.SOLD_OUT.getData());
								LoggerUtil.d("magic", "item del.....");
								onNext(MUICode.FLAG_UI_SUC_HASDATA, 301);
							} else {
								sellingCommonEntity = dataReq.updateProductState(
										args[1].toString(), EnumInterface.SkuState.SOLD_OUT.getData());
								LoggerUtil.d("magic", "not item del.....");
								onNext(MUICode.FLAG_UI_SUC_HASDATA, SELLING_DEL);
							}

						} catch (Exception e) {
							e.printStackTrace();
							if (exe) {
								LoggerUtil.d("magic", "item del.....");
								onError(String.valueOf(301));
							} else {
								LoggerUtil.d("magic", "not item del.....");
								onError(String.valueOf(SELLING_DEL));
							}

						}
					}
				}).start();

			}
		});
		sellingDialog.setNeutralButton("", new PromptDialog.OnStateChangeListener() {

			public void onStateChange() {

			}
		});
		sellingDialog.show();
	}

	public void deleteCell(final int productStats, final View v, final Object... args) {

		Animation.AnimationListener al = new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation arg0) {
				switch (productStats) {
				case 10:
					LoggerUtil.d("magic", "test............................");
					// parseInt returns an int, so List.remove(int) removes by position, not by
					// value.
					unsellDataList.remove(Integer.parseInt(args[0].toString()));
					UnsellViewHolder unsellViewHolder = (UnsellViewHolder) v.getTag();
					// The collapsed view is left GONE with a reduced height; needInflate is set on
					// the holder kept in its tag to mark that state.
					unsellViewHolder.needInflate = true;
					unsellListAdapter.notifyDataSetChanged();
					break;
				case 3:
					sellingDataList.remove(Integer.parseInt(args[0].toString()));
					SellingViewHolder sellingViewHolder = (SellingViewHolder) v.getTag();
					sellingViewHolder.needInflate = true;
					sellingListAdapter.notifyDataSetChanged();
					break;
				case 13:
					LoggerUtil.d("magic", "del");
					auditfailDataList.remove(Integer.parseInt(args[0].toString()));
					AudifailViewHolder delAuditfailViewHolder = (AudifailViewHolder) v.getTag();
					delAuditfailViewHolder.needInflate = true;
					auditfailListAdapter.notifyDataSetChanged();
					break;
				case 11:
					LoggerUtil.d("magic", "del");
					auditingDataList.remove(Integer.parseInt(args[0].toString()));
					AuditingViewHolder delAuditingViewHolder = (AuditingViewHolder) v.getTag();
					delAuditingViewHolder.needInflate = true;
					auditingListAdapter.notifyDataSetChanged();
					break;
				case 102:
					// args[1] is the SKU id, args[3] the product position
					LoggerUtil.d("magic", "UNSELL_SKU_DEL:>>" + String.valueOf(args[0]) + ","
							+ String.valueOf(args[1]));
					if (unsellDataList != null && unsellDataList.size() > 0) {
						int length = unsellDataList.size();
						for (int i = 0; i < length; i++) {
							// The loop acts only at position args[3]; a position outside the list
							// changes nothing, but the adapter is still notified.
							if (i != Integer.parseInt(args[3].toString())) {
								continue;
							}
							ProductInfoDTO pinfo = unsellDataList.get(i);
							if (pinfo.SkuLst != null && pinfo.SkuLst.size() > 0) {
								for (SkuInfo skuInfo : pinfo.SkuLst) {
									LoggerUtil.d("magic", "lala:>>>" + skuInfo.SkuID);
									// The inner loop breaks right after remove, so iteration never
									// continues over the changed SKU list.
									if (skuInfo.SkuID == Integer.parseInt(args[1].toString())) {
										pinfo.SkuLst.remove(skuInfo);
										LoggerUtil.d("magic", "remove success:>>");
										break;
									}
								}

							}
							break;
						}
						unsellListAdapter.notifyDataSetChanged();
					}
					break;
				case 301:
					// args[1] is the SKU id, args[3] the product position
					LoggerUtil.d("magic", "SELLING_SKU_DEL:>>" + String.valueOf(args[0]) + ","
							+ String.valueOf(args[1]));
					if (sellingDataList != null && sellingDataList.size() > 0) {
						int length = sellingDataList.size();
						for (int i = 0; i < length; i++) {
							// Same position and SKU id matching as case 102, applied to the
							// selling list.
							if (i != Integer.parseInt(args[3].toString())) {
								continue;
							}
							ProductInfoDTO pinfo = sellingDataList.get(i);
							if (pinfo.SkuLst != null && pinfo.SkuLst.size() > 0) {
								for (SkuInfo skuInfo : pinfo.SkuLst) {
									if (skuInfo.SkuID == Integer.parseInt(args[1].toString())) {
										pinfo.SkuLst.remove(skuInfo);
										break;
									}
								}
							}
							break;
						}
						sellingListAdapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
			}
		};
		collapse(v, al);
	}

	private void collapse(final View v, Animation.AnimationListener al) {
		// Shrinks v linearly from its measured height over 150 ms. Example: 200 px at
		// interpolatedTime 0.25 gives 200 - 50 = 150 px. The final frame, at exactly 1, hides the
		// view instead of giving it height 0.
		final int initialHeight = v.getMeasuredHeight();

		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {

				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
					LoggerUtil.d("magic", "del finish...");
				} else {

					v.getLayoutParams().height = initialHeight
							- (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		if (al != null) {
			anim.setAnimationListener(al);
		}

		anim.setDuration(150);
		v.startAnimation(anim);
	}

	public void republishProduct(String skuID_g) {
		// Opens the republish screen for skuID_g; a returned result code equal to
		// RE_PUBLISH_PRODUCT finishes this activity.
		LoggerUtil.d("magic", ",SkuID_g:>>" + skuID_g);
		Bundle pBundle = new Bundle();
		pBundle.putString("skuID_g", skuID_g);
		openForResultActivity(RepublishProductActivity.class, pBundle, RE_PUBLISH_PRODUCT);
	}

	public void editPublishProduct(String skuID_g, int skuID, boolean isUpdateState, int flag) {
		// Passes its four values as extras to the edit screen under the same key names.
		Bundle pBundle = new Bundle();
		pBundle.putString("skuID_g", skuID_g);
		pBundle.putInt("skuID", skuID);
		pBundle.putBoolean("isUpdateState", isUpdateState);
		pBundle.putInt("flag", flag);
		openForResultActivity(EditPublishProductActivity.class, pBundle, EDIT_PUBLISH_PRODUCT);
	}

	public void updateProductStateConfirm(final String skuID_g, final int skuID,
			boolean isUpdateState, final int flag) {
		sellingDatas[0] = skuID_g;
		sellingDatas[1] = skuID;
		sellingDatas[2] = isUpdateState;
		sellingDatas[3] = flag;

		sellingPromptDialog = new PromptDialog(this);
		sellingPromptDialog.setMessage(getString(R.string.edit_cause_sold_out));
		sellingPromptDialog.setPositiveButton("", new PromptDialog.OnStateChangeListener() {

			public void onStateChange() {

				optDailogShow(getString(R.string.opt_loading), false);
				new Thread(new Runnable() {

					public void run() {
						try {
							soldOutCommonEntity = dataReq.updateProductState(skuID_g,
									EnumInterface.SkuState.SOLD_OUT.getData());
							onNext(MUICode.FLAG_UI_SUC_HASDATA, SELLING_SOLD_OUT);
						} catch (Exception e) {
							e.printStackTrace();
							onError(String.valueOf(SELLING_SOLD_OUT));
						}
					}
				}).start();
			}
		});
		sellingPromptDialog.setNeutralButton("", new PromptDialog.OnStateChangeListener() {

			public void onStateChange() {

			}
		});
		sellingPromptDialog.show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RE_PUBLISH_PRODUCT && resultCode == RE_PUBLISH_PRODUCT) {
			finish();
		} else if (requestCode == AUDITING_NO_LOGIN && resultCode == 107) {
			// 判断当前是否已经是登录状态
			if (!getLoginState()) {
				finish();
				return;
			}
			if (!forwardCommodityActivity()) {
				loadAuditing();
			}
		} else if (requestCode == SELLING_NO_LOGIN && resultCode == 107) {
			// 判断当前是否已经是登录状态
			if (!getLoginState()) {
				finish();
				return;
			}
			if (!forwardCommodityActivity()) {
				loadSelling();
			}
		} else if (requestCode == UNSELL_NO_LOGIN && resultCode == 107) {
			// 判断当前是否已经是登录状态
			if (!getLoginState()) {
				finish();
				return;
			}
			if (!forwardCommodityActivity()) {
				loadUnsell();
			}
		} else if (requestCode == AUDITFAIL_NO_LOGIN && resultCode == 107) {
			// 判断当前是否已经是登录状态
			if (!getLoginState()) {
				finish();
				return;
			}
			if (!forwardCommodityActivity()) {
				loadAuditfail();
			}
		} else if (requestCode == 107 && resultCode == 107) {
			// 判断当前是否已经是登录状态
			if (!getLoginState()) {
				finish();
				return;
			}
			forwardCommodityActivity();
		}

		// The base class receives every result after these branches, except when a logged-out
		// return has already finished the screen and returned.
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onDestroy() {
		// Views and lists are cleared and released before recycleGC and the base onDestroy run.
		if (views != null && views.size() > 0) {
			views.clear();
			views = null;
		} else {
			views = null;
		}
		if (sellingDataList != null && sellingDataList.size() > 0) {
			sellingDataList.clear();
			sellingDataList = null;
		} else {
			sellingDataList = null;
		}
		if (unsellDataList != null && unsellDataList.size() > 0) {
			unsellDataList.clear();
			unsellDataList = null;
		} else {
			unsellDataList = null;
		}
		if (auditfailDataList != null && auditfailDataList.size() > 0) {
			auditfailDataList.clear();
			auditfailDataList = null;
		} else {
			auditfailDataList = null;
		}
		if (auditingDataList != null && auditingDataList.size() > 0) {
			auditingDataList.clear();
			auditingDataList = null;
		} else {
			auditingDataList = null;
		}
		audifailObj = null;
		auditingObj = null;
		sellingDatas = null;
		sellingObj = null;
		recycleGC();
		super.onDestroy();
	}

	public void back(View v) {
		// refreshProductCount is set by the success branches that removed rows in any tab. In that
		// case the screen just finishes; otherwise setResultToActivity(1005) is used.
		if (refreshProductCount) {
			finish();
		} else {
			setResultToActivity(1005);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key calls back(). Every key event returns true, so
		// no key reaches the default handling, including the system back behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back(null);
		}
		return true;
	}

}
