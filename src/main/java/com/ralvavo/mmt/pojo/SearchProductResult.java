package com.ralvavo.mmt.pojo;

import java.util.List;

public class SearchProductResult {
	/**  数据总数 **/
	public int DataCount;
	/**  搜索结果 **/
	public List<ProductResult> DataList;

	/**
	 * Non-static inner class, so each instance belongs to an enclosing SearchProductResult.
	 */
	public class ProductResult {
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
