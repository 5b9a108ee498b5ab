package com.ralvavo.mmt.pojo;

/** 
 * @描 述： 交易记录DTO
 */
public class ProductTradeRecordDTO {
	/** 买家/卖家昵称 **/
	public String BuyerNm;
	/** 单价 **/
	public Double UnitPrice;
	/** 交易数量 **/
	public String Quantity;
	/** 交易时间**/
	public String PayTime;
	/** 计量单位 **/
	public String UnitName;

}
