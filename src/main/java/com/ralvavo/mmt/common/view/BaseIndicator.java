/*
 * Row of image dots that marks the current page. setIndicatorCount adds one ImageView per page,
 * giving the first the selected drawable and the rest the normal one. setSelectIndex later
 * repaints every child so only the given index shows the selected drawable. It does nothing until
 * both drawables have been set, whether through setIndicatorCount or the setters.
 */
package com.ralvavo.mmt.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BaseIndicator extends LinearLayout {

	private int count;
	private Drawable normalDraw = null;
	private Drawable selectDraw = null;

	public BaseIndicator(Context context) {
		super(context);
	}

	public BaseIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getCount() {
		return count;
	}

	public void setIndicatorCount(int count, Drawable sel, Drawable nor) {
		this.count = count;
		selectDraw = sel;
		normalDraw = nor;
		// Children are added to whatever the layout already holds and are not cleared first; a
		// count of 3 adds three dots, with dot 0 selected.
		for (int i = 0; i < count; i++) {
			ImageView v = new ImageView(getContext());
			LayoutParams para = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// The 5-pixel left margin spaces the dots apart.
			para.setMargins(5, 0, 0, 0);
			v.setLayoutParams(para);
			if (i == 0) {
				v.setImageDrawable(sel);
			} else {
				v.setImageDrawable(nor);
			}
			addView(v);
		}
	}

	public void setSelectDraw(Drawable draw) {
		this.selectDraw = draw;
	}

	public void setSelectDraw(int res) {
		Drawable draw = getContext().getResources().getDrawable(res);
		if (draw != null) {
			selectDraw = draw;
		}
	}

	public void setNormalDraw(Drawable draw) {
		this.normalDraw = draw;
	}

	public void setNormalDraw(int res) {
		Drawable draw = getContext().getResources().getDrawable(res);
		if (draw != null) {
			normalDraw = draw;
		}
	}

	public void setSelectIndex(int index) {
		if (normalDraw != null && selectDraw != null) {
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				// The cast relies on every child being an ImageView, as setIndicatorCount adds
				// them. An index outside 0 to childCount-1 leaves every dot normal.
				ImageView v = (ImageView) getChildAt(i);
				if (i == index) {
					v.setImageDrawable(selectDraw);
				} else {
					v.setImageDrawable(normalDraw);
				}
			}
		}
	}

}
