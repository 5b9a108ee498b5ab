/*
 * SKU record with up to three quantity-tier prices, made parcelable so it can be passed between
 * Android components. getSkuMinPrice picks the lowest active tier price, and the parcel methods
 * write and read the fields in one fixed order.
 */
package com.ralvavo.mmt.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/** 
 * 描    述：商品SKU信息 
 */
public class ProductSKUDTO implements Parcelable{

	public int SkuID;
	public String SkuID_g;
	/**  SKU库存 **/
	public int UnitsInStock;
	/**  最小起订量 **/
	public int	RangeLimit1;
	/**	  最小起订量对应的价格**/
	public double RangePrice1;
	/**  订量 **/
	public int RangeLimit2;
	/**	  订量对应的价格**/
	public double RangePrice2;
	/**   商品批次**/
	public int RangeLimit3;
	/**	  商品批次对应的价格**/
	public double RangePrice3;
	public String STime;
	/**  截止有效期 **/
	public String ExpTime;
	/**  状态 **/
	public int StateID;

	/**  商品名称 **/
	public String OptName;
	/**
	 * Starts from RangePrice1 and lets tiers two and three replace it only when their RangeLimit
	 * is above zero, so an unused tier with price 0 can't win. For example, prices 10, 8 and 0
	 * with limits 1, 5 and 0 give 8.
	 */
	public double getSkuMinPrice(){
		double price=RangePrice1;
		if(RangeLimit2>0 && RangePrice2<price)
			price=RangePrice2;
		if(RangeLimit3>0&&RangePrice3<price)
			price=RangePrice3;
		return price;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * createFromParcel below mirrors this field order exactly, so a new field must be added at the
	 * same position in both methods.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(SkuID);
		dest.writeString(SkuID_g);
		dest.writeInt(UnitsInStock);
		dest.writeInt(RangeLimit1);
		dest.writeDouble(RangePrice1);
		dest.writeInt(RangeLimit2);
		dest.writeDouble(RangePrice2);
		dest.writeInt(RangeLimit3);
		dest.writeDouble(RangePrice3);
		dest.writeString(STime);
		dest.writeString(ExpTime);
		dest.writeInt(StateID);
		dest.writeString(OptName);
	}
	
	public static final Parcelable.Creator<ProductSKUDTO> CREATOR = new Parcelable.Creator<ProductSKUDTO>() {

		@Override
		public ProductSKUDTO createFromParcel(Parcel source) {
			ProductSKUDTO preferentialEntity = new ProductSKUDTO();
			preferentialEntity.SkuID = source.readInt();
			preferentialEntity.SkuID_g = source.readString();
			preferentialEntity.UnitsInStock = source.readInt();
			preferentialEntity.RangeLimit1 = source.readInt();
			preferentialEntity.RangePrice1 = source.readDouble();
			preferentialEntity.RangeLimit2 = source.readInt();
			preferentialEntity.RangePrice2 = source.readDouble();
			preferentialEntity.RangeLimit3 = source.readInt();
			preferentialEntity.RangePrice3 = source.readDouble();
			preferentialEntity.STime = source.readString();
			preferentialEntity.ExpTime = source.readString();
			preferentialEntity.StateID = source.readInt();
			preferentialEntity.OptName = source.readString();
			return preferentialEntity;
		}

		@Override
		public ProductSKUDTO[] newArray(int size) {
			return null;
		}

	};

}
