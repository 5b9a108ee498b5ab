/*
 * Response whose nested Data holds a public key as a string.
 */
package com.ralvavo.mmt.pojo;

public class ExchangePublicKeyDTO extends ResponseData {

	public Data Data;
	
	public class Data {
		
		public String PublicKey; // 公钥
		
	}
	
}
