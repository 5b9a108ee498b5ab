/*
 * Response nesting an ImContractsPageData inside Data.
 */
package com.ralvavo.mmt.pojo;

/** 联系人列表 **/

public class ImContractsInfoSC extends ResponseData {

	public Data Data;
	
	public class Data {

		public ImContractsPageData ImContractsPageData;
		
	}
	
}
