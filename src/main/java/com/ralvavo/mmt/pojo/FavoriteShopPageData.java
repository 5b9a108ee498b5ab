/*
 * One page of ShopFavInfo entries with a DataCount field.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class FavoriteShopPageData {
	
	/*返回参数*/
	
	public int  DataCount;
	public List<ShopFavInfo>  DataList;
	
}
