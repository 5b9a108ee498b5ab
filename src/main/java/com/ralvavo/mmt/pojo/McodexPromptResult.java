/*
 * One page of ShopMCode entries with a DataCount field.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class McodexPromptResult {

	public int DataCount;
	public List<ShopMCode> DataList;
	
}
