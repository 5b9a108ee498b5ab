package com.ralvavo.mmt.pojo;

/**
 * 描 述：响应BASE类
 */
public class ResponseData {
	/**	错误代码
	 * 	0：正常返回
	 * 	1：通讯数据包格式错误
	 * 	2：数据解密错误 	**/
	public int ErrorCode;
	/**	错误描述	**/
	public String ErrorMessage;
	/**	响应指令码	**/
	public String CommandName;
	/**	解密响应数据的TripleDES密钥	**/
	public String TripleDesKey;
	/**	解密数据IV	**/
	public String TripleDesIV;
	/**	打包后的全部响应数据负载	**/
	public String EncryptData;
}
