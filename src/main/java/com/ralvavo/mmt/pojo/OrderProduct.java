/*
 * Order line of SKU id, unit price and quantity; the three-argument constructor sets all three,
 * while the no-argument one leaves them at zero.
 */
package com.ralvavo.mmt.pojo;

public class OrderProduct {
		
	 public int  SkuId;
     public double  UnitPrice;
     public int  Quantity;
     public OrderProduct(){}
    
 	public OrderProduct(int skuid,double unitPrice,int quantity){
 		this.SkuId=skuid;
 		this.UnitPrice=unitPrice;
 		this.Quantity=quantity;
 	}
}
