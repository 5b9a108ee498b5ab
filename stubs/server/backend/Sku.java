// Part of the replacement backend (see Backend): a SKU of a product (wire names).
package backend;

public class Sku {
	/** StateID values (EnumInterface.SkuState) */
	public static final int DRAFT = 0, CLOSE = 1, RECYCLE = 2, DELETE = 4, SOLD_OUT = 6, WAIT_AUDIT = 7, AUDIT_FAIL = 8,
			PUT_AWAY = 9;
	public int SkuID;
	public String SkuID_g, OptName, STime, ExpTime;
	public int StateID, UnitsInStock;
	/** price tiers: limit 0 = no tier */
	public int RangeLimit1, RangeLimit2, RangeLimit3;
	public double RangePrice1, RangePrice2, RangePrice3;
	/** quantity sold */
	public int TransactionAmount;

	/** the lowest tier price */
	public double minPrice() {
		double p = RangePrice1;
		if (RangeLimit2 > 0 && RangePrice2 < p)
			p = RangePrice2;
		if (RangeLimit3 > 0 && RangePrice3 < p)
			p = RangePrice3;
		return p;
	}

	/** on sale and not expired */
	public boolean onSale() {
		return StateID == PUT_AWAY && ExpTime.compareTo(Backend.time(System.currentTimeMillis())) > 0;
	}
}
