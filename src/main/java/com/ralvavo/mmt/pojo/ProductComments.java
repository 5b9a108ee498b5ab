/*
 * One product comment, with buyer name, publish time and content, all strings.
 */
package com.ralvavo.mmt.pojo;

public class ProductComments {
	public String BuyerNm;
	public String PubTime;
	public String Content;
}
