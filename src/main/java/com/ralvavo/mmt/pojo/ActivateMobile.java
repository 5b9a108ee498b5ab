/*
 * Holds a phone number and activation code, plus a DataEntity carrying a token, on top of the
 * inherited ResponseData fields.
 */
package com.ralvavo.mmt.pojo;

/** 激活手机 **/

public class ActivateMobile extends ResponseData {

	public String PhoneNumber;
	public String ActivationCode;
	
	public DataEntity Data;

}
