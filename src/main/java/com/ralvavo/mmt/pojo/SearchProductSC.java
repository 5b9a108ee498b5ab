/*
 * Product search response nesting a SearchProductResult inside SearchData.
 */
package com.ralvavo.mmt.pojo;

/**
 * 描 述：搜索商品响应数据
 */
public class SearchProductSC extends ResponseData {
	public SearchData Data;

	public class SearchData {
		/** 搜索结果返回值 **/
		public SearchProductResult SearchResult;
	}
}
