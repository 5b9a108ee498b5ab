/*
 * Response wrapping a page of products that failed audit in ProductResult.
 */
package com.ralvavo.mmt.pojo;

public class ShowAuditFailProductsSC extends ResponseData {
	public Data Data;
	
	public class Data {
		public AuditProductsPageData ProductResult;
	}
}
