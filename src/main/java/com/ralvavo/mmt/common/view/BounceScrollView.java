package com.ralvavo.mmt.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that lets its content be pulled past either end and springs it back on release.
 */
public class BounceScrollView extends ScrollView {

	// How far the content may be pulled past an end, in dp.
	private static final int MAX_OVERSCROLL_DP = 80;

	private int maxOverScroll;

	public BounceScrollView(Context context) {
		super(context);
		init();
	}

	public BounceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		maxOverScroll = (int) (MAX_OVERSCROLL_DP * getResources().getDisplayMetrics().density);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// ScrollView springs back from the overscroll by itself when the finger or fling stops.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScroll, isTouchEvent);
	}
}
