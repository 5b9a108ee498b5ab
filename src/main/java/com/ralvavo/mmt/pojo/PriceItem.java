/*
 * Serializable price point pairing a quantity with its unit price as text.
 */
package com.ralvavo.mmt.pojo;

import java.io.Serializable;

/**
 * @Description 价格点
 */
public class PriceItem implements Serializable {
	public int Quantity;
	public String UnitPrice;
}
