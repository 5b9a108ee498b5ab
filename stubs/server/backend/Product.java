// Part of the replacement backend (see Backend): a product, its pictures and SKUs (wire names).
package backend;

import java.util.ArrayList;
import java.util.List;

public class Product {
	public int ProductId;
	public String ProID_g;
	/** the seller's UserId */
	public int PerID;
	/** the herb (Breeds MbID) and its name */
	public int MBID;
	public String Brand;
	public String Title, Spec, AreaFrom, AreaAt, UnitName, Introduce, Ctime, FailureCause;
	public int AreaFromID, AreaAtID, UnitID;
	public final List<Picture> Pictures = new ArrayList<Picture>();
	public final List<Sku> Skus = new ArrayList<Sku>();
	/** written by the order commands (receipt confirmed, buyer's evaluation), read by the product page's lists */
	public final List<Trade> Trades = new ArrayList<Trade>();
	public final List<Comment> Comments = new ArrayList<Comment>();

	public static class Picture {
		public int IMGID;
		/** the slot, 1-4 */
		public int OrderID;
		public boolean IsDefault;
		public String Picture, Thumbnail;
	}

	public static class Trade {
		public String BuyerNm, Quantity, PayTime, UnitName;
		public double UnitPrice;
	}

	public static class Comment {
		public String BuyerNm, PubTime, Content;
		/** EvaluationKind: 0 good, 2 medium, 4 bad */
		public int Kind;
	}

	public Sku sku(String skuIdG) {
		for (Sku s : Skus)
			if (s.SkuID_g.equals(skuIdG))
				return s;
		return null;
	}

	public Sku sku(int skuId) {
		for (Sku s : Skus)
			if (s.SkuID == skuId)
				return s;
		return null;
	}

	/** the cover's URL ("" without pictures) */
	public String cover() {
		for (Picture p : Pictures)
			if (p.IsDefault)
				return p.Picture;
		return Pictures.isEmpty() ? "" : Pictures.get(0).Picture;
	}
}
