/*
 * One chat message with sender and receiver ids, names and shop details, text, send time, Mode and
 * State. It is Parcelable so it can be passed between Android components or nested inside
 * ImSendMsgCS.Data. writeToParcel emits all thirteen fields in a fixed order and createFromParcel
 * reads them back in that same order, so a field added or moved in one method must be matched in
 * the other.
 */
package com.ralvavo.mmt.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class ImMsgEntity implements Parcelable {
	public String MessageGuid;
	public String SenderIMUID;
	public String ReceiverIMUID;
	public String SenderName;
	public String SenderShopName;
	public boolean SenderIsOpenShop;
	public String ReceiverName;
	public String ReceiverShopName;
	public boolean ReceiverIsOpenShop;
	public String Message;
	public String SendTime;
	public int Mode;// 1 我发出去的 2 我收到的 3 系统消息
	public int State;//1 已读取 2 发送失败  0 正常读取（ 2与3 客户端自行添加）

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each string is written with writeString, so a null sender, receiver or message text
		// survives the round trip as null.
		dest.writeString(MessageGuid);
		dest.writeString(SenderIMUID);
		dest.writeString(ReceiverIMUID);
		dest.writeString(SenderName);
		dest.writeString(SenderShopName);
		dest.writeValue(SenderIsOpenShop);
		dest.writeString(ReceiverName);
		dest.writeString(ReceiverShopName);
		dest.writeValue(ReceiverIsOpenShop);
		dest.writeString(Message);
		dest.writeString(SendTime);
		dest.writeInt(Mode);
		dest.writeInt(State);
	}
	public static final Parcelable.Creator<ImMsgEntity> CREATOR = new Parcelable.Creator<ImMsgEntity>() {
		@Override
		public ImMsgEntity createFromParcel(Parcel source) {
			ImMsgEntity imme = new ImMsgEntity();
			imme.MessageGuid = source.readString();
			imme.SenderIMUID = source.readString();
			imme.ReceiverIMUID = source.readString();
			imme.SenderName = source.readString();
			imme.SenderShopName = source.readString();
			// The two shop-open flags are written with writeValue, so they come back as boxed
			// Boolean and are unboxed here. A mismatch in position would make this cast or
			// unboxing fail.
			imme.SenderIsOpenShop = (Boolean)source.readValue(Boolean.class.getClassLoader());
			imme.ReceiverName = source.readString();
			imme.ReceiverShopName = source.readString();
			imme.ReceiverIsOpenShop = (Boolean)source.readValue(Boolean.class.getClassLoader());
			imme.Message = source.readString();
			imme.SendTime = source.readString();
			imme.Mode = source.readInt();
			imme.State = source.readInt();
			return imme;
		}

		@Override
		public ImMsgEntity[] newArray(int size) {
			return new ImMsgEntity[size];
		}
	};
}
