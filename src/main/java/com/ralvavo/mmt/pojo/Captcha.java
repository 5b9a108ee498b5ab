/*
 * Holds the validate-code image as a single string field.
 */
package com.ralvavo.mmt.pojo;

/**
 * 验证码
 */
public class Captcha {

	 public String ValidateCodeImage;
	
}
