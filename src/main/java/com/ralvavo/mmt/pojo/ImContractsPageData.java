/*
 * One page of ImContractsEntity items, held as an ArrayList, with a DataCount field.
 */
package com.ralvavo.mmt.pojo;

import java.util.ArrayList;

public class ImContractsPageData {
	public int DataCount;
	public ArrayList<ImContractsEntity> DataList;
}
