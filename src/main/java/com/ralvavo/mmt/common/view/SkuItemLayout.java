/*
 * Horizontal item made of an icon followed by a text label, both created in code by init. The
 * public setters forward to these two children.
 */
package com.ralvavo.mmt.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.tsz.afinal.utils.Utils;

public class SkuItemLayout extends LinearLayout {
	private TextView text;
	private ImageView icon;

	public SkuItemLayout(Context context) {
		super(context);
		init(context);
	}

	public SkuItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		icon = new ImageView(context);
		addView(icon);

		// Weight 1 lets the text take the width left over after the icon. The 5 dp left margin,
		// converted to pixels with Utils.dip2px, separates the text from the icon.
		LayoutParams para = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1);
		para.setMargins(Utils.dip2px(context, 5), 0, 0, 0);
		text = new TextView(context);
		text.setLayoutParams(para);
		addView(text);
	}

	public void setText(String text) {
		if (this.text != null) {
			this.text.setText(text);
		}
	}

	public void setIcon(int res) {
		if (icon != null) {
			icon.setImageResource(res);
		}
	}

	public void setTextColor(int color) {
		if (text != null) {
			text.setTextColor(color);
		}
	}

}
