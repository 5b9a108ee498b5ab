/*
 * Response nesting an ImMsgHistoryPageData under the MessagePageData field.
 */
package com.ralvavo.mmt.pojo;

public class ImMsgHistorySC extends ResponseData {

	public Data Data;
	
	public class Data {
		
		public ImMsgHistoryPageData MessagePageData;
		
	}
	
}
