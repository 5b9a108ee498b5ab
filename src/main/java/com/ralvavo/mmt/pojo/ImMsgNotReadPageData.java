/*
 * Page of ImMsgEntity messages with a DataCount field, used under ImMsgNotReadSC.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class ImMsgNotReadPageData {
	public int DataCount;
	public List<ImMsgEntity> DataList;
}
