/*
 * Shared response type whose Data is a DataEntity carrying a token.
 */
package com.ralvavo.mmt.pojo;

/**
 *@Description: 接口共用的实体类
 */
public class CommonEntity extends ResponseData{
	public DataEntity Data;
}
