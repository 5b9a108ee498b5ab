/*
 * Response whose nested Data holds queue ids as an int array and a list of ImSendMsgCS messages.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class ImMsgReceiveSC extends ResponseData {
	
	public Data Data;
	
	public class Data{
		public int[] MessageQueueIdList;
		public List<ImSendMsgCS> RespondDataList;// 消息内容和 ImSendMsgCS 一致
	}
	
}
