/*
 * Request carrying the shop profile fields that are sent when a shop's information is edited.
 */
package com.ralvavo.mmt.pojo;

/**
 * 描 述：店铺管理修改店铺信息请求类
 */
public class ShopManageInfoCS {
	public String PerID_G;
	public int PerID;
	public String ShopName;
	public int AddressID;
	/**	详细地址	**/
	public String Address;
	public String LinkMan;
	public String LinkTell;
	public String Introduce;

}
