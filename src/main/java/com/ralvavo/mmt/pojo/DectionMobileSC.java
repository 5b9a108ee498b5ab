package com.ralvavo.mmt.pojo;

/**
 * 检测手机号：请检测手机号码是否已经被注册
 * 
 * 网络请求 ：输入手机号码看看是否被注册
 * 0是没有注册 1是已经注册 2是未激活
 */
public class DectionMobileSC extends ResponseData{

	/**
	 * Result takes the codes from the class comment: 0, 1 or 2.
	 */
	public Data Data;
	
	public class Data{
		public int Result;
	}

}
