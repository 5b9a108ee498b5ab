/*
 * Serializable MName entry with its ID and a selection flag.
 */
package com.ralvavo.mmt.pojo;

import java.io.Serializable;

/**
 * 描 述：商铺McodeName类
 */
public class ShopMCode implements Serializable{
	
	public int Mbid;
	public boolean isSelected;
	public String MName;

}
