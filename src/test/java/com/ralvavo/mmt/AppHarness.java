package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.service.ImMessageService;
import com.ralvavo.mmt.db.DBTool;
import com.ralvavo.mmt.home.HomeActivity;
import com.ralvavo.mmt.pojo.InitData;
import com.ralvavo.mmt.pojo.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.Backend;
import net.tsz.afinal.FinalBitmap;

/**
 * Base of the job tests: a fresh Backend per test reached through the proxy setting, the app's static state
 * cleared, and the phone's part: start activities as the app asks for them, run the PAUSED main looper while
 * the app's worker threads finish, find views, type and click.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		// statics outlive a test in Robolectric's sandbox: the app must start clean
		for (Field f : new Field[] { XMTabActivity.class.getDeclaredField("instance"), XMTabActivity.class.getDeclaredField("mTabHost"),
				BaseActivity.class.getDeclaredField("operater"), DBTool.class.getDeclaredField("dbTool"),
				FinalBitmap.class.getDeclaredField("instance"), ImMessageService.class.getDeclaredField("messageService") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
		StoreViewDatas.initContainer();
		Constants.GUID = UUID.randomUUID().toString();
		backend = new Backend();
		backend.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
	}

	@After
	public void stopBackend() throws InterruptedException {
		// the app's requests of this test end here, not at the next test's server
		int count;
		do {
			count = backend.calls.size();
			idle();
			Thread.sleep(300);
		} while (backend.calls.size() != count);
		backend.stop();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** the commands of this name the server has received */
	protected List<Backend.Call> calls(String command) {
		List<Backend.Call> found = new ArrayList<Backend.Call>();
		synchronized (backend.calls) {
			for (Backend.Call c : backend.calls)
				if (c.CommandName.equals(command))
					found.add(c);
		}
		return found;
	}

	/** how many commands of this name the server has received */
	protected int count(String command) {
		return calls(command).size();
	}

	/** the last command the server received */
	protected Backend.Call last() {
		return backend.calls.get(backend.calls.size() - 1);
	}

	/** the Data of the last command of this name the server received */
	protected JSONObject last(String command) {
		List<Backend.Call> found = calls(command);
		if (found.isEmpty())
			throw new AssertionError("no " + command);
		return found.get(found.size() - 1).Data;
	}

	/** the LAUNCHER activity of the manifest, started as the phone does */
	protected Activity launch() {
		return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/** the tab host as the app opens it after the guide was seen once */
	protected XMTabActivity startTabs() {
		InitData seen = StoreViewDatas.getInitData(app());
		seen.isFirst = true;
		StoreViewDatas.saveInitData(app(), seen);
		// WelcomeActivity, which always comes first, stores a logged-out user
		if (StoreViewDatas.getUserData(app()) == null)
			StoreViewDatas.saveUserData(app(), new UserData());
		return (XMTabActivity) start(new Intent(app(), XMTabActivity.class));
	}

	/**
	 * Logs the user in as a user does, from the tab host (startTabs first): the personal tab (4), its login entry,
	 * name and password typed into LoginActivity, its button. Returns once the app holds the login and has stored
	 * the user's settings; the personal tab stays selected.
	 */
	protected backend.User loginAs(backend.User u) {
		XMTabActivity tabs = XMTabActivity.getInstance();
		click(tabs.getTabHost().getTabWidget().getChildTabViewAt(4));
		click(tabs.getCurrentActivity(), R.id.btnLogin);
		Activity login = next(com.ralvavo.mmt.personal.LoginActivity.class);
		type(login, R.id.my_account, u.LoginName);
		type(login, R.id.my_password, u.Password);
		click(login, R.id.login);
		idleUntil("the login of " + u.LoginName, () -> login.isFinishing() && StoreViewDatas.getUserData(app()) != null
				&& StoreViewDatas.getUserData(app()).activate && StoreViewDatas.getSetting(String.valueOf(u.UserId), app()) != null);
		return u;
	}

	/** creates, starts and resumes the activity of the intent */
	protected Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** waits for the app to ask for an activity and returns its intent (not started) */
	protected Intent nextIntent() {
		idleUntil("an activity to be started", () -> shadowOf(app()).peekNextStartedActivity() != null);
		return shadowOf(app()).getNextStartedActivity();
	}

	/** waits for the app to ask for an activity of this class, and starts it */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Class<T> type) {
		Intent intent = nextIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return (T) start(intent);
	}

	/** delivers the result of a finished activity to the one that asked for it (through the tab host for a tab) */
	protected static void result(Activity caller, Activity finished) {
		Activity to = caller.getParent() != null ? caller.getParent() : caller;
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** runs what the main looper holds now */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the main looper until the condition holds (worker threads post to it), at most 10 s */
	protected static void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** the home tab, once its page is shown */
	protected static HomeActivity home(XMTabActivity tabs) {
		HomeActivity home = (HomeActivity) tabs.getCurrentActivity();
		idleUntil("the home page", () -> ((View) view(home, R.id.lv_host_list)).getVisibility() == View.VISIBLE);
		return home;
	}

	@SuppressWarnings("unchecked")
	protected static <V extends View> V view(Activity activity, int id) {
		View v = activity.findViewById(id);
		assertTrue("no view " + id + " on " + activity, v != null);
		return (V) v;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	/** the rows of data a list shows, its pull header and footers aside */
	protected static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	protected static void click(View v) {
		assertTrue("not clickable: " + v, v.performClick());
		idle();
	}

	protected static void click(Activity activity, int id) {
		click(view(activity, id));
	}

	protected static void type(Activity activity, int id, String text) {
		EditText e = view(activity, id);
		e.setText(text);
		idle();
	}

	/** the dialog shown last, if it is showing */
	protected static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** the texts of the shown views under root, joined by " | " */
	protected static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	protected static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
