package com.ralvavo.mmt.pojo;

/** 删除联系人 **/

public class ImContractDelCS extends ResponseData{
	
}
