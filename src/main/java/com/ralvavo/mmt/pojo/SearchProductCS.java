package com.ralvavo.mmt.pojo;

/**
 * 描 述：搜索商品请求数据
 */
public class SearchProductCS extends PageEntity {
	/** 关键词 **/
	public String SearchKey;
	/** 一级分类ID **/
	public int M_ClassID;
	/** 商家地址信息 **/
	public String M_Address;
	/** 排序方式 1:最新，2:价格 ， 3:销售量 **/
	public int M_SortType;
	/** 是否为认证商品 1，是，0，否**/
	public int M_Identification;

	/** 最低价格 **/
	public double MinPrice;
	/** 最高价格 **/
	public double MaxPrice;

}
