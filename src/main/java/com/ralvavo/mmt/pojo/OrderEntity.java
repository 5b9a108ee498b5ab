/*
 * One row of an order list: shop, image, time, state codes, ids, buyer and seller names, quantity,
 * and a boxed Double price that may be null.
 */
package com.ralvavo.mmt.pojo;

public class OrderEntity {
	public String ShopName;
	public String ImageUrl;
	public String OrderTime;
	public int Stage;
	public int State;
	public String OrderGuid;
	public String OrderCode;
	public int SellerId;
	public String SellerName;
	public int BuyerId;
	public String BuyerName;
	public int Quantity;
	public Double Price;
	public int OrderId;
}
