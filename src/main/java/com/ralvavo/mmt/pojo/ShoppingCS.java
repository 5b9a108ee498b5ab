/*
 * Response with the cart item Quantity, which starts at 0.
 */
package com.ralvavo.mmt.pojo;

/**
 * @Description 购物车数量响应实体类
 */
public class ShoppingCS extends ResponseData {
	public Data Data;

	public class Data {
		public int Quantity = 0;// 购物车中商品数量
	}

}
