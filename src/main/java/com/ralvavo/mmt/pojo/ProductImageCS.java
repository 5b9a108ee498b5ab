/*
 * Request fields for a product image upload: order, product and image IDs, and a name.
 */
package com.ralvavo.mmt.pojo;

/**
 * 描 述：商品图片上传接口
 */
public class ProductImageCS {
	public int OrderID;
	public int ProductID;
	public int ImgID;
	public String MName;
}
