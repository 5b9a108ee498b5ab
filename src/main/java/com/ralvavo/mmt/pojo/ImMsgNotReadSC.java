/*
 * Response nesting an ImMsgNotReadPageData under the MessagePageData field.
 */
package com.ralvavo.mmt.pojo;

public class ImMsgNotReadSC extends ResponseData {
	public Data Data;
	
	public class Data{
		public ImMsgNotReadPageData MessagePageData;
	}
}
