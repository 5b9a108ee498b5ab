/*
 * One page of ProductInfoDTO entries together with a DataCount field.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class AuditProductsPageData {

	public int DataCount;
	public List<ProductInfoDTO> DataList;

}
