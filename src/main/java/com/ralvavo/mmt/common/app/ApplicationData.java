/*
 * Application subclass that keeps one static instance, set in onCreate. It creates a location
 * client whose listener saves each non-null fix through StoreViewDatas. A network observer passes
 * connect and disconnect events to the activity last given to setCurrentActivity. The class also
 * starts and stops the heartbeat and IM message services by Intent, and onTerminate unregisters
 * the network receiver, clears the IM listener and stops the IM service.
 */
package com.ralvavo.mmt.common.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.ralvavo.mmt.BaseActivity;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.service.HeartBeatService;
import com.ralvavo.mmt.common.service.ImMessageService;
import com.ralvavo.mmt.netstate.NetChangeObserver;
import com.ralvavo.mmt.netstate.NetworkStateReceiver;
import com.ralvavo.mmt.pojo.MyLocation;

import net.tsz.afinal.utils.LoggerUtil;

public class ApplicationData extends Application {
	/**
	 * Created and given its listener in onCreate; it is not started here.
	 */
	public LocationClient mLocationClient = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	private NetChangeObserver netChangeObserver;
	/**
	 * This must be a BaseActivity, because the network observer casts it; any other Activity would
	 * throw ClassCastException on the next network event.
	 */
	private android.app.Activity currentActivity;
	/**
	 * Null until onCreate runs.
	 */
	private static ApplicationData instance;

	/** the context requests and services use (they outlive the tab host) */
	public static ApplicationData getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so anything reached later in onCreate can already call getInstance.
		instance = this;
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(myListener);
		initNetWorkObserver();

	}

	public void setCurrentActivity(Activity act) {
		this.currentActivity = act;
	}

	private void initNetWorkObserver() {
		netChangeObserver = new NetChangeObserver() {

			@Override
			public void onConnect(int netType) {
				// Network events arriving before setCurrentActivity, or after it is set to null,
				// are dropped.
				if (currentActivity != null) {
					((BaseActivity) currentActivity).onConnect(netType);
				}
			}

			@Override
			public void onDisConnect() {
				if (currentActivity != null) {
					((BaseActivity) currentActivity).onDisConnect();
				}
			}
		};
		NetworkStateReceiver.registerObserver(netChangeObserver);

	}

	@Override
	public void onTerminate() {
		// 反注册网络监听
		if (netChangeObserver != null) {
			// The receiver is unregistered only if the observer was created in onCreate.
			NetworkStateReceiver.unRegisterNetworkStateReceiver(this);
		}
		// 销毁接收消息服务
		if (ImMessageService.getInstance() != null) {
			ImMessageService.getInstance().clearMessageListener();
		}
		// 关闭接收消息服务
		closeImMessageService();
		super.onTerminate();
	}

	/**
	 * 开启心跳服务
	 */
	public void startHeartBeatService() {
		Intent heartBeatService = new Intent(
				getApplicationContext(), HeartBeatService.class);
		startService(heartBeatService);
	}

	/**
	 * 关闭心跳服务
	 */
	public void closeHeartBeatService() {
		Intent heartBeatService = new Intent(
				getApplicationContext(), HeartBeatService.class);
		stopService(heartBeatService);
	}

	/**
	 * 开启接收IM消息的服务
	 */
	public void startImMessageService() {
		Intent imMessageService = new Intent(
				getApplicationContext(), ImMessageService.class);
		startService(imMessageService);
	}

	/**
	 * 关闭接收IM消息的服务
	 */
	public void closeImMessageService() {
		Intent imMessageService = new Intent(
				getApplicationContext(), ImMessageService.class);
		stopService(imMessageService);
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Null fixes are skipped, and a fix with no address is still saved; only the log line
			// changes to "location null".
			if (location != null) {
				MyLocation myLocation = new MyLocation();
				myLocation.latitude = location.getLatitude();
				myLocation.longitude = location.getLongitude();
				myLocation.address = location.getAddrStr();
				LoggerUtil.d("ApplicationData",
						TextUtils.isEmpty(myLocation.address)?"location null":myLocation.address);
				StoreViewDatas
						.saveMyLocation(
								ApplicationData.this
										.getApplicationContext(), myLocation);
			}
		}
	}
}
