/*
 * Serializable order line with order and product ids (numeric and GUID), SKU, image, unit,
 * quantity and unit price.
 */
package com.ralvavo.mmt.pojo;

import java.io.Serializable;

// 订单商品列表
public class OrderDetailItem implements Serializable {

	public int UnitId;
	public int OrderId;
	public String SkuGuid;
	public String ImageUrl;
	public String UnitName;
	public String OrderGuid;
	public int ProductId;
	public int SkuId;
	public String ProductGuid;
	public int Quantity;
	public double UnitPrice;
	public String ProductName;
	
}
