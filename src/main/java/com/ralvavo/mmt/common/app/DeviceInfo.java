/*
 * Gathers device facts as strings: a per-install UUID kept in shared preferences, the model and
 * Android release from Build, screen size in pixels, carrier name, active connection type and
 * phone number. The context comes from the application singleton, so no activity is needed.
 * Telephony and network lookups fall back to an empty string when the service, active connection
 * or permission is missing.
 */
package com.ralvavo.mmt.common.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.ralvavo.mmt.common.constant.Constants;

import java.util.UUID;

/**
 * 设备信息（交换公钥时上报，DeviceUUID随每个请求发送）
 */
public class DeviceInfo {

	private Context context;

	public DeviceInfo() {
		context = ApplicationData.getInstance();
	}

	/** 每次安装生成一次，保存在本地 */
	public String getDeviceUUID() {
		SharedPreferences spf = context.getSharedPreferences(Constants.CLIENTKEY, 0);
		// Null means no UUID has been stored yet; a random one is then created and saved, so later
		// calls return the same value until app data is cleared.
		String uuid = spf.getString("DeviceUUID", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the value is stored before it is returned.
			spf.edit().putString("DeviceUUID", uuid).commit();
		}
		return uuid;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/** 宽x高，像素 */
	public String getResolution() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	/** 运营商名称 */
	public String getMNO() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? "" : tm.getNetworkOperatorName();
	}

	/** 连接类型名称，如WIFI、MOBILE；无连接时为空 */
	public String getConnType() {
		NetworkInfo info = getNetworkInfo();
		return info == null ? "" : info.getTypeName();
	}

	/** 连接类型的值（ConnectivityManager.TYPE_*）；无连接时为空 */
	public String getConnTypeValue() {
		NetworkInfo info = getNetworkInfo();
		// The numeric ConnectivityManager type, e.g. "1" for TYPE_WIFI or "0" for TYPE_MOBILE.
		return info == null ? "" : String.valueOf(info.getType());
	}

	/** 本机号码，无权限或无电话服务时为空 */
	public String getTellNumber() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return "";
		}
		try {
			// Reading the line number needs a phone permission; without it the call throws
			// SecurityException.
			return tm.getLine1Number();
		} catch (SecurityException e) {
			return "";
		}
	}

	private NetworkInfo getNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which both callers turn into an empty string.
		return cm.getActiveNetworkInfo();
	}
}
