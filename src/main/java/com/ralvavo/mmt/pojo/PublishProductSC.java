/*
 * Publish response returning the new product's numeric and string IDs.
 */
package com.ralvavo.mmt.pojo;

public class PublishProductSC extends ResponseData {
	public Data Data;
	public class Data {
		public int ProID;
		public String ProID_g;
	}

}
