/*
 * Response nesting an OrderPageData of OrderEntity rows inside Data.
 */
package com.ralvavo.mmt.pojo;

/** 订单列表 **/

public class Order extends ResponseData {

	public Data Data;
	
	public class Data {
		
		public OrderPageData OrderPageData;
		
	}
	
}
