/*
 * Lets the user pick a province, then a town, then a region from a locally stored area table, and
 * returns the chosen PCAID with the joined name to the caller. An empty table is filled by
 * downloading the full area list while the loading view shows. A filled table is either reloaded
 * or listed directly, depending on Utils.currentThanShareDate and the time saved in InitData.
 * Downloads run on a worker thread guarded by the running flag, store the list through operater
 * and post FLAG_UI_SUC_HASDATA, and handleOtherMessage then switches views and fills the list.
 */
package com.ralvavo.mmt.personal;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.AreaAdapter;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.pojo.Area;
import com.ralvavo.mmt.pojo.AreaPCA;
import com.ralvavo.mmt.pojo.InitData;

import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

public class AddressPCAActivity extends BaseActivity implements InitMethod {
	/** 获取地址 */
	private static final int OBTAIN_ADDRESS = 3;

	/** 省市区集锦 */
	private AreaPCA areapca;

	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;

	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;

	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;

	@ViewInject(id = R.id.bounce_scroll_view)
	private ScrollView bounce_scroll_view;

	@ViewInject(id = R.id.mmt_error_retrybtn, click = "onClick")
	private Button mmt_error_retrybtn;

	@ViewInject(id = R.id.tv_province, visibility = View.GONE)
	private TextView tv_province;

	@ViewInject(id = R.id.tv_town, visibility = View.GONE)
	private TextView tv_town;

	@ViewInject(id = R.id.lv_address, itemClick = "selectRegionIemClick")
	private ListView lv_address;

	@ViewInject(id = R.id.title_tv, textId = R.string.address)
	private TextView title_tv;

	/** 地址编号 */
	private int addressId;

	private List<Area> areas;

	private List<Area> towns;

	private List<Area> regions;

	private AreaAdapter adapter;

	/**
	 * Set before a download thread starts and cleared in its finally block, so calling loadAreaPCA
	 * while a download runs does nothing.
	 */
	private boolean running = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_pca_activity);
		// Defaults to 0 when the intent has no "addressID" extra.
		addressId = getIntent().getIntExtra("addressID", 0);
		// With zero stored areas there is nothing to list, so the first download runs with the
		// loading view shown.
		if(operater.findAllAreaPCA() == 0){
			init();
		}else{
		InitData initData = StoreViewDatas.getInitData(this);
		try {
			// In the reload branch the stored areas are deleted first, and the saved time is
			// refreshed right after the thread starts, without the loading view. Any exception in
			// this block is only printed, and nothing is listed.
			if (Utils.currentThanShareDate(initData.time)) {
				operater.delAllAreaPCA();// 删除省市区
				loadAreaPCA();
				initData.time = Utils.getCurrentTime().toString();
				StoreViewDatas.saveInitData(this, initData);
			} else {// 未过期，不需重新去加载中国的省市区
				loadAdapter();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}

	@Override
	public void init() {
		/** 设置加载页面 */
		setLoadLoadingView(mmt_data_loading, bounce_scroll_view);
		initAreaPCA();
	}

	/**
	 * 初始化区域
	 */
	private void initAreaPCA() {
		InitData initData = StoreViewDatas.getInitData(this);
		// The current time is saved before the download starts, whatever the download's outcome.
		initData.time = Utils.getCurrentTime().toString();
		StoreViewDatas.saveInitData(this, initData);
		loadAreaPCA();
	}

	/** 加载中国的省市区 */
	private void loadAreaPCA() {
		if (running)
			return;
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					areapca = dataReq.getAreaPCA(0,
							0);
					// Only a non-empty list is saved. Otherwise the reply's error message is shown
					// if there is a reply, and onNext runs in both cases so handleOtherMessage
					// picks the view.
					if (areapca != null && areapca.Data != null
							&& areapca.Data.AreaLst.size() > 0) {
						operater.saveAreaPCA(areapca.Data.AreaLst);
					} else {
						if (areapca != null) {
							ToastUtil.showToast(AddressPCAActivity.this, areapca.ErrorMessage);
						}
					}
					onNext();
				} catch (Exception e) {
					e.printStackTrace();
					onError();
				} finally {
					running = false;
				}
			}
		}).start();
	}

	/**
	 * 加载适配器
	 */
	private void loadAdapter() {
		// Starts the list at the province level. The adapter shows this same areas list object,
		// which selectRegionIemClick later refills in place.
		areas = operater.findProvince();
		if (areas != null) {
			adapter = new AreaAdapter(this, areas);
			lv_address.setAdapter(adapter);
		}
	}

	/**
	 * 重试视图
	 * */
	private void setRetryView() {
		setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error,
				bounce_scroll_view);
	}

	/** 页面组件单击事件 */
	public void onClick(View v) {
		switch (v.getId()) {
		// Retry switches to the retry view and repeats the whole initial load, including saving a
		// fresh time.
		case R.id.mmt_error_retrybtn:
			setRetryView();
			initAreaPCA();
			break;
		}
	}

	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case 4:
			/** 请求用户超时 */
			setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:
			// A null reply gets the same error view as a timeout.
			if (areapca == null) {// 无响应
				setLoadNetErrorView(mmt_data_error, mmt_data_loading);
				break;
			}
			setLoadResultView(mmt_data_loading, bounce_scroll_view);
			// With an error code the result view still shows, but the list is not loaded.
			if (areapca.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA) {
				loadAdapter();
			} else {
				ToastUtil.showToast(this, areapca.ErrorMessage);
			}
			break;
		}
	}

	public void selectRegionIemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		lv_address.setVisibility(View.VISIBLE);
		Area entity = (Area) arg0.getItemAtPosition(arg2);
		if (entity != null) {
			// A hidden tv_province means this tap picks a province, and a hidden tv_town means it
			// picks a town. With both shown, the tap picks a region.
			if (tv_province.getVisibility() == View.GONE) {
				tv_province.setText("" + entity.PCAName);
				tv_province.setVisibility(View.VISIBLE);
				// 根据省查询市
				towns = operater.findTowns(entity.PCAID);
				// A null town list leaves the screen as it is, with the province header already
				// showing.
				if (towns != null) {
					if (towns.size() > 0) {
						// Clearing and refilling areas changes the adapter's own list, so
						// notifyDataSetChanged shows the towns without a new adapter.
						areas.clear();
						areas.addAll(towns);
						adapter.notifyDataSetChanged();
					} else {//未选中区
						// A province with no towns is returned alone, with the province id as
						// pcaid and its name as address.
						Bundle pBundle = new Bundle();
						pBundle.putInt("pcaid", entity.PCAID);
						pBundle.putString("address", "" + entity.PCAName);
						setResultToActivity(OBTAIN_ADDRESS, pBundle);
					}
				}
			} else if (tv_town.getVisibility() == View.GONE) {
				tv_town.setText("" + entity.PCAName);
				tv_town.setVisibility(View.VISIBLE);
				// 根据市查询区
				regions = operater.findRegions(entity.PCAID);
				if (regions != null) {
					if (regions.size() > 0) {
						areas.clear();
						areas.addAll(regions);
						adapter.notifyDataSetChanged();
					} else {//未选中区
						Bundle pBundle = new Bundle();
						pBundle.putInt("pcaid", entity.PCAID);
						// Names are joined with no separator, so province "A" and town "B" give
						// "AB", and pcaid is the town's id.
						pBundle.putString("address", tv_province.getText()
								.toString()
								+ tv_town.getText().toString());
						setResultToActivity(OBTAIN_ADDRESS, pBundle);
					}
				}
			} else {//选中了区
				Bundle pBundle = new Bundle();
				pBundle.putInt("pcaid", entity.PCAID);
				// The province, town and region names are joined directly, so "A", "B" and "C"
				// give "ABC", and pcaid is the region's id.
				pBundle.putString("address",
						tv_province.getText().toString()
								+ tv_town.getText().toString()
								+ entity.PCAName);
				setResultToActivity(OBTAIN_ADDRESS, pBundle);
			}
		}
		// Posted so the scroll to the top runs on the UI thread after this handler returns.
		bounce_scroll_view.post(new Runnable() {
			@Override
			public void run() {
				bounce_scroll_view.fullScroll(ScrollView.FOCUS_UP);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Clearing areas also empties the list the adapter held, and all references are dropped
		// before recycleGC and super.onDestroy.
		if (areas != null && areas.size() > 0) {
			areas.clear();
			areas = null;
		} else {
			areas = null;
		}
		if (towns != null && towns.size() > 0) {
			towns.clear();
			towns = null;
		} else {
			towns = null;
		}
		if (regions != null && regions.size() > 0) {
			regions.clear();
			regions = null;
		} else {
			regions = null;
		}
		adapter = null;
		areapca = null;
		recycleGC();
		super.onDestroy();
	}
}
