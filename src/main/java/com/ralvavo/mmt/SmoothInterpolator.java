package com.ralvavo.mmt;

import android.view.animation.Interpolator;

/**
 * an animation interpolator that gives a smooth rate that slows the animation
 * down to a stop. This interpolator is similar to a the style of a Scroller.
 * 
 */
public class SmoothInterpolator implements Interpolator {

	/**
	 * @see android.animation.TimeInterpolator#getInterpolation(float)
	 */
	@Override
	public float getInterpolation(float input) {
		input -= 1.0f;
		return input * input * input * input * input + 1;
	}

}
