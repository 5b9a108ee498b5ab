package com.ralvavo.mmt.pojo;

/** 
 * @描 述： 交易记录接口响应数据
 */
public class ProductTradeRecordSC extends ResponseData {
	/**
	 * TotalQty sits beside the paged records, not inside them.
	 */
	public Data Data;
	/** 交易记录数据 **/
	public class Data {
		/** 卖出总数量**/
		public int TotalQty;
		/** 交易记录分页响应数据 **/
		public ProductTradeRecordPageData TradeRecordsPageData;
	}

}
