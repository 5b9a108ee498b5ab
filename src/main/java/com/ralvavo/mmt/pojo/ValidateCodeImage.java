/*
 * Extends ResponseData with a Captcha object as its Data payload.
 */
package com.ralvavo.mmt.pojo;

public class ValidateCodeImage extends ResponseData  {
	
	public Captcha Data;
}
