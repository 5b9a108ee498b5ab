package com.ralvavo.mmt;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A side menu over an activity's content. The drawer holds two containers: the content (the
 * screen layout given to setContentView) and the menu (the view given to setMenuView).
 * Drawer states: 0 closed, 1 closing, 2 dragging, 4 opening, 8 open.
 */
public abstract class MenuDrawer extends ViewGroup {

	/**
	 * Hears every change of the drawer state.
	 */
	public interface OnDrawerStateChangeListener {
		void onDrawerStateChange(int oldState, int newState);
	}

	/**
	 * Asked whether a view under a vertical move may take the move instead of the drawer.
	 */
	public interface OnInterceptMoveEventListener {
		boolean isViewDraggable(View v, int delta, int x, int y);
	}

	protected ViewGroup mMenuContainer;
	protected ViewGroup mContentContainer;
	/** Menu size in pixels; set by the subclass from the drawer's size unless mMenuSizeSet. */
	protected int mMenuSize;
	protected boolean mMenuSizeSet;
	/** 0 no touch dragging, 1 from the bezel, 2 from anywhere. */
	protected int mTouchMode = 1;
	protected int mDrawerState = 0;
	protected OnDrawerStateChangeListener mOnDrawerStateChangeListener;

	/**
	 * Puts a drawer into the activity's window. dragMode 0 (the only one used) makes the drawer the
	 * window's content, so the layout given to setContentView is found by activity.findViewById.
	 */
	public static MenuDrawer attach(Activity activity, int dragMode, Position position) {
		if (position != Position.RIGHT)
			throw new IllegalArgumentException("Only Position.RIGHT is supported");
		MenuDrawer drawer = new RightDrawer(activity, dragMode);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(drawer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return drawer;
	}

	MenuDrawer(Activity activity, int dragMode) {
		this(activity);
	}

	public MenuDrawer(Context context) {
		this(context, null);
	}

	public MenuDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MenuDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContentContainer = new FrameLayout(context);
		mMenuContainer = new FrameLayout(context);
		// The menu is added last so it is drawn over the content.
		addView(mContentContainer);
		addView(mMenuContainer);
	}

	/**
	 * Inflates the screen layout into the content container.
	 */
	public void setContentView(int layoutResId) {
		mContentContainer.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mContentContainer, true);
	}

	public void setMenuView(View view) {
		mMenuContainer.removeAllViews();
		mMenuContainer.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void openMenu() {
		openMenu(true);
	}

	public void closeMenu() {
		closeMenu(true);
	}

	public abstract void openMenu(boolean animate);

	public abstract void closeMenu(boolean animate);

	public abstract void setTouchMode(int mode);

	public int getDrawerState() {
		return mDrawerState;
	}

	protected void setDrawerState(int state) {
		if (state != mDrawerState) {
			final int oldState = mDrawerState;
			mDrawerState = state;
			if (mOnDrawerStateChangeListener != null)
				mOnDrawerStateChangeListener.onDrawerStateChange(oldState, state);
		}
	}

	public void setOnDrawerStateChangeListener(OnDrawerStateChangeListener listener) {
		mOnDrawerStateChangeListener = listener;
	}
}
