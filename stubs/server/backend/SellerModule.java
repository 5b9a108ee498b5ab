// Part of the replacement backend (see Backend): the seller's products. Publishing in two steps, photos
// uploaded in Base64 chunks, the lists by state and their counts, selling out, deleting, editing and
// republishing; the shop's back office approves or refuses what waits in audit (approve, refuse).
package backend;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SellerModule implements Backend.Module {

	/** a business error the app shows as it is */
	static final int REFUSED = 67305475;
	static final String NEW_PRODUCT = "00000000-0000-0000-0000-000000000000";
	/** how long a SKU stays on sale once approved or put on sale */
	static final long SALE_MILLIS = 30L * 24 * 3600 * 1000;

	private Backend b;
	/** photos being uploaded, by ImgID */
	private final Map<Integer, Upload> uploads = new HashMap<Integer, Upload>();

	private static class Upload {
		Product product;
		int slot;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	}

	@Override
	public void register(final Backend b) {
		this.b = b;
		b.command("ShopProductManageService/GetAllUnits", (s, d) -> Reply.ok(HomeModule.one("LstUnits", b.ref("Units"))));
		b.userCommand("ShopProStatisticsService/GetUserProductStatics", (s, d) -> {
			String perId = d.getString("PerID_g");
			if (perId != null && !perId.isEmpty() && b.shop(perId) != s.user)
				return Reply.error(REFUSED, "只能查看自己店铺的商品");
			JSONObject o = new JSONObject();
			o.put("PerID_G", s.user.PerID_g);
			o.put("Selling", products(s.user, Sku.PUT_AWAY).size());
			o.put("UnSell", products(s.user, Sku.SOLD_OUT).size());
			o.put("Auditing", products(s.user, Sku.WAIT_AUDIT).size());
			o.put("AuditFail", products(s.user, Sku.AUDIT_FAIL).size());
			return Reply.ok(o);
		});
		b.userCommand("ShopProductManageService/ShowAuditSuccProducts", (s, d) -> list(s, d, 3, 10));
		b.userCommand("ShopProductManageService/ShowAuditIngProducts", (s, d) -> list(s, d, 11, 13));
		b.userCommand("ShopProductManageService/UpdateProductState", (s, d) -> {
			Sku sku = ownSku(s, d.getString("SkuID_g"));
			if (sku == null || sku.StateID != Sku.PUT_AWAY || d.getIntValue("SkuState") != Sku.SOLD_OUT)
				return Reply.error(REFUSED, "该商品不在出售中");
			sku.StateID = Sku.SOLD_OUT;
			return Reply.ok(null);
		});
		// SkuState carries the list the row is in (10, 11, 13), not a state
		b.userCommand("ShopProductManageService/DeleteProductState", (s, d) -> {
			Sku sku = ownSku(s, d.getString("SkuID_g"));
			if (sku == null || sku.StateID != state(d.getIntValue("SkuState")) || sku.StateID == Sku.PUT_AWAY)
				return Reply.error(REFUSED, "该商品记录不能删除");
			sku.StateID = Sku.DELETE;
			return Reply.ok(null);
		});
		b.userCommand("ShopProductManageService/PublishProduct", (s, d) -> publish(s, d));
		b.userCommand("ShopProductManageService/RepublishProduct", (s, d) -> {
			Product p = own(s, b.product(d.getIntValue("ProductId")));
			List<Sku> failed = p == null ? new ArrayList<Sku>() : skus(p, Sku.AUDIT_FAIL);
			if (failed.isEmpty())
				return Reply.error(REFUSED, "该商品不是审核未通过的商品");
			for (Sku sku : failed)
				sku.StateID = Sku.WAIT_AUDIT;
			p.FailureCause = null;
			cover(p, d.getIntValue("DefaultPicId"));
			return Reply.ok(null);
		});
		b.userCommand("ShopProductManageService/UpdateProductSku", (s, d) -> {
			Product p = own(s, b.productOfSku(d.getIntValue("SkuId")));
			Sku sku = p == null ? null : p.sku(d.getIntValue("SkuId"));
			if (sku == null || sku.StateID != Sku.SOLD_OUT)
				return Reply.error(REFUSED, "请先将商品下架再编辑");
			int[] limits = { sku.RangeLimit1, sku.RangeLimit2, sku.RangeLimit3 };
			double[] prices = { d.getDoubleValue("RangePrice1"), d.getDoubleValue("RangePrice2"), d.getDoubleValue("RangePrice3") };
			int top = 0;
			for (int i = 0; i < 3; i++)
				if (limits[i] != 0) {
					if (prices[i] <= 0 || i > 0 && prices[i] >= prices[i - 1])
						return Reply.error(REFUSED, "销售单价须大于0且逐级递减");
					top = limits[i];
				}
			int stock = d.getIntValue("UnitsInStock");
			if (stock < top || stock <= 0)
				return Reply.error(REFUSED, "库存量不能小于最大销售区间的数量");
			sku.RangePrice1 = prices[0];
			sku.RangePrice2 = limits[1] != 0 ? prices[1] : 0;
			sku.RangePrice3 = limits[2] != 0 ? prices[2] : 0;
			sku.UnitsInStock = stock;
			cover(p, d.getIntValue("DefaultPicId"));
			String intro = d.getString("Introduce");
			if (intro != null && !intro.isEmpty())
				p.Introduce = intro;
			if (d.getBooleanValue("IsUpdateState"))
				putAway(sku);
			return Reply.ok(null);
		});
		b.userCommand("ImageRepositoryService/EditProductImage", (s, d) -> {
			Product p = own(s, b.product(d.getIntValue("ProductID")));
			int slot = d.getIntValue("OrderID");
			if (p == null || slot < 1 || slot > 4)
				return Reply.error(REFUSED, "商品不存在");
			Upload u = new Upload();
			u.product = p;
			u.slot = slot;
			int id = b.nextId();
			uploads.put(id, u);
			return Reply.ok(HomeModule.one("ImgID", id));
		});
		b.userCommand("FileUploadService/UpdateImage", (s, d) -> upload(s, d));
		b.userCommand("ImageRepositoryService/DeleteImage", (s, d) -> {
			int id = d.getIntValue("ImgID");
			for (Product p : b.products)
				if (p.PerID == s.user.UserId)
					for (Product.Picture pic : p.Pictures)
						if (pic.IMGID == id) {
							p.Pictures.remove(pic);
							return Reply.ok(null);
						}
			return Reply.error(REFUSED, "图片不存在");
		});
	}

	/** back office: the product's SKUs waiting in audit go on sale */
	public void approve(Product p) {
		synchronized (b) {
			for (Sku sku : skus(p, Sku.WAIT_AUDIT))
				putAway(sku);
		}
	}

	/** back office: the product's SKUs waiting in audit fail it, for this cause */
	public void refuse(Product p, String cause) {
		synchronized (b) {
			for (Sku sku : skus(p, Sku.WAIT_AUDIT))
				sku.StateID = Sku.AUDIT_FAIL;
			p.FailureCause = cause;
		}
	}

	/** step 1 (ProID_g zero) makes a draft of herb, spec and origin; step 2 completes it with one SKU in audit */
	private Reply publish(Session s, JSONObject d) {
		if (!s.user.IsOpenShop)
			return Reply.error(REFUSED, "请先开通店铺");
		JSONObject herb = b.breed(d.getIntValue("MBID"));
		if (herb == null)
			return Reply.error(REFUSED, "请选择药材品种");
		Product p;
		if (NEW_PRODUCT.equals(d.getString("ProID_g"))) {
			p = new Product();
			p.ProductId = b.nextId();
			p.ProID_g = UUID.randomUUID().toString();
			p.PerID = s.user.UserId;
			b.products.add(p);
		} else {
			p = null;
			for (Product x : b.products)
				if (x.ProID_g.equals(d.getString("ProID_g")) && x.PerID == s.user.UserId && x.Skus.isEmpty())
					p = x;
			if (p == null)
				return Reply.error(REFUSED, "商品不存在或已发布");
		}
		p.MBID = herb.getIntValue("MbID");
		p.Brand = herb.getString("MName");
		p.Spec = d.getString("Spec");
		p.AreaFromID = d.getIntValue("AreaFromID");
		p.AreaFrom = d.getString("AreaFrom");
		JSONObject o = new JSONObject();
		o.put("ProID", p.ProductId);
		o.put("ProID_g", p.ProID_g);
		if (!d.containsKey("Title"))
			return Reply.ok(o);
		JSONObject unit = null;
		for (Object x : b.ref("Units"))
			if (((JSONObject) x).getIntValue("Key") == d.getIntValue("UnitID"))
				unit = (JSONObject) x;
		Sku sku = new Sku();
		try {
			sku.UnitsInStock = d.getIntValue("UnitsInStock");
			sku.RangeLimit1 = Integer.parseInt(d.getString("RangeLimit1"));
			sku.RangePrice1 = Double.parseDouble(d.getString("RangePrice1"));
		} catch (NumberFormatException e) {
			return Reply.error(REFUSED, "价格或数量有误");
		}
		if (unit == null || d.getString("Title").trim().isEmpty() || sku.RangePrice1 <= 0 || sku.RangeLimit1 < 1
				|| sku.RangeLimit1 > sku.UnitsInStock)
			return Reply.error(REFUSED, "商品信息不完整");
		p.Title = d.getString("Title");
		p.AreaAtID = d.getIntValue("AreaAtID");
		p.AreaAt = d.getString("AreaAt");
		p.Introduce = d.getString("Introduce");
		p.UnitID = unit.getIntValue("Key");
		p.UnitName = unit.getString("Value");
		p.Ctime = Backend.time(System.currentTimeMillis());
		sku.SkuID = b.nextId();
		sku.SkuID_g = UUID.randomUUID().toString();
		sku.OptName = p.Title;
		sku.StateID = Sku.WAIT_AUDIT;
		sku.STime = sku.ExpTime = p.Ctime;
		p.Skus.add(sku);
		cover(p, d.getIntValue("DefaultPicId"));
		return Reply.ok(o);
	}

	/** a chunk of a photo at its offset; the last one checks the MD5 and makes it a picture of its slot */
	private Reply upload(Session s, JSONObject d) throws Exception {
		Upload u = uploads.get(d.getIntValue("ImgID"));
		if (u == null || u.product.PerID != s.user.UserId)
			return Reply.error(REFUSED, "图片不存在");
		if (d.getIntValue("Posotion") != u.bytes.size())
			return Reply.error(REFUSED, "上传位置有误");
		u.bytes.write(Base64.getMimeDecoder().decode(d.getString("Stream")));
		int total = d.getIntValue("TotalSize");
		byte[] bytes = u.bytes.toByteArray();
		String md5 = d.getString("MD5");
		if (bytes.length >= total) {
			uploads.remove(d.getIntValue("ImgID"));
			md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
			if (bytes.length > total || !md5.equalsIgnoreCase(d.getString("MD5")))
				return Reply.error(REFUSED, "图片上传不完整，请重新上传");
			Product.Picture pic = new Product.Picture();
			pic.IMGID = d.getIntValue("ImgID");
			pic.OrderID = u.slot;
			pic.Picture = pic.Thumbnail = b.image(bytes);
			u.product.Pictures.removeIf(x -> x.OrderID == u.slot);
			u.product.Pictures.add(pic);
		}
		JSONObject o = new JSONObject();
		o.put("Position", bytes.length);
		o.put("TotalSize", total);
		o.put("MD5", md5);
		return Reply.ok(o);
	}

	/** one list of the caller's products by its code (3 selling, 10 not on sale, 11 auditing, 13 failed), a page */
	private Reply list(Session s, JSONObject d, int... codes) {
		int code = d.getIntValue("ProductStats");
		if (code != codes[0] && code != codes[1])
			return Reply.error(REFUSED, "商品状态有误");
		List<Product> all = products(s.user, state(code));
		int per = d.getIntValue("PerPageCount"), from = Math.max(0, (d.getIntValue("PageIndex") - 1) * per);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Product p : all.subList(Math.min(from, all.size()), Math.min(from + per, all.size())))
			rows.add(row(p, state(code)));
		JSONObject page = new JSONObject();
		page.put("DataCount", all.size());
		page.put("DataList", rows);
		return Reply.ok(HomeModule.one("ProductResult", page));
	}

	/** a product of a list with its SKUs in that state (ProductInfoDTO, SkuInfo) */
	private JSONObject row(Product p, int state) {
		JSONObject o = new JSONObject();
		o.put("ProductID_g", p.ProID_g);
		o.put("ProductTitle", p.Title);
		o.put("ProImgUrl", p.cover());
		o.put("FailureCause", p.FailureCause);
		o.put("Ctime", p.Ctime);
		o.put("PriceRangeUnit", "元/" + p.UnitName);
		double low = Double.MAX_VALUE, high = 0;
		int sold = 0;
		List<JSONObject> skus = new ArrayList<JSONObject>();
		for (Sku sku : skus(p, state)) {
			low = Math.min(low, sku.minPrice());
			high = Math.max(high, sku.RangePrice1);
			sold += sku.TransactionAmount;
			JSONObject k = new JSONObject();
			k.put("SkuID", sku.SkuID);
			k.put("SkuID_g", sku.SkuID_g);
			k.put("SkuTitle", sku.OptName);
			k.put("UnitName", p.UnitName);
			k.put("UnitsInStock", sku.UnitsInStock);
			k.put("ExpTime", sku.ExpTime);
			int[] limits = { sku.RangeLimit1, sku.RangeLimit2, sku.RangeLimit3 };
			double[] prices = { sku.RangePrice1, sku.RangePrice2, sku.RangePrice3 };
			for (int i = 0; i < 3; i++) {
				k.put("RangeLimit" + (i + 1), limits[i]);
				if (limits[i] != 0)
					k.put("RangePrice" + (i + 1), prices[i]);
			}
			skus.add(k);
		}
		o.put("PriceRange", low == high ? String.format("%.2f", low) : String.format("%.2f-%.2f", low, high));
		o.put("TransactionAmount", sold);
		o.put("SkuLst", skus);
		return o;
	}

	/** the user's products with a SKU in this state, the newest first */
	private List<Product> products(User u, int state) {
		List<Product> list = new ArrayList<Product>();
		for (Product p : b.products)
			if (p.PerID == u.UserId && !skus(p, state).isEmpty())
				list.add(0, p);
		return list;
	}

	private static List<Sku> skus(Product p, int state) {
		List<Sku> list = new ArrayList<Sku>();
		for (Sku sku : p.Skus)
			if (sku.StateID == state)
				list.add(sku);
		return list;
	}

	/** the SKU state of a list code */
	private static int state(int code) {
		return code == 3 ? Sku.PUT_AWAY : code == 10 ? Sku.SOLD_OUT : code == 11 ? Sku.WAIT_AUDIT : code == 13 ? Sku.AUDIT_FAIL : -1;
	}

	private Product own(Session s, Product p) {
		return p != null && p.PerID == s.user.UserId ? p : null;
	}

	private Sku ownSku(Session s, String skuIdG) {
		Product p = own(s, skuIdG == null ? null : b.productOfSku(skuIdG));
		return p == null ? null : p.sku(skuIdG);
	}

	/** the picture of this slot (DefaultPicId) becomes the cover, when there is one */
	private static void cover(Product p, int slot) {
		boolean found = false;
		for (Product.Picture pic : p.Pictures)
			found |= pic.OrderID == slot;
		if (found)
			for (Product.Picture pic : p.Pictures)
				pic.IsDefault = pic.OrderID == slot;
	}

	private static void putAway(Sku sku) {
		long now = System.currentTimeMillis();
		sku.StateID = Sku.PUT_AWAY;
		sku.STime = Backend.time(now);
		sku.ExpTime = Backend.time(now + SALE_MILLIS);
	}
}
