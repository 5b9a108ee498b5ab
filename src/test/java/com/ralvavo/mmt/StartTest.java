/*
 * Robolectric tests that launch the app and follow its start-up screens, with the harness's
 * backend fake scripted before each launch to offer an upgrade, serve or withhold the package
 * file, or be out of reach. Each test checks which activity follows the welcome screen, what the
 * upgrade dialog shows and does, and the first-start flag kept in stored init data.
 */
package com.ralvavo.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.pojo.InitData;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** the start of the app: upgrade, guide, the tabs, the home page, the key exchange, through its screens and the replacement server */
public class StartTest extends AppHarness {

	@Test
	public void firstStartShowsTheGuideThenTheTabs() {
		Activity welcome = launch();
		assertTrue(welcome instanceof WelcomeActivity);
		assertTrue(texts(welcome).contains("药材交易"));
		GuideControlActivity guide = next(GuideControlActivity.class);
		// The welcome screen must be finishing once the guide is up, so that going back does not
		// return to it.
		assertTrue(welcome.isFinishing());
		ViewPager pager = view(guide, R.id.mmtworld_gallery);
		LinearLayout dots = view(guide, R.id.mmtworld_paging);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, dots.getChildCount());
		// The dot for the current page is disabled and the others are enabled, so moving to page 3
		// of 4 disables the last dot and re-enables the first.
		assertFalse(dots.getChildAt(0).isEnabled());
		pager.setCurrentItem(3);
		idle();
		assertFalse(dots.getChildAt(3).isEnabled());
		assertTrue(dots.getChildAt(0).isEnabled());
		click(visibleButton(pager));
		next(XMTabActivity.class);
		// Finishing the guide sets isFirst to true, which is the flag the next test presets to
		// skip the guide.
		assertTrue(StoreViewDatas.getInitData(app()).isFirst);
	}

	private static View visibleButton(ViewGroup pager) {
		// Searches every page view the pager currently holds for the start button that is visible,
		// rather than relying on a child index.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View b = pager.getChildAt(i).findViewById(R.id.introduction_loading_btn);
			if (b.getVisibility() == View.VISIBLE)
				return b;
		}
		throw new AssertionError("no button on the last guide page");
	}

	@Test
	public void laterStartsGoStraightToTheTabs() {
		InitData seen = StoreViewDatas.getInitData(app());
		// Saving isFirst as true before launching makes the welcome screen go to the tabs instead
		// of the guide.
		seen.isFirst = true;
		StoreViewDatas.saveInitData(app(), seen);
		launch();
		next(XMTabActivity.class);
	}

	@Test
	public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
		byte[] apk = new byte[200000];
		// The fixed seed gives the same random bytes on every run, so the downloaded file can be
		// compared byte for byte.
		new Random(1).nextBytes(apk);
		// The third argument is false here and true in the forced-upgrade test.
		backend.setUpgrade(2, "1.1", false, "修复了若干问题", apk);
		Activity welcome = launch();
		idleUntil("the upgrade dialog", () -> dialog() != null);
		// The dialog joins the version, the backend's update time and the notes with " | ".
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("1.1 更新 | " + backend.upgrade.updateTime + " | 修复了若干问题"));
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		Intent install = nextIntent();
		idle();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
		ProgressBar bar = dialog().findViewById(R.id.notification_down_bar);
		// With a 200000-byte package, the bar's max and progress are both 200000, and the text
		// reads "200000/200000".
		assertEquals(apk.length, bar.getMax());
		assertEquals(apk.length, bar.getProgress());
		assertEquals(apk.length + "/" + apk.length, ((TextView) dialog().findViewById(R.id.tv_process)).getText().toString());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void laterGoesOn() {
		backend.setUpgrade(2, "1.1", false, "", new byte[10]);
		launch();
		idleUntil("the upgrade dialog", () -> dialog() != null);
		click(dialog().findViewById(R.id.btn_mydialog_cancel));
		next(GuideControlActivity.class);
	}

	@Test
	public void aForcedUpgradeCanOnlyExit() {
		backend.setUpgrade(2, "1.1", true, "", new byte[10]);
		Activity welcome = launch();
		idleUntil("the upgrade dialog", () -> dialog() != null);
		Button later = dialog().findViewById(R.id.btn_mydialog_cancel);
		assertEquals("强制更新", ((Button) dialog().findViewById(R.id.btn_mydialog_ok)).getText().toString());
		assertEquals("退出", later.getText().toString());
		click(later);
		assertTrue(welcome.isFinishing());
		// Exiting a forced upgrade starts no other activity.
		assertNull(shadowOf(app()).peekNextStartedActivity());
	}

	@Test
	public void aFailedDownloadCanBeTriedAgain() {
		byte[] apk = new byte[1000];
		backend.setUpgrade(2, "1.1", false, "", apk);
		// Serving null for the package makes the first download fail; serving the bytes afterwards
		// lets the same OK button retry successfully.
		backend.file("/mmt.apk", null);
		launch();
		idleUntil("the upgrade dialog", () -> dialog() != null);
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		idleUntil("the retry prompt", () -> texts(dialog().getWindow().getDecorView()).startsWith("下载失败"));
		backend.file("/mmt.apk", apk);
		click(dialog().findViewById(R.id.btn_mydialog_ok));
		assertEquals("application/vnd.android.package-archive", nextIntent().getType());
	}

	@Test
	public void withoutTheServerTheStartGoesOn() {
		// Sets the http.proxyPort property to 1, which the test relies on to keep the server out
		// of reach; the start must still reach the guide.
		System.setProperty("http.proxyPort", "1");
		launch();
		next(GuideControlActivity.class);
	}
}
