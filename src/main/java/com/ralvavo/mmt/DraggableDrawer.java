package com.ralvavo.mmt;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A drawer whose menu is opened and closed by moving it: mOffsetPixels runs from 0 (closed) to
 * mMenuSize (open), animated with a Scroller or dragged by touch. Subclasses place the containers
 * for a given offset and decide which touches may drag.
 */
public abstract class DraggableDrawer extends MenuDrawer {

	/** Longest open or close animation, in ms. */
	private static final int MAX_ANIMATION_DURATION = 600;

	protected float mOffsetPixels;
	protected boolean mMenuVisible;
	protected boolean mIsDragging;
	protected float mLastMotionX;
	protected float mLastMotionY;
	protected float mInitialMotionX;
	protected float mInitialMotionY;
	protected int mTouchSlop;
	protected int mMaxVelocity;
	protected VelocityTracker mVelocityTracker;
	protected OnInterceptMoveEventListener mOnInterceptMoveEventListener;
	/** Width of the strip a drag may start from while the menu is closed. */
	protected int mTouchSize;
	protected int mTouchBezelSize;
	/** An offset this close to 0 counts as closed. */
	protected int mCloseEnough;

	private Scroller mScroller;
	private boolean mLayerTypeHardware;

	private final Runnable mDragRunnable = new Runnable() {
		@Override
		public void run() {
			postAnimationInvalidate();
		}
	};

	DraggableDrawer(Activity activity, int dragMode) {
		super(activity, dragMode);
		initDrawer(activity);
	}

	public DraggableDrawer(Context context) {
		super(context);
		initDrawer(context);
	}

	public DraggableDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDrawer(context);
	}

	public DraggableDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDrawer(context);
	}

	private void initDrawer(Context context) {
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaxVelocity = configuration.getScaledMaximumFlingVelocity();
		final float density = getResources().getDisplayMetrics().density;
		mTouchBezelSize = (int) (24 * density);
		mCloseEnough = (int) (3 * density);
		mScroller = new Scroller(context, new SmoothInterpolator());
	}

	@Override
	public void setTouchMode(int mode) {
		mTouchMode = mode;
		updateTouchAreaSize();
	}

	protected void updateTouchAreaSize() {
		if (mTouchMode == 1)
			mTouchSize = mTouchBezelSize;
		else if (mTouchMode == 2)
			mTouchSize = getMeasuredWidth();
		else
			mTouchSize = 0;
	}

	@Override
	public void openMenu(boolean animate) {
		animateOffsetTo(mMenuSize, 0, animate);
	}

	@Override
	public void closeMenu(boolean animate) {
		animateOffsetTo(0, 0, animate);
	}

	/**
	 * Moves the menu to position (0 closed, mMenuSize open): state 4 or 1 while it moves, then 8 or 0.
	 * A velocity (px/s) from a fling shortens the animation.
	 */
	protected void animateOffsetTo(int position, int velocity, boolean animate) {
		endDrag();
		endPeek();
		final int startX = (int) mOffsetPixels;
		final int dx = position - startX;
		mScroller.abortAnimation();
		removeCallbacks(mDragRunnable);
		if (dx == 0 || !animate) {
			setOffsetPixels(position);
			setDrawerState(position == 0 ? 0 : 8);
			stopLayerTranslation();
			return;
		}
		int duration;
		velocity = Math.abs(velocity);
		if (velocity > 0)
			duration = 4 * Math.round(1000.0f * Math.abs((float) dx / velocity));
		else
			duration = (int) (MAX_ANIMATION_DURATION * Math.abs((float) dx / mMenuSize));
		duration = Math.min(duration, MAX_ANIMATION_DURATION);
		setDrawerState(dx > 0 ? 4 : 1);
		mScroller.startScroll(startX, 0, dx, 0, duration);
		startLayerTranslation();
		postAnimationInvalidate();
	}

	/**
	 * One animation step per frame until the scroller reaches its end.
	 */
	private void postAnimationInvalidate() {
		if (mScroller.computeScrollOffset()) {
			final int x = mScroller.getCurrX();
			if (x != (int) mOffsetPixels)
				setOffsetPixels(x);
			if (x != mScroller.getFinalX()) {
				postOnAnimation(mDragRunnable);
				return;
			}
		}
		final int finalX = mScroller.getFinalX();
		mScroller.abortAnimation();
		setOffsetPixels(finalX);
		setDrawerState(finalX == 0 ? 0 : 8);
		stopLayerTranslation();
	}

	protected void stopAnimation() {
		removeCallbacks(mDragRunnable);
		mScroller.abortAnimation();
		stopLayerTranslation();
	}

	/**
	 * The app never peeks the menu, so there is no peek to end.
	 */
	protected void endPeek() {
	}

	protected boolean isCloseEnough() {
		return Math.abs(mOffsetPixels) <= mCloseEnough;
	}

	protected void setOffsetPixels(float offsetPixels) {
		final int oldOffset = (int) mOffsetPixels;
		final int newOffset = (int) offsetPixels;
		mOffsetPixels = offsetPixels;
		if (newOffset != oldOffset) {
			onOffsetPixelsChanged(newOffset);
			mMenuVisible = newOffset != 0;
		}
	}

	/**
	 * Places the containers for the given offset.
	 */
	protected abstract void onOffsetPixelsChanged(int offsetPixels);

	protected abstract boolean isContentTouch(MotionEvent ev);

	protected abstract boolean onDownAllowDrag(MotionEvent ev);

	protected abstract boolean onMoveAllowDrag(MotionEvent ev, float diff);

	protected abstract void onMoveEvent(float diff);

	protected abstract void onUpEvent(MotionEvent ev);

	/**
	 * True when v or a child of it under (x, y) wants a move of dx for itself.
	 */
	protected boolean canChildScrollVertically(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				final View child = group.getChildAt(i);
				final int left = child.getLeft() + (int) child.getTranslationX();
				final int top = child.getTop() + (int) child.getTranslationY();
				if (x >= left && x < left + child.getWidth() && y >= top && y < top + child.getHeight()
						&& canChildScrollVertically(child, true, dx, x - left, y - top))
					return true;
			}
		}
		return checkV && mOnInterceptMoveEventListener.isViewDraggable(v, dx, x, y);
	}

	protected void endDrag() {
		mIsDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * Draws both containers from hardware layers while they move.
	 */
	protected void startLayerTranslation() {
		if (!mLayerTypeHardware) {
			mLayerTypeHardware = true;
			mContentContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			mMenuContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	protected void stopLayerTranslation() {
		if (mLayerTypeHardware) {
			mLayerTypeHardware = false;
			mContentContainer.setLayerType(View.LAYER_TYPE_NONE, null);
			mMenuContainer.setLayerType(View.LAYER_TYPE_NONE, null);
		}
	}
}
