/*
 * Drives the app's messaging screens under Robolectric against the in-process backend, whose
 * ImModule holds every message. Each test calls users() for three accounts, seeds history with
 * say(), then logs a in through the tab host and login screen with login(). login() pumps the main
 * looper through runUntil, which builds ImMessageService as soon as the app asks for it and keeps
 * its msgThread in poller. stopPolling then tears both down after every test. Assertions read the
 * list adapters, the phone's stored history through BaseActivity.operater, and the backend's
 * recorded calls.
 */
package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavo.mmt.commodity.ProductDisplayActivity;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.service.ImMessageService;
import com.ralvavo.mmt.common.view.PullDownMoreView;
import com.ralvavo.mmt.im.ImChattingActivity;
import com.ralvavo.mmt.im.ImContractsActivity;
import com.ralvavo.mmt.personal.LoginActivity;
import com.ralvavo.mmt.pojo.ImMsgEntity;
import com.ralvavo.mmt.pojo.InitData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.AccountModule;
import backend.Backend;
import backend.ImModule;
import backend.Sku;
import backend.User;

/** the messages jobs and the long poll, two or three users, one of them on the phone */
public class ImTest extends AppHarness {

	/**
	 * The backend's ImModule. Tests send through it, read its message list and ask it for contacts
	 * and not-received counts.
	 */
	private ImModule im;
	/**
	 * a is the one who logs in in every test, and stored() counts against a.IMUID. b is a seller,
	 * so rows and chat titles show its store name instead of its login name.
	 */
	private User a, b, c;
	/**
	 * Built by login(). Tests pause, stop and restart it to leave the app and come back.
	 */
	private ActivityController<XMTabActivity> tabs;
	/**
	 * Set by runUntil when the app starts ImMessageService. It stays null if the service was never
	 * asked for.
	 */
	private ServiceController<ImMessageService> service;
	/**
	 * The service's msgThread, read by reflection so stopPolling can end it and the last test can
	 * watch it stop.
	 */
	private Thread poller;

	/**
	 * Must run first in each test, since say() and the asserts use im and the three users.
	 */
	private void users() {
		im = backend.module(ImModule.class);
		// A short poll timeout lets a poll end with IM_LONG_TIMEOUT and start again inside the
		// waits, as theLongPollRunsFromLoginToLogout needs.
		im.pollTimeout = 1500;
		a = backend.addUser("maijia", "13900000011", "abc123");
		b = backend.addSeller("yaoshang", "13900000012", "abc123", "亳州药行");
		c = backend.addUser("laowang", "13900000013", "abc123");
	}

	/**
	 * The service is destroyed only while its instance still exists. After the logout test it is
	 * already null, so it is not destroyed twice. The poller is then interrupted and given up to
	 * 10000 ms, and a poller still alive fails the test instead of leaking into the next one.
	 */
	@After
	public void stopPolling() throws Exception {
		if (service != null && ImMessageService.getInstance() != null)
			service.destroy();
		if (poller != null) {
			poller.interrupt();
			poller.join(10000);
			assertFalse(poller.isAlive());
		}
	}

	/**
	 * say() spaces sends one second apart, so c's last message is the newest and c's row comes
	 * first. The counts are 2 for c and 1 for b, because a's own "你好" to c is not unread for a.
	 */
	@Test
	public void theContactsListShowsEachConversationWithItsUnreadCount() {
		users();
		say(b, a, "黄芪还有货吗");
		say(a, c, "你好");
		say(c, a, "在的");
		say(c, a, "要多少");
		ListView list = contacts(login(a));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("laowang | 要多少 | 2", row(list, 0));
		assertEquals("亳州药行 | 黄芪还有货吗 | 1", row(list, 1));
	}

	@Test
	public void aLongPressDeletesAContactUntilItWritesAgain() {
		users();
		say(b, a, "黄芪还有货吗");
		say(c, a, "在的");
		ImContractsActivity contacts = login(a);
		ListView list = contacts(contacts);
		// Position 1 is b's row, the older conversation, and the dialog's OK confirms the delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		idleUntil("the deletion", () -> list.getAdapter().getCount() == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// The delete reaches the server's contact list. b's next message puts b back at the front.
		assertEquals(Arrays.asList(c), im.contacts(a));
		im.send(b, a, "还在吗");
		assertEquals(Arrays.asList(b, c), im.contacts(a));
	}

	/**
	 * Eleven senders against a first page of ten. setSelection(9) reaches the last row and loads
	 * the second page. user0 wrote first, so it is the oldest, at index 10.
	 */
	@Test
	public void theContactsLoadTenAPageAsTheListScrolls() {
		users();
		for (int i = 0; i < 11; i++)
			say(backend.addUser("user" + i, "1380000010" + i, "abc123"), a, "第" + i + "条");
		ListView list = contacts(login(a));
		assertEquals(10, list.getAdapter().getCount());
		list.setSelection(9);
		idleUntil("the second page", () -> list.getAdapter().getCount() == 11);
		assertEquals("user0 | 第0条 | 1", row(list, 10));
	}

	/**
	 * The twelve unread messages were stored on the phone at login. The chat opens on the newest
	 * ten (消息3 to 消息12), and the pull brings 消息1 and 消息2 from that store.
	 */
	@Test
	public void aChatShowsTheStoredMessagesTenAtATimeAndOlderOnesOnAPull() {
		users();
		for (int i = 1; i <= 12; i++)
			say(b, a, "消息" + i);
		ImChattingActivity chat = chatFromContacts(login(a), 0);
		assertEquals(10, texts(chat).size());
		assertEquals("消息3", texts(chat).get(0));
		assertEquals("消息12", texts(chat).get(9));
		pull(chat);
		idleUntil("the older page", () -> texts(chat).size() == 12);
		assertEquals("消息1", texts(chat).get(0));
		// stored here, so the server is not asked
		assertEquals(0, count("ImService/GetMessageHistory"));
	}

	/**
	 * Every message is marked Received, so login stores none of them and the chat must ask the
	 * server. The 40-day-old one is never shown, leaving the twelve recent ones, paged ten then
	 * two.
	 */
	@Test
	public void withNothingStoredAChatShowsTheServersLastMonthAPageAtATime() {
		users();
		// 40L keeps the product in long: 40 × 24 × 3600 × 1000 = 3,456,000,000, which is more than
		// int can hold.
		say(b, a, "上个月的消息").SendTime = Backend.time(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
		// Odd i goes from b to a and even i from a to b. 消息3 in row 0 is therefore b's, and 消息4 in
		// row 1 is a's own.
		for (int i = 1; i <= 12; i++)
			say(i % 2 == 0 ? a : b, i % 2 == 0 ? b : a, "消息" + i);
		for (ImModule.Message m : im.messages)
			m.Received = true;
		ImChattingActivity chat = chatFromContacts(login(a), 0);
		assertEquals(Arrays.asList("消息3", "消息4"), texts(chat).subList(0, 2));
		assertEquals("消息12", texts(chat).get(9));
		pull(chat);
		idleUntil("the second page", () -> texts(chat).size() == 12);
		assertEquals("消息1", texts(chat).get(0));
		// a message of mine on the right, the contact's on the left
		assertTrue(row(chat, 1).findViewById(R.id.imgSendFail) != null);
		assertNull(row(chat, 0).findViewById(R.id.imgSendFail));
		// A further pull makes no history call: there are still two calls and twelve rows.
		pull(chat);
		assertEquals(2, count("ImService/GetMessageHistory"));
		assertEquals(12, texts(chat).size());
	}

	/**
	 * The sent message becomes the second one on the server, the edit box empties, and b's
	 * contacts now list a.
	 */
	@Test
	public void aSentMessageIsStoredAndReachesTheContact() {
		users();
		say(b, a, "黄芪还有货吗");
		ImContractsActivity contacts = login(a);
		ImChattingActivity chat = chatFromContacts(contacts, 0);
		type(chat, R.id.edtContent, "要500公斤");
		click(chat, R.id.btnSend);
		idleUntil("the send", () -> im.messages.size() == 2);
		ImModule.Message sent = im.messages.get(1);
		assertTrue(sent.From == a && sent.To == b && "要500公斤".equals(sent.Text));
		assertEquals(Arrays.asList("黄芪还有货吗", "要500公斤"), texts(chat));
		assertEquals("", ((TextView) view(chat, R.id.edtContent)).getText().toString());
		// the stored row became the server's copy
		idleUntil("the stored copy", () -> BaseActivity.operater.hasMsg(sent.MessageGuid));
		assertEquals(Arrays.asList(a), im.contacts(b));
		// back on the contacts, the row shows it
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		result(contacts, chat);
		// row() adds the count only when it is visible, so this expected text also says no unread
		// count is shown.
		assertEquals("亳州药行 | 要500公斤", row(view(contacts, R.id.lv_im_contracts_list), 0));
	}

	/**
	 * The failure uses State 1001 and the success State 100, as asserted below. Only the tapped
	 * row is sent again.
	 */
	@Test
	public void aFailedSendIsMarkedAndATapSendsItAgain() throws Exception {
		users();
		say(b, a, "黄芪还有货吗");
		ImChattingActivity chat = chatFromContacts(login(a), 0);
		// the network goes away
		String port = System.getProperty("http.proxyPort");
		// ServerSocket(0) takes a free port and closes it at the end of the try, so nothing
		// listens on the port the property now names.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
		}
		type(chat, R.id.edtContent, "第一条");
		click(chat, R.id.btnSend);
		type(chat, R.id.edtContent, "第二条");
		click(chat, R.id.btnSend);
		idleUntil("both failures", () -> item(chat, 1).State == 1001 && item(chat, 2).State == 1001);
		View failed = row(chat, 1).findViewById(R.id.imgSendFail);
		assertEquals(View.VISIBLE, failed.getVisibility());
		System.setProperty("http.proxyPort", port);
		click(failed);
		idleUntil("the resend", () -> item(chat, 1).State == 100);
		assertEquals(View.GONE, row(chat, 1).findViewById(R.id.imgSendFail).getVisibility());
		assertEquals(1001, item(chat, 2).State);
		assertEquals("第一条", im.messages.get(1).Text);
		assertEquals(2, im.messages.size());
		// each row stored on its own: the newest first
		List<String> rows = new ArrayList<String>();
		for (ImMsgEntity m : BaseActivity.operater.getMsgHistoryList(a.IMUID, b.IMUID, 0).DataList)
			rows.add(m.Message + " " + m.State);
		assertEquals(Arrays.asList("第二条 1001", "第一条 100", "黄芪还有货吗 102"), rows);
	}

	/**
	 * After the sessions are cleared, the send is refused with a toast, LoginActivity is started,
	 * and the row is left in the failed state 1001.
	 */
	@Test
	public void aSendAfterTheSessionEndedAsksForALogin() {
		users();
		say(b, a, "黄芪还有货吗");
		ImChattingActivity chat = chatFromContacts(login(a), 0);
		backend.sessions.clear();
		type(chat, R.id.edtContent, "要500公斤");
		click(chat, R.id.btnSend);
		idleUntil("the refusal", () -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertEquals(1001, item(chat, 1).State);
		// blanks can't be sent at all
		type(chat, R.id.edtContent, "  ");
		assertFalse(view(chat, R.id.btnSend).isEnabled());
	}

	/**
	 * Waiting for notReceived to reach 0 means the chat has confirmed what it shows before the two
	 * live messages come. Only b's message joins this chat. c's is stored for c's own chat.
	 */
	@Test
	public void aMessageFromTheOpenChatsContactShowsAtOnce() {
		users();
		say(b, a, "黄芪还有货吗");
		ImChattingActivity chat = chatFromContacts(login(a), 0);
		// the chat confirms what it shows, before new messages come
		idleUntil("the receipt", () -> im.notReceived(a) == 0);
		im.send(c, a, "在吗");
		im.send(b, a, "有货，价格面议");
		idleUntil("the live message", () -> texts(chat).size() == 2);
		assertEquals("有货，价格面议", texts(chat).get(1));
		// the other one is stored, for its own chat
		idleUntil("the stored message", () -> stored(c) == 1);
		assertEquals(Arrays.asList("黄芪还有货吗", "有货，价格面议"), texts(chat));
	}

	/**
	 * Three unread in all. Row 1 is b's conversation, with two messages. Reading it leaves only
	 * c's one not received, so after the return the row shows no count and the badge on the
	 * restarted tabs reads 1.
	 */
	@Test
	public void readingAChatConfirmsItsMessagesToTheServerAndClearsTheCounts() {
		users();
		say(b, a, "黄芪还有货吗");
		say(b, a, "急用");
		say(c, a, "在的");
		ImContractsActivity contacts = login(a);
		TextView badge = view(tabs.get().getCurrentActivity(), R.id.txtMsgCount);
		idleUntil("the badge", () -> "3".equals(badge.getText().toString()));
		ListView list = contacts(contacts);
		ActivityController<ImChattingActivity> chat = chat(contacts, 1);
		idleUntil("the receipt", () -> im.notReceived(a) == 1);
		chat.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		result(contacts, chat.get());
		assertEquals("亳州药行 | 急用", row(list, 1));
		contacts.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tabs.restart().resume();
		assertEquals("1", badge.getText().toString());
	}

	/**
	 * Eleven unread is more than a page, yet the badge counts all of them and all are stored. c's
	 * live message then raises the count to 12 on tab 0 and on tab 2.
	 */
	@Test
	public void theTabsShowTheUnreadCount() {
		users();
		// more than the ten of one page
		for (int i = 1; i <= 11; i++)
			say(b, a, "消息" + i);
		login(a).finish();
		tabs.restart().resume();
		TextView mine = view(tabs.get().getCurrentActivity(), R.id.txtMsgCount);
		idleUntil("the count at login", () -> "11".equals(mine.getText().toString()));
		assertEquals(11, stored(b));
		click(tabs.get().getTabHost().getTabWidget().getChildTabViewAt(0));
		im.send(c, a, "在的");
		TextView home = view(tabs.get().getCurrentActivity(), R.id.txtMsgCount);
		idleUntil("the live count", () -> "12".equals(home.getText().toString()));
		assertEquals(View.VISIBLE, home.getVisibility());
		click(tabs.get().getTabHost().getTabWidget().getChildTabViewAt(2));
		assertEquals("12", ((TextView) view(tabs.get().getCurrentActivity(), R.id.txtMsgCount)).getText().toString());
	}

	/**
	 * Each sender gets its own notification, keyed by its IMUID and R.string.app_name. The content
	 * intent carries the contact as "item", and sending it opens that chat titled with the store
	 * name.
	 */
	@Test
	public void withNoChatOpenEachSenderGetsANotificationThatOpensItsChat() throws Exception {
		users();
		login(a).finish();
		// the user leaves the app
		tabs.pause().stop();
		im.send(b, a, "黄芪还有货吗");
		im.send(c, a, "在的");
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		idleUntil("the notifications", () -> shadowOf(nm).size() == 2);
		Notification n = shadowOf(nm).getNotification(b.IMUID, R.string.app_name);
		assertEquals("yaoshang", shadowOf(n).getContentTitle().toString());
		assertEquals("黄芪还有货吗", shadowOf(n).getContentText().toString());
		assertEquals(2, ImMessageService.getInstance().getNotReadCount());
		Intent toC = shadowOf(shadowOf(nm).getNotification(c.IMUID, R.string.app_name).contentIntent).getSavedIntent();
		assertEquals(c.IMUID, toC.<com.ralvavo.mmt.pojo.ImContractsEntity>getParcelableExtra("item").IMUID);
		n.contentIntent.send();
		ImChattingActivity chat = next(ImChattingActivity.class);
		assertEquals("正在和亳州药行对话", ((TextView) view(chat, R.id.title_tv)).getText().toString());
		idleUntil("the message", () -> texts(chat).equals(Arrays.asList("黄芪还有货吗")));
	}

	/**
	 * acked() == 1 means the next poll has acknowledged the delivered message. By then a
	 * notification would have been posted, so the zero count means one.
	 */
	@Test
	public void withMessageNotificationsTurnedOffNoneIsShown() {
		users();
		backend.module(AccountModule.class).settings(a).put("reciveMsg", "false");
		login(a).finish();
		tabs.pause().stop();
		im.send(b, a, "黄芪还有货吗");
		idleUntil("the delivery and the next poll", () -> acked() == 1);
		assertEquals(1, stored(b));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	/**
	 * The draft typed for row 1's contact is back when that chat reopens, with send enabled. Row
	 * 0's chat opens empty.
	 */
	@Test
	public void anUnsentTextIsKeptForItsContact() {
		users();
		say(b, a, "黄芪还有货吗");
		say(c, a, "在的");
		ImContractsActivity contacts = login(a);
		contacts(contacts);
		ActivityController<ImChattingActivity> chat = chat(contacts, 1);
		type(chat.get(), R.id.edtContent, "明天再说");
		chat.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		chat.pause().stop().destroy();
		chat = chat(contacts, 0);
		assertEquals("", ((TextView) view(chat.get(), R.id.edtContent)).getText().toString());
		chat = chat(contacts, 1);
		assertEquals("明天再说", ((TextView) view(chat.get(), R.id.edtContent)).getText().toString());
		assertTrue(view(chat.get(), R.id.btnSend).isEnabled());
	}

	/**
	 * The product page asks for the seller's IM id by b.UserId. The first history call answers
	 * NOT_CONTACTS, and the chat still opens empty and can send.
	 */
	@Test
	public void aProductPageOpensAChatWithItsSeller() {
		users();
		Sku sku = backend.addProduct(b, 101, "统货黄芪", 20, 100).Skus.get(0);
		login(a).finish();
		tabs.restart().resume();
		ProductDisplayActivity page = (ProductDisplayActivity) start(new Intent(app(), ProductDisplayActivity.class).putExtra("productGUID", sku.SkuID_g));
		idleUntil("the product page", () -> view(page, R.id.detailLayout).getVisibility() == View.VISIBLE);
		click(page, R.id.contactTag);
		ImChattingActivity chat = next(ImChattingActivity.class);
		assertEquals(b.UserId, calls("ImService/GetImUserIdByPersonIdAndPlateType").get(0).Data.getIntValue("PersonId"));
		assertEquals("正在和亳州药行对话", ((TextView) view(chat, R.id.title_tv)).getText().toString());
		// no conversation yet: an empty chat
		idleUntil("the chat", () -> view(chat, R.id.layoutEdit).getVisibility() == View.VISIBLE);
		assertEquals(ImModule.NOT_CONTACTS, calls("ImService/GetMessageHistory").get(0).ErrorCode);
		type(chat, R.id.edtContent, "黄芪怎么卖");
		click(chat, R.id.btnSend);
		idleUntil("the send", () -> im.messages.size() == 1);
		assertTrue(im.messages.get(0).From == a && im.messages.get(0).To == b);
	}

	/**
	 * The first poll times out and another follows. A delivered message is stored, and the next
	 * poll acknowledges it. Logging out through the settings screen clears the service instance
	 * and ends the poller.
	 */
	@Test
	public void theLongPollRunsFromLoginToLogout() {
		users();
		login(a).finish();
		tabs.restart().resume();
		idleUntil("a poll that timed out and the next", () -> count("LongPollingService/LongPolling") >= 2);
		assertEquals(ImModule.IM_LONG_TIMEOUT, calls("LongPollingService/LongPolling").get(0).ErrorCode);
		im.send(b, a, "黄芪还有货吗");
		idleUntil("the delivery", () -> stored(b) == 1);
		// delivered once: the next poll acknowledges it
		idleUntil("the acknowledgement", () -> acked() == 1);
		click(tabs.get().getCurrentActivity(), R.id.set_btn);
		Activity settings = nextStarted();
		click(settings, R.id.bt_logout);
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		idleUntil("the logout", () -> settings.isFinishing());
		assertNull(ImMessageService.getInstance());
		idleUntil("the poller to end", () -> !poller.isAlive());
	}

	// ---- helpers ----

	/** the tab host; then u logs in as AppHarness.loginAs does (the phone starts ImMessageService when asked); opens the contacts */
	private ImContractsActivity login(User u) {
		// isFirst is saved back before the tab host is built, so XMTabActivity reads the new value
		// when it is created.
		InitData seen = StoreViewDatas.getInitData(app());
		seen.isFirst = true;
		StoreViewDatas.saveInitData(app(), seen);
		tabs = Robolectric.buildActivity(XMTabActivity.class, new Intent(app(), XMTabActivity.class)).setup();
		// Tab 4's page holds the login button.
		click(tabs.get().getTabHost().getTabWidget().getChildTabViewAt(4));
		click(tabs.get().getCurrentActivity(), R.id.btnLogin);
		Activity login = next(LoginActivity.class);
		tabs.pause().stop();
		type(login, R.id.my_account, u.LoginName);
		type(login, R.id.my_password, u.Password);
		assertTrue(login.findViewById(R.id.login).performClick());
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// the messages not received yet are stored and counted
		runUntil(main, "the login", () -> login.isFinishing() && StoreViewDatas.getSetting(String.valueOf(u.UserId), app()) != null
				&& ImMessageService.getInstance() != null && ImMessageService.getInstance().getNotReadCount() == im.notReceived(u));
		// im_btn on the current tab opens the contacts.
		click(tabs.get().getCurrentActivity(), R.id.im_btn);
		return next(ImContractsActivity.class);
	}

	/** runs the main looper a task at a time, starting ImMessageService as soon as the app asks for it, as the phone does */
	private void runUntil(ShadowLooper main, String what, BooleanSupplier done) {
		// The 10000 ms deadline is wall-clock time and is checked only when the looper is idle and
		// done is still false.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each pass drains the started-service queue. Only an ImMessageService intent is
			// built, with a create and a start command, and other services are dropped.
			for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;)
				if (i.getComponent().getClassName().equals(ImMessageService.class.getName())) {
					service = Robolectric.buildService(ImMessageService.class, i).create().startCommand(0, 1);
					poller = field(service.get(), "msgThread");
				}
			// done is tested only with the looper idle. Otherwise the 20 ms sleep lets background
			// threads, such as network calls and the poller, post their results.
			if (!main.isIdle()) {
				main.runOneTask();
			} else if (done.getAsBoolean()) {
				return;
			} else {
				assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/**
	 * Waits until the list shows at least one row.
	 */
	private ListView contacts(ImContractsActivity contacts) {
		ListView list = view(contacts, R.id.lv_im_contracts_list);
		idleUntil("the contacts", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
		return list;
	}

	/** name | last message | unread count (when shown) of a contact row */
	private static String row(ListView list, int position) {
		// A fresh row is built from the adapter on each call, so it shows the data as it stands
		// now.
		View v = list.getAdapter().getView(position, null, list);
		TextView count = v.findViewById(R.id.txtContractCount);
		return ((TextView) v.findViewById(R.id.txtContractName)).getText() + " | " + ((TextView) v.findViewById(R.id.txtLastContract)).getText()
				+ (count.getVisibility() == View.VISIBLE ? " | " + count.getText() : "");
	}

	/** a message from one user to another, a second after the one before */
	private ImModule.Message say(User from, User to, String text) {
		ImModule.Message m = im.send(from, to, text);
		// messages.size() already counts m, so the nth message gets now − 3600000 + n·1000. The
		// third is 3597000 ms ago. This keeps every seeded message in the last hour and one second
		// after the one before.
		m.SendTime = Backend.time(System.currentTimeMillis() - 3600000 + 1000 * im.messages.size());
		return m;
	}

	private ActivityController<ImChattingActivity> chat(ImContractsActivity contacts, int position) {
		ListView list = contacts(contacts);
		// The click only records an intent. The chat is then built from nextIntent() and set up
		// here, and it returns once its edit area is visible.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		ActivityController<ImChattingActivity> chat = Robolectric.buildActivity(ImChattingActivity.class, nextIntent()).setup();
		idleUntil("the chat", () -> view(chat.get(), R.id.layoutEdit).getVisibility() == View.VISIBLE);
		return chat;
	}

	private ImChattingActivity chatFromContacts(ImContractsActivity contacts, int position) {
		return chat(contacts, position).get();
	}

	private static Adapter messages(ImChattingActivity chat) {
		ListView lv = view(chat, R.id.lv_im_chatting_list);
		// The list's adapter is a HeaderViewListAdapter, so the messages are in the wrapped one.
		// It is null before the chat has loaded.
		return lv.getAdapter() == null ? null : ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	private static List<String> texts(ImChattingActivity chat) {
		List<String> texts = new ArrayList<String>();
		Adapter a = messages(chat);
		// With no adapter yet, texts gives an empty list.
		for (int i = 0; a != null && i < a.getCount(); i++)
			texts.add(((ImMsgEntity) a.getItem(i)).Message);
		return texts;
	}

	private static ImMsgEntity item(ImChattingActivity chat, int position) {
		return (ImMsgEntity) messages(chat).getItem(position);
	}

	private static View row(ImChattingActivity chat, int position) {
		ListView lv = view(chat, R.id.lv_im_chatting_list);
		return messages(chat).getView(position, null, lv);
	}

	/** the user pulls the chat's list down from its top */
	private static void pull(ImChattingActivity chat) {
		// setSelection(0) and an idle first put the top in view. The touch then goes down at y=10,
		// moves in 50-pixel steps to 1500, and lifts there.
		PullDownMoreView lv = view(chat, R.id.lv_im_chatting_list);
		lv.setSelection(0);
		idle();
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 50; y <= 1500; y += 50)
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1500, 0));
		idle();
	}

	/** the messages with the user stored on the phone */
	private int stored(User with) {
		// Owner is always a, so this is the count of a's stored history with that user.
		return BaseActivity.operater.getMsgHistoryList(a.IMUID, with.IMUID, 0).DataCount;
	}

	/** the ids the last long poll acknowledged */
	private int acked() {
		List<Backend.Call> polls = calls("LongPollingService/LongPolling");
		// The size of the MessageQueueIdList that the newest recorded LongPolling call sent. It is
		// 0 before any poll.
		return polls.isEmpty() ? 0 : polls.get(polls.size() - 1).Data.getJSONArray("MessageQueueIdList").size();
	}

	private Activity nextStarted() {
		return start(nextIntent());
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
