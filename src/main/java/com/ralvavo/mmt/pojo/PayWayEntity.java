/*
 * Carries one payment way's Id across a Parcel: writeToParcel writes only Id, and CREATOR reads it
 * back into a new instance. Any fields added must be written and read in the same order.
 */
package com.ralvavo.mmt.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描 述：商品支持的支付方式
 */
public class PayWayEntity implements Parcelable {
	/** 支付方式，见EnumInterface.PayWay **/
	public int Id;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
	}

	public static final Parcelable.Creator<PayWayEntity> CREATOR = new Parcelable.Creator<PayWayEntity>() {

		@Override
		public PayWayEntity createFromParcel(Parcel source) {
			PayWayEntity payWay = new PayWayEntity();
			payWay.Id = source.readInt();
			return payWay;
		}

		@Override
		public PayWayEntity[] newArray(int size) {
			return new PayWayEntity[size];
		}
	};
}
