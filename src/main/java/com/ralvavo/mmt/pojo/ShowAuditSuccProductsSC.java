/*
 * Response wrapping a page of audited products in ProductResult.
 */
package com.ralvavo.mmt.pojo;

/** 
 * @描 述： 显示审批成功的商品
 */
public class ShowAuditSuccProductsSC extends ResponseData {
	public Data Data;
	
	public class Data {
		public AuditProductsPageData ProductResult;
	}

}
