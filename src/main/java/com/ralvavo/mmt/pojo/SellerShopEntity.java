/*
 * Seller shop details attached to a product, made parcelable so they can be passed between Android
 * components. writeToParcel and CREATOR.createFromParcel walk the fields in the same order.
 */
package com.ralvavo.mmt.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描 述：商品销售店铺信息
 */
public class SellerShopEntity implements Parcelable{
	public int PerID;
	public String PerID_g;
	public String ShopName;
	public int MFlagID;
	public String Mobile;
	/**	400 电话号码	**/
	public String ThirdpartnarPhoneNumber;
	/**	分机号	**/
	public String ThirdpartnarPhoneNumberExtensionNumber;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(PerID);
		dest.writeString(PerID_g);
		dest.writeString(ShopName);
		dest.writeInt(MFlagID);
		dest.writeString(Mobile);
		// MFlagID goes into the parcel a second time here, and createFromParcel reads it twice at
		// the same positions. Dropping either copy on only one side would shift the phone fields
		// that follow.
		dest.writeInt(MFlagID);
		dest.writeString(ThirdpartnarPhoneNumber);
		dest.writeString(ThirdpartnarPhoneNumberExtensionNumber);
	}
	
	public static final Parcelable.Creator<SellerShopEntity> CREATOR = new Parcelable.Creator<SellerShopEntity>() {

		@Override
		public SellerShopEntity createFromParcel(Parcel source) {
			SellerShopEntity preferentialEntity = new SellerShopEntity();
			preferentialEntity.PerID = source.readInt();
			preferentialEntity.PerID_g = source.readString();
			preferentialEntity.ShopName = source.readString();
			preferentialEntity.MFlagID = source.readInt();
			preferentialEntity.Mobile = source.readString();
			preferentialEntity.MFlagID = source.readInt();
			preferentialEntity.ThirdpartnarPhoneNumber = source.readString();
			preferentialEntity.ThirdpartnarPhoneNumberExtensionNumber = source.readString();
			return preferentialEntity;
		}

		@Override
		public SellerShopEntity[] newArray(int size) {
			return null;
		}

	};
}
