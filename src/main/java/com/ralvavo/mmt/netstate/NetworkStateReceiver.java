package com.ralvavo.mmt.netstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * 网络状态广播（在清单中注册android.net.conn.CONNECTIVITY_CHANGE），把连接和断开通知给注册的观察者
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	private static ArrayList<NetChangeObserver> netChangeObserverArrayList = new ArrayList<NetChangeObserver>();

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		for (NetChangeObserver observer : netChangeObserverArrayList) {
			if (info != null && info.isConnected()) {
				observer.onConnect(info.getType());
			} else {
				observer.onDisConnect();
			}
		}
	}

	public static void registerObserver(NetChangeObserver observer) {
		if (!netChangeObserverArrayList.contains(observer)) {
			netChangeObserverArrayList.add(observer);
		}
	}

	/** 接收器由清单注册，反注册即不再通知观察者 */
	public static void unRegisterNetworkStateReceiver(Context context) {
		netChangeObserverArrayList.clear();
	}
}
