package com.ralvavo.mmt.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavo.mmt.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ListView with a pull-down-to-refresh header (pull_list_indicator_arrow). The owner keeps
 * firstItemIndex current from its OnScrollListener; a pull starts only while it is 0 and a
 * listener is set. state: 0 idle, 1 pulling, 2 refreshing. Releasing a pull that has shown the
 * whole header sets state 2 and calls onRefresh; the owner calls onRefreshComplete when its
 * reload is done.
 */
public class PullDownRefreshView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	// The header follows a third of the finger's way.
	private static final int RATIO = 3;

	public int state;
	public int firstItemIndex;

	private OnRefreshListener refreshListener;
	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	protected TextView tipsTextview;
	protected TextView lastUpdatedTextView;
	/** Tip shown while pulling. */
	protected int pullTipId = R.string.head_tipsTextView;
	private int headContentHeight;
	private boolean isRecored;
	private boolean releaseReady;
	private int startY;

	public PullDownRefreshView(Context context) {
		super(context);
		init(context);
	}

	public PullDownRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pull_list_indicator_arrow, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// Hidden above the list until pulled.
		headView.setPadding(0, -headContentHeight, 0, 0);
		addHeaderView(headView, null, false);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshListener != null && state != 2) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (firstItemIndex == 0) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				final int y = (int) event.getY();
				// A list scrolled back to the top starts the pull where it got there.
				if (!isRecored && firstItemIndex == 0) {
					isRecored = true;
					startY = y;
				}
				if (!isRecored)
					break;
				final int distance = (y - startY) / RATIO;
				if (state == 0 && distance > 0) {
					state = 1;
					releaseReady = false;
					changeHeaderView();
				}
				if (state == 1) {
					if (distance <= 0) {
						state = 0;
						headView.setPadding(0, -headContentHeight, 0, 0);
					} else {
						if (releaseReady != (distance >= headContentHeight)) {
							releaseReady = !releaseReady;
							changeHeaderView();
						}
						headView.setPadding(0, distance - headContentHeight, 0, 0);
						setSelection(0);
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state == 1) {
					if (releaseReady) {
						state = 2;
						changeHeaderView();
						headView.setPadding(0, 0, 0, 0);
						refreshListener.onRefresh();
					} else {
						state = 0;
						headView.setPadding(0, -headContentHeight, 0, 0);
					}
				}
				isRecored = false;
				releaseReady = false;
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Back to idle: hides the header and stamps the update time.
	 */
	public void onRefreshComplete() {
		state = 0;
		releaseReady = false;
		lastUpdatedTextView.setText(getContext().getString(R.string.head_last_updated_ztextview,
				new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date())));
		changeHeaderView();
		headView.setPadding(0, -headContentHeight, 0, 0);
	}

	private void changeHeaderView() {
		if (state == 2) {
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.listview_data_loading);
		} else {
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setImageResource(releaseReady ? R.drawable.base_pull_list_msg_indicator_arrow_up_drawable
					: R.drawable.base_pull_list_msg_indicator_arrow_down_drawable);
			tipsTextview.setText(releaseReady ? R.string.refresh : pullTipId);
		}
	}
}
