// Part of the replacement backend (see Backend): the home page and what the tab host sends at start
// (area table, product places, location record).
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomeModule implements Backend.Module {

	/** the Data of each GeographicService/RecordMobileGeographic */
	public final List<JSONObject> locations = new ArrayList<JSONObject>();

	@Override
	public void register(final Backend b) {
		b.command("IndexAdverService/GetAdvertiseInfo", (s, d) -> {
			JSONObject o = new JSONObject();
			o.put("AdvertiseLst", b.ref("Adverts"));
			o.put("CategoryLst", b.ref("Categories"));
			o.put("SpecialAreaLst", b.ref("SpecialAreas"));
			return Reply.ok(o);
		});
		b.command("IndexAdverService/GetHotMCodexs", (s, d) -> Reply.ok(one("HotMCodexs", hot(b))));
		b.command("IndexAdverService/GetMCodexsBase", (s, d) -> {
			JSONObject page = one("DataList", b.ref("Categories"));
			page.put("DataCount", b.ref("Categories").size());
			return Reply.ok(one("MCodexBaseResult", page));
		});
		b.command("AreaPCAService/GetAreaPCA", (s, d) -> Reply.ok(one("AreaLst", b.ref("Areas"))));
		b.command("AreaPCAService/GetProvinceAndHerbalsMaket",
				(s, d) -> Reply.ok(one("ProvinceAndHerbalsMaketList", b.ref("Markets"))));
		b.command("GeographicService/RecordMobileGeographic", (s, d) -> {
			locations.add(d);
			return Reply.ok(null);
		});
	}

	/**
	 * Hot items: one per herb on sale, the best sellers first, with the lowest price and the cover of the
	 * herb's best-selling product; in whole groups of four (the home page shows four a row), at most eight.
	 */
	private JSONArray hot(Backend b) {
		Map<Integer, JSONObject> herbs = new LinkedHashMap<Integer, JSONObject>();
		for (Product p : b.products) {
			int sold = 0;
			double price = Double.MAX_VALUE;
			for (Sku s : p.Skus)
				if (s.onSale()) {
					sold += s.TransactionAmount;
					price = Math.min(price, s.minPrice());
				}
			if (price == Double.MAX_VALUE)
				continue;
			JSONObject h = herbs.get(p.MBID);
			if (h == null) {
				h = new JSONObject();
				h.put("MName", p.Brand);
				h.put("UnitPrice", price);
				h.put("Sold", 0);
				h.put("Best", -1);
				herbs.put(p.MBID, h);
			}
			h.put("UnitPrice", Math.min(price, h.getDoubleValue("UnitPrice")));
			if (sold > h.getIntValue("Best")) {
				h.put("Best", sold);
				h.put("ImgUrl", p.cover());
			}
			h.put("Sold", h.getIntValue("Sold") + sold);
		}
		List<JSONObject> list = new ArrayList<JSONObject>(herbs.values());
		list.sort((x, y) -> y.getIntValue("Sold") - x.getIntValue("Sold"));
		JSONArray hot = new JSONArray();
		for (JSONObject h : list.subList(0, Math.min(8, list.size() / 4 * 4))) {
			h.remove("Sold");
			h.remove("Best");
			hot.add(h);
		}
		return hot;
	}

	static JSONObject one(String name, Object value) {
		JSONObject o = new JSONObject();
		o.put(name, value);
		return o;
	}
}
