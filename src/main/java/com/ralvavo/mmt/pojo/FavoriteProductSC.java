/*
 * Response nesting a FavoriteProductPageData inside Data.
 */
package com.ralvavo.mmt.pojo;

public class FavoriteProductSC extends ResponseData{

	/*返回参数*/
	
	public Data Data;
	
	public class Data{
		public FavoriteProductPageData  FavoriteProductPageData;
	}
}
