/*
 * Extends ResponseData with a nested Data object carrying ShopCartCount and Quantity.
 */
package com.ralvavo.mmt.pojo;

public class UpdateShoppingCartItemSC extends ResponseData {
	
	public Data Data;

	public class Data{
		public int ShopCartCount;
		public int Quantity;
	}
}
