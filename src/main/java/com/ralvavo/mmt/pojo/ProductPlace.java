/*
 * Id and name pair for one entry in a place list.
 */
package com.ralvavo.mmt.pojo;

public class ProductPlace {
	public int Id;
	public String Name;
}
