/*
 * Response holding the cart as a list of ShoppingCart records, each grouped under a seller.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

/**
 * @Description 获取购物车列表
 */
public class ShoppingCartListSC extends ResponseData {

	public Data Data;

	public class Data {
		public List<ShoppingCart> ShoppingCarts;
	}
}
