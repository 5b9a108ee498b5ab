/*
 * Abstract drawer for menus that slide vertically. onMeasure sizes the menu to a quarter of the
 * height unless a size was already set, and calls openMenu(false) while the offset is still -1.
 * onInterceptTouchEvent decides whether to take over a mostly vertical gesture. onTouchEvent then
 * tracks it, passing each vertical change to onMoveEvent and the release to onUpEvent.
 * onDownAllowDrag and onMoveAllowDrag decide whether a press or move may start a drag.
 */
package com.ralvavo.mmt;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * A vertical version of the drawer.
 * 
 */
public abstract class VerticalDrawer extends DraggableDrawer {

	VerticalDrawer(Activity activity, int dragMode) {
		super(activity, dragMode);
	}

	public VerticalDrawer(Context context) {
		super(context);
	}

	public VerticalDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Both dimensions must be EXACTLY, so a wrap_content size, which usually arrives as
		// AT_MOST, throws here.
		if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY)
			throw new IllegalStateException("Must measure with an exact size");

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		// Example: a 1600 px tall drawer with no menu size set gets a 400 px menu.
		if (!mMenuSizeSet)
			mMenuSize = (int) (height * 0.25f);

		// An offset of -1 means none has been set yet, so the first measure pass calls
		// openMenu(false).
		if (mOffsetPixels == -1.0f)
			openMenu(false);

		final int menuWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, 0, width);
		final int menuHeightMeasureSpec = getChildMeasureSpec(widthMeasureSpec, 0, mMenuSize);

		mMenuContainer.measure(menuWidthMeasureSpec, menuHeightMeasureSpec);

		final int contentWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, 0, width);
		final int contentHeightMeasureSpec = getChildMeasureSpec(widthMeasureSpec, 0, height);
		mContentContainer.measure(contentWidthMeasureSpec, contentHeightMeasureSpec);

		setMeasuredDimension(width, height);
		updateTouchAreaSize();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;

		// A down press while the menu is visible and isCloseEnough holds snaps the offset to 0,
		// stops any animation and peek, and sets state 0 before the other checks run.
		if (action == MotionEvent.ACTION_DOWN && mMenuVisible && isCloseEnough()) {
			setOffsetPixels(0.0f);
			stopAnimation();
			endPeek();
			setDrawerState(0);
		}

		// While the menu is visible, touches on the content are always intercepted, so they go to
		// onTouchEvent rather than to the children.
		if (mMenuVisible && isContentTouch(ev))
			return true;

		// With touch mode 0, nothing past the checks above is intercepted.
		if (mTouchMode == 0)
			return false;

		// Once a drag has started, every later event in the gesture is intercepted.
		if (action != MotionEvent.ACTION_DOWN && mIsDragging)
			return true;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = mInitialMotionX = ev.getX();
			mLastMotionY = mInitialMotionY = ev.getY();
			final boolean allowDrag = onDownAllowDrag(ev);
			if (allowDrag) {
				setDrawerState(mMenuVisible ? 8 : 0);
				stopAnimation();
				endPeek();
				mIsDragging = false;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Release decides by half the menu size. With a 400 px menu, an offset of -250 opens
			// the menu and 150 closes it.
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
			final float dy = y - mLastMotionY;
			final float yDiff = Math.abs(dy);

			// Only a move that is mostly vertical and beyond the touch slop can start a drag; with
			// a slop of 8, dy 20 and dx 5 qualifies.
			if (yDiff > mTouchSlop && yDiff > xDiff) {
				// In touch mode 2 with a move listener set, a content child that can scroll keeps
				// the gesture and the drag ends.
				if (mOnInterceptMoveEventListener != null && mTouchMode == 2) {
					if (canChildScrollVertically(mContentContainer, false, (int) dx, (int) x, (int) y)) {
						endDrag();
						return false;
					}
				}

				final boolean allowDrag2 = onMoveAllowDrag(ev, dy);
				if (allowDrag2) {
					setDrawerState(2);
					mIsDragging = true;
					mLastMotionX = x;
					mLastMotionY = y;
				}
			}
			break;
		}

		// The tracker is created lazily and fed every event seen here and in onTouchEvent.
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);

		return mIsDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The gesture is ignored only when the menu is hidden, no drag is under way and touch mode
		// is 0.
		if (!mMenuVisible && !mIsDragging && mTouchMode == 0)
			return false;
		final int action = ev.getAction();
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		float y;
		float dy;

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = mInitialMotionX = ev.getX();
			mLastMotionY = mInitialMotionY = ev.getY();
			final boolean allowDrag = onDownAllowDrag(ev);
			if (allowDrag) {
				stopAnimation();
				endPeek();
				startLayerTranslation();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (!mIsDragging) {
				final float x = ev.getX();
				final float xDiff = Math.abs(x - mLastMotionX);
				y = ev.getY();
				dy = y - mLastMotionY;
				final float yDiff = Math.abs(dy);
				if (yDiff > mTouchSlop && yDiff > xDiff) {
					final boolean allowDrag2 = onMoveAllowDrag(ev, dy);
					if (allowDrag2) {
						setDrawerState(2);
						mIsDragging = true;
						// Sets the last Y one slop past the start in the gesture's direction, so
						// the first drag step leaves out the slop distance. Example: start 100,
						// slop 8 and finger at 130 give a last Y of 108 and a first step of 22.
						mLastMotionY = y - mInitialMotionY > 0 ? mInitialMotionY + mTouchSlop : mInitialMotionY - mTouchSlop;
					}
				}
			}
			// Each move passes only the change since the previous event to onMoveEvent.
			if (mIsDragging) {
				startLayerTranslation();
				y = ev.getY();
				dy = y - mLastMotionY;
				mLastMotionY = y;
				onMoveEvent(dy);
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			onUpEvent(ev);
			break;
		}

		// Always returns true so the rest of the gesture keeps arriving here.
		return true;
	}
}
