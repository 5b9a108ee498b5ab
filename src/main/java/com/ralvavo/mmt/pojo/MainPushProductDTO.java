/*
 * Holds a product id and that product's image link.
 */
package com.ralvavo.mmt.pojo;

public class MainPushProductDTO {

	// 商品ID
	public int ProductId;
	// 商品图片连接地址
	public String ProductImageUrl;
	
}
