/*
 * Setup hook that WebViewActivity and WelcomeActivity implement and run during onCreate.
 */
package com.ralvavo.mmt;

public interface InitMethod {
	void init();
}
