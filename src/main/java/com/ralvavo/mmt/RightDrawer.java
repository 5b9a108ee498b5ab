/*
 * Places the content and the menu for each offset and turns touches into drags, taps and settles.
 * onMeasure sets mMenuSize and onLayout puts the menu at the right edge; after that, both
 * containers move only by translation in onOffsetPixelsChanged. onInterceptTouchEvent decides
 * whether to take a gesture from the children. Once it does, onTouchEvent follows the gesture
 * through onMoveEvent and settles it in onUpEvent, and both touch methods share DraggableDrawer's
 * motion fields and velocity tracker.
 */
package com.ralvavo.mmt;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * The drawer with its menu on the right. The menu is as wide as the drawer less dimen_70_dip;
 * opening moves the content to the left and the menu in from the right edge, so a strip of the
 * content stays in sight, and a tap on that strip closes the menu.
 */
public class RightDrawer extends DraggableDrawer {

	private GradientDrawable mDropShadowDrawable;
	private int mDropShadowSize;

	RightDrawer(Activity activity, int dragMode) {
		super(activity, dragMode);
		mDropShadowSize = (int) (6 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Casts a shadow from the menu's edge onto the content.
	 */
	public void setShadowColor() {
		// RIGHT_LEFT puts the first color at the right end, so the shadow is darkest at the menu's
		// edge and fades toward the content.
		mDropShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
				new int[] { 0x66000000, 0x00000000 });
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		// Same width as SearchMainActivity gives its filter pages.
		if (!mMenuSizeSet)
			mMenuSize = width - (int) getResources().getDimension(R.dimen.dimen_70_dip);

		// For a 1080 px wide drawer and a 210 px dimen_70_dip, the menu is 870 px wide and 210 px
		// of content stays in sight when the menu is open.
		final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mMenuContainer.measure(MeasureSpec.makeMeasureSpec(mMenuSize, MeasureSpec.EXACTLY), heightSpec);
		mContentContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);

		setMeasuredDimension(width, height);
		updateTouchAreaSize();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int height = b - t;
		mContentContainer.layout(0, 0, width, height);
		mMenuContainer.layout(width - mMenuSize, 0, width, height);
		onOffsetPixelsChanged((int) mOffsetPixels);
	}

	@Override
	protected void onOffsetPixelsChanged(int offsetPixels) {
		mContentContainer.setTranslationX(-offsetPixels);
		// At offset 0 the menu is shifted by its own width past the right edge; at offset
		// mMenuSize the content moves left by mMenuSize and the menu sits at width - mMenuSize.
		mMenuContainer.setTranslationX(mMenuSize - offsetPixels);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		final int offset = (int) mOffsetPixels;
		if (mDropShadowDrawable != null && offset != 0) {
			final int right = getWidth() - offset;
			mDropShadowDrawable.setBounds(right - mDropShadowSize, 0, right, getHeight());
			mDropShadowDrawable.draw(canvas);
		}
	}

	@Override
	protected boolean isContentTouch(MotionEvent ev) {
		return ev.getX() < getWidth() - mOffsetPixels;
	}

	@Override
	protected boolean onDownAllowDrag(MotionEvent ev) {
		final int width = getWidth();
		// When the menu is open, a drag may start only left of the menu's edge or on it, over the
		// content strip.
		return (!mMenuVisible && mInitialMotionX >= width - mTouchSize)
				|| (mMenuVisible && mInitialMotionX <= width - mOffsetPixels);
	}

	@Override
	protected boolean onMoveAllowDrag(MotionEvent ev, float dx) {
		final int width = getWidth();
		// When the menu is closed, a drag also needs a leftward move (dx < 0), which pulls the
		// menu out.
		return (!mMenuVisible && mInitialMotionX >= width - mTouchSize && dx < 0)
				|| (mMenuVisible && mInitialMotionX <= width - mOffsetPixels);
	}

	@Override
	protected void onMoveEvent(float dx) {
		// A rightward move closes the menu: offset 500 with dx 30 becomes 470, clamped to the
		// range 0..mMenuSize.
		setOffsetPixels(Math.min(Math.max(mOffsetPixels - dx, 0), mMenuSize));
	}

	@Override
	protected void onUpEvent(MotionEvent ev) {
		if (mIsDragging) {
			mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
			final int velocity = (int) mVelocityTracker.getXVelocity();
			mLastMotionX = ev.getX();
			// Only the position decides the end: with mMenuSize 870, offset 436 opens and 435
			// closes; the velocity only shortens the animation.
			animateOffsetTo(mOffsetPixels > mMenuSize / 2 ? mMenuSize : 0, velocity, true);
		} else if (mMenuVisible && isContentTouch(ev)) {
			closeMenu();
		}
		endDrag();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;

		// A new touch on a menu within mCloseEnough of closed snaps it shut first, so the gesture
		// starts from a settled state.
		if (action == MotionEvent.ACTION_DOWN && mMenuVisible && isCloseEnough()) {
			setOffsetPixels(0.0f);
			stopAnimation();
			endPeek();
			setDrawerState(0);
		}

		// The uncovered content strip belongs to the drawer while the menu is open.
		if (mMenuVisible && isContentTouch(ev))
			return true;

		if (mTouchMode == 0)
			return false;

		// Once a drag is taken, every later event of the gesture is intercepted.
		if (action != MotionEvent.ACTION_DOWN && mIsDragging)
			return true;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = mInitialMotionX = ev.getX();
			mLastMotionY = mInitialMotionY = ev.getY();
			if (onDownAllowDrag(ev)) {
				setDrawerState(mMenuVisible ? 8 : 0);
				stopAnimation();
				endPeek();
				mIsDragging = false;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Reached only while not dragging, since a drag returns above; the menu settles to
			// whichever end is nearer.
			if (Math.abs(mOffsetPixels) > mMenuSize / 2)
				openMenu();
			else
				closeMenu();
			break;

		case MotionEvent.ACTION_MOVE:
			final float x = ev.getX();
			final float dx = x - mLastMotionX;
			final float xDiff = Math.abs(dx);
			final float y = ev.getY();
			final float yDiff = Math.abs(y - mLastMotionY);
			// mLastMotionX and mLastMotionY stay at the down point until a drag starts, so xDiff
			// is measured from there and not from the last event.
			if (xDiff > mTouchSlop && xDiff > yDiff && onMoveAllowDrag(ev, dx)) {
				setDrawerState(2);
				mIsDragging = true;
				mLastMotionX = x;
				mLastMotionY = y;
			}
			break;
		}

		// Feeding intercepted events too lets the fling velocity include the moves made before the
		// drag was taken.
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);

		return mIsDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mMenuVisible && !mIsDragging && mTouchMode == 0)
			return false;
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = mInitialMotionX = ev.getX();
			mLastMotionY = mInitialMotionY = ev.getY();
			if (onDownAllowDrag(ev)) {
				stopAnimation();
				endPeek();
				startLayerTranslation();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			final float x = ev.getX();
			if (!mIsDragging) {
				final float dx = x - mLastMotionX;
				final float xDiff = Math.abs(dx);
				final float yDiff = Math.abs(ev.getY() - mLastMotionY);
				if (xDiff > mTouchSlop && xDiff > yDiff && onMoveAllowDrag(ev, dx)) {
					setDrawerState(2);
					mIsDragging = true;
					// Restarting at the slop boundary avoids a jump: a down at 1000, slop 24 and x
					// 960 give mLastMotionX 976, so the first step moves 16 px.
					mLastMotionX = x - mInitialMotionX > 0 ? mInitialMotionX + mTouchSlop : mInitialMotionX - mTouchSlop;
				}
			}
			if (mIsDragging) {
				startLayerTranslation();
				final float dx = x - mLastMotionX;
				mLastMotionX = x;
				onMoveEvent(dx);
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			onUpEvent(ev);
			break;
		}

		return true;
	}
}
