/*
 * Shows a product's comments in three swipeable pages (good, middle and bad), each a pull-down
 * list with its own loading, no-data, network-error and server-error views. Each tab fetches pages
 * on a background thread through dataReq.getProductComments and reports back through onNext, whose
 * messages arrive in handleOtherMessage. That handler picks the tab by the object the message
 * carries, then updates the list, the page counters and the load-more footer. The scroll listener,
 * the refresh listener, the retry button and the handler all share each tab's page counters,
 * loading-more flag and last response object. The tab strip and the pager stay in step through
 * clickTab, onPageSelected and the isClick flag.
 */
package com.ralvavo.mmt.commodity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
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
import com.ralvavo.mmt.adapter.ProductCommentAdapter;
import com.ralvavo.mmt.adapter.ViewPagerAdapter;
import com.ralvavo.mmt.common.app.ApplicationData;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.view.PullDownRefreshView;
import com.ralvavo.mmt.pojo.ProductComments;
import com.ralvavo.mmt.pojo.ProductCommentsSC;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.NetworkUtil;
import net.tsz.afinal.utils.Utils;

/**
 *  商品评论
 */
public class ProductCommentActivity extends BaseActivity implements InitMethod,ViewPager.OnPageChangeListener{

	 // 标题
		@ViewInject(id = R.id.title_tv, textId = R.string.product_comments)
		private TextView title_tv;
		
		@ViewInject(id = R.id.layout_trade_mn, rgb = "243,243,243")
		private LinearLayout layout_trade_mn;
		
		/**
		 * Its children are treated as the three tab labels, in the same order as the pages, and
		 * updateTab casts each child to TextView.
		 */
		@ViewInject(id = R.id.tabLayout)
		private LinearLayout tabLayout;
		
		/**
		 * Indicator bar under the tabs: initCurSelectTab sizes it to one third of the screen and
		 * moveTopSelect slides it between tabs.
		 */
		@ViewInject(id = R.id.tab_top_select)
	    private ImageView tab_top_select;
		
		@ViewInject(id = R.id.trade_view_pager)
		private ViewPager trade_view_pager;
		
		/**
		 * The click attribute names clickTab, which maps this id to tab 0 and txtMid and txtBad to
		 * tabs 1 and 2.
		 */
		@ViewInject(id = R.id.txtGood, click = "clickTab")
		private TextView txtGood;
		
		@ViewInject(id = R.id.txtMid, click = "clickTab")
		private TextView txtMid;
		
		@ViewInject(id = R.id.txtBad, click = "clickTab")
		private TextView txtBad;

	/**
	 * Carried under the key "type" in the good tab's success bundle. A refresh makes the handler
	 * set gcurPage to 1 and clear the rows, while add-more increments gcurPage, so the first good
	 * load (add-more, page 1) moves gcurPage from 0 to 1.
	 */
	public static int REQUEST_REFRESH = 1;
	public static int REQUEST_ADD_MORE = 2;
	
	
		// 初始化viewpager后的页面
		private List<View> views = new ArrayList<View>();
		private ViewPagerAdapter vPager;
	    /**
	     * Width in pixels of one tab, screenWidth/3, and the indicator sits at index * offset; for
	     * example, 360 on a 1080-pixel screen puts tab 2 at 720.
	     */
	    private int offset;
	    /**
	     * Tab the indicator currently points at. It is the start of the next slide and the page
	     * handleOtherMessage puts the pager back on.
	     */
	    private int mCurSelectTabIndex = 0;
	    
	    /**
	     * True from a tab click until moveTopSelect has moved the pager, so onPageSelected does
	     * not animate the indicator a second time.
	     */
	    private boolean isClick;
		
		/**
		 * Stays 0 when the intent lacks the extra, and loadData then starts no request at all.
		 */
		private int productId;// 产品id
	
	/**
	 * Passed as msg.obj in the no-data (2) and failure (4) messages; handleOtherMessage matches
	 * them with ==, which holds because the loaders pass these same constant objects.
	 */
	private static final String GOOD_COMMENT="good";
	private static final String MID_COMMENT="mid";
	private static final String BAD_COMMENT="bad";

	private PullDownRefreshView good_comment_list;
	private TextView gno_comment;
	private View gfooterView;
	private ProgressBar giv_progress;
	private TextView gtv_more;

	private Button good_mmt_error_retrybtn;
	private RelativeLayout good_mmt_data_error;
	private RelativeLayout good_mmt_data_loading;
	private RelativeLayout good_mmt_data_server_error;
	
	private PullDownRefreshView mid_comment_list;
	private TextView mno_comment;
	private View mfooterView;
	private ProgressBar miv_progress;
	private TextView mtv_more;
	private Button mid_mmt_error_retrybtn;
	private RelativeLayout mid_mmt_data_error;
	private RelativeLayout mid_mmt_data_loading;
	private RelativeLayout mid_mmt_data_server_error;
	
	private PullDownRefreshView bad_comment_list;
	private TextView bno_comment;
	private View bfooterView;
	private ProgressBar biv_progress;
	private TextView btv_more;
	private Button bad_mmt_error_retrybtn;
	private RelativeLayout bad_mmt_data_error;
	private RelativeLayout bad_mmt_data_loading;
	private RelativeLayout bad_mmt_data_server_error;
	
	/**
	 * Last response per tab, assigned on the loader thread. loadData only requests tabs whose
	 * field is still null, and the handler recognises a success message by comparing msg.obj with
	 * these fields.
	 */
	private ProductCommentsSC  goodCommentSC;//好评
	private ProductCommentsSC  midCommentSC;//中评
	private ProductCommentsSC  badCommentSC;//差评
	
	//适配器
	private ProductCommentAdapter  goodAdapter;
	private ProductCommentAdapter  midAdapter;
	private ProductCommentAdapter  badAdapter;
    /* 好评值 */
	private List<ProductComments> goodComments = new ArrayList<ProductComments>();

	/* 中评值 */
	private List<ProductComments> midComments = new ArrayList<ProductComments>();

	/* 差评值 */
	private List<ProductComments> badComments = new ArrayList<ProductComments>();
	
	/**
	 * Good tab paging: gcurPage is the last page merged (0 before any), gpageCount comes from
	 * Utils.getPageCount on the server's record count, and a scroll load starts only while
	 * gcurPage < gpageCount and gloadingMore is false.
	 */
	public int gcurPage;
	private int grecordCount;
	private int gpageCount;
	boolean gloadingMore = false;
	/**
	 * Set true by the first scroll or pull load and never set back to false in this class, so
	 * later good-tab loads skip the full-screen loading view; the mid and bad flags behave the
	 * same way.
	 */
	private boolean gscrollLoad;//是否加载
	
	//中评
	public int mcurPage;
	/**
	 * Unlike the good tab, the mid and bad counters are advanced on the UI thread inside their
	 * loaders, not in the handler.
	 */
	private int mrecordCount;
	private int mpageCount;
	boolean mloadingMore = false;
	private boolean mscrollLoad;//是否加载
	//差评
	public int bcurPage;
	private int brecordCount;
	private int bpageCount;
	boolean bloadingMore = false;
	private boolean bscrollLoad;//是否加载
	
	/**
	 * The pages and tab indicator are built here, but no request starts until onResume calls
	 * loadData.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_comments);
		((ApplicationData) getApplication()).setCurrentActivity(this);

		// 获取产品id
		Intent it = this.getIntent();
		if (it != null) {
			productId = it.getIntExtra("productId", 0);// 获取产品id
		}
		findByViewId();
		initCurSelectTab();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, but loadData only requests tabs that have no response yet, so
		// returning to a loaded screen keeps the rows.
		loadData();
	}

	@Override
	public void onConnect(int gpsType) {

	}

	@Override
	public void onDisConnect() {

	}

	/**
	 * Each tab is requested independently and concurrently. The good tab's first request is an
	 * add-more for page 1, so the handler counts it as gcurPage 1.
	 */
	private void loadData() {
		if (productId != 0) {
			if(goodCommentSC==null){
				loadGoodData(REQUEST_ADD_MORE,1);
			}
			if(midCommentSC==null){
				loadMidData();
			}
			if(badCommentSC==null){
				loadBadData();
			}
		}
	}

	/**
	 * Builds the three pages from the same layout, in order good, mid, bad, so each page index
	 * equals its tab index. Each page gets its own retry button, state views, refresh and scroll
	 * listeners, and a load-more footer that is inflated here but only attached by addMore.
	 */
	private void findByViewId() {
		//初始化好评数据
		View goodView = this.getLayoutInflater().inflate(R.layout.product_comment_layout, null, false);
		good_mmt_error_retrybtn = (Button) goodView.findViewById(R.id.mmt_error_retrybtn);
		good_mmt_error_retrybtn.setOnClickListener(new RetryloadGoodDataClick());
		good_mmt_data_error = (RelativeLayout) goodView.findViewById(R.id.mmt_data_error);
		good_mmt_data_server_error = (RelativeLayout) goodView.findViewById(R.id.mmt_data_server_error);
		good_mmt_data_loading = (RelativeLayout)  goodView.findViewById(R.id.mmt_data_loading);
		good_comment_list = (PullDownRefreshView) goodView.findViewById(R.id.lv_comment_list);
		gno_comment = (TextView) goodView.findViewById(R.id.no_comment);
		
		// 获取加载更多视图
		gfooterView = this.getLayoutInflater().inflate(R.layout.load_more, null, false);
		giv_progress = (ProgressBar) gfooterView.findViewById(R.id.iv_progress);
		gtv_more = (TextView) gfooterView.findViewById(R.id.tv_more);
		good_comment_list.setonRefreshListener(grefreshListener);
		good_comment_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// State 2 is the refresh-in-progress value that the refresh listeners also check;
				// while in it, the list neither records its first item nor asks for more pages.
				if (good_comment_list.state != 2) {// 非刷新状态
					good_comment_list.firstItemIndex = firstVisibleItem;

					if (NetworkUtil.isNetworkAvailable(ProductCommentActivity.this)) {
						// The bottom is reached when the last visible position equals the item
						// count; for example, first 5 plus 10 visible against 15 items.
						int lastInScreen = firstVisibleItem
								+ visibleItemCount;
						// 是否向下滚动操作
						if (lastInScreen == totalItemCount) {
							// 判断是否为最后一页
							if (!gloadingMore
									&& gcurPage < gpageCount) {
								// Both flags are set before the request starts, so further scroll
								// callbacks during the fetch cannot start a second load, and the
								// footer spinner replaces the full-screen loading view.
								gscrollLoad = true;// 向下滚动操作
								gloadingMore = true;
								// 显示更多的视图
								addGoodMore();// 添加更多
								onPreView(giv_progress, gtv_more);
								//添加数据
								loadGoodData(REQUEST_ADD_MORE,gcurPage+1);

							}
						}
					}
				}
			}
		});
		views.add(goodView);
		
		//初始化中评数据
				View midView = this.getLayoutInflater().inflate(R.layout.product_comment_layout, null, false);
				mid_mmt_error_retrybtn = (Button) midView.findViewById(R.id.mmt_error_retrybtn);
				mid_mmt_error_retrybtn.setOnClickListener(new RetryloadMidDataClick());
				mid_mmt_data_error = (RelativeLayout) midView.findViewById(R.id.mmt_data_error);
				mid_mmt_data_server_error = (RelativeLayout) midView.findViewById(R.id.mmt_data_server_error);
				mid_mmt_data_loading = (RelativeLayout)  midView.findViewById(R.id.mmt_data_loading);
				mid_comment_list = (PullDownRefreshView) midView.findViewById(R.id.lv_comment_list);
				mno_comment = (TextView) midView.findViewById(R.id.no_comment);
				
				
				// 获取加载更多视图
				mfooterView = this.getLayoutInflater().inflate(R.layout.load_more, null, false);
				miv_progress = (ProgressBar) mfooterView.findViewById(R.id.iv_progress);
				mtv_more = (TextView) mfooterView.findViewById(R.id.tv_more);
				mid_comment_list.setonRefreshListener(mrefreshListener);
				mid_comment_list.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {

					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// Same bottom check as the good list, but loadMidData works out the next
						// page from mcurPage itself.
						if (mid_comment_list.state != 2) {// 非刷新状态
							mid_comment_list.firstItemIndex = firstVisibleItem;

							if (NetworkUtil.isNetworkAvailable(ProductCommentActivity.this)) {
								int lastInScreen = firstVisibleItem
										+ visibleItemCount;
								// 是否向下滚动操作
								if (lastInScreen == totalItemCount) {
									// 判断是否为最后一页
									if (!mloadingMore
											&& mcurPage < mpageCount) {
										mscrollLoad = true;// 向下滚动操作
										mloadingMore = true;
										// 显示更多的视图
										addMidMore();// 添加更多
										onPreView(miv_progress, mtv_more);
										loadMidData();
									}
								}
							}
						}
					}
				});
				views.add(midView);
				
				//初始化差评数据
				View badView = this.getLayoutInflater().inflate(R.layout.product_comment_layout, null, false);
				bad_mmt_error_retrybtn = (Button) badView.findViewById(R.id.mmt_error_retrybtn);
				bad_mmt_error_retrybtn.setOnClickListener(new RetryloadBadDataClick());
				bad_mmt_data_error = (RelativeLayout) badView.findViewById(R.id.mmt_data_error);
				bad_mmt_data_server_error = (RelativeLayout) badView.findViewById(R.id.mmt_data_server_error);
				bad_mmt_data_loading = (RelativeLayout)  badView.findViewById(R.id.mmt_data_loading);
				bad_comment_list = (PullDownRefreshView) badView.findViewById(R.id.lv_comment_list);
				bno_comment = (TextView) badView.findViewById(R.id.no_comment);
				
				
				// 获取加载更多视图
				bfooterView = this.getLayoutInflater().inflate(R.layout.load_more, null, false);
				biv_progress = (ProgressBar) bfooterView.findViewById(R.id.iv_progress);
				btv_more = (TextView) bfooterView.findViewById(R.id.tv_more);
				bad_comment_list.setonRefreshListener(brefreshListener);
				bad_comment_list.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {

					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// Same bottom check again, using the bad-tab flags and loadBadData.
						if (bad_comment_list.state != 2) {// 非刷新状态
							bad_comment_list.firstItemIndex = firstVisibleItem;

							if (NetworkUtil.isNetworkAvailable(ProductCommentActivity.this)) {
								int lastInScreen = firstVisibleItem
										+ visibleItemCount;
								// 是否向下滚动操作
								if (lastInScreen == totalItemCount) {
									// 判断是否为最后一页
									if (!bloadingMore
											&& bcurPage < bpageCount) {
										bscrollLoad = true;// 向下滚动操作
										bloadingMore = true;
										// 显示更多的视图
										addBadMore();// 添加更多
										onPreView(biv_progress, btv_more);
										loadBadData();
									}
								}
							}
						}
					}
				});
				views.add(badView);
			  // The pager shows views in insertion order, which clickTab and updateTab rely on as
			  // indices 0 to 2.
			  vPager = new ViewPagerAdapter(views);
			  trade_view_pager.setAdapter(vPager);
			  trade_view_pager.setOnPageChangeListener(this);		
	}
	
	/**
	 * 重置好评实参数
	 */
	private void resetGoodParams() {
		gloadingMore = false;
		gcurPage = 0;
		grecordCount = 0;
		gpageCount = 0;
	}
	
	/**
	 * 重置中评实参数
	 */
	private void resetMidParams() {
		mloadingMore = false;
		mcurPage = 0;
		mrecordCount = 0;
		mpageCount = 0;
	}
	
	/**
	 * 重置差评实参数
	 */
	private void resetBadParams() {
		bloadingMore = false;
		bcurPage = 0;
		brecordCount = 0;
		bpageCount = 0;
	}

	/**
	 * Handles each loader message. It first puts the pager back on mCurSelectTabIndex, then
	 * dispatches on msg.what: 2 for an empty result, 4 for a request exception,
	 * FLAG_UI_SUC_HASDATA for a response object.
	 */
	@Override
	protected void handleOtherMessage(Message msg) {
		trade_view_pager.setCurrentItem(mCurSelectTabIndex);
		switch (msg.what) {		

		case 2:// 无数据
			if (msg.obj != null) {
				if (msg.obj==GOOD_COMMENT) {// 好评
					setLoadResultNoData(good_mmt_data_loading,good_comment_list);
					gno_comment.setVisibility(View.VISIBLE);
					// Removes the footer, ends the pull animation and recomputes whether scroll
					// loading may continue.
					resetGLoadMorePara();
				} else if (msg.obj==MID_COMMENT) {//中评
					setLoadResultNoData(mid_mmt_data_loading,mid_comment_list);
					mno_comment.setVisibility(View.VISIBLE);
					resetMLoadMorePara();
				
				}else if (msg.obj==BAD_COMMENT) {//差评
					setLoadResultNoData(bad_mmt_data_loading,bad_comment_list);
					bno_comment.setVisibility(View.VISIBLE);
					resetBLoadMorePara();
				}
			}
			break;

		// A failure hides the no-comment text and shows the network-error view with its retry
		// button.
		case 4:// 加载失败
			if (msg.obj != null) {
				if (msg.obj==GOOD_COMMENT) {// 好评
					gno_comment.setVisibility(View.GONE);
					setLoadNetErrorView(good_mmt_data_error,good_mmt_data_loading);
					resetGLoadMorePara();
				} else if (msg.obj==MID_COMMENT) {//中评
					mno_comment.setVisibility(View.GONE);
					setLoadNetErrorView(mid_mmt_data_error,mid_mmt_data_loading);
					resetMLoadMorePara();
				}
				else if (msg.obj==BAD_COMMENT) {//差评
					bno_comment.setVisibility(View.GONE);
					setLoadNetErrorView(bad_mmt_data_error,bad_mmt_data_loading);
					resetBLoadMorePara();
				}
			}
			break;

		case MUICode.FLAG_UI_SUC_HASDATA:// 请求成功

			if (msg.obj != null) {

				// Matched by reference against the current response field, so a message whose
				// object is no longer held in goodCommentSC matches no branch.
				if (msg.obj == goodCommentSC) {// 好评
					gno_comment.setVisibility(View.GONE);
					setLoadResultView(good_mmt_data_loading,good_comment_list);
					if (goodCommentSC !=null&& goodCommentSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
						Bundle bundle = msg.getData();
						if (bundle != null) {
							 // Example: after pages 1 and 2 are shown, a pull refresh returns page
							 // 1, gcurPage becomes 1 and the list holds only that page.
							 int type = bundle.getInt("type");
							 if (type == REQUEST_REFRESH) {//刷新操作
								gloadingMore = false;
								gcurPage = 1;
								goodComments.clear();
							} else if (type == REQUEST_ADD_MORE) {//添加更多操作
								gcurPage ++;
							}
							// Record and page counts are taken from every response, so the scroll
							// limit follows the server's current total.
							grecordCount = goodCommentSC.Data.CommentsPageData.DataCount;
							gpageCount = Utils.getPageCount(grecordCount);
							goodComments.addAll(goodCommentSC.Data.CommentsPageData.DataList);
							if (goodComments != null && goodComments.size() == 0) {
								setLoadResultNoData(good_mmt_data_loading,good_comment_list);
								gno_comment.setVisibility(View.VISIBLE);
								resetGLoadMorePara();
							} else {
								loadGoodListAdapter();
							}
						}
					} else if (goodCommentSC != null && goodCommentSC.ErrorCode == MUICode.DATA_SERVER_ERROR) {
						setLoadErrorView(good_mmt_data_loading,good_mmt_data_server_error,good_comment_list);
					} else if (goodCommentSC != null && goodCommentSC.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, goodCommentSC.ErrorMessage);
						redirectUserState();
					} else if (goodCommentSC != null) {
						ToastUtil.showToast(this, goodCommentSC.ErrorMessage);
					} else if (detectionUserState()) {
						ToastUtil.showToast(this, R.string.request_error);
					}
					// Runs for every good-tab response, errors included, so the footer is always
					// removed and the refresh animation ended.
					resetGLoadMorePara();
				}
			 else if (msg.obj == midCommentSC) {// 中评
					mno_comment.setVisibility(View.GONE);
					setLoadResultView(mid_mmt_data_loading,mid_comment_list);
					// Mid rows and counters were already merged on the UI thread by loadMidData,
					// so success here only refreshes the adapter.
					if (midCommentSC !=null&& midCommentSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
							loadMidListAdapter();
					} else if (midCommentSC != null && midCommentSC.ErrorCode == MUICode.DATA_SERVER_ERROR) {
						setLoadErrorView(mid_mmt_data_loading,mid_mmt_data_server_error,mid_comment_list);
					} else if (midCommentSC != null && midCommentSC.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, midCommentSC.ErrorMessage);
						redirectUserState();
					} else if (midCommentSC != null) {
						ToastUtil.showToast(this, midCommentSC.ErrorMessage);
					} else if (detectionUserState()) {
						ToastUtil.showToast(this, R.string.request_error);
					}
					resetMLoadMorePara();
				}else if (msg.obj == badCommentSC) {// 差评
					bno_comment.setVisibility(View.GONE);
					setLoadResultView(bad_mmt_data_loading,bad_comment_list);
					if (badCommentSC !=null&& badCommentSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
							loadBadListAdapter();
					} else if (badCommentSC != null && badCommentSC.ErrorCode == MUICode.DATA_SERVER_ERROR) {
						setLoadErrorView(bad_mmt_data_loading,bad_mmt_data_server_error,bad_comment_list);
					} else if (badCommentSC != null && badCommentSC.ErrorCode == MUICode.DATA_NO_LOGIN) {
						ToastUtil.showToast(this, badCommentSC.ErrorMessage);
						redirectUserState();
					} else if (badCommentSC != null) {
						ToastUtil.showToast(this, badCommentSC.ErrorMessage);
					} else if (detectionUserState()) {
						ToastUtil.showToast(this, R.string.request_error);
					}
					resetBLoadMorePara();
				}
			} 
			break;
		default:
			break;
		}

	}
	
	/**
	 * 
	 * 加载好评数据
	 */
	private void loadGoodData(final int requestType,final int page) {
		if (!gscrollLoad) {// 先判断是否是向下滚动操作，如果是向下滚动操作
			// 则不做加载处理
			setLoadLoadingView(good_mmt_data_loading,good_comment_list);
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					goodCommentSC= dataReq.getProductComments(productId,EnumInterface.CommentType.GOOD_TYPE.getData(), page);
					
					// An empty page is reported as no data even when earlier pages are already on
					// screen.
					if (goodCommentSC != null && goodCommentSC.Data.CommentsPageData.DataList!=null && goodCommentSC.Data.CommentsPageData.DataList.size() > 0) {
						Bundle bundle = new Bundle();
						bundle.putInt("type", requestType);
						// 返回数据成功,可加载更多
						onNext(MUICode.FLAG_UI_SUC_HASDATA, goodCommentSC, bundle);
					} else {// 获取到的数据为空
						onNext(2,GOOD_COMMENT);
					}
				} catch (Exception e) {
					onNext(4,GOOD_COMMENT);
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Always requests page mcurPage+1 and merges the rows in a runnable posted through onUiThread.
	 * After posting it, the thread sends message 2 if midComments is empty, otherwise the success
	 * message with midCommentSC.
	 */
	private void loadMidData() {
		if (!mscrollLoad) {// 先判断是否是向下滚动操作，如果是向下滚动操作
			// 则不做加载处理
			setLoadLoadingView(mid_mmt_data_loading,mid_comment_list);
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					 midCommentSC= dataReq.getProductComments(productId,EnumInterface.CommentType.MID_TYPE.getData(), mcurPage+1);
					onUiThread(new Runnable() {
						@Override
						public void run() {
							if (midCommentSC!= null && midCommentSC.Data.CommentsPageData.DataList!=null && midCommentSC.Data.CommentsPageData.DataList.size() > 0) {
						
								// mcurPage advances only when rows arrive, so an empty page leaves
								// the next request on the same page number.
								mcurPage += 1;
								mrecordCount = midCommentSC.Data.CommentsPageData.DataCount;
								mpageCount = Utils.getPageCount(mrecordCount);
								// Page 1 after a pull-to-refresh or a retry replaces the old rows
								// instead of being appended.
								if (mcurPage == 1) {//刷新状态
									midComments.clear();
								}
								midComments.addAll(midCommentSC.Data.CommentsPageData.DataList);
							}
						}
					});
					if(midComments.size()==0){
						onNext(2,MID_COMMENT);
					}else{
					onNext(MUICode.FLAG_UI_SUC_HASDATA, midCommentSC);
					}
				} catch (Exception e) {
					onNext(4,MID_COMMENT);
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Same flow as loadMidData, using the bad-tab fields and BAD_TYPE.
	 */
	private void loadBadData() {
		if (!bscrollLoad) {// 先判断是否是向下滚动操作，如果是向下滚动操作
						// 则不做加载处理
			setLoadLoadingView(bad_mmt_data_loading,bad_comment_list);
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					badCommentSC= dataReq.getProductComments(productId,EnumInterface.CommentType.BAD_TYPE.getData(), bcurPage+1);
					onUiThread(new Runnable() {
						@Override
						public void run() {
							if (badCommentSC!= null && badCommentSC.Data.CommentsPageData.DataList != null && badCommentSC.Data.CommentsPageData.DataList.size() > 0) {
						
								bcurPage += 1;
								brecordCount = badCommentSC.Data.CommentsPageData.DataCount;
								bpageCount = Utils.getPageCount(brecordCount);
								// As in the mid loader, page 1 replaces the rows instead of being
								// appended.
								if (bcurPage == 1) {//刷新状态
									badComments.clear();
								}
								badComments.addAll(badCommentSC.Data.CommentsPageData.DataList);
							}
						}
					});
					if(badComments.size()==0){
						onNext(2,BAD_COMMENT);
					}else{
					onNext(MUICode.FLAG_UI_SUC_HASDATA, badCommentSC);
					}
				} catch (Exception e) {
					onNext(4,BAD_COMMENT);
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	//重新设置加载更多的参数
	private void resetGLoadMorePara() {
		// Runs after each good-tab result. Scroll loading reopens while pages remain and rows
		// exist (page 2 of 3), is blocked on the last page (3 of 3), and otherwise the flag is
		// left as it was.
		removeFooterView(good_comment_list,gfooterView);
		good_comment_list.onRefreshComplete();
		
		if (gcurPage  < gpageCount && goodComments != null&& goodComments.size() > 0) {
			gloadingMore = false;
		} else if (gcurPage == gpageCount) {
			gloadingMore = true;
		}
	}
	
	//重新设置加载中评更多的参数
	private void resetMLoadMorePara() {
		// Removes the mid footer and ends the refresh; mloadingMore goes back to false while mid
		// pages remain and rows exist.
		removeFooterView(mid_comment_list,mfooterView);
		mid_comment_list.onRefreshComplete();
		
		if (mcurPage  < mpageCount && midComments != null&& midComments.size() > 0) {
			mloadingMore = false;
		} else if (gcurPage == gpageCount) {
			mloadingMore = true;
		}
	}
	
	//重新设置差评加载更多的参数
	private void resetBLoadMorePara() {
		// Removes the bad footer and ends the refresh; bloadingMore goes back to false while bad
		// pages remain and rows exist.
		removeFooterView(bad_comment_list,bfooterView);
		bad_comment_list.onRefreshComplete();
		
		if (bcurPage  < bpageCount && badComments != null&& badComments.size() > 0) {
			bloadingMore = false;
		} else if (gcurPage == gpageCount) {
			bloadingMore = true;
		}
	}
	
	
	/**
	 *加载好评数据的适配器
	 */
	private void loadGoodListAdapter() {
		// The adapter is built once around goodComments and afterwards only notified, so the list
		// must remain the same instance; the handler clears and appends rather than replacing it.
		if (goodAdapter == null) {
			goodAdapter = new ProductCommentAdapter(this, goodComments);
			good_comment_list.setAdapter(goodAdapter);
		} else {
			goodAdapter.notifyDataSetChanged();
		}
		good_comment_list.onRefreshComplete();
	}
	
	private void loadMidListAdapter() {
		if (midAdapter == null) {
			midAdapter = new ProductCommentAdapter(this, midComments);
			mid_comment_list.setAdapter(midAdapter);
		} else {
			midAdapter.notifyDataSetChanged();
		}
		mid_comment_list.onRefreshComplete();
	}
	
	private void loadBadListAdapter() {
		if (badAdapter == null) {
			badAdapter = new ProductCommentAdapter(this, badComments);
			bad_comment_list.setAdapter(badAdapter);
		} else {
			badAdapter.notifyDataSetChanged();
		}
		bad_comment_list.onRefreshComplete();
	}
	
	/**
	 * 添加好评更多
	 */
	private void addGoodMore() {
		// 显示更多的视图
		if (NetworkUtil.isNetworkAvailable(this)) {
			// The footer is attached only when the network is up, matching the scroll listener's
			// own check.
			addMore(good_comment_list,gfooterView);
			onView(giv_progress, gtv_more);
		} 
	}
	
	/**
	 * 添加中评更多
	 */
	private void addMidMore() {
		// 显示更多的视图
		if (NetworkUtil.isNetworkAvailable(this)) {
			addMore(mid_comment_list,mfooterView);
			onView(miv_progress, mtv_more);
		} 
	}
	
	/**
	 * 添加差评更多
	 */
	private void addBadMore() {
		// 显示更多的视图
		if (NetworkUtil.isNetworkAvailable(this)) {
			addMore(bad_comment_list,bfooterView);
			onView(biv_progress, btv_more);
		} 
	}
	
	/**
	 * 重新加载好评数据
	 */
	private final class RetryloadGoodDataClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mmt_error_retrybtn:
				// Counters return to 0 so the request below asks for page 1, which the handler
				// then counts as page 1 in place of the rows shown.
				resetGoodParams();
				setRetryView(good_mmt_data_loading,good_mmt_data_server_error,good_mmt_data_error,good_comment_list);
				loadGoodData(REQUEST_REFRESH,gcurPage+1);
				break;
			}

		}
	}
	private final class RetryloadMidDataClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mmt_error_retrybtn:
				// Zeroing the counters makes loadMidData fetch page 1, which then replaces the
				// rows shown.
				resetMidParams();
				setRetryView(mid_mmt_data_loading,mid_mmt_data_server_error,mid_mmt_data_error,mid_comment_list);
				loadMidData();
				break;
			}

		}
	}
	private final class RetryloadBadDataClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mmt_error_retrybtn:
				resetBadParams();
				setRetryView(bad_mmt_data_loading,bad_mmt_data_server_error,bad_mmt_data_error,bad_comment_list);
				loadBadData();
				break;
			}

		}
	}
	//下拉刷新监听
	 private PullDownRefreshView.OnRefreshListener grefreshListener=new PullDownRefreshView.OnRefreshListener() {
         @Override
         public void onRefresh() {
                 // Acts only while the list is in state 2. REQUEST_REFRESH makes the handler reset
                 // gcurPage to 1 and clear the rows, without calling resetGoodParams.
                 if (good_comment_list.state==2) {
                     gscrollLoad =true;
                     loadGoodData(REQUEST_REFRESH,1);
                 }
         }
   };
   
   //下拉刷新监听
	 private PullDownRefreshView.OnRefreshListener mrefreshListener=new PullDownRefreshView.OnRefreshListener() {
        @Override
        public void onRefresh() {
                if (mid_comment_list.state==2) {
                    // Zeroing mcurPage makes loadMidData ask for page 1; the loader clears the old
                    // rows when page 1 arrives.
                    resetMidParams();
                    mscrollLoad =true;
                    loadMidData();
                }
        }
  };
  
  //下拉刷新监听
	 private PullDownRefreshView.OnRefreshListener brefreshListener=new PullDownRefreshView.OnRefreshListener() {
       @Override
       public void onRefresh() {
               if (bad_comment_list.state==2) {
                   // Counters go to 0, so loadBadData requests page 1 and replaces the rows.
                   resetBadParams();
                   bscrollLoad =true;
                   loadBadData();
               }
       }
 };
 @Override
 public void onPageScrollStateChanged(int state) {
 }
 @Override
 public void onPageScrolled(int position, float positionOffset,
 		int positionOffsetPixels) {
 }

 @Override
 public void onPageSelected(int position) {
 	
 	// Swipes move the indicator and recolour the tabs here, while a click has already done both,
 	// which isClick signals.
 	if(!isClick){
 	updateTab(position);
 	moveTopSelect(position);
 	}
 }
  
  /**
   * Every child of tabLayout must be a TextView. The label at index gets the header colour with
   * white text, and all the others get the other colour with black text.
   */
  private void updateTab(int index){
  	
  	for(int i=0;i<tabLayout.getChildCount();i++){
  	   TextView txt=(TextView)tabLayout.getChildAt(i);
  	   
  	   if(i==index){// 被选择到的背景
  		 txt.setBackgroundColor(this.getResources().getColor(R.color.order_head_bg));
  		 txt.setTextColor(Color.WHITE);
  	   }else{
  		 txt.setBackgroundColor(this.getResources().getColor(R.color.message_status_unread_tag));
  		 txt.setTextColor(Color.BLACK);
  	   }

  	}
  
  }
  
  /**
   * The indicator is one third of screenWidth wide, one per tab, and the same offset drives every
   * slide in moveTopSelect.
   */
  private void initCurSelectTab() {
    	FrameLayout.LayoutParams  params=( android.widget.FrameLayout.LayoutParams) tab_top_select.getLayoutParams();
    	   // 计算宽度 	
    	offset = screenWidth/3;
		// 显示宽度
		params.width = offset;
		tab_top_select.setLayoutParams(params);
	
    }
  
  public void moveTopSelect(int selectIndex)
  {
	// Slides from the current tab to the new one; for example, 0 to 2 with offset 360 moves from 0
	// to 720 pixels. fillAfter keeps the bar there, since the animation does not change its layout
	// position.
	TranslateAnimation animation = new TranslateAnimation(mCurSelectTabIndex*offset,
				offset*selectIndex,0, 0);
	animation.setDuration(200);
	// 设置动画结束后保持动画状态
	animation.setFillAfter(true);
	// 将选项标签标示前置显示
	tab_top_select.bringToFront();	
	tab_top_select.startAnimation(animation);
	// Updated before the pager moves, so handleOtherMessage restores the newly chosen tab.
	mCurSelectTabIndex=selectIndex;
	
	// setCurrentItem runs while isClick is still true, so the onPageSelected it triggers skips a
	// second animation; the flag is then cleared so later swipes are handled.
	if(isClick){
		trade_view_pager.setCurrentItem(mCurSelectTabIndex);
		isClick=false;
	    }
  }
  
  /**
   * isClick must be set before moveTopSelect, which moves the pager and clears the flag; updateTab
   * then recolours the labels.
   */
  public void clickTab(View v) {
		isClick=true;
		
	   switch(v.getId()){
	   case R.id.txtGood:
		   moveTopSelect(0);
		   updateTab(0);
		   break;
	   case R.id.txtMid:
		   moveTopSelect(1);
		   updateTab(1);
		   break;
	   case R.id.txtBad:
		   moveTopSelect(2);
		   updateTab(2);
		   break;
		  }
	}
  
  @Override
	protected void onDestroy() {
		// Drops the pages, rows, responses and adapters before recycleGC and the superclass; each
		// list is emptied first when it holds items.
		if (views != null && views.size() > 0) {
			views.clear();
			views = null;
		}else{
			views = null;
		}
		if (goodComments != null && goodComments.size() > 0) {
			goodComments.clear();
			goodComments = null;
		}else{
			goodComments = null;
		}
		if (midComments != null && midComments.size() > 0) {
			midComments.clear();
			midComments = null;
		}else{
			midComments = null;
		}
		if (badComments != null && badComments.size() > 0) {
			badComments.clear();
			badComments = null;
		}else{
			badComments = null;
		}
		
		vPager = null;
		goodCommentSC = null;
		midCommentSC = null;
		badCommentSC = null;
		
		goodAdapter = null;
		midAdapter = null;
		badAdapter = null;
		this.recycleGC();
		super.onDestroy();

	}
  
}
