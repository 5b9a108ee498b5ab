/*
 * Response whose nested Data returns a single IMUID string.
 */
package com.ralvavo.mmt.pojo;

public class ImGetIMuidCS extends ResponseData {
	public Data Data;
	
	public class Data{
		public String IMUID;
	}
	
}
