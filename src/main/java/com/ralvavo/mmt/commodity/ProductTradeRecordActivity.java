/*
 * Shows a paged list of trade records for the product whose id comes from the launching intent,
 * with pull-down refresh and loading of further pages when the user scrolls to the end. loadData
 * fetches page curPage+1 on a background thread and merges the rows into tradeRecords on the UI
 * thread. It then posts a message code, and handleOtherMessage uses that code to show the loading,
 * error, empty or list view. curPage, pageCount and loadingMore are shared by the scroll listener,
 * the refresh listener, the retry button and the message handler. resetParams must run before any
 * reload that should start again from page 1.
 */
package com.ralvavo.mmt.commodity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.ProductTradeRecordAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.view.PullDownRefreshView;
import com.ralvavo.mmt.pojo.ProductTradeRecordDTO;
import com.ralvavo.mmt.pojo.ProductTradeRecordSC;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.NetworkUtil;
import net.tsz.afinal.utils.Utils;

/**
 * 商品成交记录Activity
 */
public class ProductTradeRecordActivity extends BaseActivity implements InitMethod{

	@ViewInject(id=R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;
	
	@ViewInject(id=R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;
	
	@ViewInject(id=R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;
	
	private Button mmt_error_retrybtn;
	
	@ViewInject(id=R.id.title_tv,textId=R.string.product_trade_record)
	private TextView title_tv;
	
	@ViewInject(id=R.id.lv_product_trade_list,itemClick="detailItemClick")
	private PullDownRefreshView lv;//下拉刷新
	
	@ViewInject(id=R.id.no_tradeRecord)
	private TextView no_tradeRecord;//无成交记录显示
	
	private View footerView;//更多
	
	private TextView tv_more;//正在更多
	
	private ProgressBar iv_progress;
	
	/**
	 * When true, loadData skips the full-screen loading view. Scroll loading and pull-down refresh
	 * set it, and nothing in this class sets it back to false.
	 */
	private boolean scrollLoad;
	
	/**
	 * Blocks a second page fetch from starting while one is running. resetLoadMorePara clears it
	 * only while more pages remain and sets it once the last page has been reached.
	 */
	boolean loadingMore = false;
	
	/**
	 * Counts the pages already merged into tradeRecords. It rises only when a non-empty page
	 * arrives, so a failed or empty fetch asks for the same page again.
	 */
	public int curPage;//加载的第几页
	
	private int pageCount;//总页数
	
	private int recordCount;//记录数
	
	private String unitName;//单位名称
	
	private List<ProductTradeRecordDTO> tradeRecords = new ArrayList<ProductTradeRecordDTO>();
	private ProductTradeRecordSC productTradeRecordSC;
	private ProductTradeRecordAdapter adapter;
	
	private int productId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_trade_record);
		
		Intent it = this.getIntent();
		if(it!=null)
		{
			// A missing extra leaves productId at 0, and onResume never loads anything for 0.
			productId=it.getIntExtra("productId", 0);
		}
		
		findByViewId();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Loads only while no response is stored, so returning to the screen after a successful
		// fetch does not reload the list.
		if(productTradeRecordSC==null && productId!=0)
		{
			loadData();
		}
	}
	
	
	/**
	 * The retry button and the load-more footer are looked up by hand here; the other views are
	 * injected through ViewInject.
	 */
	private void findByViewId() {
		mmt_error_retrybtn = (Button)this.findViewById(R.id.mmt_error_retrybtn);
		mmt_error_retrybtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetParams();
				setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, lv);
				loadData();
			}
		});
		footerView = getLayoutInflater().inflate(R.layout.load_more, null,false);
		iv_progress = (ProgressBar)footerView.findViewById(R.id.iv_progress);
		tv_more=(TextView) footerView.findViewById(R.id.tv_more);
		lv.setonRefreshListener(this.refreshListener);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 2：正在刷新
				if (lv.state == 2)
				{
                    return ;
				} 
				// Keeps the refresh view's first-visible index current on every scroll unless it
				// is refreshing.
				lv.firstItemIndex = firstVisibleItem;
				
				if(!NetworkUtil.isNetworkAvailable(ProductTradeRecordActivity.this))
				{
					return;
				}			
				// Example: first visible 5 and 10 visible gives 15; with 15 items in total, the
				// last row is on screen.
				int lastItemId = firstVisibleItem + visibleItemCount;
				if (lastItemId == totalItemCount)
				{ 
					// A new page is requested only when no fetch is pending and pages remain.
					// Example: curPage 2 and pageCount 3 requests page 3.
					if(!loadingMore && curPage<pageCount){
						scrollLoad = true;								
						loadingMore = true;															
						addMore();
						onPreView(iv_progress,tv_more);
						loadData();						
					}
				}
			}
		});
	}
	
	private void loadData() {
		if(!scrollLoad){
			setLoadLoadingView(mmt_data_loading, lv);
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// After resetParams, curPage is 0, so this asks for page 1.
					productTradeRecordSC=dataReq.getProductTradeRecord(productId, curPage+1);
					// The merge runs on the UI thread because tradeRecords is the list the adapter
					// shows.
					onUiThread(new Runnable() {
						@Override
						public void run() {
							if(productTradeRecordSC!=null && productTradeRecordSC.Data.TradeRecordsPageData.DataList!=null && 
									productTradeRecordSC.Data.TradeRecordsPageData.DataList.size()>0)
							{
								curPage++;
								recordCount=productTradeRecordSC.Data.TradeRecordsPageData.DataCount;
								// The page size is whatever Utils.getPageCount applies to the
								// total record count.
								pageCount=Utils.getPageCount(recordCount);// 计算总的页数
								// On a pull-down refresh or a retry, resetParams has already set curPage
								// to 0. The list is cleared here so page 1 replaces the old rows instead
								// of being added after them.
								if(curPage == 1)
								{
									tradeRecords.clear();
								}
								tradeRecords.addAll(productTradeRecordSC.Data.TradeRecordsPageData.DataList);
							}
						}
					});
					// This message is posted even when the page came back empty; the handler then
					// decides by the response's ErrorCode.
					onNext(MUICode.FLAG_UI_SUC_HASDATA);
				} catch (Exception e) {
					onError();
					e.printStackTrace();
					return;
				}
				
				finally
				{
					// This runs after both the success path and the catch block's return. An empty
					// list posts code 2, which the handler shows as no data.
					if(tradeRecords!=null && tradeRecords.size()==0)
					{
						onNext(2);
					}
				}
				
			}
		}).start();	
	}
	
	/**
	 * Example: curPage 3 and pageCount 3 sets loadingMore, so scrolling stops fetching. With no
	 * data, curPage and pageCount are both 0, which also sets it.
	 */
	private void resetLoadMorePara()
	{
		removeFooterView(lv, footerView);
		lv.onRefreshComplete();
		if(curPage<pageCount && tradeRecords!=null && tradeRecords.size()>0)		
		{
			loadingMore = false;		
		}
		else if(curPage==pageCount)
		{
			loadingMore = true;
		}
	}
	
	private void loadOrderListAdapter()
	{
		// The adapter is built once over the tradeRecords list itself, so later merges only need a
		// notify.
		if (adapter == null) 
		{
			adapter = new ProductTradeRecordAdapter(this,tradeRecords);
			lv.setAdapter(adapter);
		}
		else
		{
			adapter.notifyDataSetChanged();
		}
		
		lv.onRefreshComplete();
	}
	
	private void addMore() {
		// The footer and its progress view are shown only when the network is available.
		if(NetworkUtil.isNetworkAvailable(this))
		{
			addMore(lv,footerView);		
			onView(iv_progress,tv_more);
		}
	}
	
	/**
	 * 重置参数
	 */
	private void resetParams()
	{		
		// tradeRecords is left as it is here, so the old rows stay visible until page 1 arrives.
		loadingMore = false;
		curPage = 0;
		recordCount = 0;
		pageCount = 0;
	}
	
	private PullDownRefreshView.OnRefreshListener refreshListener = new PullDownRefreshView.OnRefreshListener() {	
		@Override
		public void onRefresh() {
			// Reacts only in state 2, the same refreshing state the scroll listener checks.
			if (lv.state == 2) {
				resetParams();
				scrollLoad=true;
				loadData();
			}
		}
	};
	
	@Override
	protected void handleOtherMessage(Message msg) {
		switch(msg.what)
		{
		// Code 2 is posted from loadData's finally block when no rows are held.
		case 2:
			setLoadResultNoData(mmt_data_loading, lv);
			no_tradeRecord.setVisibility(View.VISIBLE);
			resetLoadMorePara();
			break;
			
		// Code 4 shows the network-error view.
		case 4:
			no_tradeRecord.setVisibility(View.GONE);
			setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			resetLoadMorePara();
			break;
			
		case MUICode.FLAG_UI_SUC_HASDATA:
			no_tradeRecord.setVisibility(View.GONE);
			setLoadResultView(mmt_data_loading,lv);
			// The response's ErrorCode is compared with the same constant that serves as the
			// success message code.
			if(productTradeRecordSC!=null && productTradeRecordSC.ErrorCode==MUICode.FLAG_UI_SUC_HASDATA)
			{			
				loadOrderListAdapter();
			}
			else if(productTradeRecordSC!=null && productTradeRecordSC.ErrorCode==MUICode.DATA_SERVER_ERROR)
			{
				setLoadErrorView(mmt_data_loading, mmt_data_server_error, lv);
			}
			else if(productTradeRecordSC!=null && productTradeRecordSC.ErrorCode==MUICode.DATA_NO_LOGIN)
			{
				ToastUtil.showToast(this, productTradeRecordSC.ErrorMessage);
				redirectUserState();
			}
			else if(productTradeRecordSC!=null)
			{
				ToastUtil.showToast(this, productTradeRecordSC.ErrorMessage);
			}
			else if(detectionUserState())
			{
				ToastUtil.showToast(this, R.string.request_error);
			}
			resetLoadMorePara();
			break;
		}
	}

	/**
	 * Bound as the list's item-click handler through ViewInject; it is empty, so tapping a row
	 * does nothing.
	 */
	public void detailItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}
	
	@Override
	protected void onDestroy() {
		// Drops the response, the adapter and the list before the base class cleans up.
		productTradeRecordSC=null;
		adapter = null;
		if(tradeRecords!=null && tradeRecords.size()>0)
		{
			tradeRecords.clear();
			tradeRecords=null;
		}
		else
		{
			tradeRecords = null;
		}
		
		recycleGC();
		super.onDestroy();
	}
}
