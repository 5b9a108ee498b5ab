/*
 * Plain holder for one region entry: its ID, name, ParentID, TypeID and pinyin text.
 */
package com.ralvavo.mmt.pojo;

public class Area {

	public int PCAID;
	public String PCAName;
	public int ParentID;
	public int TypeID;
	public String PCAPinYin;

}
