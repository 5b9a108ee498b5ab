package com.ralvavo.mmt.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralvavo.mmt.R;

/**
 * The chat's list: the same pull as PullDownRefreshView (state, firstItemIndex,
 * setonRefreshListener, onRefreshComplete, OnRefreshListener), used at the top to load older
 * messages, so its header asks for more and shows no update time.
 */
public class PullDownMoreView extends PullDownRefreshView {

	public PullDownMoreView(Context context) {
		super(context);
		init();
	}

	public PullDownMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		pullTipId = R.string.load_more;
		tipsTextview.setText(pullTipId);
		lastUpdatedTextView.setVisibility(View.GONE);
	}
}
