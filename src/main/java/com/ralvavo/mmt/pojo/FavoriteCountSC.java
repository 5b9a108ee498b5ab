/*
 * Serializable response whose nested Data holds product, shop and shopping-cart counts as
 * integers.
 */
package com.ralvavo.mmt.pojo;

import java.io.Serializable;

public class FavoriteCountSC extends ResponseData implements Serializable{

	/*返回参数*/
	
	public Data Data; 
	
	public class Data {
		public  int ProductCount; //商品收藏数
		public  int ShopCount; //店铺收藏数
		public  int ShopCartCount;//购物车
	}
}
