package com.ralvavo.mmt;

import android.view.animation.Interpolator;

/**
 * An interpolator that will follow a sinusoidal path when drawing its Interpolation.
 * 
 */
public class SinusoidalInterpolator implements Interpolator {

	/**
	 * @see android.animation.TimeInterpolator#getInterpolation(float)
	 */
	@Override
	public float getInterpolation(float input) {
		return (float) (.5 * (Math.sin(Math.PI * input - (Math.PI / 2)) + 1));
	}

}
