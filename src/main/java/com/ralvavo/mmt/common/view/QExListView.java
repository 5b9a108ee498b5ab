/*
 * Pins the current group's header over an expandable list. After the rows are drawn, dispatchDraw
 * asks the adapter about the top row, lets it bind the header view, slides it up and fades it
 * while the group's last row leaves, and draws it on top. Touches that start on the drawn header
 * are consumed by the list, and a release still over it collapses that group. setHeaderView and
 * setAdapter must both be called before anything is pinned.
 */
package com.ralvavo.mmt.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that pins the header of the group at the top while its children scroll
 * under it. The adapter (a QQHeaderAdapter) tells per top row whether the header is hidden (0),
 * shown (1) or pushed up by the next group (2), and binds it; a tap on the header collapses that
 * group.
 */
public class QExListView extends ExpandableListView {

	public interface QQHeaderAdapter {
		int getQQHeaderState(int groupPosition, int childPosition);

		void configureQQHeader(View header, int groupPosition, int childPosition, int alpha);

		void setGroupClickStatus(int groupPosition, int status);

		int getGroupClickStatus(int groupPosition);
	}

	private QQHeaderAdapter mAdapter;
	private View mHeaderView;
	private boolean mHeaderVisible;
	private boolean mHeaderTouched;
	private int mHeaderWidth;
	private int mHeaderHeight;

	public QExListView(Context context) {
		super(context);
	}

	public QExListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeaderView(View view) {
		mHeaderView = view;
		// Rows pass under the header, so no fading edge.
		setFadingEdgeLength(0);
		requestLayout();
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// The adapter must also implement QQHeaderAdapter, or this cast throws ClassCastException.
		mAdapter = (QQHeaderAdapter) adapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// The header takes the list's full width and its own natural height; dispatchDraw
			// reuses these sizes.
			mHeaderView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mHeaderWidth = mHeaderView.getMeasuredWidth();
			mHeaderHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Cleared every frame so touch handling sees only a header that was actually drawn.
		mHeaderVisible = false;
		if (mHeaderView == null || mAdapter == null || getChildCount() == 0)
			return;
		final long packed = getExpandableListPosition(getFirstVisiblePosition());
		final int group = getPackedPositionGroup(packed);
		// A negative group means the top row has no group to pin.
		if (group < 0)
			return;
		final int child = getPackedPositionChild(packed);
		int y = 0;
		int alpha = 255;
		switch (mAdapter.getQQHeaderState(group, child)) {
		case 0:
			return;
		case 2:
			// The group's last row pushes the header up as it leaves.
			final int bottom = getChildAt(0).getBottom();
			// Example: header 60 px and row bottom at 45 give y = -15 and alpha 255 * 45 / 60 =
			// 191; at bottom 0 it is fully up and transparent.
			if (bottom < mHeaderHeight) {
				y = bottom - mHeaderHeight;
				alpha = 255 * (mHeaderHeight + y) / mHeaderHeight;
			}
			break;
		}
		// The adapter binds the header to this group and applies alpha before it is re-measured
		// and laid out.
		mAdapter.configureQQHeader(mHeaderView, group, child, alpha);
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(mHeaderWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(mHeaderHeight, MeasureSpec.EXACTLY));
		mHeaderView.layout(0, y, mHeaderWidth, mHeaderHeight + y);
		mHeaderVisible = true;
		// Drawn after super.dispatchDraw, so it covers the rows.
		drawChild(canvas, mHeaderView, getDrawingTime());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			mHeaderTouched = mHeaderVisible && ev.getX() <= mHeaderWidth && ev.getY() <= mHeaderView.getBottom();
		// Once a touch starts on the header, every later event of it is consumed and the list does
		// not scroll.
		if (!mHeaderTouched)
			return super.onTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP) {
			mHeaderTouched = false;
			// Counts as a tap only if released still over the header; the group is collapsed, its
			// click status reset to 0 and the list moved to its row.
			if (ev.getY() <= mHeaderView.getBottom()) {
				final int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
				collapseGroup(group);
				mAdapter.setGroupClickStatus(group, 0);
				setSelectedGroup(group);
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			mHeaderTouched = false;
		}
		return true;
	}
}
