/*
 * Response whose Data is the ShopInfo of one shop.
 */
package com.ralvavo.mmt.pojo;

public class ShowShopInfo  extends ResponseData {
	/**
	 * 店铺信息实体
	 */
	public ShopInfo Data;
}
