/*
 * One static nested Data serves both directions: it holds request fields such as seller, address,
 * freight and items, and the returned OrderId and OrderGuid.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class OrderCS extends ResponseData {
	
	public Data Data;
	
	/**
	 * Static, so callers can create it with new OrderCS.Data() without an OrderCS instance.
	 */
	public static class Data{
		
		
		/*请求参数*/
		
		public String SellerGuid;
		public int OrderTag;
		public int AddressId;
		public String BuyerMessage;
		public double Freight;
		public String BalanceAmtSMSValidateCode;
		public double BalanceAmt;
		public int payWay;//付款方式
		/*返回参数*/
		
		public int OrderId;
		public String OrderGuid;
		
		public List<OrderProduct>  CreateOrderItemList;
		
	}
	
}
