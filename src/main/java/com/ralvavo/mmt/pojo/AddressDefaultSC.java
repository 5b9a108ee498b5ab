/*
 * Response whose Data field is a single Address rather than a list.
 */
package com.ralvavo.mmt.pojo;

/** 默认地址 **/

public class AddressDefaultSC extends ResponseData {
	
	public Address Data;

}
