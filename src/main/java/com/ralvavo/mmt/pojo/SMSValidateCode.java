/*
 * SMS validation code response carrying its payload in a DataEntity.
 */
package com.ralvavo.mmt.pojo;

public class SMSValidateCode extends ResponseData {
	public DataEntity Data; // 返回验证码信息
}
