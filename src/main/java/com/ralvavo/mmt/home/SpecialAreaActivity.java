/*
 * Shows the products of one advertised special area, fetched on a background thread from the URL
 * in the "advertise" intent extra. init reads the extra, sets the title and calls showShopPros.
 * The worker stores the reply in specialProductSC and specialProducts, then calls onNext, or
 * onError on any exception. handleOtherMessage then swaps the loading view for the list, the
 * empty-state text or a toast. Pull-down refresh and the retry button both re-enter showShopPros,
 * and a product tap opens its detail page by SKU id.
 */
package com.ralvavo.mmt.home;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.InitMethod;
import com.ralvavo.mmt.R;
import com.ralvavo.mmt.adapter.SpecialAreaAdapter;
import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.common.app.ToastUtil;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.view.PullDownRefreshView;
import com.ralvavo.mmt.pojo.Advertise;
import com.ralvavo.mmt.pojo.SpecialProduct;
import com.ralvavo.mmt.pojo.SpecialProductSC;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.utils.Utils;

public class SpecialAreaActivity extends BaseActivity implements InitMethod{
	@ViewInject(id = R.id.title_tv)
	private TextView title_tv;
	@ViewInject(id = R.id.no_special_area, visibility = View.GONE)
	private TextView no_special_area;
	@ViewInject(id = R.id.lv_special_list, visibility = View.GONE, itemClick = "productItemClick")
	private PullDownRefreshView lv;
	@ViewInject(id = R.id.mmt_data_loading)
	private RelativeLayout mmt_data_loading;
	@ViewInject(id = R.id.mmt_data_error)
	private RelativeLayout mmt_data_error;

	@ViewInject(id = R.id.mmt_data_server_error)
	private RelativeLayout mmt_data_server_error;
	@ViewInject(id = R.id.mmt_error_retrybtn, click = "onClick")
	private Button mmt_error_retrybtn;
	
	private List<SpecialProduct> specialProducts;
	private SpecialAreaAdapter adapter;
	private SpecialProductSC specialProductSC;
	private Advertise advertise;

	/**
	 * Set on the UI thread before the worker starts and cleared in its finally block, so a refresh
	 * or retry during a request does nothing.
	 */
	private boolean running = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special_area_list);
		findByViewId();
		init();
	}
	

	private void findByViewId(){
		lv.setonRefreshListener(refreshListener);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			// The first visible row is recorded for the pull list only while it is not refreshing,
			// so a scroll during a refresh keeps the value from before it.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// state 2: the list is refreshing
				if(lv.state != 2){
					lv.firstItemIndex = firstVisibleItem;
				}
			}
		});
	}
	
	@Override
	public void init() {
		// Without the extra the method returns early, leaving the layout's default views and
		// specialProducts null.
		if(getIntent() == null || null == getIntent().getSerializableExtra("advertise")) return;
		advertise = (Advertise) getIntent().getSerializableExtra("advertise");
		title_tv.setText(Utils.isCheck(advertise.AdvertiseTitle) ? advertise.AdvertiseTitle:getString(R.string.no_title));
		specialProducts = new ArrayList<SpecialProduct>();
		// The URL decides here: a blank one shows a toast and closes the activity instead of
		// loading.
		if(null != advertise && Utils.isCheck(advertise.AdvertiseUrl)){
			setLoadLoadingView(mmt_data_loading, lv);
			showShopPros();
		}else{
			ToastUtil.showToast(this, "无项目类型," + getString(R.string.please_contact_config));
			finish();
		}
	}
	
	private void showShopPros(){
		no_special_area.setVisibility(View.GONE);
		if(!running){
			running = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						specialProductSC = dataReq.getSpecialProducts(advertise.AdvertiseUrl);
						// If the reply or its Data is null, specialProducts keeps its previous
						// list (the empty one from init on first load), and onNext still runs.
						if(specialProductSC != null && specialProductSC.Data != null){
							specialProducts = specialProductSC.Data.SpecialProduct;
						}
						onNext();
					} catch (Exception e) {
						onError();
						e.printStackTrace();
					}finally{
						// Cleared after success or failure, so a later refresh or retry can start
						// a new request.
						running = false;
					}
				}
			}).start();
		}
	}

	private void loadAdapter(){
		// Each reply brings a new list, so the adapter is made for it (a refresh shows the new rows).
		adapter = new SpecialAreaAdapter(this, specialProducts);
		lv.setAdapter(adapter);
		// The pull header is reset on the first load too.
		lv.onRefreshComplete();
	}
	
	@Override
	protected void handleOtherMessage(Message msg) {
		switch (msg.what) {
		case 4:
			setLoadNetErrorView(mmt_data_error, mmt_data_loading);
			break;
		case MUICode.FLAG_UI_SUC_HASDATA:
			setLoadResultView(mmt_data_loading, lv);
			// The reply's own ErrorCode must equal the same success constant; any other code falls
			// to the else branch.
			if(null != specialProductSC && specialProductSC.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA){
				// Only an empty list shows the empty-state text; a refresh that empties the area
				// still ends the pull and drops the old rows.
				if(null != specialProducts && specialProducts.size() == 0){
					no_special_area.setVisibility(View.VISIBLE);
				}
				loadAdapter();
			}else{
				// A null reply shows no toast but still resets the pull header and leaves the old
				// rows in place.
				if(null != specialProductSC){
					ToastUtil.showToast(this, specialProductSC.ErrorMessage);
				}
				lv.onRefreshComplete();
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * The empty-state text is hidden first, so it is not left showing beside the retry layout.
	 */
	private void setRetryView() {
		no_special_area.setVisibility(View.GONE);
		setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, lv);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mmt_error_retrybtn:
			setRetryView();
			showShopPros();
			break;
		default:
			break;
		}
	}
	
	public void productItemClick(AdapterView<?> arg0, View arg1, int position, long arg3){
		// The row is read through the AdapterView's own adapter, which loadAdapter rebuilds on
		// each successful reply.
		SpecialProduct entity = (SpecialProduct)arg0.getAdapter().getItem(position);
		if(null != entity){
			Bundle bundle = new Bundle();
			bundle.putString("productGUID", entity.SkuID_g);
			openActivity(ProductDisplayActivity.class, bundle);			
		}
	}
	
	private final class RetryLoadDataClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mmt_error_retrybtn:
				setRetryView(mmt_data_loading, mmt_data_server_error, mmt_data_error, lv);
				showShopPros();
				break;
			default:
				break;
			}
		}
	};
	
	
	private PullDownRefreshView.OnRefreshListener refreshListener = new PullDownRefreshView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Only state 2, which the scroll listener treats as refreshing, starts a reload.
			if(lv.state == 2){
				showShopPros();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Both branches drop the reference; a non-empty list is also cleared first.
		if(null != specialProducts && specialProducts.size() > 0){
			specialProducts.clear();
			specialProducts = null;
		}else{
			specialProducts = null;
		}
		specialProductSC = null;
		adapter = null;
		advertise = null;
		recycleGC();
		super.onDestroy();
	}
}
