/*
 * Response nesting a FavoriteShopPageData inside Data.
 */
package com.ralvavo.mmt.pojo;

public class FavoriteShopSC extends ResponseData{

	/*返回参数*/
	
	public Data Data;
	
	public class Data {
		public FavoriteShopPageData FavoriteShopPageData;
	}
}
