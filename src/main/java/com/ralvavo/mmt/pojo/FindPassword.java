/*
 * Password-recovery type holding a phone number and validate code, both at top level and again
 * inside a private nested Data.
 */
package com.ralvavo.mmt.pojo;

/**
 *@Description: 找回密码的 请求接口实体类
 */
public class FindPassword extends ResponseData{
	
	public String PhoneNumber;
	public String ValidateCode;

	public Data Data;
	private class Data {
		
		public String PhoneNumber;
		public String ValidateCode;
		
	}

}
