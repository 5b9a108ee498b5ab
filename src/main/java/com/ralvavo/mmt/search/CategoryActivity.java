/*
 * Shows a two-level category list and opens a product search when a child row is tapped. Loading
 * runs in two stages. First a background thread fetches the main categories. The message handler
 * then decides whether child categories come from the network, where they are saved into the
 * database, or straight from the database. After that, categoryMap is filled and the adapter is
 * built. Worker threads assign the response fields and post a result code, and the view changes
 * happen in handleOtherMessage.
 */
package com.ralvavo.mmt.search;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.CategoryAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.view.QExListView;
import com.ralvavo.mmt.db.DBOperate;
import com.ralvavo.mmt.pojo.InitData;
import com.ralvavo.mmt.pojo.MCodexsInfo;
import com.ralvavo.mmt.pojo.MCodexsResultSC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

public class CategoryActivity extends BaseActivity implements InitMethod {

	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;
	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;
	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;
	@ViewInject(id = R.id.lv_category_list)
	private QExListView lv_category_list;
	@ViewInject(id = R.id.mmt_error_retrybtn)
	private Button mmt_error_retrybtn;
	@ViewInject(id = R.id.title_tv)
	private TextView title_tv;
	@ViewInject(id = R.id.imgLine)
	private ImageView imgLine;
	private CategoryAdapter categoryAdapter;
	private MCodexsResultSC mCodexsInfo;
	private MCodexsResultSC categroyBaseInfo;
	private List<MCodexsInfo> mcodexbaseLst = new ArrayList<MCodexsInfo>();
	/**
	 * Tags sent with each result so handleOtherMessage can tell the main load (0) from the child
	 * load (1).
	 */
	private int CATEGROYBASE_LOAD = 0;
	private int CATEGROYCHILD_LOAD = 1;
	// 主分类字典，key=MbID Value=List<MCodexsInfo>
	private Map<Integer, List<MCodexsInfo>> categoryMap = new HashMap<Integer, List<MCodexsInfo>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_index_activity);
		init();
	}

	/**
	 * Picks the child-category source. An empty category table means the children are fetched from
	 * the network. When Utils.currentThanShareDate reports true for the saved time, the table is
	 * cleared and fetched again. Otherwise the map and adapter are built straight from the
	 * database.
	 */
	private void initLoadChild() {
		try {
			if (operater.findAllMCodexBasesCount() == 0) {
				InitData initData = StoreViewDatas.getInitData(this);
				initData.time = Utils.getCurrentTime().toString();
				StoreViewDatas.saveInitData(this, initData);
				loadChildCategorys();
			} else {
				InitData initData = StoreViewDatas.getInitData(this);
				boolean compareFlag = Utils.currentThanShareDate(initData.time);
				if (compareFlag) {
					operater.deleteCategoryData();
					loadChildCategorys();
					initData.time = Utils.getCurrentTime().toString();
					StoreViewDatas.saveInitData(this, initData);
				} else {
					setLoadResultView(mmt_data_loading, lv_category_list);
					initChildMCodex();
					loadCategoryAdapter();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void back(View v){
		setResultToActivity(SearchActivity.SEARCH_INDEX);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of Back acts, and returning true consumes every key, including
		// repeats and other keys.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back(null);
		}
		return true;
	}

	private void initChildMCodex() {
		// Stores each main category's children, read from the database, under its MbID. For
		// example, MbIDs 3 and 7 give {3: children of 3, 7: children of 7}. A repeated MbID
		// overwrites the earlier entry.
		if (mcodexbaseLst != null) {
			for (MCodexsInfo mCodexbase : mcodexbaseLst) {
				categoryMap.put(mCodexbase.MbID, getChilldCategory(mCodexbase.MbID));
			}
		}
	}
	
	/** 加载子分类 */
	private void loadChildCategorys() {
		InitData initData = StoreViewDatas.getInitData(this);
		initData.time = Utils.getCurrentTime().toString();
		StoreViewDatas.saveInitData(this, initData);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 获取子分类数据
					mCodexsInfo = dataReq.getMCodexsInfo();
					// Rows are saved before the result is posted, and initChildMCodex later reads
					// them back. A null Data or result throws and goes to onError, while an empty
					// list posts code 2.
					if (mCodexsInfo != null && mCodexsInfo.Data.MCodexBaseResult.DataList.size() > 0) {
						operater.saveCategory(mCodexsInfo.Data.MCodexBaseResult.DataList);
						onNext(MUICode.FLAG_UI_SUC_HASDATA, CATEGROYCHILD_LOAD);
					} else {
						onNext(2, CATEGROYCHILD_LOAD);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onError();
				}
			}
		}).start();
	}

	/** 加载主分类 */
	private void loadCategorys() {

		setLoadLoadingView(mmt_data_loading, lv_category_list);
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// 主分类数据
					categroyBaseInfo = dataReq.getMCodexsBase();
					if (categroyBaseInfo != null&& categroyBaseInfo.Data.MCodexBaseResult.DataList.size() > 0) {
						// The field is assigned before posting so the handler sees it; from here
						// on it refers to the response's own list.
						mcodexbaseLst = categroyBaseInfo.Data.MCodexBaseResult.DataList;
						onNext(MUICode.FLAG_UI_SUC_HASDATA, CATEGROYBASE_LOAD);
					} else {
						onNext(2, CATEGROYBASE_LOAD);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onError();
				}
			}
		}).start();
	}

	@Override
	public void init() {
		// 加载主分类
		loadCategorys();
		// Retry restarts only the main load; the child stage then follows from its result as
		// usual.
		mmt_error_retrybtn.setOnClickListener(new RetryLoadDataClick());
	}

	private void loadCategoryAdapter() {
		// The adapter is created once and given the same list and map objects, so categoryMap must
		// be filled first. Later calls only reset the title, click listener and header view.
		if (categoryAdapter == null) {
			categoryAdapter = new CategoryAdapter(this, mcodexbaseLst,categoryMap, lv_category_list);
			lv_category_list.setAdapter(categoryAdapter);
		}
		title_tv.setText(getResources().getString(R.string.search_type_index));
		lv_category_list.setOnChildClickListener(childClickListener);
		lv_category_list.setHeaderView(getLayoutInflater().inflate(R.layout.group_header,lv_category_list, false));
	}

	/***
	 * 获取子一级分类
	 */
	private List<MCodexsInfo> getChilldCategory(int mbid) {
		// Queries the children of the given parent MbID through a new DBOperate instance.
		DBOperate dbOperate = new DBOperate(this);
		List<MCodexsInfo> mcodexLst = dbOperate.findMCodexBases(mbid);
		return mcodexLst;
	}

	/***
	 * 分类栏目点击事件 需要获取父分类信息 根据父分类信息获取子分类的信息
	 */
	public ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
			// groupPosition indexes mcodexbaseLst and childPosition indexes that group's child
			// list. For example, group 1 and child 2 search for the MName of the third child of
			// the second main category.
			List<MCodexsInfo> mMCodexsInfos = categoryMap.get(mcodexbaseLst.get(groupPosition).MbID);
			MCodexsInfo categoryItem = mMCodexsInfos.get(childPosition);	
			Bundle pBundle = new Bundle();
			pBundle.putString("searchKey", categoryItem.MName);
			pBundle.putString("searchType", EnumInterface.SearchType.SEARCH_PRODUCT.toString());
			openActivity(SearchMainActivity.class, pBundle);
			return false;
		}
	};

	private final class RetryLoadDataClick implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.mmt_error_retrybtn: // 加载失败，再次加载
				setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error,lv_category_list);
				loadCategorys();
				break;
			}
		}
	}

	@Override
	protected  void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case MUICode.FLAG_UI_SUC_HASDATA:
			// msg.obj is parsed from its text, so it must hold a load tag. The response's
			// ErrorCode must equal FLAG_UI_SUC_HASDATA before the child stage starts.
			if(msg.obj != null&&Integer.valueOf(msg.obj.toString())==CATEGROYBASE_LOAD){
				if (categroyBaseInfo!=null && categroyBaseInfo.ErrorCode==MUICode.FLAG_UI_SUC_HASDATA) {
					initLoadChild();
				}else{
					ToastUtil.showToast(this, categroyBaseInfo.ErrorMessage);
				}
			}else if(msg.obj != null&&Integer.valueOf(msg.obj.toString())==CATEGROYCHILD_LOAD){
				setLoadResultView(mmt_data_loading, lv_category_list);
				if (mCodexsInfo!=null && mCodexsInfo.ErrorCode==MUICode.FLAG_UI_SUC_HASDATA) {
				initChildMCodex();
				loadCategoryAdapter();
				}else{
					ToastUtil.showToast(this, mCodexsInfo.ErrorMessage);
				}
			}
			break;
		// Code 2 is posted by both loaders when a response is null or its list is empty; it and
		// code 4 both show the network error view.
		case 2:
		case 4:
			setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			break;
		}
	}
	@Override
	protected void onDestroy() {
		// Once loaded, mcodexbaseLst is the response's own list, so clearing it here empties that
		// list too.
		if (mcodexbaseLst != null && mcodexbaseLst.size() > 0) {
			mcodexbaseLst.clear();
			mcodexbaseLst = null;
		} else {
			mcodexbaseLst = null;
		}

		if (categoryMap != null && categoryMap.size() > 0) {
			categoryMap.clear();
			categoryMap = null;
		} else {
			categoryMap = null;
		}
		categoryAdapter = null;
		mCodexsInfo = null;
		categroyBaseInfo = null;
		recycleGC();
		super.onDestroy();
	}

}
