/*
 * Wraps a list of Address entries inside a nested Data object.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

/** 地址列表 **/

public class AddressData extends ResponseData {
	
	public Data Data;
	
	public class Data {
		
		public List<Address> AddressLst;
		
	}

}
