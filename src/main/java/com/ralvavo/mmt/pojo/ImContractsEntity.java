/*
 * Chat contact-list entry that can be passed between Android components as a Parcelable.
 * writeToParcel writes the eight fields in a fixed order and CREATOR.createFromParcel reads them
 * back in exactly that order, so adding, removing or moving a field means editing both methods
 * together. Strings go through writeString and readString, so a null name or message comes back as
 * null.
 */
package com.ralvavo.mmt.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class ImContractsEntity implements Parcelable {
	public String IMUID;
	public String DispalayName;
	public String ShopName;
	public boolean IsOpenShop;
	public String LastMessageTime;
	public int NotReadMessageCount;
	public String LastMessageID;
	public String LastMessageContent;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(IMUID);
		dest.writeString(DispalayName);
		dest.writeString(ShopName);
		dest.writeValue(IsOpenShop);
		dest.writeString(LastMessageTime);
		dest.writeInt(NotReadMessageCount);
		dest.writeString(LastMessageID);
		dest.writeString(LastMessageContent);
	}
	public static final Parcelable.Creator<ImContractsEntity> CREATOR = new Parcelable.Creator<ImContractsEntity>() {
		@Override
		public ImContractsEntity createFromParcel(Parcel source) {
			ImContractsEntity imge = new ImContractsEntity();
			imge.IMUID = source.readString();
			imge.DispalayName = source.readString();
			imge.ShopName = source.readString();
			// writeValue stored IsOpenShop as a boxed Boolean at this position, so readValue
			// yields a Boolean and the cast unboxes it; if the read order drifts from the write
			// order, this cast or unboxing fails.
			imge.IsOpenShop = (Boolean)source.readValue(Boolean.class.getClassLoader());
			imge.LastMessageTime = source.readString();
			imge.NotReadMessageCount = source.readInt();
			imge.LastMessageID = source.readString();
			imge.LastMessageContent = source.readString();
			return imge;
		}
		@Override
		public ImContractsEntity[] newArray(int size) {
			return new ImContractsEntity[size];
		}
	};
}
