package com.ralvavo.mmt;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.umeng.analytics.MobclickAgent;
import com.ralvavo.mmt.commodity.CommodityActivity;
import com.ralvavo.mmt.common.app.ApplicationData;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.constant.EnumInterface;
import com.ralvavo.mmt.common.constant.MUICode;
import com.ralvavo.mmt.common.data.IDataRequest;
import com.ralvavo.mmt.common.data.IDataRequestImp;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.service.ImMessageService;
import com.ralvavo.mmt.common.service.LogUploadService;
import com.ralvavo.mmt.db.DBOperate;
import com.ralvavo.mmt.home.HomeActivity;
import com.ralvavo.mmt.order.OrderActivity;
import com.ralvavo.mmt.personal.MyAccountActivity;
import com.ralvavo.mmt.pojo.AreaPCA;
import com.ralvavo.mmt.pojo.CommonEntity;
import com.ralvavo.mmt.pojo.ImMsgReceiveSC;
import com.ralvavo.mmt.pojo.InitData;
import com.ralvavo.mmt.pojo.MyLocation;
import com.ralvavo.mmt.pojo.UnitBean;
import com.ralvavo.mmt.search.SearchActivity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.utils.CrashHandler;
import net.tsz.afinal.utils.NetworkUtil;
import net.tsz.afinal.utils.Utils;

@SuppressWarnings("deprecation")
public class XMTabActivity extends TabActivity implements InitMethod, TabHost.OnTabChangeListener,ImMessageService.MessageListener{
	
	private static XMTabActivity instance;
	
	/**
	 * Values 0 to 4 are tab positions and tags, in the order initView adds them.
	 */
	public static final int HOME_TAB_INDEX = 0;
	public static final int SEARCH_TAB_INDEX = 1;
	public static final int ORDER_TAB_INDEX = 2;
	public static final int COMMODITY_TAB_INDEX = 3;
	public static final int PERSONAL_TAB_INDEX = 4;
	/**
	 * Not tab positions. Used only as values of common_order_index.
	 */
	public static final int BUYER_TAB_INDEX = 5;//买家
	public static final int SELLER_TAB_INDEX = 6;//卖家
	public static int common_order_index;
	private boolean buyerForward;
	
	/**
	 * 当前选中的tab索引
	 */
	private int mCurSelectTabIndex = 0;
	
	private final int INIT_SELECT = 0;
	
	public static TabHost mTabHost = null;
	
	public List<LinearLayout> viewsList;
	protected LocationClient mLocClient;

	private DBOperate operater;
	protected IDataRequest dataReq;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		instance = this;
		viewsList = new ArrayList<LinearLayout>();
		operater = new DBOperate(this);
		dataReq = new IDataRequestImp();
		MobclickAgent.updateOnlineConfig(this);
		init();
	}
	
	public static XMTabActivity getInstance(){
		return instance;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if(intent != null){
			// A missing "tab" extra selects home. TabHost ignores an index that is already current
			// or out of range, and then no change callback fires.
			int tabIndex = intent.getIntExtra("tab", 0);
			// Read before switching tabs because onTabChanged consumes this flag when the order
			// tab becomes current.
			buyerForward = intent.getBooleanExtra("buyer", false);
			mTabHost.setCurrentTab(tabIndex);
			// From the search results' key box: the search tab goes on editing that key.
			if (intent.hasExtra("searchKey") && SearchActivity.instanceActivity != null)
				SearchActivity.instanceActivity.editSearchKey(intent.getStringExtra("searchKey"), intent.getIntExtra("searchType", 1));
		}
		super.onNewIntent(intent);
	}

	public void initView() {
		mTabHost = getTabHost();
		// Tab tags are the index constants as strings. onTabChanged and showNotReadCount match on
		// these tags, not on positions.
		mTabHost.addTab(mTabHost.newTabSpec(String.valueOf(HOME_TAB_INDEX))
						.setIndicator(composeLayout(getString(R.string.home),R.drawable.guide_home_nm))
						.setContent(new Intent(this, HomeActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec(String.valueOf(SEARCH_TAB_INDEX))
						.setIndicator(composeLayout(getString(R.string.search),R.drawable.guide_search_nm))
						.setContent(new Intent(this, SearchActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec(String.valueOf(ORDER_TAB_INDEX))
						.setIndicator(composeLayout(getString(R.string.order),R.drawable.guide_order_nm))
						.setContent(new Intent(this, OrderActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec(String.valueOf(COMMODITY_TAB_INDEX))
						.setIndicator(composeLayout(getString(R.string.commodity),R.drawable.guide_product_nm))
						.setContent(new Intent(this, CommodityActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec(String.valueOf(PERSONAL_TAB_INDEX))
						.setIndicator(composeLayout(getString(R.string.personal),R.drawable.guide_account_nm))
						.setContent(new Intent(this, MyAccountActivity.class)));
		// The listener is attached only after the initial selection, so onTabChanged does not run
		// for it. The switch below paints the first highlight by hand, and initDefault first runs
		// on the first user tab change.
		mTabHost.setCurrentTab(0);
		mTabHost.setOnTabChangedListener(this);
		switch(mTabHost.getCurrentTab()){
		case 0:
			setBackground(mTabHost.getCurrentTab(),R.drawable.guide_home_nm_selected);
			viewsList.get(0).setBackgroundColor(Color.rgb(41,41,41));
			break;
		case 1:
			setBackground(mTabHost.getCurrentTab(),R.drawable.guide_search_nm_selected);
			viewsList.get(1).setBackgroundColor(Color.rgb(41,41,41));
			break;
		case 2:
			setBackground(mTabHost.getCurrentTab(),R.drawable.guide_order_nm_selected);
			viewsList.get(2).setBackgroundColor(Color.rgb(41,41,41));
			break;
		case 3:
			setBackground(mTabHost.getCurrentTab(),R.drawable.guide_product_nm_selected);
			viewsList.get(3).setBackgroundColor(Color.rgb(41,41,41));
			break;
		case 4:
			setBackground(mTabHost.getCurrentTab(),R.drawable.guide_account_nm_selected);
			viewsList.get(4).setBackgroundColor(Color.rgb(41,41,41));
			break;
		}
		
	}
	
	/**
	 * Relies on composeLayout's child order: child 0 is the icon and child 1 is the label.
	 */
	private void setBackground(int pos,int imgId){
		LinearLayout layout = viewsList.get(pos);
		ImageView iv  = (ImageView) layout.getChildAt(0);
		TextView tv = (TextView) layout.getChildAt(1);
		iv.setImageResource(imgId);
		tv.setTextColor(Color.rgb(243,132,0));
	}
	
	public View composeLayout(String text, int imageId) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView iv = new ImageView(this);
		iv.setImageResource(imageId);
		// The icon height is a fixed share of the screen height. For example, 1920 px / 24 = 80
		// px.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,getWindowManager().getDefaultDisplay().getHeight()/24);
		lp.setMargins(0,Utils.dip2px(this, 5),0,0);
		layout.addView(iv,lp);
		
		TextView  tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine(true);
		tv.setText(text);
		tv.setTextColor(Color.rgb(145,145,145));
		tv.setTextSize(12);
		LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		tlp.setMargins(0, Utils.dip2px(this, 2),0,Utils.dip2px(this, 2));
		layout.addView(tv,tlp);
		layout.setBackgroundColor(Color.rgb(58, 58, 58));
		// Appends to viewsList, so the order of the addTab calls makes a layout's list index equal
		// its tab index. setBackground and onTabChanged rely on this, so call this exactly once
		// per tab and in tab order.
		viewsList.add(layout);
		return layout;
	}

	@Override
	public void onTabChanged(String tabId) {
		// The message listener is registered again on every tab change, as well as in onStart.
		if(ImMessageService.getInstance() != null)
			ImMessageService.getInstance().addMessageListener(this);
		((ImageView)viewsList.get(0).getChildAt(0)).setImageDrawable(getResources()
				.getDrawable(R.drawable.guide_home_nm));
		((ImageView)viewsList.get(1).getChildAt(0)).setImageDrawable(getResources()
				.getDrawable(R.drawable.guide_search_nm));
		((ImageView)viewsList.get(2).getChildAt(0)).setImageDrawable(getResources()
				.getDrawable(R.drawable.guide_order_nm));
		((ImageView)viewsList.get(3).getChildAt(0)).setImageDrawable(getResources()
				.getDrawable(R.drawable.guide_product_nm));
		((ImageView)viewsList.get(4).getChildAt(0)).setImageDrawable(getResources()
				.getDrawable(R.drawable.guide_account_nm));
		((TextView)viewsList.get(0).getChildAt(1)).setTextColor(Color.rgb(145,145,145));
		((TextView)viewsList.get(1).getChildAt(1)).setTextColor(Color.rgb(145,145,145));
		((TextView)viewsList.get(2).getChildAt(1)).setTextColor(Color.rgb(145,145,145));
		((TextView)viewsList.get(3).getChildAt(1)).setTextColor(Color.rgb(145,145,145));
		((TextView)viewsList.get(4).getChildAt(1)).setTextColor(Color.rgb(145,145,145));
		// Every tab is reset to the unselected look (grey text, 58 grey background) before the
		// chosen one gets the selected icon, orange text and 41 grey background.
		viewsList.get(0).setBackgroundColor(Color.rgb(58, 58, 58));
		viewsList.get(1).setBackgroundColor(Color.rgb(58, 58, 58));
		viewsList.get(2).setBackgroundColor(Color.rgb(58, 58, 58));
		viewsList.get(3).setBackgroundColor(Color.rgb(58, 58, 58));
		viewsList.get(4).setBackgroundColor(Color.rgb(58, 58, 58));
		if (tabId.equalsIgnoreCase(String.valueOf(HOME_TAB_INDEX))) {	
			((ImageView)viewsList.get(0).getChildAt(0)).setImageDrawable(getResources()
					.getDrawable(R.drawable.guide_home_nm_selected));
			((TextView)viewsList.get(0).getChildAt(1)).setTextColor(Color.rgb(243,132,0));
			viewsList.get(0).setBackgroundColor(Color.rgb(41,41,41));
		} else if (tabId.equalsIgnoreCase(String.valueOf(SEARCH_TAB_INDEX))) {
			((ImageView)viewsList.get(1).getChildAt(0)).setImageDrawable(getResources()
					.getDrawable(R.drawable.guide_search_nm_selected));
			((TextView)viewsList.get(1).getChildAt(1)).setTextColor(Color.rgb(243,132,0));
			viewsList.get(1).setBackgroundColor(Color.rgb(41,41,41));
		} else if (tabId.equalsIgnoreCase(String.valueOf(ORDER_TAB_INDEX))) {
			((ImageView)viewsList.get(2).getChildAt(0)).setImageDrawable(getResources()
					.getDrawable(R.drawable.guide_order_nm_selected));
			((TextView)viewsList.get(2).getChildAt(1)).setTextColor(Color.rgb(243,132,0));
			viewsList.get(2).setBackgroundColor(Color.rgb(41,41,41));
			// Seller is the default. A forwarded "buyer" request picks buyer for one selection
			// only, because the flag is cleared here.
			common_order_index = SELLER_TAB_INDEX;
			if(buyerForward){
				common_order_index = BUYER_TAB_INDEX;
				buyerForward = false;
			}
		} else if (tabId.equalsIgnoreCase(String.valueOf(COMMODITY_TAB_INDEX))) {
			((ImageView)viewsList.get(3).getChildAt(0)).setImageDrawable(getResources()
					.getDrawable(R.drawable.guide_product_nm_selected));
			((TextView)viewsList.get(3).getChildAt(1)).setTextColor(Color.rgb(243,132,0));
			viewsList.get(3).setBackgroundColor(Color.rgb(41,41,41));
		}else if (tabId.equalsIgnoreCase(String.valueOf(PERSONAL_TAB_INDEX))) {
			((ImageView)viewsList.get(4).getChildAt(0)).setImageDrawable(getResources()
					.getDrawable(R.drawable.guide_account_nm_selected));
			((TextView)viewsList.get(4).getChildAt(1)).setTextColor(Color.rgb(243,132,0));
			viewsList.get(4).setBackgroundColor(Color.rgb(41,41,41));
		}
		// Runs on every tab change. Each step refills its data only when it is empty or due, so
		// repeated calls are cheap.
		initDefault();
		// The cast must match the activity registered for that tag. The personal tab gets no
		// setExeInit call.
		if(mTabHost.getCurrentTabTag().equals(String.valueOf(HOME_TAB_INDEX))){	
			((HomeActivity)getCurrentActivity()).setExeInit(true);
		}else if(mTabHost.getCurrentTabTag().equals(String.valueOf(SEARCH_TAB_INDEX))){
			((SearchActivity)getCurrentActivity()).setExeInit(true);
		}else if(mTabHost.getCurrentTabTag().equals(String.valueOf(ORDER_TAB_INDEX))){
			((OrderActivity)getCurrentActivity()).setExeInit(true);
		}else if(mTabHost.getCurrentTabTag().equals(String.valueOf(COMMODITY_TAB_INDEX))){
			((CommodityActivity)getCurrentActivity()).setExeInit(true);
		}
	}


	private void initDefault() {
		initOrderStatus();
		initOrderState();
		initBuyerOrderStatus();
		initSellerOrderStatus();
		initAreaPCA();
		collectionArea();
	}

	private boolean loadCollectionAreaRunning;
	private void collectionArea() {
		if(NetworkUtil.isNetworkAvailable(this)){
			final MyLocation myLocation = StoreViewDatas.getMyLocation(this);
			// All three location fields must pass Utils.isCheck, otherwise nothing is sent.
			if(myLocation != null && Utils.isCheck(myLocation.longitude) 
					&& Utils.isCheck(myLocation.latitude) && Utils.isCheck(myLocation.address)){
				final InitData initData = StoreViewDatas.getInitData(this);
				try {
					// Uploads when no upload time has been saved or when currentThanSaveDate
					// reports it is due. The flag stops a second upload from starting while one is
					// running.
					if(!loadCollectionAreaRunning && (!Utils.isCheck(initData.uploadAreaTime)||Utils.currentThanSaveDate(initData.uploadAreaTime))){
						new Thread(new Runnable(){
							@Override
							public void run() {
								try{
									loadCollectionAreaRunning = true;
									CommonEntity commonEntity = dataReq.recordMobileGeographic(0, 0, myLocation.longitude, myLocation.latitude, myLocation.address);
									// The upload time is saved only for this response code, so any
									// other outcome is retried on a later tab change.
									if(commonEntity != null && commonEntity.ErrorCode == MUICode.FLAG_UI_SUC_HASDATA){
										InitData saveInitData = StoreViewDatas.getInitData(XMTabActivity.this);
										saveInitData.uploadAreaTime = Utils.getCurrentTime();
										StoreViewDatas.saveInitData(XMTabActivity.this, saveInitData);
									}
								}catch (Exception e) {
									e.printStackTrace();
								}
								finally{
									loadCollectionAreaRunning = false;
								}
							}
						}).start();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	private void initAreaPCA() {
		if(operater.findAllAreaPCA() == 0){
			InitData initData = StoreViewDatas.getInitData(this);
			// The time is stamped before the background load starts, not after it succeeds.
			initData.time = Utils.getCurrentTime().toString();
			StoreViewDatas.saveInitData(this, initData);
			loadAreaPCA();
		}else{
			InitData initData = StoreViewDatas.getInitData(this);
			try {
				if(Utils.currentThanShareDate(initData.time)){
					operater.delAllAreaPCA();
					// loadAreaPCA only downloads when the area table is empty, so the delete must
					// come first or the reload is skipped.
					loadAreaPCA();
					initData.time = Utils.getCurrentTime().toString();
					StoreViewDatas.saveInitData(this, initData);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean loadAreaRunning;
	private void loadAreaPCA() {
		if(NetworkUtil.isNetworkAvailable(this) 
				&& operater.findAllAreaPCA() == 0 && !loadAreaRunning){
		// Runs off the UI thread. The running flag stops a second download from starting while
		// this one is in progress.
		new Thread(new Runnable(){

			@Override
			public void run() {
				try{
					loadAreaRunning = true;
					AreaPCA areapca = dataReq.getAreaPCA(0, 0);
					// Only a non-empty area list is written to the database.
					if(areapca != null && areapca.Data.AreaLst.size() > 0){
						operater.saveAreaPCA(areapca.Data.AreaLst);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}finally{
					loadAreaRunning = false;
				}
			}}).start();
		}
	}

	private void initSellerOrderStatus() {
		String[] orderStatus = getResources().getStringArray(R.array.seller_order_status);
		// Seeds the seller map once, while it is empty. The resource array needs at least four
		// entries, in the order of the keys below.
		if(orderStatus != null && orderStatus.length > 0 && StoreViewDatas.sellerOrderStatus.size() == 0){
			StoreViewDatas.putSellerStatusData(EnumInterface.OrderType.WAIT_PAY.getData(), orderStatus[0]);
			StoreViewDatas.putSellerStatusData(EnumInterface.OrderType.WAIT_SELL_SHIPMENTS.getData(), orderStatus[1]);
			StoreViewDatas.putSellerStatusData(EnumInterface.OrderType.WAIT_CONFIRM_RECEIVE.getData(), orderStatus[2]);
			StoreViewDatas.putSellerStatusData(EnumInterface.OrderType.WAIT_SELL_COMMENT.getData(), orderStatus[3]);
		}
		
	}

	private void initBuyerOrderStatus() {
		String[] orderStatus = getResources().getStringArray(R.array.buyer_order_status);
		// Seeds the buyer map once. The resource array needs at least four entries in this key
		// order.
		if(orderStatus != null && orderStatus.length > 0  && StoreViewDatas.buyerOrderStatus.size() == 0){
			StoreViewDatas.putBuyerStatusData(EnumInterface.OrderType.WAIT_PAY.getData(), orderStatus[0]);
			StoreViewDatas.putBuyerStatusData(EnumInterface.OrderType.WAIT_SELL_SHIPMENTS.getData(), orderStatus[1]);
			StoreViewDatas.putBuyerStatusData(EnumInterface.OrderType.WAIT_CONFIRM_RECEIVE.getData(), orderStatus[2]);
			StoreViewDatas.putBuyerStatusData(EnumInterface.OrderType.WAIT_BUY_COMMENT.getData(), orderStatus[3]);
		}
		
	}

	private void initOrderStatus() {
		String[] orderStatus = getResources().getStringArray(R.array.order_status);
		// Seeds the shared status map once. The resource array needs at least eight entries in
		// this key order.
		if(orderStatus != null && orderStatus.length > 0 && StoreViewDatas.orderStatus.size() == 0){
			StoreViewDatas.putStatusData(EnumInterface.OrderType.WAIT_PAY.getData(), orderStatus[0]);
			StoreViewDatas.putStatusData(EnumInterface.OrderType.WAIT_SELL_SHIPMENTS.getData(), orderStatus[1]);
			StoreViewDatas.putStatusData(EnumInterface.OrderType.WAIT_CONFIRM_RECEIVE.getData(), orderStatus[2]);
			StoreViewDatas.putStatusData(EnumInterface.OrderType.CLINCH_DEAL.getData(), orderStatus[3]);
			StoreViewDatas.putStatusData(EnumInterface.OrderType.CLOSE.getData(), orderStatus[4]);
			StoreViewDatas.putStatusData(EnumInterface.OrderType.WAIT_BUY_COMMENT.getData(), orderStatus[5]);
			StoreViewDatas.putStatusData(EnumInterface.OrderType.WAIT_SELL_COMMENT.getData(), orderStatus[6]);
			StoreViewDatas.putStatusData(EnumInterface.OrderType.REFUND.getData(), orderStatus[7]);
		}
	}
	
private void initOrderState() {
	String[] orderState = getResources().getStringArray(R.array.order_state);
	// Seeds the order state map once. The resource array needs at least ten entries in this key
	// order.
	if(orderState != null && orderState.length > 0 && StoreViewDatas.orderState.size() == 0){
		StoreViewDatas.putOrderState(EnumInterface.OrderState.NORMAL.getData(), orderState[0]);
		StoreViewDatas.putOrderState(EnumInterface.OrderState.LOCK.getData(), orderState[1]);
		StoreViewDatas.putOrderState(EnumInterface.OrderState.RECYCLE_BIN.getData(), orderState[2]);
		StoreViewDatas.putOrderState(EnumInterface.OrderState.CANCEL.getData(), orderState[3]);
		StoreViewDatas.putOrderState(EnumInterface.OrderState.DEL.getData(), orderState[4]);
		StoreViewDatas.putOrderState(EnumInterface.OrderState.CLSD.getData(), orderState[5]);
		StoreViewDatas.putOrderState(EnumInterface.OrderState.AL_GATHERING.getData(), orderState[6]);
		StoreViewDatas.putOrderState(EnumInterface.OrderState.REFUND_APPLICATION.getData(), orderState[7]);
		StoreViewDatas.putOrderState(EnumInterface.OrderState.DEALING_REFUND.getData(), orderState[8]);
		StoreViewDatas.putOrderState(EnumInterface.OrderState.REFUND_SUCCESS.getData(), orderState[9]);
	}
}

	@Override
	public void init() {
		// Cached data and location setup run before the tabs are built. The log upload service
		// starts last and is given the crash folder path.
		initDB();
		initData();
		initView();
		Intent it = new Intent(this, LogUploadService.class);
		it.putExtra("folderPath", Constants.CRASH_PATH);
		startService(it);
	}

	private void initData() {
		MyLocation location = new MyLocation();
		// Replaces any stored location with a fresh MyLocation before the client starts.
		StoreViewDatas.saveMyLocation(this, location);
		mLocClient = ((ApplicationData)getApplication()).mLocationClient;
		// Options must be set before start so the first scan uses them.
		setLocationOption();
		mLocClient.start();
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);
	}

	private void initDB() {
		// Fills the in-memory entries from the database only while the cache is empty.
		if(StoreViewDatas.entryDatas != null && StoreViewDatas.entryDatas.size() == 0){
			List<UnitBean> unitBeans = operater.getAllDatas();
			if(unitBeans != null && unitBeans.size() > 0){
				operater.updateInitData(unitBeans);
				for (UnitBean unitBean : unitBeans) {
					StoreViewDatas.putEntryData(unitBean.entityId, unitBean.information);
				}
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		FinalBitmap.create(this).closeCache();
		// Static references are cleared here, so getInstance() and mTabHost are null after
		// destroy.
		instance = null;
		mTabHost = null;
		if (viewsList != null && viewsList.size() > 0) {
			viewsList.clear();
			viewsList = null;
		}else{
			viewsList = null;
		}
		operater = null;
		dataReq = null;
		// stop() is called only on a started client.
		if(mLocClient != null){
			if(mLocClient.isStarted())
				mLocClient.stop();
			mLocClient = null;
		}
		StoreViewDatas.initContainer();
		// 回收 bitmap 空间
		System.gc();
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		// Receives messages only while visible. onStop removes the listener.
		if(ImMessageService.getInstance() != null)
			ImMessageService.getInstance().addMessageListener(this);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		// Pairs with the registration in onStart.
		if(ImMessageService.getInstance() != null)
			ImMessageService.getInstance().removeMessageListener(this);
		super.onStop();
	}
	@Override
	public void sendMessage(ImMsgReceiveSC msg) {
		// The count added is the size of the received list. An empty list changes nothing.
		if(msg != null && msg.Data.RespondDataList.size() > 0){
			refreshNotReadCount(msg.Data.RespondDataList.size());
		}
		
	}

	/**
	 * Switches to the UI thread because the update touches views and the current child activity.
	 */
	public void refreshNotReadCount(final int count) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				showNotReadCount(count);
			}});
	}
	
	/**
	 * Adds count to the service's unread total, then asks the current tab to redraw. Tags are
	 * single digits, so endsWith matches exactly one tab. The search tab is not told.
	 */
	private void showNotReadCount(int count){
		if(ImMessageService.getInstance() != null)
			ImMessageService.getInstance().setNotReadCount(ImMessageService.getInstance().getNotReadCount()+count);
		if(mTabHost.getCurrentTabTag().endsWith(String.valueOf(ORDER_TAB_INDEX))){
			((OrderActivity)getCurrentActivity()).changeNotReadCount();
		}else if(mTabHost.getCurrentTabTag().endsWith(String.valueOf(PERSONAL_TAB_INDEX))){
			((MyAccountActivity)getCurrentActivity()).changeNotReadCount();
		}else if(mTabHost.getCurrentTabTag().endsWith(String.valueOf(COMMODITY_TAB_INDEX))){
			((CommodityActivity)getCurrentActivity()).changeNotReadCount();
		}else if(mTabHost.getCurrentTabTag().endsWith(String.valueOf(HOME_TAB_INDEX))){
			((HomeActivity)getCurrentActivity()).changeNotReadCount();
		}
	}
	
	public void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("gcj02");// 返回的定位结果使用gcj02坐标系
		// One scan every ten minutes.
		int scapSpan = Constants.REFRESH_MAP;// 扫描间隔时间
		option.setScanSpan(scapSpan);
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		mLocClient.setLocOption(option);
	}

}
