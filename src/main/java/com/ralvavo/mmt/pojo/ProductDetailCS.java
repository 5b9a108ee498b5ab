/*
 * Response whose Data is the full ProductEntity for a product detail view.
 */
package com.ralvavo.mmt.pojo;

/**
 * 描 述：查看商品/卖家详细信息响应数据
 */
public class ProductDetailCS extends ResponseData {
	public ProductEntity Data;
}
