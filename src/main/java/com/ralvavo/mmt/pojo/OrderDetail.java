/*
 * Full order-detail response. The nested Data carries receiver and address fields, buyer and
 * seller ids and contacts, logistics details, state codes, payment amounts, and the
 * OrderDetailItem lines.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

/** 订单详细 **/

public class OrderDetail extends ResponseData {
	
	public Data Data;
	
	public class Data {
		
		public int CancelReason;
		public int ReceiverAddressId;
		public String ReceiverTelephone;
		public String Receiver;
		public String ReceiverPostCode;
		public int MFlagID;
		public String ReceiverMobile;
		public String OrderCode;
		public String ReceivingAddress;
		public String ThirdpartnarPhoneNumberExtensionNumber;
		public int OrderId;
		public double PayCash;
		public double OrderPrice;
		public String SellerName;
		/**
		 * Most amounts here, such as PayCash, OrderPrice and NotPayAmt, are doubles, but
		 * ServiceFee is kept as a String, so it needs parsing before any arithmetic.
		 */
		public String ServiceFee;
		public String BuyerName;
		public String LogisticsCompanyName;
		/**
		 * State, Stage and OrderState are three separate integer fields; nothing in this class
		 * keeps them consistent with one another.
		 */
		public int State;
		public int Stage;
		public int OrderState;
		public String LogisticsPhoneNumber;
		public String OrderGuid;
		public String InvoiceNumber;
		public int SellerId;
		public String BuyerPhoneNumber;
		public String BuyerGuid;
		public int PayWay;
		public int BuyerId;
		public String SellerPhoneNumber;
		public String PayWayName;
		public double OrderTotlePrice;
		public double Freight;
		public  boolean OrderIsAutoCancel;
		public double DiscountPrice;
		public String OrderTime;
		public String SellerMessage;
		public  int RemainingReceivingTime;
		public String BuyerMessage;
		public String SellerGuid;
		public String ShopName;
		public double PayBalanceAmt;
		public String ThirdpartnarPhoneNumber;
		public List<OrderDetailItem> OrderDetailItemList;
		public double NotPayAmt;
		
	}

}
