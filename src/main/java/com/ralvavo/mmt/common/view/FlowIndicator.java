package com.ralvavo.mmt.common.view;

/**
 * Also a ViewSwitchListener, so an implementation hears page switches as well as scroll progress
 * from the linked ViewFlow.
 */
public interface FlowIndicator  extends ViewFlow.ViewSwitchListener {
	
	/**
	 * Set the current scroll position, used for updating the indicator while
	 * a page of the linked ViewFlow is being scrolled.
	 * 
	 * @param h
	 *            The horizontal displacement in current view.
	 * @param v
	 *            The vertical displacement in current view.
	 * @param h_int
	 *            The horizontal displacement in pixels.
	 * @param v_int
	 *            The vertical displacement in pixels.
	 */
	void onScrolled(int h, int v, int h_int, int v_int);

	void setViewFlow(ViewFlow view);
}
