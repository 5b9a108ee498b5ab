/*
 * Response listing measurement Unit key-value pairs.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class UnitSC extends ResponseData {
	public Data Data;
	public class Data {
		public List<Unit> LstUnits;
	}

}
