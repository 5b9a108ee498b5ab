// Stand-in for afinal's LoggerUtil: debug and error logging through android.util.Log.
package net.tsz.afinal.utils;

import android.util.Log;

public class LoggerUtil {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
