package com.ralvavo.mmt.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterViewFlipper;

/**
 * A row of adapter views shown one at a time. Only its switch listener type is used, by
 * FlowIndicator.
 */
public class ViewFlow extends AdapterViewFlipper {

	/**
	 * Hears which view the flow has switched to.
	 */
	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	public ViewFlow(Context context) {
		super(context);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
