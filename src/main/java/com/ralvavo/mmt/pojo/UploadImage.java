/*
 * Image entry that can travel through a Parcel. writeToParcel writes eight fields in a fixed
 * order, and both CREATOR and the private constructor read them back in that same order. A field
 * added to one of these three must be added at the same position in the other two.
 */
package com.ralvavo.mmt.pojo;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class UploadImage implements Parcelable{
	public String fileUrl;
	public boolean isSuccess;
	public Object[] valUri = new Object[1];
	/**
	 * Starts at -1 and keeps that value across parceling unless it is assigned.
	 */
	public int orderID = -1;
	public boolean IsDefault;
	public int IMGID;
	public boolean isLocal;
	public Uri imageUri;
	public String Thumbnail;
	public String Picture;
	
	public UploadImage() {
		super();
	}
	
	public static final Parcelable.Creator<UploadImage> CREATOR = new Creator<UploadImage>() {
		
		@Override
		public UploadImage[] newArray(int size) {
			return new UploadImage[size];
		}
		
		@Override
		public UploadImage createFromParcel(Parcel source) {
			UploadImage parInfo = new UploadImage();
			parInfo.fileUrl = source.readString();
			parInfo.valUri = source.readArray(UploadImage.class.getClassLoader());
			parInfo.Thumbnail = source.readString();
			parInfo.Picture = source.readString();
			parInfo.orderID = source.readInt();
			parInfo.IMGID = source.readInt();
			// The booleans travel as the strings "true" or "false"; parseBoolean turns any other
			// value, including null, into false.
			parInfo.IsDefault = Boolean.parseBoolean(source.readString());
			parInfo.isLocal = Boolean.parseBoolean(source.readString());
			return parInfo;
		}
	};
	
	private UploadImage(Parcel parcel){
		this.fileUrl = parcel.readString();
		this.valUri = parcel.readArray(UploadImage.class.getClassLoader());
		this.Thumbnail = parcel.readString();
		this.Picture = parcel.readString();
		this.orderID = parcel.readInt();
		this.IMGID = parcel.readInt();
		this.IsDefault = Boolean.parseBoolean(parcel.readString());
		this.isLocal = Boolean.parseBoolean(parcel.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// isSuccess and imageUri are not written, so a copy read back from a Parcel has false and
		// null for them.
		dest.writeString(fileUrl);
		dest.writeArray(valUri);
		dest.writeString(Thumbnail);
		dest.writeString(Picture);
		dest.writeInt(orderID);
		dest.writeInt(IMGID);
		dest.writeString(String.valueOf(IsDefault));
		dest.writeString(String.valueOf(isLocal));
	}
}
