/*
 * Response wrapping a StoreSearchResult page of shop products.
 */
package com.ralvavo.mmt.pojo;

/**
 * 描 述：商铺产品响应数据
 */
public class ShowShopProsSC extends ResponseData {
	public Data Data;

	public class Data {
		// 商铺产品
		public StoreSearchResult SearchResult;
	}
}
