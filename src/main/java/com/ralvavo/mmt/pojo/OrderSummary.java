/*
 * Response holding whether a shop is open, plus the buyer and seller order counts.
 */
package com.ralvavo.mmt.pojo;

/**
 * 描 述：订单概况
 **/
public class OrderSummary extends ResponseData {
	public Data Data;
	public class Data {
		public boolean IsOpenShop;
		public Summary BuyerOrderSummary;
		public Summary SellerOrderSummary;
	}

}
