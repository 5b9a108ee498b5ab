/*
 * Lets list rows that are SlidingHorizontalScrollView instances slide sideways to reveal hidden
 * content. onTouchEvent tracks how far the finger moves on each axis and passes every event to a
 * GestureDetector. The detector's callbacks pick the touched row (selectView), drag it
 * horizontally and settle it open or closed. The row left open is kept in showView, and pressing
 * another row closes it. The item click and long-click listeners are held here and fired from the
 * tap and long-press callbacks; they are not handed to the base list.
 */
package com.ralvavo.mmt.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.ralvavo.mmt.R;

import net.tsz.afinal.utils.LoggerUtil;

/**
 * ListView whose items can be slid horizontally; item clicks are dispatched through the gesture detector.
 */
public class SlidingListView extends PullDownRefreshView implements GestureDetector.OnGestureListener {

	// item click listener
	private AdapterView.OnItemClickListener itemClick;
	// item long-click listener
	private AdapterView.OnItemLongClickListener itemLongClick;

	// gesture detector
	private GestureDetector mGesture;

	// whether the touched item may settle on touch up
	private boolean canBack = true;

	// whether a scroll has happened in the current gesture
	private boolean hasScoll = false;

	// x of the last touch
	private int x1;

	// accumulated move distances and last touch position
	private float xDistance, yDistance, xLast, yLast;

	// item currently opened and item currently touched
	private SlidingHorizontalScrollView showView, selectView;

	public SlidingListView(Context context) {
		super(context);
		init();
	}

	public SlidingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {

		// Passing this as the listener routes every gesture callback below to this view. init must
		// run before the first touch, because onTouchEvent uses mGesture without a null check.
		mGesture = new GestureDetector(this);

	}

	/**
	 * Restores the opened item
	 */
	public void recover() {
		// Closes the open row by resetting its scroll and drops both references, so the next
		// gesture starts with no row selected. It does nothing when no row is open.
		if (showView != null) {
			showView.scrollTo(0, 0);
			selectView = showView = null;
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// The distances restart at each press and are summed across moves, so the axis with
			// more total travel decides who handles the gesture.
			xDistance = yDistance = 0f;
			xLast = event.getX();
			yLast = event.getY();
			mGesture.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			final float curX = event.getX();
			final float curY = event.getY();

			xDistance += Math.abs(curX - xLast);
			yDistance += Math.abs(curY - yLast);
			xLast = curX;
			yLast = curY;

			// When sideways travel dominates, the detector's result is returned and
			// super.onTouchEvent is skipped, so the base list does not act on this move. Otherwise
			// the detector still sees the move and the base list handles it as well.
			if (xDistance > yDistance) {
				return mGesture.onTouchEvent(event);
			} else {
				mGesture.onTouchEvent(event);
			}

			break;
		case MotionEvent.ACTION_UP:

			// The detector runs first because a fling is reported during this call. onFling clears
			// canBack at that point, so the settle below does not override the fling's result.
			mGesture.onTouchEvent(event);
			hasScoll = false;
			if (selectView != null) {
				selectView.setBackgroundColor(Color.WHITE);
				if (canBack) {
					this.x1 = 0;
					int showSize = Math.abs(selectView.getScrollX());
					LoggerUtil.d("selectView ", showSize + "");

					// Settles the row by how far it is open. With a sliding width of 200, a scroll
					// of 150 opens it fully and 50 closes it. Exactly 100, or 200 and beyond,
					// falls to the last branch and also closes it.
					if (showSize > selectView.getSlidingWidth() / 2 && showSize < selectView.getSlidingWidth()) {
						LoggerUtil.d("onTouchEvent", "show == ");
						selectView.show();
						showView = selectView;
					} else if (showSize < selectView.getSlidingWidth() / 2) {
						LoggerUtil.d("onTouchEvent", "hide == ");
						selectView.hide();
						showView = null;
					} else {
						LoggerUtil.d("onTouchEvent", "null hide == ");
						selectView.hide();
						showView = null;
					}

				}
			}

			break;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClick = listener;
	}

	@Override
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		itemLongClick = listener;
	}

	@Override
	public boolean onDown(MotionEvent e) {

		LoggerUtil.d("SlidingListView", "onDown");

		this.x1 = (int) e.getX();
		int y1 = (int) e.getY();

		canBack = true;
		hasScoll = false;

		// touched item
		int i = pointToPosition(x1, y1);
		// pointToPosition returns an adapter position, so the inherited firstItemIndex is
		// subtracted to get a child index. A miss or an out-of-range index gives null and leaves
		// selectView null.
		View view = this.getChildAt(i - firstItemIndex);
		selectView = null;

		if (view != null && view instanceof SlidingHorizontalScrollView) {
			selectView = (SlidingHorizontalScrollView) view;
			if (selectView != null) {

				// Highlights the pressed row; a scroll, a fling or the release resets it to white.
				selectView.setBackgroundColor(getResources().getColor(R.color.order_head_bg));
			}

			// Only one row stays open: pressing a different row closes the previous one.
			if (showView != null && showView != selectView) {
				showView.setBackgroundColor(Color.WHITE);
				showView.hide();
				showView = null;
			}

		}

		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		LoggerUtil.d("SlidingListView", "onFling == " + velocityX);

		if (selectView != null) {
			// Acts only when horizontal speed beats vertical speed by more than 100. For example,
			// velocityX -600 opens the row and 600 closes it, while -200 opens it only if it is
			// already more than half open.
			if ((Math.abs(velocityX) - Math.abs(velocityY)) > 100) {

				int showSize = Math.abs(selectView.getScrollX());

				selectView.setBackgroundColor(Color.WHITE);
				if (velocityX < -500 || (showSize > selectView.getSlidingWidth() / 2 && velocityX < 0)) {
					LoggerUtil.d("onFling", "show == ");
					canBack = false;
					selectView.show();
					showView = selectView;
				} else if (velocityX > 500 || showSize < selectView.getSlidingWidth() / 2) {
					LoggerUtil.d("onFling", "hide == ");
					canBack = false;
					selectView.hide();
					showView = null;
				} else {
					LoggerUtil.d("onFling", "null hide == ");
					canBack = false;
					selectView.hide();
					showView = null;
				}

			}
		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		LoggerUtil.d("SlidingListView", "onLongPress");

		this.x1 = (int) e.getX();
		int y1 = (int) e.getY();
		int i = pointToPosition(x1, y1);

		// A long press on the row that is currently open is swallowed, so the long-click listener
		// fires only for other rows.
		if (showView != null && i != -1) {

			showView.setBackgroundColor(Color.WHITE);

			if (showView.isShow()) {
				View view = this.getChildAt(i - firstItemIndex);
				if (view != null && view instanceof SlidingHorizontalScrollView) {
					SlidingHorizontalScrollView temp = (SlidingHorizontalScrollView) view;
					if (showView == temp) {
						return;
					}
				}
			}

		}

		// long-pressed item
		if (itemLongClick != null && i != -1) {
			// The listener receives a null view and id 0, so only the position carries
			// information.
			itemLongClick.onItemLongClick(this, null, i, 0);
		}

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		LoggerUtil.d("SlidingListView", "onScroll");

		if (selectView != null) {
			// The first scroll of a gesture clears the press highlight, and only once.
			if (!hasScoll) {
				selectView.setBackgroundColor(Color.WHITE);
				hasScoll = true;
			}
			// distanceX is the previous x minus the current x, so dragging left gives a positive
			// value and opens the row further. Mostly vertical steps leave the row where it is.
			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				selectView.scrollBy((int) distanceX, 0);
			}
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		LoggerUtil.d("SlidingListView", "onSingleTapUp");

		this.x1 = (int) e.getX();
		int y1 = (int) e.getY();

		// a tap on the opened item closes it
		int i = pointToPosition(x1, y1);
		// A tap on the open row only closes it and consumes the tap. canBack is cleared so that
		// the following release does not settle the row again.
		if (showView != null && i != -1) {

			showView.setBackgroundColor(Color.WHITE);

			if (showView.isShow()) {
				View view = this.getChildAt(i - firstItemIndex);
				if (view != null && view instanceof SlidingHorizontalScrollView) {
					SlidingHorizontalScrollView temp = (SlidingHorizontalScrollView) view;
					if (showView == temp) {
						showView.setBackgroundColor(Color.WHITE);
						showView.hide();
						showView = null;
						canBack = false;
						return true;
					}
				}
			}

		}

		// tapped item
		if (itemClick != null && i != -1) {
			// Any other tap on a row goes to the click listener with a null view and id 0.
			itemClick.onItemClick(this, null, i, 0);

		}

		return true;
	}

}
