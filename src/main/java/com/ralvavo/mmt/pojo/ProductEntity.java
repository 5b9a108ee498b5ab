package com.ralvavo.mmt.pojo;

import com.ralvavo.mmt.common.constant.EnumInterface;

import java.util.ArrayList;
import java.util.Date;

import net.tsz.afinal.utils.Utils;

/**
 * 描 述：商品详情
 */
public class ProductEntity {
	/**	商品Id，外部系统关联此编号时建议使用此主键	**/
	public int ProductId;
	/**	 交易累计	**/
	public int TradeTotal;
	/**	评价累计	**/
	public int CommentsTotal;
	/**	商品介绍	**/
	public String Introduce;
	/**	是否已加入到个人收藏夹	**/
	public boolean IsFavorite;
	/**	是否允许增加到个人收藏夹	**/
	public boolean CanFavorite;
	/**	商品名称	**/
	public String ProName;
	/**	品牌	**/
	public String Brand;
	/**	是否临时客户档案	**/
	public boolean IsSnapshot;
	/**	计量单位	**/
	public String UnitName;
	/**	规格	**/
	public String Spec;
	public int SkuID;
	/**	地区（从）	**/
	public String AreaFrom;
	public String AreaAt;
	/** 支付方式 **/
	public ArrayList<PayWayEntity> PayWayList;
	/** 销售ShopInfo */
	public SellerShopEntity ShopInfo;
	public ArrayList<ProductPictureDTO> Pictures;
	public ArrayList<ProductSKUDTO> SkuItems;

	/** 找出有效的最低SKU
	 * @return
	 */
	public ProductSKUDTO getMinValidPriceSKU() {
		// An empty or null SkuItems list makes this return null.
		double minPrice=0;
		ProductSKUDTO minSKU = null;
		ProductSKUDTO sku=null;
		if (null == SkuItems || SkuItems.size() == 0)
			return minSKU;
		Date date = null;
		double price = 0;
		for (int i = 0; i < SkuItems.size(); i++) {
			sku = SkuItems.get(i);
			date = Utils.getServerTime(sku.ExpTime);

			// SKUs compete only if ExpTime parses to a future time and StateID equals PUT_AWAY.
			if (date != null
					&& System.currentTimeMillis() < date.getTime()
					&& sku.StateID ==  EnumInterface.SkuState.PUT_AWAY.getData()) {
				price = sku.getSkuMinPrice();
				// The strict comparison keeps the earlier SKU when prices are equal.
				if (minSKU == null || minPrice > price) {
					minPrice = price;
					minSKU = sku;
				}
			}
		}
		return minSKU;
	}
}
