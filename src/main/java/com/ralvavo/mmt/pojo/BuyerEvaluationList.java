/*
 * One SKU's evaluation text and kind, with the bad, mid and good flags kept as separate booleans.
 */
package com.ralvavo.mmt.pojo;

public class BuyerEvaluationList {

	public String SkuGuid;
	public String Content;
	public int EvaluationKind;
	public boolean bad;
	public boolean mid;
	public boolean good;
	
}
