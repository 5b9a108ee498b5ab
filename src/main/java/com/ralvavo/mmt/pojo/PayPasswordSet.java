/*
 * Response for setting a pay password, carrying activation code and password fields.
 */
package com.ralvavo.mmt.pojo;

public class PayPasswordSet extends ResponseData {
	public DataEntity Data;
	public String ActivationCode;
	public String PayPassword;
}
