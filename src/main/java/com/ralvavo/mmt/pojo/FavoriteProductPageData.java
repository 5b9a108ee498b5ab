/*
 * One page of FavoriteProductDTO entries with a DataCount field.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class FavoriteProductPageData {

	/*返回参数*/
	 
	public int DataCount;
	public List<FavoriteProductDTO> DataList;
	
}
