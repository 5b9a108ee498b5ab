/*
 * Image upload response returning the image ID inside Data.
 */
package com.ralvavo.mmt.pojo;

/**
 * 描 述：商品图片上传响应数据
 */
public class ProductImageSC extends ResponseData {
	public Data Data;
	
	public class Data {
		public int ImgID;
	}

}
