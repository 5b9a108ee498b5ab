/*
 * Outgoing chat message holding a receiver IMUID, text and MsgId, plus a nested Data that wraps an
 * ImMsgEntity, all Parcelable. writeToParcel writes Data first with writeParcelable, which calls
 * Data.writeToParcel and then ImMsgEntity.writeToParcel. createFromParcel reads in the same order,
 * so the write and read sequences must stay aligned at each of the three levels.
 */
package com.ralvavo.mmt.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class ImSendMsgCS extends ResponseData implements Parcelable {

	public Data Data;
	public String ReceivePersonIMUID;
	public String Message;
	public String MsgId;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(Data, flags);
		dest.writeString(ReceivePersonIMUID);
		dest.writeString(Message);
		dest.writeString(MsgId);
	}
	
	public static final Parcelable.Creator<ImSendMsgCS> CREATOR = new Parcelable.Creator<ImSendMsgCS>() {
		@Override
		public ImSendMsgCS createFromParcel(Parcel source) {
			ImSendMsgCS imce = new ImSendMsgCS();
			// The loader given here resolves the class name that writeParcelable stored, here
			// ImSendMsgCS.Data. Data then reads its own ImMsgEntity the same way.
			imce.Data = source.readParcelable(ImSendMsgCS.class.getClassLoader());
			imce.ReceivePersonIMUID = source.readString();
			imce.Message = source.readString();
			imce.MsgId = source.readString();
			return imce;
		}

		@Override
		public ImSendMsgCS[] newArray(int size) {
			return new ImSendMsgCS[size];
		}
	};
    
	/**
	 * Declared static so it can hold its own static CREATOR field and be built with new Data()
	 * without an enclosing ImSendMsgCS.
	 */
	public static class Data implements Parcelable{
		public ImMsgEntity Message;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(Message, flags);
		}
		
		public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {

			@Override
			public Data createFromParcel(Parcel source) {
				Data d = new Data();
				d.Message = source.readParcelable(ImMsgEntity.class.getClassLoader());
				return d;
			}

			@Override
			public Data[] newArray(int size) {
				return new Data[size];
			}
		};
	}

}
