/*
 * Serializable item with a name, a boxed Double price that may be null, and an image link.
 */
package com.ralvavo.mmt.pojo;

import java.io.Serializable;

public class HotMCodex implements Serializable {

	// 码上名称
	public String MName;
	// 码上价格
	public Double UnitPrice;
	// 一级分类图片的链接地址
	public String ImgUrl;
	
}
