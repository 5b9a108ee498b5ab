/*
 * Shows the child categories of one category, chosen by the id and name passed in the launching
 * intent, as a paged list that grows when the user scrolls to the bottom. The category table is
 * cached in local storage: it is fetched over the network on a background thread when the store is
 * empty or when Utils.currentThanShareDate reports the saved time, and is otherwise read straight
 * from storage. Results come back through onNext as messages to handleOtherMessage. That handler
 * either reads the first page from storage or binds the page to the adapter and updates the footer
 * and paging state.
 */
package com.ralvavo.mmt.search;

import android.os.Bundle;
import android.os.Message;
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
import com.ralvavo.mmt.adapter.CategoryBreedAdapter;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.view.PullDownRefreshView;
import com.ralvavo.mmt.pojo.InitData;
import com.ralvavo.mmt.pojo.MCodexsInfo;
import com.ralvavo.mmt.pojo.MCodexsResultSC;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

public class CategoryBreedActivity extends BaseActivity implements InitMethod{
	
	@ViewInject(id = R.id.title_tv)
	private TextView title_tv;
	
	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;
	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;
	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;
	@ViewInject(id = R.id.mmt_error_retrybtn)
	private Button mmt_error_retrybtn;
	
	@ViewInject(id = R.id.search_noresult)
	private LinearLayout category_noresult;
	/**
	 * 查询列表
	 */
	@ViewInject(id = R.id.lv_categorybreed_list)
	private PullDownRefreshView lv_categorybreed_list;
	private CategoryBreedAdapter categoryAdapter;
	private MCodexsResultSC mCodexsInfo;
	
	/**
	 * Holds every page loaded so far; the adapter is built on this same list, so appending to it
	 * and calling notifyDataSetChanged is enough to show new rows.
	 */
	private List<MCodexsInfo> mcodexbaseLst = new ArrayList<MCodexsInfo>();
	/**
	 * Count of pages already bound to the adapter; the next page requested from storage is
	 * curPageIndex + 1, so storage pages are numbered from 1.
	 */
	private int curPageIndex = 0;
	private int pageSize = 10;// 定义显示 条数
	private int pageCount = 0;
	
	private View footerView;
	private ProgressBar iv_progress;
	private TextView tv_more;
	
	private int mbID=0;//选择的类目id
	/**
	 * While true, onScroll will not start another page load; it is set before each load and
	 * cleared by loadCategoryAdapter only when more pages remain.
	 */
	boolean loadingMore = true;
	private boolean scrollLoad = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categroybreed_activity);
		
		init();
	}
	/* (non-Javadoc)
	 * @see com.ralvavo.mmt.InitMethod#init()
	 */
	@Override
	public void init() {
		// The load-more footer is inflated once and reused: loadCategoryAdapter removes it and
		// adds it again after each page.
		footerView = getLayoutInflater().inflate(R.layout.load_more, null, false);
        iv_progress = (ProgressBar) footerView.findViewById(R.id.iv_progress);
        tv_more = (TextView) footerView.findViewById(R.id.tv_more);
        tv_more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	getChilldCategory();
            }
        });
        lv_categorybreed_list.setOnScrollListener(categoryOnScrollListener);
        lv_categorybreed_list.setOnItemClickListener(childClickListener);
        mmt_error_retrybtn.setOnClickListener(new RetryLoadDataClick());
		
		hasSearchData();
	}
	/**
	 * 描述:初始化加载子类目数据
	 */
	private void initLoadChild(){
		
		 try {
			 // An empty store forces a network fetch; the current time is saved as the new
			 // reference time before fetching.
			 if (operater.findAllMCodexBasesCount() == 0) {
				 InitData initData = StoreViewDatas.getInitData(this);
				 initData.time = Utils.getCurrentTime().toString();
				//保存系统初始化信息
				StoreViewDatas.saveInitData(this,initData);
				loadChildCategorys();
			 }else{
				 InitData initData = StoreViewDatas.getInitData(this);
				 // When the saved time check passes, the cached categories are deleted and fetched
				 // again, and the reference time is renewed.
				 if (Utils.currentThanShareDate(initData.time)) {
					 operater.deleteCategoryData();
					 loadChildCategorys();
					 initData.time = Utils.getCurrentTime().toString();
					//保存系统初始化信息
					StoreViewDatas.saveInitData(this,initData);
				 }else {
					 // Otherwise the cache is used and the first page is read directly.
					 getChilldCategory();
				}
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 描述:加载子类目
	 */
	private void loadChildCategorys(){
		setLoadLoadingView(mmt_data_loading, lv_categorybreed_list);
		InitData initData = StoreViewDatas.getInitData(this);
		initData.time = Utils.getCurrentTime().toString();
		//保存系统初始化信息
		StoreViewDatas.saveInitData(this,initData);
		 new Thread(new Runnable() {			
				@Override
				public void run() {		
					try {
						//获取系统类目编码
						mCodexsInfo = dataReq.getMCodexsInfo();		
						if (mCodexsInfo != null && mCodexsInfo.Data.MCodexBaseResult.DataList.size() > 0) {
							operater.saveCategory(mCodexsInfo.Data.MCodexBaseResult.DataList);
							// The extra argument 1 tells handleOtherMessage to read the first page
							// from storage instead of binding the list directly.
							onNext(MUICode.FLAG_UI_SUC_HASDATA,1);
						}else {
							onNext(2);
						}
					} catch (Exception e) {
						e.printStackTrace();
						onError();
					}
				}
			}).start();				
	}
	/**
	 * 描述:查询跳转数据
	 */
	private void hasSearchData() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			String mbName = bundle.getString("mbName");
			mbID = bundle.getInt("mbID");
			title_tv.setText(mbName);
			
			//加载数据
			initLoadChild();
		}
	}
	/**
	 * 描述:查询子类目
	 */
	private void getChilldCategory(){
		if (!scrollLoad) {				
			setLoadLoadingView(mmt_data_loading, lv_categorybreed_list);
		}
		loadingMore = true;
		// Example: with curPageIndex 0 and pageSize 10, this reads page 1 of the children of mbID.
		List<MCodexsInfo> mcodexLst = operater.LoadMCodexPage(mbID, pageSize, curPageIndex + 1);
		if (mcodexLst != null && mcodexLst.size() > 0) {
			// When the list view's state is 2, earlier rows are dropped so the new page replaces
			// them instead of being appended.
			if (lv_categorybreed_list.state == 2){
				mcodexbaseLst.clear();
			}
			mcodexbaseLst.addAll(mcodexLst);
			pageCount = operater.getMCodexPageCount(mbID, pageSize);
			onNext(MUICode.FLAG_UI_SUC_HASDATA);
		} else if (mcodexbaseLst.size() == 0) {
			//显示数据加载错误
			onNext(2);
		}
	}
	/**
	 * 描述:网络数据显示列表页面
	 */
	private void loadCategoryAdapter(){
		// The page count is raised before the footer and loadingMore checks. Example with
		// pageCount 3: the first bind gives 1, the footer is re-added and loadingMore becomes
		// false. The third bind gives 3, the footer is removed and loadingMore stays true, which
		// stops scroll loading.
		curPageIndex++;
		if (curPageIndex < pageCount && mcodexbaseLst != null && mcodexbaseLst.size() > 0) {
			removeFooterView(lv_categorybreed_list, footerView);
			addMore();//加载更多
		} else {
			if (curPageIndex >= pageCount) {
				// 移除加载更多view
				removeFooterView(lv_categorybreed_list, footerView);
			}
		}			
		// The adapter is created on the first bind only; later pages only notify it.
		if (categoryAdapter == null) {
			categoryAdapter = new CategoryBreedAdapter(this, mcodexbaseLst);
			lv_categorybreed_list.setAdapter(categoryAdapter);
		} else {
			categoryAdapter.notifyDataSetChanged();
		}
		if (curPageIndex == pageCount) {
			loadingMore = true;
		} else {
			loadingMore = false;
		}
	}
	/**
	 * 描述:添加更多
	 */
	private void addMore(){
		addMore(lv_categorybreed_list, footerView);
		onView(iv_progress, tv_more);	
	}
	private AbsListView.OnScrollListener categoryOnScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			// No paging happens while the list view's state is 2.
			if (lv_categorybreed_list.state == 2) {
				return;
			}
			try {
				lv_categorybreed_list.firstItemIndex = firstVisibleItem;
				// The sum equals totalItemCount exactly when the last item, footer included, is on
				// screen.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// 判断是否到了最大行数并且最大行数大于itemcount以及不能点击加载更多事件
				if (lastInScreen == totalItemCount && !loadingMore && totalItemCount > 0) {
					// A further page is requested only while fewer than pageCount pages have been
					// bound.
					if (curPageIndex < pageCount) {					
						scrollLoad = true;
						loadingMore = true;	
						onPreView(iv_progress, tv_more);
						getChilldCategory();
					}
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case 2://没有查询到
			setLoadNetErrorView(category_noresult, mmt_data_loading);
			break;
		case 4://数据加载错误
			setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			break;
		// A message with obj "1" comes from a finished network fetch and only triggers the storage
		// read. A message without obj comes from getChilldCategory and shows the list and binds
		// the page.
		case MUICode.FLAG_UI_SUC_HASDATA://数据加载成功
			//显示数据
			if (msg.obj != null) {
				//加载视图
				int vlaue = Integer.parseInt(msg.obj.toString());
				if (vlaue == 1) {
					getChilldCategory();
					break;
				}
			}
			//显示视图
			setLoadResultView(mmt_data_loading,lv_categorybreed_list);
			//加载数据
			loadCategoryAdapter();
			break;
		}
		
	}
	public AdapterView.OnItemClickListener childClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item is taken from the adapter by position, so rows are looked up in the
			// adapter's own data.
			MCodexsInfo categoryItem  = (MCodexsInfo) parent.getAdapter().getItem(position);
			if (categoryItem != null) {
				Bundle pBundle = new Bundle();
				// The category's MName becomes the search key for a product search.
				pBundle.putString("searchKey", categoryItem.MName);
				pBundle.putString("searchType", EnumInterface.SearchType.SEARCH_PRODUCT.toString());
				openActivity(SearchMainActivity.class, pBundle);	
			}
		}
	};
	/**
	 * 描述:错误重试按钮
	 *
	 */
	private final class RetryLoadDataClick implements android.view.View.OnClickListener{
		@Override
		public void onClick(View v) {				
				switch (v.getId()) {
				case R.id.mmt_error_retrybtn:
					// After resetting the views, the same cache-or-network decision as the first
					// load runs again.
					setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, lv_categorybreed_list);
					initLoadChild();
					break;
				}
		}	
	}
	/* (non-Javadoc)
	 * @see com.ralvavo.mmt.BaseActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		//清空操作
		categoryAdapter = null;
		// The list and adapter references are released here, so no later page loads are expected
		// after destruction.
		mcodexbaseLst = null;
		mCodexsInfo = null;
		super.onDestroy();
	}
}
