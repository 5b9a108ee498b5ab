/*
 * Carries one SenderIMUID string in addition to the inherited ResponseData fields.
 */
package com.ralvavo.mmt.pojo;

/** 确认聊天信息已读 **/

public class ImMsgSureCS extends ResponseData{
	
	public String SenderIMUID;
	
}
