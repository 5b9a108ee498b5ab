package com.ralvavo.mmt.pojo;

/**
 *@Description: 找回密码的 修改密码 请求接口实体类
 */
public class ModifyPassword extends ResponseData{
	
	public DataEntity Data;
	/**
	 * Note the casing: newPassword starts lower-case while OldPassword does not.
	 */
	public String newPassword;
	public String OldPassword;
	
}
