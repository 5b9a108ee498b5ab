/*
 * One page of OrderEntity rows with a DataCount field.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

/** 订单列表 **/

public class OrderPageData {

	public int DataCount;
	public List<OrderEntity> DataList;
	
}
