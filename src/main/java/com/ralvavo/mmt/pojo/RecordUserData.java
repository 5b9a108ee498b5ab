/*
 * Serializable record of a remembered account's nickname, phone number and a flag.
 */
package com.ralvavo.mmt.pojo;

import java.io.Serializable;

/**
 * 描 述：账户记录
 */
public class RecordUserData implements Serializable{
	
	public String NickName;
	
	public String PhoneNumber;
	
	public boolean isDefferent;

}
