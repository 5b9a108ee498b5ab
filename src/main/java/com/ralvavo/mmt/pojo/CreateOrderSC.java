/*
 * Response whose nested Data returns an order's numeric OrderId and string OrderGuid.
 */
package com.ralvavo.mmt.pojo;

public class CreateOrderSC extends ResponseData {

/*返回参数*/
	
	public Data Data;
	public class Data{
		public int  OrderId;
	    public String  OrderGuid;
	}
	
}
