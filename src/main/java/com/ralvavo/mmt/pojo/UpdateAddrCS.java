/*
 * Address update response returning the stored address ID in Data.
 */
package com.ralvavo.mmt.pojo;

public class UpdateAddrCS extends ResponseData {
	public Data Data;
	public class Data {
		public int AddID;//更新提交成功，返回地址库里对应的地址ID、
	}
}
