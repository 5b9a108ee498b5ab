/*
 * Response nesting an MCodexBaseResult inside Data.
 */
package com.ralvavo.mmt.pojo;

public class MCodexsResultSC extends ResponseData {

	public Data Data;
	
	public class Data {
		
		public MCodexBaseResult MCodexBaseResult;
		
	}
	
}
