/*
 * Serializable holder of user account values: token, ids, names, location and authorization
 * states. Java serialization also writes the location field, so MyLocation must be serializable
 * whenever that field is set.
 */
package com.ralvavo.mmt.pojo;

import java.io.Serializable;

/**
 * 用户数据类
 */
public class UserData implements Serializable {
	
	public String Token;
	public int UserId;
	public String PhoneNumber;
	public String LoginName;
	public String IMUID;
	public MyLocation location;
	public boolean IsOpenShop;
	public boolean activate;
	public String NickName;
	public boolean IsAlipayAuth;//是否支付宝授权
	public int IDCardAuthState;//身份证认证状态
	public int BankCardAuthState;//银行卡认证状态
	public boolean IsNeedSetPayPassword;
}
