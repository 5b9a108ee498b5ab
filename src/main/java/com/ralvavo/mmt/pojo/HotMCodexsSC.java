/*
 * Response wrapping a list of HotMCodex items in nested Data.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

// 热销商品
public class HotMCodexsSC extends ResponseData {

	public Data Data;
	
	public class Data {
		
		public List<HotMCodex> HotMCodexs;
		
	}
	
}
