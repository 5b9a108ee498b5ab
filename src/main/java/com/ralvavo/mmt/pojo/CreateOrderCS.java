/*
 * Order-creation request: seller, address, tag, buyer message, freight, balance amount with its
 * SMS validate code, and the CreateOrderItem lines.
 */
package com.ralvavo.mmt.pojo;

import java.util.List;

/** 创建订单 **/
public class CreateOrderCS {
	
	/*请求参数*/
	
	public String  SellerGuid;
	public int  AddressId;
	public  int  OrderTag;
	public String  BuyerMessage;
	public String  BalanceAmtSMSValidateCode;
	public double  Freight;
	public double  BalanceAmt;
	public List<CreateOrderItem>  CreateOrderItemList;
}
