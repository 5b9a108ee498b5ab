package com.ralvavo.mmt.pojo;

/**
 * 描 述：单位实体
 */
public class Unit {
	/**	单位ID	**/
	public int Key;
	/**	单位名称	**/
	public String Value;

}
