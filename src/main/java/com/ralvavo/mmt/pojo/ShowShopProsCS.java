/*
 * Paged request for a shop's products, with a category ID and a sort type.
 */
package com.ralvavo.mmt.pojo;

public class ShowShopProsCS extends PageEntity {
	
	public int Mbid;
	public String PerID_g;
	/**	1:最新，2:价格 ， 3:销售量	**/
	public int M_SortType;

}
