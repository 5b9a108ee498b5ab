/*
 * Response wrapping a page of product comments inside its Data object.
 */
package com.ralvavo.mmt.pojo;

public class ProductCommentsSC extends ResponseData {
	public Data Data;

	public class Data {
		public ProductCommentsPageData CommentsPageData;
	}
}
