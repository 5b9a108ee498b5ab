/*
 * Button whose isFocused always returns true, so the framework keeps running the marquee on its
 * single-line label even while another view holds focus.
 */
package com.ralvavo.mmt.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 跑马灯按钮，始终视为已获得焦点
 * 需配合 android:singleLine="true"
 */
public class MarqueeButtonView extends Button {
	public MarqueeButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MarqueeButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeButtonView(Context context) {
		super(context);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
