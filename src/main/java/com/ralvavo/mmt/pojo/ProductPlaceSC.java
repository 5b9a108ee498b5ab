/*
 * Response whose Data holds a list of ProductPlace entries.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class ProductPlaceSC extends ResponseData{

    public Data Data;

    public class Data {
        public List<ProductPlace> ProvinceAndHerbalsMaketList;
    }
}
