/*
 * Extends ResponseData with registration input fields (name, phone, password, codes, RecommendId)
 * and a DataEntity payload.
 */
package com.ralvavo.mmt.pojo;

/**
 * 用户注册pojo
 */
public class UserRegister extends ResponseData{
	
	public String UserName;
	public String PhoneNumber;
	public String Password;
	public String Token;
	public String SmsCode;
	public String ValidateCode;
	public int RecommendId;
	public DataEntity Data;
}
