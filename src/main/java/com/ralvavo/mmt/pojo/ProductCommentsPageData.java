/*
 * One page of product comments with the total count across all pages.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class ProductCommentsPageData {
	public int DataCount;
	public List<ProductComments> DataList;
}
