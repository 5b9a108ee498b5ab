/*
 * One page of MCodexsInfo entries with a DataCount field.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class MCodexBaseResult {

	public int DataCount;
	public List<MCodexsInfo> DataList;
	
}
