/*
 * Serializable cart group: one seller and the items from that seller, each item carrying its price
 * points and a checked state.
 */
package com.ralvavo.mmt.pojo;

import com.ralvavo.mmt.common.constant.EnumInterface;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 购物车列表的一条记录
 */
public class ShoppingCart implements Serializable {

	public Seller Seller;
	public List<ShoppingItems> ShoppingItems;

	public class Seller implements Serializable {
		public int SellerID;
		public String ShopName;
		public String LinkMan;
		public String LinkMobile;
		public String ShopURL;
		/**
		 * 操作状态
		 */
		public int optState = EnumInterface.ShopCartOptState.DEL.getData();
		public boolean allCheck;
	}

	public class ShoppingItems implements Serializable {
		public int SkuID;
		public String SkuID_g;
		/**
		 * 0：待申请1：申请通过2：申请失败
		 */
		public int State;
		public String ImageURL;
		public String ProName;
		public int IsOnSale;
		public String Unit;// '单位',
		public int Quantity;// 数量',
		public int MinQuantity;// '数量左区间',
		public int MaxQuantity;// '数量右区间',
		public String UnitPrice;// '单价',
		public String SkuURL;// 'sku商品URL
		public List<PriceItem> PriceItem;
		/**
		 * Per-item checked flag, kept separately from the seller-level allCheck.
		 */
		public boolean itemCheck;
	}

}
