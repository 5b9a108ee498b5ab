/*
 * Product picture record that can be passed between Android components as a Parcel. A Parcel is
 * read back by position, so writeToParcel and CREATOR.createFromParcel must keep the same field
 * order.
 */
package com.ralvavo.mmt.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描 述：商品图片 
 */
public class ProductPictureDTO implements Parcelable{
	public String Thumbnail;
	public String Picture;
	public int IMGID;
	public boolean IsDefault;
	/** 排序值，小照排前 **/
	public int OrderID;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Thumbnail);
		dest.writeString(Picture);
		dest.writeInt(IMGID);
		// IsDefault is written as the string "true" or "false", and createFromParcel turns it back
		// with Boolean.parseBoolean, so both sides must change together.
		dest.writeString(String.valueOf(IsDefault));
		dest.writeInt(OrderID);
	}

	public static final Parcelable.Creator<ProductPictureDTO> CREATOR = new Parcelable.Creator<ProductPictureDTO>() {

		@Override
		public ProductPictureDTO createFromParcel(Parcel source) {
			ProductPictureDTO preferentialEntity = new ProductPictureDTO();
			preferentialEntity.Thumbnail = source.readString();
			preferentialEntity.Picture = source.readString();
			preferentialEntity.IMGID = source.readInt();
			preferentialEntity.IsDefault = Boolean.parseBoolean(source.readString());
			preferentialEntity.OrderID = source.readInt();
			return preferentialEntity;
		}

		@Override
		public ProductPictureDTO[] newArray(int size) {
			return null;
		}

	};

}
