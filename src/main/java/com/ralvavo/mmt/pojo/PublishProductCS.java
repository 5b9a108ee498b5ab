package com.ralvavo.mmt.pojo;

/** 
 * @描 述： 发布商品,修改发布商品请求
 */
public class PublishProductCS {
	/**  商品名称 **/
	public String Title;
	/**  供应商区域（从）地区编号、服务器查询 **/
	public int AreaFromID;
	/**
	 * The origin area is sent both as a name and as AreaFromID.
	 */
	public String AreaFrom;
	/**  供应商区域（至）地区编号、服务器查询 **/
	public String AreaAt;
	/**
	 * The destination area is likewise sent as a name and an ID.
	 */
	public int AreaAtID;
	/**  计量单位、服务器查询 **/
	public int UnitID;
	/**  最小起订量单位规格 **/
	public String Spec;
	public String ProID_g;
	/**  商品说明 **/
	public String Introduce;
	/**  主打产品编号、服务器查询**/
	public int MBID;
	/**  最小起订量 (分销和预售)**/
	public String RangeLimit1;
	/**  出价**/
	public String RangePrice1;
	/** 库存数 (预售) **/
	public int UnitsInStock;
	/** 默认图片ID**/
	public int DefaultPicId;

}
