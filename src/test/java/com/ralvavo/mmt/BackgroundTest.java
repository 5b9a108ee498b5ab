/*
 * Tests run the app against the replacement server through AppHarness and cover four background
 * jobs. A worker thread's crash is written as a log, and LogUploadService later sends the logs in
 * chunks and deletes them. A location placed in the platform's shadows reaches the app, which adds
 * it to every request and sends a location record when it is due. The home page is cached in the
 * DATA table and shown from that cache when offline, and connectivity broadcasts reach the
 * registered observers. The online field keeps the first network seen, so network() can take it
 * away and give it back.
 */
package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.LocationClient;
import com.ralvavo.mmt.common.app.ApplicationData;
import com.ralvavo.mmt.common.constant.Constants;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.common.service.LogUploadService;
import com.ralvavo.mmt.home.HomeActivity;
import com.ralvavo.mmt.netstate.NetChangeObserver;
import com.ralvavo.mmt.netstate.NetworkStateReceiver;
import com.ralvavo.mmt.pojo.AdvertiseInfoSC;
import com.ralvavo.mmt.pojo.InitData;
import com.ralvavo.mmt.pojo.UnitBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import backend.BackgroundModule;
import backend.Backend;
import backend.HomeModule;
import backend.User;

/** crash logs and their upload, the location, network changes, the home page's offline cache */
public class BackgroundTest extends AppHarness {

	@Test
	public void aCrashIsLoggedAndTheLogsAreSentInChunksThenDeleted() throws Exception {
		// The directory is emptied first, so the file counts and the list of leftovers below
		// depend only on this test.
		File dir = new File(Constants.CRASH_PATH);
		dir.mkdirs();
		for (File f : dir.listFiles())
			f.delete();
		// 250 KB of seeded random bytes, which needs three 100 KB chunks: 250 - 2 × 100 = 50 KB
		// goes first at offset 0, then 100 KB at 51200 and 100 KB at 153600.
		byte[] old = new byte[250 * 1024];
		new Random(3).nextBytes(old);
		Files.write(new File(dir, "old.log").toPath(), old);
		// One-byte files that are not logs; they must still be there after the upload.
		List<String> others = Arrays.asList("notes.txt", "readme.txt", "trace.tmp");
		for (String name : others)
			Files.write(new File(dir, name).toPath(), new byte[] { 1 });
		// Starting the tab host records a start of LogUploadService, which Robolectric does not
		// run by itself.
		ActivityController<XMTabActivity> run = tabs();
		Intent upload = shadowOf(app()).getNextStartedService();
		assertEquals(LogUploadService.class.getName(), upload.getComponent().getClassName());
		// a worker thread dies: the handler the tab host set writes the crash log
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("worker broke");
		});
		worker.start();
		worker.join();
		// Five files: old.log, the three others and the new crash log.
		assertEquals(5, dir.list().length);
		// the user leaves at once; the service the tab host started runs on, as on the phone
		run.pause().stop().destroy();
		// The service is built by hand from the recorded intent and given one start command, so it
		// runs after the activities are destroyed.
		LogUploadService service = Robolectric.buildService(LogUploadService.class, upload).create().startCommand(0, 1).get();
		// The upload is over once the service has stopped itself.
		idleUntil("the upload to end", () -> shadowOf(service).isStoppedBySelf());
		// what is not a log stays
		String[] left = dir.list();
		Arrays.sort(left);
		assertEquals(others, Arrays.asList(left));
		List<byte[]> logs = new ArrayList<byte[]>(backend.module(BackgroundModule.class).logs.values());
		assertEquals(2, logs.size());
		// The two logs come in no fixed order, so the crash log is whichever one is not equal to
		// old.log.
		byte[] crash = Arrays.equals(logs.get(0), old) ? logs.get(1) : logs.get(0);
		assertTrue(Arrays.equals(logs.get(0), old) || Arrays.equals(logs.get(1), old));
		assertTrue(new String(crash).contains("java.lang.IllegalStateException: worker broke"));
		// the big log in three chunks: the remainder first, then 100 KB each
		List<Integer> offsets = new ArrayList<Integer>();
		// Only the chunks of the big log, picked out by TotalSize; the offset key is read as the
		// server spells it.
		for (Backend.Call c : calls("NFileUploadService/DoUploadFile"))
			if (c.Data != null && c.Data.getIntValue("TotalSize") == old.length)
				offsets.add(c.Data.getIntValue("Posotion"));
		assertEquals(Arrays.asList(0, 50 * 1024, 150 * 1024), offsets);
	}

	@Test
	public void theFixGoesWithEveryRequestAndIsRecordedWhenDue() throws Exception {
		// The location is set before the tab host starts, so the first scan finds it.
		fix(33.84, 115.78, "安徽省亳州市谯城区");
		XMTabActivity tabs = startTabs();
		idleUntil("the fix", () -> "安徽省亳州市谯城区".equals(StoreViewDatas.getMyLocation(app()).address));
		idleUntil("the home page", () -> ((View) view(tabs.getCurrentActivity(), R.id.lv_host_list)).getVisibility() == View.VISIBLE);
		// Only calls made after the home page has loaded are checked for the location fields
		// below.
		int from = backend.calls.size();
		TabWidget widget = tabs.getTabHost().getTabWidget();
		// Changing tabs is what sends the location record.
		click(widget.getChildTabViewAt(1));
		List<JSONObject> sent = backend.module(HomeModule.class).locations;
		idleUntil("the location record", () -> sent.size() == 1);
		assertEquals("安徽省亳州市谯城区", sent.get(0).getString("Position"));
		assertEquals(33.84, sent.get(0).getDoubleValue("Latitude"), 0);
		assertEquals(115.78, sent.get(0).getDoubleValue("Longitude"), 0);
		// The calls are copied before the subList is taken.
		List<Backend.Call> since = new ArrayList<Backend.Call>(backend.calls);
		for (Backend.Call c : since.subList(from, since.size())) {
			assertEquals(c.CommandName, "安徽省亳州市谯城区", c.Position);
			assertEquals(33.84, c.Latitude, 0);
			assertEquals(115.78, c.Longitude, 0);
		}
		// The record time is written once the record is done; the due check below works from it.
		idleUntil("the record time", () -> !StoreViewDatas.getInitData(app()).uploadAreaTime.isEmpty());
		// the next scan, ten minutes later, finds the phone elsewhere
		fix(30.67, 104.06, "四川省成都市金牛区");
		// Advancing the main looper's clock by ten minutes runs the next scan, which picks up the
		// new location.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertEquals("四川省成都市金牛区", StoreViewDatas.getMyLocation(app()).address);
		// recorded a moment ago: not due
		click(widget.getChildTabViewAt(0));
		// ten minutes after the record it is due again
		InitData init = StoreViewDatas.getInitData(app());
		// Moving the record time back by REFRESH_MAP makes the next tab change due.
		init.uploadAreaTime = Backend.time(System.currentTimeMillis() - Constants.REFRESH_MAP);
		StoreViewDatas.saveInitData(app(), init);
		click(widget.getChildTabViewAt(1));
		idleUntil("the second record", () -> sent.size() >= 2);
		// Exactly two records means the change back to tab 0 sent none.
		assertEquals(2, sent.size());
		assertEquals("四川省成都市金牛区", sent.get(1).getString("Position"));
	}

	@Test
	public void offlineTheHomePageShowsWhatItLastLoaded() {
		User seller = backend.addSeller("yaoshang", "13800000001", "123456", "亳州药行");
		for (int herb : new int[] { 101, 102, 103, 201 })
			backend.addProduct(seller, herb, "统货", 20, 100);
		ActivityController<XMTabActivity> run = tabs();
		home(run.get());
		// Two cache entries; cachedAdverts reads the one with entityId 1000.
		idleUntil("the home page cached", () -> BaseActivity.operater.getAllDatas().size() == 2);
		run.pause().stop().destroy();
		// the adverts change: the next start online keeps the new ones
		backend.ref("Adverts").remove(0);
		run = tabs();
		home(run.get());
		// The second online start replaces the cached adverts with the server's shorter list.
		idleUntil("the new adverts cached", () -> cachedAdverts() == backend.ref("Adverts").size());
		run.pause().stop().destroy();
		network(false);
		// Offline the page must make no calls at all: the count must stay at from.
		int from = backend.calls.size();
		HomeActivity home = home(tabs().get());
		assertEquals(backend.ref("Adverts").size(), ((ViewGroup) view(home, R.id.banner_flowindic)).getChildCount());
		assertEquals(2, ((ListView) view(home, R.id.lv_host_list)).getAdapter().getCount());
		assertEquals(from, backend.calls.size());
	}

	@Test
	public void offlineWithNothingCachedTheHomePageOffersARetry() {
		// Offline from the start, with an empty cache, there is nothing to show.
		network(false);
		HomeActivity home = (HomeActivity) startTabs().getCurrentActivity();
		idleUntil("the network error", () -> ((View) view(home, R.id.mmt_data_error)).getVisibility() == View.VISIBLE);
		network(true);
		click(home, R.id.mmt_error_retrybtn);
		idleUntil("the home page", () -> ((View) view(home, R.id.lv_host_list)).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, ((View) view(home, R.id.mmt_data_error)).getVisibility());
		assertEquals(backend.ref("Adverts").size(), ((ViewGroup) view(home, R.id.banner_flowindic)).getChildCount());
	}

	@Test
	public void theObserversAreToldOfDisconnectAndConnect() {
		startTabs();
		// beside the application's observer (which hands on to the screen set as current), one that writes down what it hears
		List<String> heard = new ArrayList<String>();
		// This extra observer records what it hears, in order.
		NetworkStateReceiver.registerObserver(new NetChangeObserver() {
			@Override
			public void onDisConnect() {
				heard.add("disconnect");
			}

			@Override
			public void onConnect(int type) {
				heard.add("connect " + type);
			}
		});
		try {
			// the system's broadcasts as the network goes and comes back
			network(false);
			// The broadcast the system sends; idle() runs the receiver on the main looper.
			app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idle();
			network(true);
			app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idle();
			// The connect event carries the type of the network that network() saved.
			assertEquals(Arrays.asList("disconnect", "connect " + online.getType()), heard);
		} finally {
			// The receiver is unregistered even when the assertion fails.
			NetworkStateReceiver.unRegisterNetworkStateReceiver(app());
		}
	}

	/** the tab host started as the app starts it after the guide, with its controller (to end it) */
	private ActivityController<XMTabActivity> tabs() {
		InitData seen = StoreViewDatas.getInitData(app());
		// isFirst is saved as true before the activity is built, so the tab host starts with the
		// state the guide leaves.
		seen.isFirst = true;
		StoreViewDatas.saveInitData(app(), seen);
		// setup() takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(XMTabActivity.class, new Intent(app(), XMTabActivity.class)).setup();
	}

	/** the adverts in the DATA table's entry 1000, -1 when there is none */
	private static int cachedAdverts() {
		// The advert count comes from the entry's JSON, parsed as AdvertiseInfoSC.
		for (UnitBean b : BaseActivity.operater.getAllDatas())
			if (b.entityId == 1000)
				return JSON.parseObject(b.information, AdvertiseInfoSC.class).Data.AdvertiseLst.size();
		return -1;
	}

	/**
	 * The active network as it was on the first call of network(); null until then.
	 */
	private NetworkInfo online;

	private void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// It is captured only once, while the network is still on, because after network(false)
		// the active network reads as null.
		if (online == null)
			online = cm.getActiveNetworkInfo();
		// With null the app sees no active network; with the saved info it is online again.
		shadowOf(cm).setActiveNetworkInfo(on ? online : null);
	}

	/** where the phone is now: the last known location and the geocoder's address for it */
	private static void fix(double lat, double lng, String address) throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The time is now, so the location counts as fresh.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, address);
		// The Geocoder is read by reflection from the private field of the application's
		// LocationClient, and its shadow is told which address to return.
		Field geocoder = LocationClient.class.getDeclaredField("geocoder");
		geocoder.setAccessible(true);
		shadowOf((Geocoder) geocoder.get(((ApplicationData) app()).mLocationClient)).setFromLocation(Collections.singletonList(a));
	}

}
