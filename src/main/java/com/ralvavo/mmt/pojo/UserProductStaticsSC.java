/*
 * Extends ResponseData with a Data payload holding PerID_G and four integer product counts.
 */
package com.ralvavo.mmt.pojo;

public class UserProductStaticsSC extends ResponseData {
	
	public Data Data;
	
	public class Data{	
		public String PerID_G;
		public int Selling;
		public int UnSell;
		public int Auditing;
		public int AuditFail;
	}
}
