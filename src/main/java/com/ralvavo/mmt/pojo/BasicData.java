package com.ralvavo.mmt.pojo;

/** 通用数据 **/

public class BasicData {

	// token
	public String Token;
	
}
