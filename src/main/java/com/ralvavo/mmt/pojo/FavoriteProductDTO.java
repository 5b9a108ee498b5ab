/*
 * One favorited product with numeric and string ids, image, name, price, unit, area and favorite
 * time; isChecked is extra client-side state, not part of the returned fields.
 */
package com.ralvavo.mmt.pojo;

import java.io.Serializable;

public class FavoriteProductDTO implements Serializable{
	
	/*返回参数*/
	
	public int  ProductID;
	public int  SkuID;
	public String  ProductID_g;
	public String  SkuID_g;
	public String  ImageUrl;
	public String  ProductSkuName;
	public int  TradeTotal;
	public double  UnitPrice;
	public String  UnitName;
	public String  AreaAt;
	public String FavoriteTime;
	
	/*自己需要的数据*/
	
	public boolean isChecked;
}
