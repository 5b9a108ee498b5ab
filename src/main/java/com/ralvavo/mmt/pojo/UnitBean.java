/*
 * Plain holder of an entity ID, an information string and a load value.
 */
package com.ralvavo.mmt.pojo;

public class UnitBean {
	public int entityId;
	public String information;
	public int load;


}
