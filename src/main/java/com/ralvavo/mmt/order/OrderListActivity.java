/*
 * Shows a buyer's or seller's orders of one order type, fetched from dataReq one page at a time on
 * worker threads. It supports pull-down refresh, loading more when scrolled to the end, opening a
 * detail screen on tap and cancelling an order on long press. Each list thread stores its reply in
 * mOrder and posts addPage to the UI thread to merge the rows into orders. It then sends a message
 * that handleOtherMessage turns into view state and adapter updates. curPage, pageCount,
 * loadingMore, refreshPending and the running flags are shared by the scroll listener, the refresh
 * listener, the threads and the handler. On back, the caller gets a bundle saying whether an order
 * was cancelled or commented on and which list was read.
 */
package com.ralvavo.mmt.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.XMTabActivity;
import com.ralvavo.mmt.adapter.OrderListAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.view.PromptDialog;
import com.ralvavo.mmt.common.view.PullDownRefreshView;
import com.ralvavo.mmt.pojo.CommonEntity;
import com.ralvavo.mmt.pojo.Order;
import com.ralvavo.mmt.pojo.OrderEntity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.NetworkUtil;
import net.tsz.afinal.utils.Utils;

public class OrderListActivity extends BaseActivity implements InitMethod {
	
	@ViewInject(id = R.id.title_tv)
	private TextView title_tv;
	
    @ViewInject(id = R.id.mmt_data_loading)
    private RelativeLayout mmt_data_loading;
    
    @ViewInject(id = R.id.mmt_data_server_error)
    private RelativeLayout mmt_data_server_error;
    
    @ViewInject(id = R.id.mmt_error_retrybtn, click = "retryLoadDataClick")
    private Button mmt_error_retrybtn;
    
    @ViewInject(id = R.id.mmt_data_error)
    private RelativeLayout mmt_data_error;
	
	/**
	 * ORDER_RES is both the message that shows the no-order view and the result code passed up
	 * when a detail screen returns; ORDER_LIST_REQ and ORDER_LIST_RES pair the detail screen's
	 * request and result, and ORDER_LIST_RES is also handled as a failure message.
	 */
	private static final int ORDER_RES = 2;
	private static final int ORDER_LIST_REQ = 3;
	private static final int ORDER_LIST_RES = 4;
	private static final int ORDER_LIST_RES_BACK = 5;
	
	/**
	 * These tags travel as msg.obj so handleOtherMessage can tell a list reply from a cancel
	 * reply, since both use FLAG_UI_SUC_HASDATA.
	 */
	private static final String ORDER_REQUEST = "order";
	private static final String CANCEL_REQUEST = "cancel";
	
	@ViewInject(id = R.id.no_order)
	private TextView no_order;
	
	@ViewInject(id = R.id.lv_order_list,
	        itemClick = "detailIemClick",
	        itemLongClick = "detailIemLongClick")
	private PullDownRefreshView lv;
	
	/**
	 * The adapter wraps this same list, so changes here show after notifyDataSetChanged; onDestroy
	 * sets it to null, which makes a late addPage return early.
	 */
	private List<OrderEntity> orders = new ArrayList<OrderEntity>();
	
	private OrderListAdapter adapter;
	
	private int merchantType;// 商户类型(买家或卖家)
	
	/**
	 * curPage counts pages accepted by addPage and the next request asks for curPage + 1, so 0
	 * means page 1 is next; pageCount comes from Utils.getPageCount on the reply's record count.
	 */
	public int curPage;
	private int pageCount;
	private int recordCount;
	private int orderType;
	/**
	 * hasDelOrder is set after a successful cancel and returned as "hasDel"; hasRead is set on the
	 * first successful list reply, and only then does the result bundle carry orderType and
	 * merchantType.
	 */
	private boolean hasDelOrder = false;
	private boolean hasRead = false;
	
	private Order mOrder;
	private CommonEntity orderCancelCS;
	private OrderEntity cancelItem;
	
    /**
     * While true the scroll listener starts no page load; it is set when a scroll load starts or
     * the last page is reached, and cleared when a reply leaves more pages or fails.
     */
    boolean loadingMore = false;
    
	private View footerView;
	private ProgressBar iv_progress;
	private TextView tv_more;
	private LinearLayout layout_load_more;
	
	/**
	 * Each flag is true from the start of its list thread to that thread's finally block; while it
	 * is set, loadData for that merchant type starts no new thread.
	 */
	private boolean runningBuyerOrder = false;
	private boolean runningSellerOrder = false;
	
	/**
	 * Set when a refresh is asked for while a request is still running. That request's result is
	 * then ignored, and page 1 is loaded once it has ended.
	 */
	private boolean refreshPending = false;
	
	/**
	 * Posted to the UI thread from each list thread's finally block; if a refresh came in during
	 * that request, page 1 is loaded now, with curPage already reset by the refresh.
	 */
	private final Runnable resumeRefresh = new Runnable() {
		@Override
		public void run() {
			if (refreshPending) {
				refreshPending = false;
				loadData();
			}
		}
	};
	
	/** 是否滚动加载数据 **/
	private boolean scrollLoad;
	
	/**
	 * Without an intent only the layout is set and nothing loads; otherwise the extras choose the
	 * list and the first loadData runs with scrollLoad false, so the loading view covers the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		if (it != null) {
			orderType = this.getIntent().getIntExtra("orderType", 0);
			merchantType = this.getIntent().getIntExtra("merchantType", 0);
			this.setContentView(R.layout.order_list_activity);
			findByViewId();
			title_tv.setText(this.getIntent().getStringExtra("orderTitle") + getString(R.string.order));
			loadData();
		} else {
			this.setContentView(R.layout.order_list_activity);
		}
	}
	
	private void findByViewId() {
        // The footer is inflated once here but attached only by loadOrderListAdapter while more
        // pages remain.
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
                // 2: list is refreshing
                if (lv.state != 2) {
                    lv.firstItemIndex = firstVisibleItem;
                    if (!NetworkUtil.isNetworkAvailable(OrderListActivity.this)) {
                        return;
                    }
                    // Example: firstVisibleItem 10, visibleItemCount 5 and totalItemCount 15 put
                    // the last row on screen, so page curPage + 1 is requested if curPage is below
                    // pageCount and no page load is running.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if ((lastInScreen == totalItemCount) && !loadingMore
                            && (curPage < pageCount)) {
                        scrollLoad = true;
                        loadingMore = true;
                        onPreView(iv_progress, tv_more);
                        loadData();
                    }
                }
            }
        });
	}
    
	/**初始化分页参数**/
	private void resetParams(){
	    curPage = 0;
	    recordCount = 0;
	    pageCount = 0;
	}
	
	/**
	 * 初始化数据
	 */
	private void loadData() {
		// merchantType is read again from the intent; a value that is neither buyer nor seller
		// loads nothing.
		if (this.getIntent().getIntExtra("merchantType", 0) == EnumInterface.Merchant.BUYER.getData()) {
			// 买家
			getBuyerOrderList();
		} else if (this.getIntent().getIntExtra("merchantType", 0) == EnumInterface.Merchant.SELLER.getData()) {
			// 卖家
			getSellerOrderList();
		}
	}
	
	private PullDownRefreshView.OnRefreshListener refreshListener = new PullDownRefreshView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Acts only while the view is refreshing. resetParams makes the next request ask for
            // page 1, and if a list request is still running, refreshPending drops its result and
            // resumeRefresh reloads after it ends; the loadData below then starts nothing because
            // the running flag is set.
            if(lv.state == 2){
                resetParams();
                scrollLoad = true;
                refreshPending = runningBuyerOrder || runningSellerOrder;
                loadData();
            }
        }
    };
    
	/** 买家订单列表 **/
	private void getBuyerOrderList() {
	    // scrollLoad is set by scrolling, refreshing and retrying and never cleared, so only the
	    // very first load shows the full loading view.
	    if(!scrollLoad){
	        setLoadLoadingView(mmt_data_loading, lv);
	    }
		if (!runningBuyerOrder) {
			runningBuyerOrder = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The reply is stored in the shared mOrder, which handleOtherMessage reads
						// later; page keeps the same reference for the UI-thread merge.
						mOrder = dataReq.getBuyerOrderList(orderType,(curPage + 1));
						final Order page = mOrder;
						// The rows change on the UI thread, before the reply below is handled.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!refreshPending) {
									addPage(page);
								}
							}
						});
						onNext(MUICode.FLAG_UI_SUC_HASDATA,ORDER_REQUEST);
					} catch (Exception e) {
						// On an exception no page is merged; the finally block still clears the
						// flag and posts resumeRefresh, so a pending refresh runs after failures
						// too.
						onError();
						e.printStackTrace();
					} finally{
					    runningBuyerOrder = false;
					    runOnUiThread(resumeRefresh);
					}
				}
			}).start();
		}
	}
	
	/** 卖家订单列表 **/
	private void getSellerOrderList() {
	    if(!scrollLoad){
	        setLoadLoadingView(mmt_data_loading, lv);
	    }
        if (!runningSellerOrder) {
            runningSellerOrder = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same flow as getBuyerOrderList, with the seller list call.
                        mOrder = dataReq.getSellerOrderList(orderType,(curPage + 1));
                        final Order page = mOrder;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!refreshPending) {
                                    addPage(page);
                                }
                            }
                        });
                        onNext(MUICode.FLAG_UI_SUC_HASDATA, ORDER_REQUEST);
                    } catch (Exception e) {
                        onError();
                        e.printStackTrace();
                    } finally{
                        runningSellerOrder = false;
                        runOnUiThread(resumeRefresh);
                    }
                }
            }).start();
        }
	}
	
	/**
	 * A page counts only if the response exists, its code is MUICode.FLAG_UI_SUC_HASDATA and the list is non-empty.
	 * Otherwise curPage, pageCount and orders keep their old values. If no order has been loaded
	 * at all, ORDER_RES is sent and the "no order" view is shown.
	 */
	private void addPage(Order page) {
		// orders is null only after onDestroy, so a reply that arrives after the activity is gone
		// changes nothing.
		if (orders == null) {
			return;
		}
		if (page != null && page.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA && page.Data.OrderPageData.DataList != null
				&& page.Data.OrderPageData.DataList.size() > 0) {
			// Example: with curPage 0 and a non-empty page 1, curPage becomes 1, and pageCount is
			// recomputed from DataCount on every accepted page.
			curPage = curPage + 1;
			recordCount = page.Data.OrderPageData.DataCount;
			pageCount = Utils.getPageCount(recordCount);
			// During a refresh the old rows are dropped first, so a refreshed page 1 replaces the
			// list instead of being appended.
			if (lv.state == 2) {
				orders.clear();
			}
			orders.addAll(page.Data.OrderPageData.DataList);
		}
		// A failed or empty page after earlier pages keeps the rows shown; ORDER_RES goes out only
		// while the list is still empty.
		if (orders.size() == 0) {
			onNext(ORDER_RES);
		}
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case ORDER_RES:
		    setLoadResultNoData(mmt_data_loading, lv);
		    no_order.setVisibility(View.VISIBLE);
			break;
		case ORDER_LIST_RES:
			// 4 is also onError's code: a failed cancel keeps the list and closes its dialog.
			if (CANCEL_REQUEST.equals(msg.obj)) {
				optDailogDismiss();
				ToastUtil.showToast(this, R.string.request_error);
				break;
			}
			// The request whose failure arrives here was dropped by a refresh, so its error is
			// ignored and resumeRefresh loads again.
			if (refreshPending) {
				break;
			}
			// curPage did not advance, so clearing loadingMore lets the next scroll to the end
			// retry the same page.
			setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			lv.onRefreshComplete();
			loadingMore = false;
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:
			if (msg.obj != null && msg.obj.toString().equals(ORDER_REQUEST)) {
			    // A dropped request's success is ignored the same way, leaving the views to the
			    // reload.
			    if (refreshPending) {
			        break;
			    }
			    setLoadResultView(mmt_data_loading, lv);
				if (mOrder != null && mOrder.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					if (!hasRead) {
						hasRead = true;
					}
					loadOrderListAdapter();
				} else if (mOrder != null && mOrder.ErrorCode == MUICode.DATA_NO_LOGIN) {
					ToastUtil.showToast(this, mOrder.ErrorMessage);
					// Request code 107 ties the login screen's result to onActivityResult, which
					// reloads from page 1 after a successful login.
					redirectUserStateForResult(107);
				}else if(mOrder != null){
				    ToastUtil.showToast(this, mOrder.ErrorMessage);
				}else{
				    if(detectionUserState()){
				        ToastUtil.showToast(this, R.string.request_error);
				    }
				}
				// On failure the refresh and scroll-load states are released here, because
				// loadOrderListAdapter, which releases them on success, is not called.
				if (mOrder == null || mOrder.ErrorCode != MUICode.FLAG_UI_SUC_HASDATA) {
				    lv.onRefreshComplete();
				    loadingMore = false;
				}
			} else if (msg.obj != null && msg.obj.toString().equals(CANCEL_REQUEST)) {
				optDailogDismiss();
				// A successful cancel removes that order locally instead of reloading and records
				// hasDelOrder; if it was the last row the no-order view is shown.
				if (orderCancelCS != null && orderCancelCS.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
					orders.remove(cancelItem);
					hasDelOrder = true;
					if (orders.size() == 0) {
                        setLoadResultNoData(mmt_data_loading, lv);
                        no_order.setVisibility(View.VISIBLE);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (orderCancelCS != null && orderCancelCS.ErrorCode == MUICode.DATA_NO_LOGIN) {
					ToastUtil.showToast(this, orderCancelCS.ErrorMessage);
					redirectUserState();
				}else if(orderCancelCS != null){
				    ToastUtil.showToast(this, orderCancelCS.ErrorMessage);
                }else{
                    if(detectionUserState()){
                        ToastUtil.showToast(this, R.string.request_error);
                    }
                }
			}
			break;
		}
	}
	
	/**
	 * 添加加载视图
	 */
	private void addMore() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			addMore(lv,footerView);
			onView(iv_progress, tv_more);
		}
	}
	
	/**
	 * 加载订单列表 
	 */
	private void loadOrderListAdapter() {
		// Example: curPage 1 and pageCount 3 keep the footer and clear loadingMore, so scrolling
		// fetches page 2; curPage 3 and pageCount 3 remove it and leave loadingMore true, stopping
		// page loads.
		if (curPage < pageCount && orders != null
				&& orders.size() > 0) {
            removeFooterView(lv,footerView);
			addMore();
			loadingMore = false;
		} else if (curPage == pageCount) {
		    removeFooterView(lv, footerView);
			loadingMore = true;
		}
		
		// Created on the first successful reply around orders itself, so later pages need only a
		// notify.
		if (adapter == null) {
			adapter = new OrderListAdapter(this, orders, merchantType);
			lv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		lv.onRefreshComplete();
	}
	
	/**
	 * 列表item点击
	 */
	public void detailIemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		OrderEntity entity = (OrderEntity) arg0.getAdapter().getItem(arg2);
		if (entity != null) {
			Bundle pBundle = new Bundle();
			pBundle.putString("orderGuid", entity.OrderGuid);
			if (merchantType == EnumInterface.Merchant.BUYER.getData()) {//买家
				// Both detail screens use ORDER_LIST_REQ so onActivityResult can recognise their
				// return.
				this.openForResultActivity(BuyerOrderDetailActivity.class, pBundle, ORDER_LIST_REQ);
			}else if (merchantType == EnumInterface.Merchant.SELLER.getData()) {//卖家
				this.openForResultActivity(SellerOrderDetailActivity.class, pBundle, ORDER_LIST_REQ);
			}
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A detail screen returning ORDER_LIST_RES makes this screen pass ORDER_RES up with a
        // bundle that carries the detail's hasComment flag.
        if (requestCode == ORDER_LIST_REQ && resultCode == ORDER_LIST_RES) {
            setResultToActivity(ORDER_RES, getResultData(data));
        } else if (requestCode == 107
                && resultCode == 107) {
            // After login returns 107: if logged in and forwardOrderActivity returns false, the
            // list restarts from page 1 with the no-order text hidden; if not logged in, the
            // screen finishes.
            if (getLoginState()) {
                if (!forwardOrderActivity()) {
                	resetParams();
                	no_order.setVisibility(View.GONE);
                    loadData();
                }
            } else {
                this.finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	private void showCancelDialog(final OrderEntity order) {
		final PromptDialog popDialog = new PromptDialog(OrderListActivity.this);
		popDialog.setMessage(getString(R.string.cancel_order_sure));
		popDialog.setPositiveButton("", new PromptDialog.OnStateChangeListener() {
			
			@Override
			public void onStateChange() {
				if (order != null) {
					// Kept in cancelItem so the success branch of handleOtherMessage removes that
					// exact entry.
					cancelItem = order;
					cancelOrder(cancelItem.OrderGuid);
				}
				
			}
		});
		popDialog.setNeutralButton("", new PromptDialog.OnStateChangeListener() {
			
			@Override
			public void onStateChange() {
			}
		});
		popDialog.show();
	}
	
	/**
	 * 取消订单 
	 */
	private void cancelOrder(final String orderGuid) {
		// The progress dialog is closed in handleOtherMessage after both the success and the
		// failure message.
		optDailogShow(getString(R.string.opt_loading), false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The reply goes to orderCancelCS for the CANCEL_REQUEST branch; an exception
					// is sent through onError tagged CANCEL_REQUEST.
					orderCancelCS = dataReq.cancelOrder(orderGuid, 0);
					onNext(MUICode.FLAG_UI_SUC_HASDATA,CANCEL_REQUEST);
				} catch (Exception e) {
					onError(CANCEL_REQUEST);
				}
			}
		}).start();
	}
	
	/**
	 * 列表-取消订单
	 */
	public boolean detailIemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// 买家取消订单，只能取消未支付的订单
		if (merchantType == EnumInterface.Merchant.BUYER.getData() && orderType == EnumInterface.OrderType.WAIT_PAY.getData()) {
			OrderEntity entity = (OrderEntity) arg0.getAdapter().getItem(arg2);
			this.showCancelDialog(entity);
		}
		// Returning true consumes the long press, so the tap handler that opens the detail screen
		// does not also run.
		return true;
	}
	
	@Override
	public void back(View v) {
		if (this.getIntent().getIntExtra("merchantType", 0) == EnumInterface.Merchant.BUYER.getData()) {
			XMTabActivity.common_order_index = 5;
		}
		// Built with a null intent, so this bundle never holds hasComment.
		setResultToActivity(RESULT_OK, getResultData(null));
	}
	
	/**
	 * 获取当前结果数据
	 */
	private Bundle getResultData(Intent intent){
	    // Example: after one cancel in a list that loaded, the bundle holds hasDel true plus
	    // orderType and merchantType; with a null intent hasComment is absent.
	    Bundle bundle = new Bundle();
        if(intent!=null){
            bundle.putBoolean("hasComment", intent.getBooleanExtra("hasComment", false));
        }
        bundle.putBoolean("hasDel", hasDelOrder);
        if (hasRead) {
            bundle.putInt("orderType", orderType);
            bundle.putInt("merchantType", merchantType);
        }
        return bundle;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // The back key goes through back(null), so the result bundle is set as for the title-bar
        // button, and the key counts as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
	
	/**
     * 重试加载数据
     */
    public void retryLoadDataClick(View v){
        // curPage is kept, so the page that failed is asked for again, and scrollLoad keeps the
        // list requests from showing the loading view again.
        setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, lv);
        scrollLoad = true;
    	loadData();
    }
	
	@Override
	protected void onDestroy() {
		// With orders null, any list reply that arrives later returns early in addPage.
		if (orders != null && orders.size() > 0) {
			orders.clear();
			orders = null;
		} else {
			orders = null;
		}
		adapter = null;
		mOrder = null;
		orderCancelCS = null;
		cancelItem = null;
		footerView = null;
		iv_progress = null;
		tv_more = null;
		layout_load_more = null;
		recycleGC();
		super.onDestroy();
	}
}
