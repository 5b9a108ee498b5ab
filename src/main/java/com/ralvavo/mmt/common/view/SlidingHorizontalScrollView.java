/*
 * HorizontalScrollView that ignores touch drags and moves only when code calls it. show animates
 * the scroll to slidingWidth and hide animates it back to 0. scrollHide jumps to 0 at once. back
 * snaps to one end depending on how far the view has scrolled. A Scroller drives each animation,
 * and computeScroll applies its offset on every frame.
 */
package com.ralvavo.mmt.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

public class SlidingHorizontalScrollView extends HorizontalScrollView {

	/**
	 * Length of each show or hide animation, in milliseconds.
	 */
	private static final int ANIM_DURATION = 500;

	private Scroller mScroller;

	private int slidingWidth;// 右边滑出宽度

	private boolean show = false;

	public SlidingHorizontalScrollView(Context context) {
		super(context);
		init(context);
	}

	public SlidingHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SlidingHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setSlidingWidth(int slidingWidth) {
		this.slidingWidth = slidingWidth;
	}
	public int getSlidingWidth() {
		return slidingWidth;
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
	}

	public void show() {
		show = true;
		// The delta is measured from the current offset. Starting at 40 with a width of 200, the
		// view scrolls 160 px over 500 ms and lands on 200.
		mScroller.startScroll(getScrollX(), 0, slidingWidth - getScrollX(), 0,
				ANIM_DURATION);
		postInvalidate();
	}

	public void hide() {
		show = false;
		int deltaX = -getScrollX();
		mScroller.startScroll(getScrollX(), 0, deltaX, 0, ANIM_DURATION);
		postInvalidate();
	}
	
	public void scrollHide() {
		show = false;
		scrollTo(0, 0);
		postInvalidate();
	}

	public void back() {
		int sx = Math.abs(getScrollX());

		// With a width of 200, an offset of 150 animates to shown and 50 animates to hidden.
		// Offsets of exactly 100, or of 200 and above, start no animation.
		if (sx > slidingWidth / 2 && sx < slidingWidth) {
			show();
		} else if (sx < slidingWidth / 2) {
			hide();
		}
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 不处理触摸滑动，只通过 show()/hide() 控制
		return false;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each frame applies the Scroller's position and requests another redraw until
			// computeScrollOffset reports the animation finished.
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	public boolean isShow() {
		return show;
	}
}
