/*
 * Serializable favorited shop with its details, authentication info and promoted products.
 */
package com.ralvavo.mmt.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 描 述： 收藏店铺实体类
 */
public class ShopFavInfo implements Serializable{
	
	public int PersonID;
	public String PersonID_g;
	/**	商铺名称	**/
	public String ShopName;
	/**	商品总量	**/
	public int SellProCount;
	public String ShopBelongLocation;
	/**	商铺图片	**/
	public String ShopURL;
	/**	收藏时间	**/
	public String FavTime;
	/**	店铺认证信息	**/
	public AuthenticationInfo AuthenticationInfo;
	/**	店铺推广商品	**/
	public List<MainPushProductDTO> MainPushProductList;

	/**
	 * Local flag marking this entry as checked.
	 */
	public boolean isChecked;

}
