/*
 * Holds a user id, notreadCount and totalCount, plus the orderType and OrderCategory codes.
 */
package com.ralvavo.mmt.pojo;

public class OrderNotRead {
	public int userId;
	public int notreadCount;
	public int totalCount;
	public int orderType;
	/** 2 我卖出的 1 我买到的*/ 
	public int OrderCategory;
}
