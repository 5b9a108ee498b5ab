/*
 * Draws a ring with a grey-white track, a green arc for progress over max starting at 12 o'clock,
 * and the whole percentage as white text centred in it. Each setter stores its value and
 * invalidates, so the next draw reflects it.
 */
package com.ralvavo.mmt.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Upload progress on a photo tile: a ring filled clockwise to progress/max, with the percentage
 * in the middle.
 */
public class LoadingCircleView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int max = 100;
	private int progress;

	public LoadingCircleView(Context context) {
		super(context);
	}

	public LoadingCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The ring fits the smaller side and is centred in the other.
		final int size = Math.min(getWidth(), getHeight());
		final float stroke = size / 10f;
		final float left = (getWidth() - size) / 2f + stroke / 2;
		final float top = (getHeight() - size) / 2f + stroke / 2;
		// The stroke is drawn centred on the oval's edge, so insetting by half a stroke keeps it
		// in the square: a 200x100 view gives size 100, stroke 10 and oval 55,5 to 145,95.
		oval.set(left, top, left + size - stroke, top + size - stroke);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.argb(160, 255, 255, 255));
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.rgb(46, 125, 50));
		// Sweep is 360 * progress / max degrees from -90, e.g. 30 of 60 sweeps 180.
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(size / 4f);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.WHITE);
		// Integer maths truncates, e.g. 30 of 60 shows "50%"; subtracting half of descent plus
		// ascent centres the text vertically.
		canvas.drawText(progress * 100 / max + "%", getWidth() / 2f,
				getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
