package com.ralvavo.mmt.pojo;

import java.io.Serializable;

/** 地址数据 **/

public class Address implements Serializable {
	
	// 地址ID
	public int AddID;
	// 收货人姓名
	public String LinkMan;
	// 收货人手机
	public String Mobile;
	// 收货人固定电话
	public String TEL;
	// 邮政编码
	public String Postcode;
	// 地址描述
	public String Address;
	// 地址标签
	public int AddTag;
	// 是否默认 
	public int AddFlag;
	// 是否选中
	public boolean isSelected;
	// 地址ID
	public int AddressID;
	public int AddTypeID;

	/**
	 * TEL is left out, which leaves an empty slot between Mobile and Postcode. AddressID is
	 * printed, not AddID.
	 */
	public String toString(){
		return "["+LinkMan+","+Mobile+",,"+Postcode+","+AddressID+","+Address+","+isSelected+"]";
	}
	
}
