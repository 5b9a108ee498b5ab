package com.ralvavo.mmt.pojo;

/**
 *@Description: 包含 Token 的数据实体类
 */
public class DataEntity {
	
	/**
	 * Token holder shared by several request and reply wrappers.
	 */
	public String Token;
	
}
