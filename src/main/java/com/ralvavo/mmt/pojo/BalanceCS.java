/*
 * Response whose nested Data holds a double Balance and an integer BalanceStatus code.
 */
package com.ralvavo.mmt.pojo;

/** 余额 **/

public class BalanceCS extends ResponseData {

	public Data Data;
		
	public class Data {
		
		public double Balance;
		public int BalanceStatus;
		
	}
	
}
