package com.ralvavo.mmt.pojo;

import java.io.Serializable;

/**
 * Prices are boxed Double and may be null, unlike the primitive prices in ProductSKUDTO.
 */
public class SkuInfo implements Serializable{
	/** skuID **/
	public int SkuID;
	/** skuID加密 **/
	public String SkuID_g;
	/** 商品标题 **/
	public String SkuTitle;
	/** 单位名称 **/
	public String UnitName;
	/** 最小起订量 **/
	public int RangeLimit1;
	/** 批量 (预售)**/
	public int RangeLimit2;
	/** 预售 **/
	public int RangeLimit3;
	/** 分销 **/
	public int RangeLimit4;
	/** 最小起订量价格 **/
	public Double RangePrice1;
	/** 批量价格 (预售) **/
	public Double RangePrice2;
	/** 预售价格 **/
	public Double RangePrice3;
	/** 分销价格 **/
	public Double RangePrice4;
	/** 库存数 (预售) **/
	public int UnitsInStock;
	/** 有效期(分销) **/
	public String ExpTime;
	
	/**is show **/
	public boolean isShow;

}
