// Stand-in for afinal's Utils as this app uses it: text checks, number, money and time formats,
// the app's settings, and small helpers for views, phone calls and install.
package net.tsz.afinal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralvavo.mmt.R;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.pojo.Setting;
import com.ralvavo.mmt.pojo.UserData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/** every date the server sends or takes */
	public static SimpleDateFormat requestDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	/** how a server time is shown */
	private static final String DISPLAY_FORMAT = "yyyy-MM-dd HH:mm";
	/** cached tables (areas, units, categories) are fetched again after a day */
	private static final long SHARE_DATA_AGE = 24L * 60 * 60 * 1000;
	/** price colour, as the rgb of the price views */
	private static final int HIGHLIGHT = Color.rgb(254, 112, 10);

	/** non-null text with something besides blanks */
	public static boolean isCheck(CharSequence text) {
		return text != null && text.toString().trim().length() > 0;
	}

	/** a coordinate that has been set */
	public static boolean isCheck(double value) {
		return value != 0;
	}

	/** pages of Constants.PAGE_SIZE (10) records */
	public static int getPageCount(int records) {
		return (records + 9) / 10;
	}

	/** money: two decimals, no grouping */
	public static NumberFormat getNumberFormat() {
		NumberFormat nf = NumberFormat.getInstance(Locale.CHINA);
		nf.setGroupingUsed(false);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		return nf;
	}

	/** the amount rounded half-up to two decimals, e.g. "12.50" */
	public static String getBigDecimal(double value) {
		return BigDecimal.valueOf(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	public static String formatUnitCount(int count) {
		return String.valueOf(count);
	}

	public static Date getServerTime(String time) {
		if (time == null)
			return null;
		try {
			synchronized (requestDateFormat) {
				return requestDateFormat.parse(time);
			}
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getCurrentTime() {
		synchronized (requestDateFormat) {
			return requestDateFormat.format(new Date());
		}
	}

	/** true when data stored at time (a getCurrentTime value) is a day old or time is unknown */
	public static boolean currentThanShareDate(String time) {
		Date d = getServerTime(time);
		return d == null || System.currentTimeMillis() - d.getTime() >= SHARE_DATA_AGE;
	}

	/** true when the location was last uploaded Constants.REFRESH_MAP (10 min) ago or more */
	public static boolean currentThanSaveDate(String time) {
		Date d = getServerTime(time);
		return d == null || System.currentTimeMillis() - d.getTime() >= Constants.REFRESH_MAP;
	}

	/** a server time shown as yyyy-MM-dd HH:mm; the text itself when it does not parse */
	public static String parseTime(String time) {
		return parseTime(requestDateFormat, time);
	}

	public static String parseTime(SimpleDateFormat format, String time) {
		if (time == null)
			return "";
		try {
			Date d;
			synchronized (format) {
				d = format.parse(time);
			}
			return new SimpleDateFormat(DISPLAY_FORMAT, Locale.CHINA).format(d);
		} catch (ParseException e) {
			return time;
		}
	}

	/** milliseconds between two server times; 0 when one does not parse */
	public static long getSpacingTime(String time1, String time2) {
		Date d1 = getServerTime(time1), d2 = getServerTime(time2);
		if (d1 == null || d2 == null)
			return 0;
		return Math.abs(d1.getTime() - d2.getTime());
	}

	/** seconds left as "1天2小时3分4秒" (leading zero units left out) */
	public static String getSurplusTime(long seconds) {
		long d = seconds / 86400, h = seconds % 86400 / 3600, m = seconds % 3600 / 60, s = seconds % 60;
		StringBuilder sb = new StringBuilder();
		if (d > 0)
			sb.append(d).append("天");
		if (d > 0 || h > 0)
			sb.append(h).append("小时");
		return sb.append(m).append("分").append(s).append("秒").toString();
	}

	/** the app's versionCode */
	public static int getSystemVersion(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** opens the dialer with the number */
	public static void invokePhone(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** lower-case hex MD5 of the file; null when it cannot be read */
	public static String getFileMD5(File file) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					md.update(buf, 0, n);
			} finally {
				in.close();
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The public fields of pojo (inherited ones too) under their Java names; null fields are left
	 * out, lists become arrays, other objects nested objects.
	 */
	public static JSONObject getJsonObject(Object pojo) throws JSONException, IllegalAccessException {
		JSONObject json = new JSONObject();
		for (Field f : pojo.getClass().getFields()) {
			if (!Modifier.isStatic(f.getModifiers()))
				json.put(f.getName(), toJson(f.get(pojo)));
		}
		return json;
	}

	private static Object toJson(Object value) throws JSONException, IllegalAccessException {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean)
			return value;
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value)
				array.put(toJson(item));
			return array;
		}
		return getJsonObject(value);
	}

	/** the captcha image the server sends as Base64 PNG/JPEG */
	public static Bitmap getCaptchaImg(String base64) {
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * The settings of the logged-in user (key: UserId), or of the device when nobody is logged in
	 * (key ""), as SettingActivity and LoginActivity save them; a new Setting when none is saved.
	 */
	public static Setting getCurrentUserSetting(Context context) {
		UserData user = StoreViewDatas.getUserData(context);
		String userId = user != null && user.activate ? String.valueOf(user.UserId) : "";
		Setting setting = StoreViewDatas.getSetting(userId, context);
		if (setting == null) {
			setting = new Setting();
			setting.userId = userId;
		}
		return setting;
	}

	/** hidden (true) turns to shown and back; returns the new hidden state */
	public static boolean showOrHidePassword(boolean hidden, EditText editText, ImageView icon) {
		if (hidden) {
			editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			icon.setImageResource(R.drawable.password_show);
		} else {
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			icon.setImageResource(R.drawable.password_hide);
		}
		editText.setSelection(editText.getText().length());
		return !hidden;
	}

	public static void setEditTextFocusable(EditText editText) {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		editText.setSelection(editText.getText().length());
	}

	/** shows the HTML with the app's viewport header (Constants.s) */
	public static void loadDataWithBaseURL(WebView webView, String html) {
		webView.loadDataWithBaseURL(null, Constants.s + html, "text/html", "utf-8", null);
	}

	/** the detail part of an "area-detail" address: the text after the first "-" */
	public static String obtainWhippleTreeEnd(String text) {
		int i = text.indexOf('-');
		return i < 0 ? text : text.substring(i + 1);
	}

	/** the numbers in the text (as in "已成交12笔") in the price colour */
	public static CharSequence specialFontStyle(String text) {
		SpannableString span = new SpannableString(text);
		Matcher m = Pattern.compile("\\d+").matcher(text);
		while (m.find())
			span.setSpan(new ForegroundColorSpan(HIGHLIGHT), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/** 11 digits starting with 1 */
	public static boolean isMobile(String text) {
		return text != null && text.matches("1\\d{10}");
	}

	/** login password: 6 to 16 characters */
	public static boolean isPasswordLength(String text) {
		return text != null && text.length() >= 6 && text.length() <= 16;
	}

	/** the password holds a blank */
	public static boolean isPasswordBlank(String text) {
		return text != null && text.matches(".*\\s.*");
	}

	/** pay password: 6 to 16 characters */
	public static boolean isPayPasswordLength(String text) {
		return isPasswordLength(text);
	}

	/** pay password: letters and digits only */
	public static boolean isPayPasswordValid(String text) {
		return text != null && text.matches("[A-Za-z0-9]+");
	}

	/** digits only */
	public static boolean isDigit(String text) {
		return text != null && text.matches("\\d+");
	}

	/** ASCII letters only */
	public static boolean isLetter(String text) {
		return text != null && text.matches("[A-Za-z]+");
	}

	/** holds an underscore */
	public static boolean isUnderline(String text) {
		return text != null && text.contains("_");
	}

	/** user name: 4 to 20 letters, digits or Chinese characters */
	public static boolean isAccount(String text) {
		return text != null && text.matches("[A-Za-z0-9\\u4e00-\\u9fa5]{4,20}");
	}

	/** Chinese characters only */
	public static boolean isCn(String text) {
		return text != null && text.matches("[\\u4e00-\\u9fa5]+");
	}

	/** letters, digits and Chinese characters only */
	public static boolean isEnVerification(String text) {
		return text != null && text.matches("[A-Za-z0-9\\u4e00-\\u9fa5]+");
	}
}
