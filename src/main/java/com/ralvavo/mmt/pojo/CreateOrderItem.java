/*
 * One order line: SKU id, unit price and quantity.
 */
package com.ralvavo.mmt.pojo;

public class CreateOrderItem {

	 public int  SkuId;
     public double  UnitPrice;
     public int  Quantity;

}
