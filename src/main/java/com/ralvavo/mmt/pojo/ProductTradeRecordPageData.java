package com.ralvavo.mmt.pojo;

import java.util.List;

/** 
 * @描 述： 交易记录列表分页数据
 */
public class ProductTradeRecordPageData {
	/** 交易记录总数 **/
	public int DataCount;
	/** 交易记录列表 **/
	public List<ProductTradeRecordDTO> DataList;

}
