/*
 * Runs the account flows end to end through the app's real screens under Robolectric: login, the
 * captcha after failed logins, registration and SMS activation, password recovery and change, the
 * pay password, settings, cache clearing, logout, feedback, the settings links, leaving the app, a
 * lost session and the heartbeat. The AppHarness helpers open screens, type into views, click and
 * wait with idleUntil for replies from background threads. Server-side state is checked through
 * backend and AccountModule, and local state through StoreViewDatas. Captcha and SMS codes are
 * read from the module rather than typed as fixed values, so each test enters whatever the server
 * issued.
 */
package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.service.HeartBeatService;
import com.ralvavo.mmt.common.service.ImMessageService;
import com.ralvavo.mmt.home.HomeActivity;
import com.ralvavo.mmt.personal.FeedBackActivity;
import com.ralvavo.mmt.personal.ForgetPasswordActivity;
import com.ralvavo.mmt.personal.ForgetPasswordConfirmActivity;
import com.ralvavo.mmt.personal.ForgetPasswordSuccessActivity;
import com.ralvavo.mmt.personal.LoginActivity;
import com.ralvavo.mmt.personal.ModifyPasswordActivity;
import com.ralvavo.mmt.personal.MyAccountActivity;
import com.ralvavo.mmt.personal.PayPasswordSetting;
import com.ralvavo.mmt.personal.RegisterActivateActivity;
import com.ralvavo.mmt.personal.RegisterActivity;
import com.ralvavo.mmt.personal.ResetPasswordActivity;
import com.ralvavo.mmt.personal.ServerTermsActivity;
import com.ralvavo.mmt.personal.SettingActivity;
import com.ralvavo.mmt.pojo.MyLocation;
import com.ralvavo.mmt.pojo.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import backend.AccountModule;
import backend.User;

/** the account jobs and the heartbeat, through the app's screens and the replacement server */
public class AccountTest extends AppHarness {

	@Test
	public void logIn() {
		startTabs();
		User u = loginAs(backend.addUser("zhangsan", "13900000001", "abc123"));
		UserData held = StoreViewDatas.getUserData(app());
		assertEquals(u.UserId, held.UserId);
		assertEquals("zhangsan", held.LoginName);
		// The stored token is Constants.GUID, which is also the key the server's sessions map uses
		// in these tests.
		assertEquals(Constants.GUID, held.Token);
		// assertSame checks that the session holds the very User object the test created, not just
		// an equal copy.
		assertSame(u, backend.sessions.get(held.Token).user);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// started() drains the shadow's queue, so this sees only the services started since the
		// last drain.
		assertTrue(started().contains(HeartBeatService.class.getName()));
	}

	@Test
	public void failedLoginsMakeTheServerAskForTheCaptcha() {
		startTabs();
		User u = backend.addUser("lisi", "13900000002", "abc123");
		LoginActivity login = loginScreen();
		type(login, R.id.my_account, "lisi");
		// Each refusal is awaited and the toast reset before the next try, so the next wait cannot
		// match the previous refusal's toast.
		for (int i = 0; i < AccountModule.FAILURES_BEFORE_CAPTCHA; i++) {
			type(login, R.id.my_password, "wrong" + i);
			click(login, R.id.login);
			idleUntil("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
			ShadowToast.reset();
		}
		// the right password now needs the captcha: the app shows it (silently after each refusal, so the
		// session's last one is that of the fetch that follows this reply)
		type(login, R.id.my_password, "abc123");
		click(login, R.id.login);
		View captchaRow = view(login, R.id.layout_verification);
		ImageView image = view(login, R.id.iv_captcha);
		// The fetch count ties the shown image to the latest captcha, so the text read from the
		// module below matches the one on screen.
		idleUntil("the captcha", () -> captchaRow.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
				&& count("LoginService/GetLoginValidateCode") == AccountModule.FAILURES_BEFORE_CAPTCHA + 1);
		// A width of 100 shows the view holds the bitmap decoded from the server's reply.
		assertEquals(100, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// a too short code is refused by the screen itself
		type(login, R.id.my_verification, "AB");
		click(login, R.id.login);
		// This check happens on the screen before any request, so the toast is there without
		// waiting.
		assertEquals("请输入4位验证码", ShadowToast.getTextOfLatestToast());
		// The module keeps captchas per session key and purpose, here "login".
		String text = backend.module(AccountModule.class).captcha(Constants.GUID, "login");
		assertNotNull(text);
		type(login, R.id.my_verification, text);
		click(login, R.id.login);
		// The login screen finishing is the sign that the server accepted the login.
		idleUntil("the login", () -> login.isFinishing());
		assertTrue(StoreViewDatas.getUserData(app()).activate);
		assertSame(u, backend.sessions.get(Constants.GUID).user);
	}

	@Test
	public void registerThenActivateBySms() {
		startTabs();
		LoginActivity login = loginScreen();
		click(login, R.id.register_account);
		RegisterActivity register = next(RegisterActivity.class);
		type(register, R.id.my_mobile, "13900000003");
		ImageView tick = view(register, R.id.iv_phone_right);
		// The phone check runs by itself after typing; the tick means the number is free.
		idleUntil("the phone check", () -> tick.getVisibility() == View.VISIBLE);
		ImageView captcha = view(register, R.id.iv_captcha);
		idleUntil("the captcha", () -> captcha.getVisibility() == View.VISIBLE);
		type(register, R.id.my_account, "wangwu");
		type(register, R.id.my_password, "abc123");
		// The captcha is read under the "register" purpose, separate from the login one.
		type(register, R.id.my_verification, account().captcha(Constants.GUID, "register"));
		// a referral code too long for a number is not sent
		type(register, R.id.recommend_code, "99999999999");
		click(register, R.id.register_account);
		// The field is emptied before the second click so the registration goes on without a
		// referral code.
		type(register, R.id.recommend_code, "");
		click(register, R.id.register_account);
		// an inactive account, and the SMS code asked for as the activation screen opens
		RegisterActivateActivity activate = next(RegisterActivateActivity.class);
		User u = backend.user("wangwu");
		// The server keeps the new account inactive until the SMS step below.
		assertFalse(u.Activated);
		assertEquals("13900000003", ((TextView) view(activate, R.id.my_mobile)).getText().toString());
		// Waiting for the resend countdown makes sure the SMS was sent before the sms map is read.
		countdown(activate, R.id.refresh_verification);
		type(activate, R.id.my_verification, account().sms.get("13900000003"));
		click(activate, R.id.activate);
		idleUntil("the activation", activate::isFinishing);
		assertTrue(u.Activated);
		// back to the login screen, which logs the new user in
		result(register, activate);
		assertTrue(register.isFinishing());
		result(login, register);
		idleUntil("the login", this::loggedIn);
		assertSame(u, backend.sessions.get(Constants.GUID).user);
	}

	@Test
	public void thePhoneCheckRefusesAKnownPhoneAndAsksAWebsitePhoneForAnSmsCode() {
		backend.addUser("zhaoliu", "13900000004", "abc123");
		// One phone is already registered; the other is known only to the module's websitePhones
		// set.
		account().websitePhones.add("13900000005");
		startTabs();
		LoginActivity login = loginScreen();
		click(login, R.id.register_account);
		RegisterActivity register = next(RegisterActivity.class);
		type(register, R.id.my_mobile, "13900000004");
		idleUntil("the refusal", () -> "该手机号已注册，不能再注册".equals(ShadowToast.getTextOfLatestToast()));
		// a phone known from the website registers with the code sent to it, and is active at once
		type(register, R.id.my_mobile, "13900000005");
		View smsForm = view(register, R.id.layout_website_register);
		idleUntil("the SMS form", () -> smsForm.getVisibility() == View.VISIBLE);
		Button smsButton = view(register, R.id.btn_click_captcha);
		click(smsButton);
		idleUntil("the SMS and its countdown", () -> !smsButton.isEnabled());
		// This types a code that surely differs from the one sent: "111111" if the sent code is
		// "000000", and "000000" otherwise.
		type(register, R.id.et_captcha, "000000".equals(account().sms.get("13900000005")) ? "111111" : "000000");
		type(register, R.id.my_account, "sunqi");
		type(register, R.id.my_password, "abc123");
		type(register, R.id.my_verification, account().captcha(Constants.GUID, "register"));
		click(register, R.id.register_account);
		idleUntil("the wrong code", () -> "短信验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
		type(register, R.id.et_captcha, account().sms.get("13900000005"));
		click(register, R.id.register_account);
		idleUntil("the registration", register::isFinishing);
		// This path creates an active account with no separate activation screen.
		assertTrue(backend.user("sunqi").Activated);
		result(login, register);
		idleUntil("the login", this::loggedIn);
	}

	@Test
	public void anInactiveAccountIsActivatedAtLogin() {
		User u = backend.addUser("zhouba", "13900000006", "abc123");
		u.Activated = false;
		startTabs();
		LoginActivity login = loginScreen();
		type(login, R.id.my_account, "zhouba");
		type(login, R.id.my_password, "abc123");
		click(login, R.id.login);
		RegisterActivateActivity activate = next(RegisterActivateActivity.class);
		// The login path sends flag 1 to the activation screen.
		assertEquals(1, activate.getIntent().getIntExtra("flag", 0));
		countdown(activate, R.id.refresh_verification);
		type(activate, R.id.my_verification, account().sms.get("13900000006"));
		click(activate, R.id.activate);
		idleUntil("the activation", activate::isFinishing);
		result(login, activate);
		idleUntil("the login", this::loggedIn);
		assertSame(u, backend.sessions.get(Constants.GUID).user);
	}

	@Test
	public void recoverThePasswordByCaptchaAndSms() {
		User u = backend.addUser("wujiu", "13900000007", "abc123");
		startTabs();
		LoginActivity login = loginScreen();
		click(login, R.id.forget_password);
		ForgetPasswordActivity forget = next(ForgetPasswordActivity.class);
		ImageView image = view(forget, R.id.iv_captcha);
		// The captcha must be fetched before its text is read under the "find" purpose.
		idleUntil("the captcha", () -> image.getDrawable() != null);
		type(forget, R.id.my_mobile, "13900000007");
		type(forget, R.id.my_verification, account().captcha(Constants.GUID, "find"));
		click(forget, R.id.forget_password);
		// the code is sent with the confirmation screen
		ForgetPasswordConfirmActivity confirm = next(ForgetPasswordConfirmActivity.class);
		String code = account().sms.get("13900000007");
		// The same trick as above guarantees a wrong code for the first try.
		type(confirm, R.id.my_verification, code.equals("000000") ? "111111" : "000000");
		click(confirm, R.id.next);
		idleUntil("the wrong code", () -> "短信验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
		type(confirm, R.id.my_verification, code);
		click(confirm, R.id.next);
		ResetPasswordActivity reset = next(ResetPasswordActivity.class);
		type(reset, R.id.my_password, "13900000007");
		click(reset, R.id.done);
		// The screen refuses a password equal to the phone number by itself, so the toast is
		// checked without waiting.
		assertEquals("密码不能与手机号相同", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.my_password, "newpass1");
		click(reset, R.id.done);
		ForgetPasswordSuccessActivity success = next(ForgetPasswordSuccessActivity.class);
		// The server's User already holds the new password once the success screen is open.
		assertEquals("newpass1", u.Password);
		// log in: the recovery screens and the old login screen close
		click(success, R.id.login);
		LoginActivity again = next(LoginActivity.class);
		// All five screens must be finishing, the first login screen among them, so only the new
		// one stays.
		for (Activity a : new Activity[] { forget, confirm, reset, login, success })
			assertTrue(a.isFinishing());
		type(again, R.id.my_account, "wujiu");
		type(again, R.id.my_password, "newpass1");
		click(again, R.id.login);
		idleUntil("the login", this::loggedIn);
	}

	@Test
	public void changeThePassword() {
		startTabs();
		User u = loginAs(backend.addUser("zhengshi", "13900000008", "abc123"));
		click(personalTab(), R.id.modify_password_layout);
		ModifyPasswordActivity modify = next(ModifyPasswordActivity.class);
		type(modify, R.id.user_modify_old_password, "abc123");
		// A blank inside the new password is refused on the screen before any request.
		type(modify, R.id.user_modify_new_password, "new pass");
		click(modify, R.id.activate);
		// the blank is named and the new password's field takes the focus
		assertEquals("密码不能包含空格", ShadowToast.getTextOfLatestToast());
		assertTrue(((View) view(modify, R.id.user_modify_new_password)).isFocused());
		// A wrong old password with a valid, matching new pair reaches the server and is refused
		// there.
		type(modify, R.id.user_modify_old_password, "abc124");
		type(modify, R.id.user_modify_new_password, "newpass2");
		type(modify, R.id.user_modify_new_password_confirm, "newpass2");
		click(modify, R.id.activate);
		idleUntil("the refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// Only the old password is typed again; the new fields keep their values from the try
		// before.
		type(modify, R.id.user_modify_old_password, "abc123");
		click(modify, R.id.activate);
		idleUntil("the change", modify::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("newpass2", u.Password);
	}

	@Test
	public void setThePayPasswordWithAnSmsCode() {
		startTabs();
		User u = backend.addUser("wangshiyi", "13900000009", "abc123");
		// The flag is set on the server before login so that the login stores it locally.
		u.IsNeedSetPayPassword = true;
		loginAs(u);
		MyAccountActivity personal = personalTab();
		click(personal, R.id.forgot_password);
		PayPasswordSetting pay = next(PayPasswordSetting.class);
		// MyAccountActivity.onClick sends flag 1 because the stored flag is true.
		assertEquals(1, pay.getIntent().getIntExtra("flag", 0));
		countdown(pay, R.id.register_sms_code_request);
		type(pay, R.id.register_pay_password_input, "pay123");
		type(pay, R.id.register_pay_password_confirm_input, "pay123");
		type(pay, R.id.register_sms_code_input, account().sms.get("13900000009"));
		click(pay, R.id.activate);
		idleUntil("the pay password", pay::isFinishing);
		assertEquals("pay123", account().payPasswords.get(u.UserId));
		assertFalse(u.IsNeedSetPayPassword);
		// The pay screen's result reaches the personal tab, whose onActivityResult clears and
		// saves the local flag.
		result(personal, pay);
		assertFalse(StoreViewDatas.getUserData(app()).IsNeedSetPayPassword);
	}

	@Test
	public void settingsAreSavedLocallyAndForAUserOnTheServer() {
		startTabs();
		// without a login only on the phone
		SettingActivity settings = settings();
		click(settings, R.id.show_img_layout);
		// Without a login, the settings are stored under the empty key.
		assertTrue(StoreViewDatas.getSetting("", app()).showWifiImg);
		settings.finish();
		// a user's settings come from the server at login and go back to it
		User u = backend.addUser("chenshier", "13900000010", "abc123");
		// The server keeps settings as strings under its own key name, reciveMsg.
		account().settings(u).put("reciveMsg", "false");
		loginAs(u);
		// After login, the local settings are keyed by the UserId as a string and were filled from
		// the server.
		assertFalse(StoreViewDatas.getSetting(String.valueOf(u.UserId), app()).receiverMsg);
		settings = settings();
		click(settings, R.id.receiver_layout);
		idleUntil("the setting", () -> StoreViewDatas.getSetting(String.valueOf(u.UserId), app()).receiverMsg);
		assertEquals("true", account().settings(u).get("reciveMsg"));
	}

	@Test
	public void clearTheCachedData() {
		startTabs();
		// The two cached home-page replies give the clearing something to remove.
		idleUntil("both home page replies in the cache", () -> BaseActivity.operater.getAllDatas().size() == 2);
		// An entry in the in-memory map checks that clearing empties it as well.
		StoreViewDatas.entryDatas.put(1000, "{}");
		SettingActivity settings = settings();
		click(settings, R.id.clear_data_layout);
		idleUntil("the cleared cache", () -> "缓存已清除".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, BaseActivity.operater.getAllDatas().size());
		assertTrue(StoreViewDatas.entryDatas.isEmpty());
	}

	@Test
	public void logOut() {
		startTabs();
		User u = loginAs(backend.addUser("linshisan", "13900000011", "abc123"));
		// The token is kept because logout replaces Constants.GUID, as asserted below.
		String token = Constants.GUID;
		SettingActivity settings = settings();
		Button logout = view(settings, R.id.bt_logout);
		assertEquals(View.VISIBLE, logout.getVisibility());
		click(logout);
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		idleUntil("the logout", settings::isFinishing);
		assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
		// The server drops the old session, and the app holds a new GUID.
		assertFalse(backend.sessions.containsKey(token));
		assertFalse(token.equals(Constants.GUID));
		UserData held = StoreViewDatas.getUserData(app());
		assertFalse(held.activate);
		// After logout the stored user keeps its LoginName, with activate false.
		assertEquals(u.LoginName, held.LoginName);
		assertEquals(HeartBeatService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void sendFeedback() {
		startTabs();
		click(settings(), R.id.feed_back_layout);
		FeedBackActivity feedback = next(FeedBackActivity.class);
		// blanks only: the button is on, the server refuses
		type(feedback, R.id.et_feed_back_content, "   ");
		click(feedback, R.id.send);
		idleUntil("the refusal", () -> "请填写200字以内的反馈内容".equals(ShadowToast.getTextOfLatestToast()));
		// Worked count: eight characters plus one space make 9, and 200 − 9 leaves 191.
		type(feedback, R.id.et_feed_back_content, "希望增加产地筛选 ");
		assertEquals("还可输入191字", ((TextView) view(feedback, R.id.tv_feedback_limit)).getText().toString());
		click(feedback, R.id.send);
		idleUntil("the feedback", feedback::isFinishing);
		// The server receives the text without the trailing space.
		assertEquals("希望增加产地筛选", account().feedback.get(0).getString("Description"));
		assertEquals(1, account().feedback.get(0).getIntValue("ClientType"));
	}

	@Test
	public void readTheTermsReplayTheGuideAndCallTheHotline() {
		startTabs();
		SettingActivity settings = settings();
		click(settings, R.id.user_agreement_layout);
		assertTrue(texts(next(ServerTermsActivity.class)).contains("本协议是您与本平台之间"));
		click(settings, R.id.begin_journey_layout);
		GuideControlActivity guide = next(GuideControlActivity.class);
		// Back closes the guide, and no other activity is started after it.
		guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(app()).peekNextStartedActivity());
		click(settings, R.id.mmt_call);
		Intent dial = nextIntent();
		// The hotline opens the dialer with a tel: URI; it does not place the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008123456", dial.getDataString());
	}

	@Test
	public void leaveTheApp() {
		XMTabActivity tabs = startTabs();
		loginAs(backend.addUser("heshisi", "13900000012", "abc123"));
		// Back on a tab goes to the home tab, Back on the home tab to the launcher
		personalTab().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Activity home = tabs.getCurrentActivity();
		// Back on the personal tab switches the tab host to the home tab without finishing
		// anything.
		assertTrue(home instanceof HomeActivity);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the home tab sends a launcher intent carrying the HOME category.
		assertTrue(nextIntent().hasCategory(Intent.CATEGORY_HOME));
		// Menu -> exit: logged in, it asks first, then stops the heartbeat and closes
		home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		click(dialog().findViewById(R.id.cancel_btn));
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		idleUntil("the exit", home::isFinishing);
		assertEquals(HeartBeatService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aLostSessionLeadsToTheLoginAndBack() {
		startTabs();
		User u = loginAs(backend.addUser("lvshiwu", "13900000013", "abc123"));
		SettingActivity settings = settings();
		// Ending the user's sessions on the server makes the next request get DATA_NO_LOGIN.
		account().endSessions(u);
		click(settings, R.id.receiver_layout);
		LoginActivity login = next(LoginActivity.class);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// The app marked the stored user as logged out before it opened the login screen.
		assertFalse(StoreViewDatas.getUserData(app()).activate);
		// Only the password is typed; the login screen must already hold the account name.
		type(login, R.id.my_password, "abc123");
		click(login, R.id.login);
		idleUntil("the login", login::isFinishing);
		result(settings, login);
		click(settings, R.id.receiver_layout);
		idleUntil("the setting", () -> "false".equals(account().settings(u).get("reciveMsg")));
	}

	@Test
	public void theHeartbeatKeepsTheLoginAndCountsItsFailures() throws Exception {
		startTabs();
		User u = loginAs(backend.addUser("shishiliu", "13900000014", "abc123"));
		assertTrue(started().contains(HeartBeatService.class.getName()));
		// A separate service instance is built here so the test can trigger beats and read its
		// counter directly.
		ServiceController<HeartBeatService> controller = Robolectric.buildService(HeartBeatService.class).create();
		HeartBeatService beat = controller.get();
		try {
			// a beat (the timer's, every two minutes) registers the user online and starts IM when it is stopped
			MyLocation fix = new MyLocation();
			fix.latitude = 33.84;
			fix.longitude = 115.78;
			fix.address = "亳州";
			UserData held = StoreViewDatas.getUserData(app());
			held.location = fix;
			StoreViewDatas.saveUserData(app(), held);
			beat.presenceChanged();
			idleUntil("the beat", () -> account().online.containsKey(u.UserId));
			// The stored location is sent as "longitude,latitude": 115.78 and 33.84 give
			// "115.78,33.84".
			assertEquals("115.78,33.84", account().online.get(u.UserId).getString("AtInfo"));
			idleUntil("the IM service", () -> started().contains(ImMessageService.class.getName()));
			// eight failed beats end the login
			String port = System.getProperty("http.proxyPort");
			// A port that was just opened and closed takes no connections, so requests through the
			// http.proxyPort setting fail.
			ServerSocket closed = new ServerSocket(0);
			closed.close();
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
			for (int i = 1; i <= 8; i++) {
				beat.presenceChanged();
				int n = i;
				// After failure i the counter is i % 8: 1 to 7, then 0 on the eighth, when the
				// login ends.
				idleUntil("failure " + i, () -> failures(beat) == n % 8);
			}
			assertFalse(StoreViewDatas.getUserData(app()).activate);
			// after a new login one more failure is only retried
			System.setProperty("http.proxyPort", port);
			loginAs(u);
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
			beat.presenceChanged();
			idleUntil("the failure", () -> failures(beat) == 1);
			// A single failure after the new login only raises the counter and keeps the login.
			assertTrue(StoreViewDatas.getUserData(app()).activate);
			System.setProperty("http.proxyPort", port);
		} finally {
			// The service is destroyed even when an assertion fails, so it does not outlive this
			// test.
			controller.destroy();
		}
	}

	private static int failures(HeartBeatService beat) {
		try {
			// Reads the private failure counter by reflection; renaming that field in
			// HeartBeatService breaks this helper.
			Field f = HeartBeatService.class.getDeclaredField("sendHeartBeat");
			f.setAccessible(true);
			return f.getInt(beat);
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible field fails the test instead of returning a wrong count.
			throw new AssertionError(e);
		}
	}

	/** waits for the SMS code's resend countdown (the screen has the code sent and its field emptied) */
	private static void countdown(Activity screen, int button) {
		TextView b = view(screen, button);
		// The label's suffix shows that the countdown started, which happens after the send.
		idleUntil("the countdown", () -> b.getText().toString().endsWith("秒后重新获取"));
	}

	private boolean loggedIn() {
		// Missing user data counts as logged out, just as inactive data does.
		return StoreViewDatas.getUserData(app()) != null && StoreViewDatas.getUserData(app()).activate;
	}

	private AccountModule account() {
		return backend.module(AccountModule.class);
	}

	/** the personal tab, selected */
	private static MyAccountActivity personalTab() {
		XMTabActivity tabs = XMTabActivity.getInstance();
		// The personal tab is child 4 of the tab widget; the current activity is read after the
		// click selects it.
		click(tabs.getTabHost().getTabWidget().getChildTabViewAt(4));
		return (MyAccountActivity) tabs.getCurrentActivity();
	}

	/** the login screen from the personal tab's login entry */
	private LoginActivity loginScreen() {
		click(personalTab(), R.id.btnLogin);
		return next(LoginActivity.class);
	}

	/** the settings from the personal tab's title bar */
	private SettingActivity settings() {
		click(personalTab(), R.id.set_btn);
		return next(SettingActivity.class);
	}

	/** the services the app started since the last call */
	private static List<String> started() {
		List<String> names = new ArrayList<String>();
		// Polling until null drains the shadow's queue of started services, so the next call sees
		// only later starts.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;)
			names.add(i.getComponent().getClassName());
		return names;
	}
}
