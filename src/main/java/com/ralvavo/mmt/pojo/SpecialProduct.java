/*
 * Serializable listing entry for a special product, holding image, title, SKU IDs, volume, unit
 * and price.
 */
package com.ralvavo.mmt.pojo;

import java.io.Serializable;

public class SpecialProduct implements Serializable {

    public String ImgUrl;
    public String ProductTitle;
    public int SkuID;
    public String SkuID_g;
    public int TransactionAmount;
    public String UnitName;
    public Double UnitPrice;
}
