// Part of the replacement backend (see Backend): search (hot keys, herb suggestions, products, shops), the special
// areas and the herb code table.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchModule implements Backend.Module {

	/** how often each key was searched (first pages of product and shop searches), in first-search order */
	public final Map<String, Integer> searched = new LinkedHashMap<String, Integer>();
	/** the products of each special area (SpecialCode = the ad's AdvertiseUrl), put there by the back office */
	public final Map<String, List<Product>> specials = new HashMap<String, List<Product>>();

	private Backend b;

	/** hook: the back office puts a product into a special area */
	public synchronized void addSpecial(String code, Product p) {
		if (!specials.containsKey(code))
			specials.put(code, new ArrayList<Product>());
		specials.get(code).add(p);
	}

	@Override
	public void register(final Backend b) {
		this.b = b;
		b.command("SearchService/GetHotSearchKey", (s, d) -> {
			List<String> keys = new ArrayList<String>(searched.keySet());
			keys.sort((x, y) -> searched.get(y) - searched.get(x));
			JSONArray list = new JSONArray();
			for (String k : keys.subList(0, Math.min(10, keys.size())))
				list.add(HomeModule.one("MName", k));
			return Reply.ok(HomeModule.one("McodexPromptResult", page(list.size(), list)));
		});
		b.command("SearchService/McodePrompt", (s, d) -> {
			String key = d.getString("SearchKey").trim().toLowerCase();
			JSONArray list = new JSONArray();
			for (Object o : b.ref("Breeds")) {
				JSONObject breed = (JSONObject) o;
				if (list.size() < d.getIntValue("TopNum")
						&& (breed.getString("MName").contains(key) || breed.getString("MPinYin").startsWith(key))) {
					JSONObject m = HomeModule.one("Mbid", breed.get("MbID"));
					m.put("MName", breed.get("MName"));
					list.add(m);
				}
			}
			return Reply.ok(HomeModule.one("McodexPromptResult", page(list.size(), list)));
		});
		b.command("SearchService/SearchProduct", (s, d) -> {
			String key = count(d);
			JSONObject place = null;
			for (Object o : b.ref("Markets"))
				if (((JSONObject) o).getString("Name").equals(d.getString("M_Address")))
					place = (JSONObject) o;
			boolean anyPlace = d.getString("M_Address") == null || d.getString("M_Address").isEmpty();
			int shopType = d.getIntValue("M_Identification");
			double min = d.getDoubleValue("MinPrice"), max = d.getDoubleValue("MaxPrice");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Product p : b.products) {
				if (!matches(p, key) || !anyPlace && (place == null || !within(p.AreaFromID, place.getIntValue("PCAID")))
						|| shopType != 0 && (b.user(p.PerID).MFlagID & shopType) == 0)
					continue;
				for (Sku sku : p.Skus) {
					double price = sku.minPrice();
					if (sku.onSale() && (min <= 0 || price >= min) && (max <= 0 || price <= max))
						rows.add(row(p, sku));
				}
			}
			Comparator<JSONObject> order = null;
			switch (d.getIntValue("M_SortType")) {
			case 1:
				order = (x, y) -> y.getIntValue("TransactionAmount") - x.getIntValue("TransactionAmount");
				break;
			case 2:
				order = (x, y) -> Double.compare(y.getDoubleValue("UnitPrice"), x.getDoubleValue("UnitPrice"));
				break;
			case 3:
				order = (x, y) -> Double.compare(x.getDoubleValue("UnitPrice"), y.getDoubleValue("UnitPrice"));
				break;
			case 4:
				order = (x, y) -> y.getIntValue("SkuID") - x.getIntValue("SkuID");
				break;
			}
			if (order != null)
				rows.sort(order);
			return Reply.ok(HomeModule.one("SearchResult", paged(rows, d)));
		});
		b.command("SearchService/SearchShops", (s, d) -> {
			String key = count(d);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (User u : b.users) {
				if (!u.IsOpenShop)
					continue;
				int onSale = 0;
				boolean sells = false;
				for (Product p : b.products)
					for (Sku sku : p.Skus)
						if (p.PerID == u.UserId && sku.onSale()) {
							onSale++;
							sells |= matches(p, key);
						}
				if (sells || u.ShopName.contains(key)) {
					JSONObject shop = HomeModule.one("PerID", u.UserId);
					shop.put("PerID_g", u.PerID_g);
					shop.put("ShopName", u.ShopName);
					shop.put("Address", u.Address);
					shop.put("ProductCount", onSale);
					rows.add(shop);
				}
			}
			return Reply.ok(HomeModule.one("SearchResult", paged(rows, d)));
		});
		b.command("SpecialService/GetSpecialProducts", (s, d) -> {
			JSONArray list = new JSONArray();
			List<Product> area = specials.get(d.getString("SpecialCode"));
			if (area != null)
				for (Product p : area)
					for (Sku sku : p.Skus)
						if (sku.onSale())
							list.add(row(p, sku));
			return Reply.ok(HomeModule.one("SpecialProduct", list));
		});
		b.command("MCodexService/GetMCodexsInfo",
				(s, d) -> Reply.ok(HomeModule.one("MCodexBaseResult", page(b.ref("Breeds").size(), b.ref("Breeds")))));
	}

	/** the trimmed key of a search; a first page counts it for the hot keys */
	private String count(JSONObject d) {
		String key = d.getString("SearchKey") == null ? "" : d.getString("SearchKey").trim();
		if (d.getIntValue("PageIndex") <= 1 && !key.isEmpty())
			searched.put(key, searched.containsKey(key) ? searched.get(key) + 1 : 1);
		return key;
	}

	/** the key is in the product's title or its herb's name */
	private static boolean matches(Product p, String key) {
		return p.Title.contains(key) || p.Brand != null && p.Brand.contains(key);
	}

	/** the area (PCAID) is the place or lies in it */
	private boolean within(int areaId, int placeId) {
		for (int id = areaId; id != 0;) {
			if (id == placeId)
				return true;
			int parent = 0;
			for (Object o : b.ref("Areas"))
				if (((JSONObject) o).getIntValue("PCAID") == id)
					parent = ((JSONObject) o).getIntValue("ParentID");
			id = parent;
		}
		return false;
	}

	/** a product row of a search, special area or shop: one on-sale SKU at its lowest tier price */
	static JSONObject row(Product p, Sku sku) {
		JSONObject r = HomeModule.one("SkuID", sku.SkuID);
		r.put("SkuID_g", sku.SkuID_g);
		r.put("ProductTitle", p.Title);
		r.put("ImgUrl", p.cover());
		r.put("UnitPrice", sku.minPrice());
		r.put("UnitName", p.UnitName);
		r.put("TransactionAmount", sku.TransactionAmount);
		return r;
	}

	/** the page PageIndex (1-based) of PerPageCount rows, with the total */
	private static JSONObject paged(List<JSONObject> rows, JSONObject d) {
		int size = d.getIntValue("PerPageCount"), from = Math.max(0, (d.getIntValue("PageIndex") - 1) * size);
		return page(rows.size(), new ArrayList<JSONObject>(rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size()))));
	}

	private static JSONObject page(int count, Object list) {
		JSONObject o = HomeModule.one("DataCount", count);
		o.put("DataList", list);
		return o;
	}
}
