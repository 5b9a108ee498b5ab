/*
 * Response wrapping a McodexPromptResult inside Data.
 */
package com.ralvavo.mmt.pojo;

/**
 * 描 述：获取商铺下的McodeName响应数据
 */
public class ShopMCodeSC extends ResponseData {
	public Data Data;

	public class Data {
		public McodexPromptResult McodexPromptResult;
	}

}
