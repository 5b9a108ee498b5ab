package com.ralvavo.mmt.pojo;

import java.util.List;

/**
 * 描 述：商铺查询结果
 */
public class StoreSearchResult {
	/**  数据总数 **/
	public int DataCount;
	/**  搜索结果 **/
	public List<ShopPros> DataList;

	/**
	 * Mirrors SearchProductResult.ProductResult; UnitPrice is a primitive and defaults to 0.
	 */
	public class ShopPros {
		/**  skuid  通过shopcar页面传递到商品详情**/
		public int SkuID;
		/**SkuID_g **/
		public String SkuID_g;
		/**  商品名称 **/
		public String ProductTitle;
		/**  成交量**/
		public int TransactionAmount;
		/**  计量单位 **/
		public String UnitName;
		/**  图片路径 **/
		public String ImgUrl;
		/** 价格 **/
		public double UnitPrice;
	}

}
