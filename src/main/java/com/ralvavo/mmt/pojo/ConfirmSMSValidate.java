/*
 * Response whose private nested Data holds the SMS validate code string.
 */
package com.ralvavo.mmt.pojo;

/**
 *@Description: 验证码 正确性
 */
public class ConfirmSMSValidate extends ResponseData{
	
	 public Data Data;
	 private class Data {
		 public String SMSValidateCode;
	 }
}
