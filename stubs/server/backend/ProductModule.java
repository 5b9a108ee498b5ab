// Part of the replacement backend (see Backend): the product page (detail, trade records, comments), favourite
// products and shops with their quota, the shop pages and a seller's own shop (open, show, edit).
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProductModule implements Backend.Module {

	/** DATA_PARAMS_VAILD_EXCEPTION: bad parameters, and the favourite quota used up */
	public static final int INVALID = 67305475;
	/** MFlagID bits (EnumInterface.ShopType) */
	public static final int INTEGRITY = 1 << 19, DPARTNAR = 1 << 24, DELIVERY = 1 << 25;

	/** each user's (UserId) favourite SKUs (SkuID) and shops (owner UserId), the newest last */
	public final Map<Integer, List<Integer>> favoriteProducts = new HashMap<Integer, List<Integer>>();
	public final Map<Integer, List<Integer>> favoriteShops = new HashMap<Integer, List<Integer>>();
	/** how many products, and how many shops, one user may keep */
	public int favoriteLimit = 100;

	private Backend b;

	@Override
	public void register(final Backend b) {
		this.b = b;
		b.command("BuyerProductService/GetProductDetails", (s, d) -> {
			Product p = b.productOfSku(d.getString("SkuID_g"));
			Sku sku = p == null ? null : p.sku(d.getString("SkuID_g"));
			if (sku == null || sku.StateID == Sku.DELETE)
				return Reply.error(Backend.SERVER_ERROR, "该商品不存在或已删除");
			User seller = b.user(p.PerID);
			JSONObject o = new JSONObject();
			o.put("ProductId", p.ProductId);
			o.put("SkuID", sku.SkuID);
			o.put("ProName", p.Title);
			o.put("Brand", p.Brand);
			o.put("Spec", p.Spec);
			o.put("AreaFrom", p.AreaFrom);
			o.put("AreaAt", p.AreaAt);
			o.put("UnitName", p.UnitName);
			o.put("Introduce", p.Introduce);
			o.put("TradeTotal", p.Trades.size());
			o.put("CommentsTotal", p.Comments.size());
			boolean fav = s.user != null && favorites(favoriteProducts, s.user).contains(sku.SkuID);
			o.put("IsFavorite", fav);
			o.put("CanFavorite", !fav);
			JSONObject shop = new JSONObject();
			shop.put("PerID", seller.UserId);
			shop.put("PerID_g", seller.PerID_g);
			shop.put("ShopName", seller.ShopName);
			shop.put("MFlagID", seller.MFlagID);
			shop.put("Mobile", seller.LinkTell);
			shop.put("ThirdpartnarPhoneNumber", seller.ThirdpartnarPhoneNumber);
			shop.put("ThirdpartnarPhoneNumberExtensionNumber", seller.ThirdpartnarPhoneNumberExtensionNumber);
			o.put("ShopInfo", shop);
			o.put("Pictures", p.Pictures);
			List<Sku> skus = new ArrayList<Sku>();
			for (Sku k : p.Skus)
				if (k.StateID != Sku.DELETE)
					skus.add(k);
			o.put("SkuItems", skus);
			// UnionPay and Alipay (EnumInterface.PayWay)
			o.put("PayWayList", JSONArray.parse("[{\"Id\":1},{\"Id\":2097152}]"));
			return Reply.ok(o);
		});
		b.command("BuyerProductService/GetProductTradeRecords", (s, d) -> {
			Product p = b.product(d.getIntValue("ProductId"));
			if (p == null)
				return Reply.error(Backend.SERVER_ERROR, "该商品不存在");
			List<Product.Trade> list = new ArrayList<Product.Trade>(p.Trades);
			Collections.reverse(list);
			return Reply.ok(HomeModule.one("TradeRecordsPageData", page(list, d)));
		});
		b.command("BuyerProductService/GetProductComments", (s, d) -> {
			Product p = b.product(d.getIntValue("ProductId"));
			if (p == null)
				return Reply.error(Backend.SERVER_ERROR, "该商品不存在");
			List<Product.Comment> list = new ArrayList<Product.Comment>();
			for (Product.Comment c : p.Comments)
				if (c.Kind == d.getIntValue("Kind"))
					list.add(0, c);
			return Reply.ok(HomeModule.one("CommentsPageData", page(list, d)));
		});

		// ---- favourites ----
		b.userCommand("ProductFavoriteService/GetFavoriteCount", (s, d) -> {
			JSONObject o = new JSONObject();
			o.put("ProductCount", favorites(favoriteProducts, s.user).size());
			o.put("ShopCount", favorites(favoriteShops, s.user).size());
			o.put("ShopCartCount", s.user.Cart.size());
			return Reply.ok(o);
		});
		b.userCommand("ProductFavoriteService/AddProductFavoriteList", (s, d) -> {
			int id = d.getIntValue("SkuId");
			if (b.productOfSku(id) == null)
				return Reply.error(INVALID, "该商品不存在");
			return add(favorites(favoriteProducts, s.user), id, "个药材");
		});
		b.userCommand("ProductFavoriteService/RemoveProductFavoriteList",
				(s, d) -> remove(favorites(favoriteProducts, s.user), Collections.singletonList(d.getIntValue("SkuId"))));
		b.userCommand("ProductFavoriteService/RemoveMutiProductFavorite",
				(s, d) -> remove(favorites(favoriteProducts, s.user), d.getJSONArray("SkuIdList").toJavaList(Integer.class)));
		b.userCommand("ProductFavoriteService/GetProductFavoriteList", (s, d) -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int id : favorites(favoriteProducts, s.user)) {
				Product p = b.productOfSku(id);
				if (p == null)
					continue;
				Sku sku = p.sku(id);
				JSONObject o = new JSONObject();
				o.put("ProductID", p.ProductId);
				o.put("ProductID_g", p.ProID_g);
				o.put("SkuID", id);
				o.put("SkuID_g", sku.SkuID_g);
				o.put("ImageUrl", p.cover());
				o.put("ProductSkuName", p.Title);
				o.put("UnitPrice", sku.minPrice());
				o.put("UnitName", p.UnitName);
				o.put("TradeTotal", p.Trades.size());
				o.put("AreaAt", p.AreaAt);
				list.add(0, o);
			}
			return Reply.ok(HomeModule.one("FavoriteProductPageData", page(list, d)));
		});
		b.userCommand("ShopFavoriteService/AddFavShop", (s, d) -> {
			User owner = b.user(d.getIntValue("PerID"));
			if (owner == null || !owner.IsOpenShop)
				return Reply.error(INVALID, "该店铺不存在");
			return add(favorites(favoriteShops, s.user), owner.UserId, "个商铺");
		});
		b.userCommand("ShopFavoriteService/DeleteFavShopSingle",
				(s, d) -> remove(favorites(favoriteShops, s.user), Collections.singletonList(d.getIntValue("PerID"))));
		b.userCommand("ShopFavoriteService/RemoveMutiShopFavorite",
				(s, d) -> remove(favorites(favoriteShops, s.user), d.getJSONArray("ShopIdList").toJavaList(Integer.class)));
		b.userCommand("ShopFavoriteService/GetPagedFavoriteShop", (s, d) -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int id : favorites(favoriteShops, s.user)) {
				User owner = b.user(id);
				List<Product> selling = selling(owner);
				JSONObject o = new JSONObject();
				o.put("PersonID", owner.UserId);
				o.put("PersonID_g", owner.PerID_g);
				o.put("ShopName", owner.ShopName);
				o.put("ShopBelongLocation", area(owner.AddressID));
				o.put("SellProCount", selling.size());
				o.put("AuthenticationInfo", authentication(owner));
				JSONArray pics = new JSONArray();
				for (Product p : selling.subList(0, Math.min(3, selling.size()))) {
					JSONObject pic = new JSONObject();
					pic.put("ProductId", p.ProductId);
					pic.put("ProductImageUrl", p.cover());
					pics.add(pic);
				}
				o.put("MainPushProductList", pics);
				list.add(0, o);
			}
			return Reply.ok(HomeModule.one("FavoriteShopPageData", page(list, d)));
		});

		// ---- a shop as buyers see it ----
		b.command("ShopShowService/ShowShopInfo", (s, d) -> {
			User owner = b.shop(String.valueOf(d.getString("PerID_g")));
			if (owner == null || !owner.IsOpenShop)
				return Reply.error(INVALID, "该店铺不存在");
			return Reply.ok(shopInfo(owner, s.user));
		});
		b.command("ShopShowService/ShowShopPros", (s, d) -> {
			User owner = b.shop(String.valueOf(d.getString("PerID_g")));
			if (owner == null || !owner.IsOpenShop)
				return Reply.error(INVALID, "该店铺不存在");
			int mbid = d.getIntValue("Mbid");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Product p : selling(owner))
				if (mbid == 0 || p.MBID == mbid)
					for (Sku sku : p.Skus)
						if (sku.onSale())
							list.add(SearchModule.row(p, sku));
			// M_SortType (EnumInterface.SortType): 1 sales, 2 price high-low, 3 low-high, 4 newest (the later SKU)
			Comparator<JSONObject> newest = (x, y) -> y.getIntValue("SkuID") - x.getIntValue("SkuID");
			Comparator<JSONObject> price = Comparator.comparingDouble(o -> o.getDoubleValue("UnitPrice"));
			switch (d.getIntValue("M_SortType")) {
			case 1:
				list.sort(Comparator.comparingInt((JSONObject o) -> -o.getIntValue("TransactionAmount")).thenComparing(newest));
				break;
			case 2:
				list.sort(price.reversed().thenComparing(newest));
				break;
			case 3:
				list.sort(price.thenComparing(newest));
				break;
			default:
				list.sort(newest);
			}
			return Reply.ok(HomeModule.one("SearchResult", page(list, d)));
		});
		b.command("ShopShowService/GetShopMCodes", (s, d) -> {
			User owner = b.shop(String.valueOf(d.getString("PerID_g")));
			if (owner == null || !owner.IsOpenShop)
				return Reply.error(INVALID, "该店铺不存在");
			Map<Integer, JSONObject> herbs = new LinkedHashMap<Integer, JSONObject>();
			for (Product p : selling(owner))
				if (!herbs.containsKey(p.MBID)) {
					JSONObject o = new JSONObject();
					o.put("Mbid", p.MBID);
					o.put("MName", p.Brand);
					herbs.put(p.MBID, o);
				}
			JSONObject result = HomeModule.one("DataList", new ArrayList<JSONObject>(herbs.values()));
			result.put("DataCount", herbs.size());
			return Reply.ok(HomeModule.one("McodexPromptResult", result));
		});

		// ---- the seller's own shop ----
		b.userCommand("ShopManageService/ShowShopInfo", (s, d) -> {
			User owner = d.containsKey("PerID_g") ? b.shop(d.getString("PerID_g")) : s.user;
			if (owner == null || !owner.IsOpenShop)
				return Reply.error(INVALID, owner == s.user ? "您还没有开通店铺" : "该店铺不存在");
			return Reply.ok(shopInfo(owner, s.user));
		});
		b.userCommand("ShopManageService/EditeShopInfo", (s, d) -> {
			User u = s.user;
			if (d.getString("PerID_G") == null) {
				if (u.IsOpenShop)
					return Reply.error(INVALID, "您已经开通了店铺");
				if (u.IDCardAuthState != 2 || u.BankCardAuthState != 2)
					return Reply.error(INVALID, "身份证和银行卡认证通过后才能开通店铺");
			} else if (!d.getString("PerID_G").equals(u.PerID_g)) {
				return Reply.error(INVALID, "只能修改自己的店铺");
			}
			for (String f : new String[] { "ShopName", "Address", "LinkMan", "LinkTell", "Introduce" })
				if (d.getString(f) == null || d.getString(f).trim().isEmpty())
					return Reply.error(INVALID, "请填写完整的店铺信息");
			if (area(d.getIntValue("AddressID")).isEmpty())
				return Reply.error(INVALID, "请选择店铺所在地区");
			if (!u.IsOpenShop)
				u.PerID_g = UUID.randomUUID().toString();
			u.IsOpenShop = true;
			u.ShopName = d.getString("ShopName");
			u.AddressID = d.getIntValue("AddressID");
			u.Address = d.getString("Address");
			u.LinkMan = d.getString("LinkMan");
			u.LinkTell = d.getString("LinkTell");
			u.Introduce = d.getString("Introduce");
			return Reply.ok(null);
		});
	}

	/** the user's list in favourites (made on first use) */
	private static List<Integer> favorites(Map<Integer, List<Integer>> all, User u) {
		List<Integer> list = all.get(u.UserId);
		if (list == null)
			all.put(u.UserId, list = new ArrayList<Integer>());
		return list;
	}

	/** adds id within the quota; the answer holds the count and what is left */
	private Reply add(List<Integer> list, int id, String what) {
		if (!list.contains(id)) {
			if (list.size() >= favoriteLimit)
				return Reply.error(INVALID, "您最多只能收藏" + favoriteLimit + what);
			list.add(id);
		}
		return Reply.ok(counts(list));
	}

	private Reply remove(List<Integer> list, List<Integer> ids) {
		list.removeAll(ids);
		return Reply.ok(counts(list));
	}

	private JSONObject counts(List<Integer> list) {
		JSONObject o = new JSONObject();
		o.put("FavoriteCount", list.size());
		o.put("LeftFavoriteCount", favoriteLimit - list.size());
		return o;
	}

	/** one page (PageIndex from 1, PerPageCount) of all, with DataCount = all.size() */
	static JSONObject page(List<?> all, JSONObject d) {
		int size = d.getIntValue("PerPageCount"), from = (d.getIntValue("PageIndex") - 1) * size;
		JSONObject o = new JSONObject();
		o.put("DataCount", all.size());
		o.put("DataList", from < 0 || from >= all.size() ? new ArrayList<Object>() : all.subList(from, Math.min(all.size(), from + size)));
		return o;
	}

	/** the owner's products with a SKU on sale, the newest first */
	private List<Product> selling(User owner) {
		List<Product> list = new ArrayList<Product>();
		for (Product p : b.products)
			if (p.PerID == owner.UserId)
				for (Sku sku : p.Skus)
					if (sku.onSale()) {
						list.add(0, p);
						break;
					}
		return list;
	}

	/** the names of an area and the areas above it, e.g. 安徽省亳州市谯城区 ("" for an unknown id) */
	private String area(int pcaid) {
		for (Object o : b.ref("Areas")) {
			JSONObject a = (JSONObject) o;
			if (a.getIntValue("PCAID") == pcaid && pcaid != 0)
				return area(a.getIntValue("ParentID")) + a.getString("PCAName");
		}
		return "";
	}

	private static JSONObject authentication(User owner) {
		JSONObject o = new JSONObject();
		o.put("IsIntegrity", (owner.MFlagID & INTEGRITY) != 0);
		o.put("IsThirdpartnar", (owner.MFlagID & DPARTNAR) != 0);
		o.put("IsThrirdpartDelivery", (owner.MFlagID & DELIVERY) != 0);
		return o;
	}

	/** the ShopInfo of the owner's shop as the viewer (null = anonymous) sees it */
	private JSONObject shopInfo(User owner, User viewer) {
		JSONObject o = new JSONObject();
		o.put("PerID", owner.UserId);
		o.put("PerID_G", owner.PerID_g);
		o.put("SupplierID", owner.UserId);
		o.put("SupplierID_g", owner.PerID_g);
		o.put("ShopName", owner.ShopName);
		o.put("LinkMan", owner.LinkMan);
		o.put("LinkTell", owner.LinkTell);
		o.put("AddressID", owner.AddressID);
		o.put("Address", owner.Address);
		o.put("Introduce", owner.Introduce);
		o.put("MFlagID", owner.MFlagID);
		o.put("IDCardAuthState", owner.IDCardAuthState);
		o.put("SellProCount", selling(owner).size());
		o.put("ThirdpartnarPhoneNumber", owner.ThirdpartnarPhoneNumber);
		o.put("ThirdpartnarPhoneNumberExtensionNumber", owner.ThirdpartnarPhoneNumberExtensionNumber);
		o.put("AuthenticationInfo", authentication(owner));
		boolean fav = viewer != null && favorites(favoriteShops, viewer).contains(owner.UserId);
		o.put("IsFavorite", fav);
		o.put("CanFavorite", !fav);
		return o;
	}
}
