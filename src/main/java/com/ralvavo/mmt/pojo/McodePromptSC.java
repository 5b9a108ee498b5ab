/*
 * Response nesting a McodexPromptResult inside Data.
 */
package com.ralvavo.mmt.pojo;

public class McodePromptSC extends ResponseData {

	public Data Data;
	
	public class Data {
		
		public McodexPromptResult McodexPromptResult;
		
	}
	
}
