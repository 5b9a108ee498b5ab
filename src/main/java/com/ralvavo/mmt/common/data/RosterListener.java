/*
 * Single-method callback, invoked without arguments when a contact's presence changes;
 * implementations may throw.
 */
package com.ralvavo.mmt.common.data;

public interface RosterListener {
	/**
	 * 当联系人的状态改变时执行
	 * 
	 * @throws Exception
	 */
	void presenceChanged() throws Exception;
}
