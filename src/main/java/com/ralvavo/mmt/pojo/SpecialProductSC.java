/*
 * Response listing SpecialProduct entries inside Data.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

public class SpecialProductSC  extends ResponseData{

    public Data Data;

    public class Data {
        public List<SpecialProduct> SpecialProduct;
    }
}
