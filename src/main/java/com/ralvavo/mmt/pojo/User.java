/*
 * Extends ResponseData with login input fields and a UserData payload.
 */
package com.ralvavo.mmt.pojo;

public class User extends ResponseData{
	
	public String LoginName;
	public String Password;
	public String ValidateCode;
	public String Token;
	public UserData Data;
}
