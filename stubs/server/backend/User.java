// Part of the replacement backend (see Backend): a user and the shop they may have opened (wire names).
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class User {
	// account: UserId is also the shop's PerID, SupplierID, PersonID and an order's SellerId/BuyerId
	public int UserId;
	public String LoginName, NickName, PhoneNumber, Password, IMUID;
	/** false until the SMS activation */
	public boolean Activated;
	public boolean IsAlipayAuth, IsNeedSetPayPassword;
	/** 2 = approved */
	public int IDCardAuthState, BankCardAuthState;
	// shop (IsOpenShop), addressed by PerID_g
	public boolean IsOpenShop;
	public String PerID_g, ShopName, LinkMan, LinkTell, Address, Introduce;
	public int AddressID;
	/** 1 person, 2 company */
	public int MFlagID;
	/** a third-party shop's (MFlagID bit 1 << 24) service number, set by the back office */
	public String ThirdpartnarPhoneNumber, ThirdpartnarPhoneNumberExtensionNumber;
	/** the cart: SkuID -> quantity (kept by the cart commands, counted by the favourites' GetFavoriteCount) */
	public final Map<Integer, Integer> Cart = new LinkedHashMap<Integer, Integer>();
	/** the addresses (kept by the address commands, read by the order commands) */
	public final List<Address> Addresses = new ArrayList<Address>();

	public static class Address {
		public int AddID, AddressID;
		/** 4096 = the default receiving address */
		public int AddFlag;
		public String LinkMan, Mobile, TEL, Postcode, Address;
	}
}
