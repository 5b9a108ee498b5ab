/*
 * Shop search response nesting a SearchStoreResult page inside Data.
 */
package com.ralvavo.mmt.pojo;

public class SearchShopsSC extends ResponseData {
	public Data Data;
	public class Data {
		public SearchStoreResult SearchResult;
	}

}
