/*
 * One page of ImMsgEntity messages with a DataCount field; it also extends ResponseData.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class ImMsgHistoryPageData extends ResponseData {

	public int DataCount;
	public List<ImMsgEntity> DataList;
	
}
