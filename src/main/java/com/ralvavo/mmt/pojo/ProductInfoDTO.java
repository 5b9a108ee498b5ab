package com.ralvavo.mmt.pojo;

import java.util.List;

/**
 * PriceRange arrives as preformatted text, and ProductID_g is a String, not an int.
 */
public class ProductInfoDTO {
	/**  商品id **/
	public String ProductID_g;
	/**  商品名称 **/
	public String ProductTitle;
	/**  价格区间 **/
	public String PriceRange;
	/**  计量单位 **/
	public String PriceRangeUnit;
	/**  图片路径 **/
	public String ProImgUrl;
	/**  审批失败原因 **/
	public String FailureCause;
	/**  创建时间 **/
	public String Ctime;
	/**  交易量 **/
	public int TransactionAmount;
	/**  商品SKU **/
	public List<SkuInfo> SkuLst;

}
