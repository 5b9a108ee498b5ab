package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.service.HeartBeatService;
import com.ralvavo.mmt.personal.LoginActivity;
import com.ralvavo.mmt.pojo.UserData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowToast;

import backend.AccountModule;
import backend.User;

/** the account jobs A1-A18 and the heartbeat (G1), through the app's screens and the replacement server */
public class AccountTest extends AppHarness {

	@Test
	public void logIn() {
		startTabs();
		User u = loginAs(backend.addUser("zhangsan", "13900000001", "abc123"));
		UserData held = StoreViewDatas.getUserData(app());
		assertEquals(u.UserId, held.UserId);
		assertEquals("zhangsan", held.LoginName);
		assertEquals(Constants.GUID, held.Token);
		assertSame(u, backend.sessions.get(held.Token).user);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(started().contains(HeartBeatService.class.getName()));
	}

	@Test
	public void failedLoginsMakeTheServerAskForTheCaptcha() {
		startTabs();
		User u = backend.addUser("lisi", "13900000002", "abc123");
		click(XMTabActivity.getInstance().getTabHost().getTabWidget().getChildTabViewAt(4));
		click(XMTabActivity.getInstance().getCurrentActivity(), R.id.btnLogin);
		LoginActivity login = next(LoginActivity.class);
		type(login, R.id.my_account, "lisi");
		for (int i = 0; i < AccountModule.FAILURES_BEFORE_CAPTCHA; i++) {
			type(login, R.id.my_password, "wrong" + i);
			click(login, R.id.login);
			idleUntil("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
			ShadowToast.reset();
		}
		// the right password now needs the captcha: the app shows it (silently the first time)
		type(login, R.id.my_password, "abc123");
		click(login, R.id.login);
		View captchaRow = view(login, R.id.layout_verification);
		ImageView image = view(login, R.id.iv_captcha);
		idleUntil("the captcha", () -> captchaRow.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable);
		assertEquals(100, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// a too short code is refused by the screen itself
		type(login, R.id.my_verification, "AB");
		click(login, R.id.login);
		assertEquals("请输入4位验证码", ShadowToast.getTextOfLatestToast());
		String text = backend.module(AccountModule.class).captcha(Constants.GUID, "login");
		assertNotNull(text);
		type(login, R.id.my_verification, text);
		click(login, R.id.login);
		idleUntil("the login", () -> login.isFinishing());
		assertTrue(StoreViewDatas.getUserData(app()).activate);
		assertSame(u, backend.sessions.get(Constants.GUID).user);
	}

	/** the services the app started since the last call */
	private static List<String> started() {
		List<String> names = new ArrayList<String>();
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;)
			names.add(i.getComponent().getClassName());
		return names;
	}
}
