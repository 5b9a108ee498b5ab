/*
 * One system configuration key and value, with a numeric type code that tells how the value is to
 * be read.
 */
package com.ralvavo.mmt.pojo;

/**
 * 描 述：系统配置
 */
public class SettingEntity {
	
	public String ConfigKey;
	
	public String ConfigValue;
	/**	1.文档树2：集合类3：整形4：UInt645：Long6：Byte7：ByteArray8：Char9：GUID10：Float11：Double12：Object13：Array14：String15：Boolean16、ObjectArray	**/
	public int ConfigDataType;

}
