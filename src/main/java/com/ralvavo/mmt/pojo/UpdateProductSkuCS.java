package com.ralvavo.mmt.pojo;

/** 
 * @描 述： 修改SKU请求类
 */
public class UpdateProductSkuCS {
	/**	价格	**/
	public double RangePrice1;
	/**	批量价格	**/
	public double RangePrice2;
	/**	预售价格	**/
	public double RangePrice3;
	/**	SKU介绍	**/
	public String Introduce;
	/**	sku默认图	**/
	public int DefaultPicId;
	/**	库存数	**/
	public int UnitsInStock;
	/**	SkuID	**/
	public int SkuId;
	/**	是否更新商品状态	**/
	public boolean IsUpdateState;

}
