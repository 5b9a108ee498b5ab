/*
 * Shows a four-page swipeable guide. initDatas inflates the same page layout four times with
 * different background images, gives them to a ViewPagerAdapter, and builds one indicator dot per
 * page. As the pager changes page it calls onPageSelected(int), which moves the disabled
 * (selected) look from the old dot to the new one. The button on the last page and the back key
 * both call the no-argument onPageSelected to leave the guide. Unless the intent flag "journey" is
 * set, leaving opens XMTabActivity and saves isFirst as true before the activity finishes.
 */
package com.ralvavo.mmt;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavo.mmt.adapter.ViewPagerAdapter;
import com.ralvavo.mmt.common.data.StoreViewDatas;
import com.ralvavo.mmt.pojo.InitData;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class GuideControlActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	@ViewInject(id = R.id.mmtworld_gallery)
	private ViewPager vpPager;
	@ViewInject(id = R.id.mmtworld_paging)
	private LinearLayout miworld_paging;
	private ImageView[] dots;
	private int currentIndex;
	private ViewPagerAdapter vPagerAdapter;
	private List<View> views;
	/**
	 * True when the intent carried "journey" = true. Leaving the guide then only finishes, without
	 * opening the tab screen or changing the stored init data.
	 */
	private boolean journey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hor_slip_compnent);
		this.views = new ArrayList<View>();
		this.initDatas();
	}

	public void initDatas() {
		if (this.getIntent() != null)
			journey = getIntent().getBooleanExtra("journey", false);
		View view1 = getLayoutInflater().inflate(R.layout.introduction_loading_page, null, false);
		((ImageView) view1.findViewById(R.id.intro_loading_bg)).setImageResource(R.drawable.upgrade_tips_bg1);

		View view2 = getLayoutInflater().inflate(R.layout.introduction_loading_page, null, false);
		((ImageView) view2.findViewById(R.id.intro_loading_bg)).setImageResource(R.drawable.upgrade_tips_bg2);

		View view3 = getLayoutInflater().inflate(R.layout.introduction_loading_page, null, false);
		((ImageView) view3.findViewById(R.id.intro_loading_bg)).setImageResource(R.drawable.upgrade_tips_bg3);

		View view4 = getLayoutInflater().inflate(R.layout.introduction_loading_page, null, false);
		((ImageView) view4.findViewById(R.id.intro_loading_bg)).setImageResource(R.drawable.upgrade_tips_bg4);
		// Only the last page shows this button, and tapping it leaves the guide the same way as
		// the back key.
		view4.findViewById(R.id.introduction_loading_btn).setVisibility(View.VISIBLE);
		view4.findViewById(R.id.introduction_loading_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				GuideControlActivity.this.onPageSelected();
			}
		});
		this.views.add(view1);
		this.views.add(view2);
		this.views.add(view3);
		this.views.add(view4);
		this.vPagerAdapter = new ViewPagerAdapter(this.views);
		this.vpPager.setAdapter(this.vPagerAdapter);
		this.vpPager.setOnPageChangeListener(this);
		this.initDots();
	}

	/**
	 * 描述：初始化点.
	 */
	private void initDots() {
		// There is one dot per page, so a dot's index equals the pager position. Dot 0 starts
		// disabled, which is the selected look here.
		this.dots = new ImageView[this.views.size()];
		for (int i = 0; i < this.dots.length; i++) {
			this.dots[i] = new ImageView(this);
			this.dots[i].setPadding(2, 0, 2, 0);
			this.dots[i].setImageResource(R.drawable.dot_bg);
			this.dots[i].setTag(i);
			this.miworld_paging.addView(this.dots[i]);
		}
		currentIndex = 0;
		// 设置为选中状态
		this.dots[currentIndex].setEnabled(false);
	}

	/**
	 * 描述：设置指定下标.
	 * 
	 * @param index
	 *            the new cur dot
	 */
	private void setCurDot(int index) {
		// Example: moving from page 0 to page 2 disables dot 2, re-enables dot 0 and records 2 as
		// current.
		this.dots[index].setEnabled(false); // 选中
		this.dots[currentIndex].setEnabled(true);
		currentIndex = index;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	public void onPageSelected(int position) {
		this.setCurDot(position);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back does not step to the previous page; it leaves the guide like the last page's
		// button, and the key is consumed.
		case KeyEvent.KEYCODE_BACK:
			this.onPageSelected();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onPageSelected() {
		// Setting isFirst makes WelcomeActivity.forwardPage go straight to XMTabActivity on later
		// starts instead of showing this guide again.
		if (!this.journey) {
			this.openActivity(XMTabActivity.class);
			InitData initData = StoreViewDatas.getInitData(this);
			initData.isFirst = true;
			StoreViewDatas.saveInitData(this, initData);
		}
		finish();
	}

	@Override
	protected void handleOtherMessage(Message msg) {

	}

	@Override
	protected void onDestroy() {
		// 当界面销毁时，解除所有强引用，回收引导页面的所有图像资源
		vPagerAdapter = null;
		vpPager = null;
		// Both branches drop the list, but clearing it first releases its page views.
		if (views != null && views.size() > 0) {
			views.clear();
			views = null;
		} else {
			views = null;
		}
		dots = null;
		recycleGC();
		super.onDestroy();
	}
}
