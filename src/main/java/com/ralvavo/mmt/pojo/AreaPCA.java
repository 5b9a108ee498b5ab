/*
 * Response wrapping a list of Area records inside a nested Data object.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class AreaPCA extends ResponseData {
	
	public Data Data;
	
	public class Data {
		
		public List<Area> AreaLst;
		
	}

}
