// Part of the replacement backend (see Backend): the cart, the buyer's balance and the orders:
// creation from the SKUs' tier prices and the freight, stock and balance taken, each side's view of
// the order's state, shipping, receipt with its SMS code, both sides' evaluations. Paying is the payment
// service's part: pay(order) as it would call it.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class OrderModule implements Backend.Module {

	/** EnumInterface.OrderType: the state as each side sees it */
	public static final int WAIT_PAY = 1, WAIT_SHIP = 2, WAIT_RECEIVE = 3, SUCCESS = 6, CLOSE = 7, WAIT_BUYER_COMMENT = 10,
			WAIT_SELLER_COMMENT = 11, CANCEL = -1;
	/** EnumInterface.PayWay */
	public static final int UNION_PAY = 1, ALIPAY = 2097152;
	public static final int BAD_PARAMS = 67305475, BAD_SMS_CODE = 67305571;
	/** days the buyer has to confirm receipt after shipping */
	static final long RECEIVE_DAYS = 10;

	public final List<Order> orders = new ArrayList<Order>();
	/** the balance ("电能") of each user by UserId */
	public final Map<Integer, Double> balances = new HashMap<Integer, Double>();
	/** the last SMS code sent to each phone number */
	public final Map<String, String> sms = new HashMap<String, String>();
	private final Random random = new Random();
	private final Map<String, Backend.Command> commands = new HashMap<String, Backend.Command>();
	private final Map<Integer, Session> hookSessions = new HashMap<Integer, Session>();
	private Backend b;

	/** An order in wire names (GetBuyerOrderDetail); the transient fields are the server's own. */
	public static class Order {
		public int OrderId, BuyerId, SellerId, MFlagID, PayWay, ReceiverAddressId;
		/** EnumInterface.OrderState: 0 normal, 3 cancelled */
		public int State;
		public String OrderGuid, OrderCode, OrderTime, PayTime, ShopName, SellerName, BuyerName, SellerPhoneNumber,
				BuyerPhoneNumber, ThirdpartnarPhoneNumber, ThirdpartnarPhoneNumberExtensionNumber, Receiver, ReceiverMobile,
				ReceivingAddress, ReceiverPostCode, BuyerMessage, LogisticsCompanyName, LogisticsPhoneNumber, InvoiceNumber,
				SellerMessage;
		public double OrderPrice, Freight, OrderTotlePrice, DiscountPrice, PayBalanceAmt, NotPayAmt;
		public final List<Item> OrderDetailItemList = new ArrayList<Item>();
		/** WAIT_PAY, WAIT_SHIP, WAIT_RECEIVE, SUCCESS once received, or CANCEL */
		public transient int stage = WAIT_PAY;
		public transient boolean buyerEvaluated, sellerEvaluated;
		/** when the buyer must have confirmed receipt (ms) */
		public transient long receiveBy;
		/** the reminders sent: the command names, in order */
		public transient final List<String> reminders = new ArrayList<String>();
		/** the seller's evaluation of the buyer */
		public transient int sellerKind;
		public transient String sellerContent;
	}

	public static class Item {
		public int SkuId, ProductId, Quantity;
		public String SkuGuid, ProductName, ImageUrl, UnitName;
		public double UnitPrice;
	}

	@Override
	public void register(final Backend b) {
		this.b = b;
		// ---- cart ----
		cmd("ShoppingCartService/GetShoppingCartList", (s, d) -> {
			Map<Integer, JSONObject> groups = new LinkedHashMap<Integer, JSONObject>();
			for (Map.Entry<Integer, Integer> e : s.user.Cart.entrySet()) {
				Product p = b.productOfSku(e.getKey());
				Sku sku = p.sku(e.getKey());
				JSONObject g = groups.get(p.PerID);
				if (g == null) {
					User seller = b.user(p.PerID);
					JSONObject who = new JSONObject();
					who.put("SellerID", seller.UserId);
					who.put("ShopName", seller.ShopName);
					g = new JSONObject();
					g.put("Seller", who);
					g.put("ShoppingItems", new JSONArray());
					groups.put(p.PerID, g);
				}
				JSONObject item = new JSONObject();
				item.put("SkuID", sku.SkuID);
				item.put("SkuID_g", sku.SkuID_g);
				item.put("ImageURL", p.cover());
				item.put("ProName", p.Title);
				item.put("UnitPrice", String.format("%.2f", price(sku, e.getValue())));
				item.put("Unit", p.UnitName);
				item.put("Quantity", e.getValue());
				g.getJSONArray("ShoppingItems").add(item);
			}
			return Reply.ok(HomeModule.one("ShoppingCarts", new ArrayList<JSONObject>(groups.values())));
		});
		// sets the SKU's quantity in the cart (0 takes it out)
		cmd("ShoppingCartService/UpdateShoppingCartItem", (s, d) -> {
			int skuId = d.getIntValue("SKUID"), quantity = d.getIntValue("Quantity");
			Product p = b.productOfSku(skuId);
			if (p == null || quantity < 0)
				return Reply.error(BAD_PARAMS, "商品不存在");
			if (quantity == 0)
				s.user.Cart.remove(skuId);
			else if (quantity > p.sku(skuId).UnitsInStock)
				return Reply.error(BAD_PARAMS, "库存不足");
			else
				s.user.Cart.put(skuId, quantity);
			JSONObject o = new JSONObject();
			o.put("Quantity", quantity);
			o.put("ShopCartCount", s.user.Cart.size());
			return Reply.ok(o);
		});
		cmd("ShoppingCartService/DeleteShoppingCartItems", (s, d) -> {
			for (String id : d.getString("DeleteItems").split(","))
				s.user.Cart.remove(Integer.valueOf(id.trim()));
			return Reply.ok(null);
		});
		// ---- balance and its SMS code ----
		cmd("BuyerOrderService/GetBuyerBalance", (s, d) -> {
			JSONObject o = new JSONObject();
			o.put("Balance", balance(s.user));
			o.put("BalanceStatus", 0);
			return Reply.ok(o);
		});
		cmd("BuyerOrderService/GetUseBalaceAmtSmsValidateCode", (s, d) -> sendCode(s, "BalanceCode"));
		cmd("BuyerOrderService/GetReceivingSMSValidateCode", (s, d) -> sendCode(s, "ReceivingCode"));
		cmd("BuyerOrderService/CreateOrder", this::create);
		// ---- lists, details, counts ----
		cmd("BuyerOrderService/GetBuyerOrderList", (s, d) -> list(s.user, true, d));
		cmd("SellerOrderService/GetSellerOrderList", (s, d) -> list(s.user, false, d));
		cmd("OrderService/GetBuyerOrderDetail", (s, d) -> detail(s.user, true, d));
		cmd("OrderService/GetSellerOrderDetail", (s, d) -> detail(s.user, false, d));
		cmd("OrderService/GetOrderSummary", (s, d) -> {
			JSONObject o = new JSONObject();
			o.put("IsOpenShop", s.user.IsOpenShop);
			o.put("BuyerOrderSummary", summary(s.user, true));
			o.put("SellerOrderSummary", summary(s.user, false));
			return Reply.ok(o);
		});
		// ---- what each side does to an order ----
		cmd("BuyerOrderService/CancelOrder", (s, d) -> act(s, d, true, WAIT_PAY, o -> {
			o.stage = CANCEL;
			o.State = 3;
			balances.put(o.BuyerId, balance(b.user(o.BuyerId)) + o.PayBalanceAmt);
			for (Item i : o.OrderDetailItemList)
				b.product(i.ProductId).sku(i.SkuId).UnitsInStock += i.Quantity;
			return null;
		}));
		remind("BuyerOrderService/RemindSellerDeliverGoods", true, WAIT_SHIP);
		remind("SellerOrderService/RemaindBuyerPay", false, WAIT_PAY);
		remind("SellerOrderService/RemaindBuyerReceive", false, WAIT_RECEIVE);
		cmd("SellerOrderService/SellerDeliverGoods", (s, d) -> act(s, d, false, WAIT_SHIP, o -> {
			if (o.PayWay == ALIPAY)
				return "支付宝订单由支付宝发货";
			if (blank(d.getString("CompanyName")) || blank(d.getString("PhoneNumber")) || blank(d.getString("InvoiceNumber")))
				return "请填写物流公司、联系电话和运单号";
			o.LogisticsCompanyName = d.getString("CompanyName");
			o.LogisticsPhoneNumber = d.getString("PhoneNumber");
			o.InvoiceNumber = d.getString("InvoiceNumber");
			o.SellerMessage = d.getString("Remark");
			o.receiveBy = System.currentTimeMillis() + RECEIVE_DAYS * 24 * 3600 * 1000;
			o.stage = WAIT_RECEIVE;
			return null;
		}));
		cmd("BuyerOrderService/ConfirmReceiving", (s, d) -> {
			if (!d.getString("SMSValidateCode").equals(s.values.get("ReceivingCode")))
				return Reply.error(BAD_SMS_CODE, "短信验证码错误");
			return act(s, d, true, WAIT_RECEIVE, o -> {
				if (o.PayWay == ALIPAY)
					return "支付宝订单请在支付宝确认收货";
				s.values.remove("ReceivingCode");
				o.stage = SUCCESS;
				for (Item i : o.OrderDetailItemList) {
					Product.Trade t = new Product.Trade();
					t.BuyerNm = o.BuyerName;
					t.Quantity = String.valueOf(i.Quantity);
					t.UnitPrice = i.UnitPrice;
					t.UnitName = i.UnitName;
					t.PayTime = o.PayTime;
					Product p = b.product(i.ProductId);
					p.Trades.add(t);
					p.sku(i.SkuId).TransactionAmount += i.Quantity;
				}
				return null;
			});
		});
		cmd("BuyerOrderService/BuyerEvaluation", (s, d) -> act(s, d, true, WAIT_BUYER_COMMENT, o -> {
			JSONArray list = d.getJSONArray("BuyerEvaluationList");
			if (d.getIntValue("ScoreSame") < 1 || d.getIntValue("ScoreSpeed") < 1 || list == null
					|| list.size() != o.OrderDetailItemList.size())
				return "请评价每件商品并打分";
			List<Product.Comment> comments = new ArrayList<Product.Comment>();
			for (int n = 0; n < list.size(); n++) {
				JSONObject e = list.getJSONObject(n);
				Item i = o.OrderDetailItemList.get(n);
				if (!i.SkuGuid.equals(e.getString("SkuGuid")) || !kind(e.getIntValue("EvaluationKind")) || blank(e.getString("Content")))
					return "请评价每件商品并打分";
				Product.Comment c = new Product.Comment();
				c.BuyerNm = o.BuyerName;
				c.PubTime = Backend.time(System.currentTimeMillis());
				c.Content = e.getString("Content");
				c.Kind = e.getIntValue("EvaluationKind");
				comments.add(c);
			}
			for (int n = 0; n < comments.size(); n++)
				b.product(o.OrderDetailItemList.get(n).ProductId).Comments.add(comments.get(n));
			o.buyerEvaluated = true;
			return null;
		}));
		cmd("SellerOrderService/SellerEvaluation", (s, d) -> act(s, d, false, WAIT_SELLER_COMMENT, o -> {
			if (!kind(d.getIntValue("EvaluationKind")) || blank(d.getString("Content")))
				return "请选择评价并填写内容";
			o.sellerKind = d.getIntValue("EvaluationKind");
			o.sellerContent = d.getString("Content");
			o.sellerEvaluated = true;
			return null;
		}));
	}

	private void cmd(String name, Backend.Command c) {
		commands.put(name, c);
		b.userCommand(name, c);
	}

	// ---- hooks ----

	/**
	 * Another person's app sends one of these commands as user u (Data from key, value pairs); each user keeps
	 * one session here, so an SMS code asked for is there for the next command.
	 */
	public Reply send(User u, String command, Object... data) {
		synchronized (b) {
			Session s = hookSessions.get(u.UserId);
			if (s == null) {
				s = new Session("hook-" + u.UserId);
				s.user = u;
				hookSessions.put(u.UserId, s);
			}
			JSONObject d = new JSONObject();
			for (int i = 0; i < data.length; i += 2)
				d.put((String) data[i], data[i + 1]);
			try {
				return commands.get(command).run(s, d);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** the payment service reports the order paid: waiting for payment → waiting for shipping */
	public void pay(Order o) {
		synchronized (b) {
			if (o.stage != WAIT_PAY)
				throw new IllegalStateException("not waiting for payment: " + o.OrderGuid);
			o.stage = WAIT_SHIP;
			o.NotPayAmt = 0;
			o.PayTime = Backend.time(System.currentTimeMillis());
		}
	}

	public void setBalance(User u, double balance) {
		synchronized (b) {
			balances.put(u.UserId, balance);
		}
	}

	public double balance(User u) {
		Double v = balances.get(u.UserId);
		return v == null ? 0 : v;
	}

	/** the order's state as the buyer (or the seller) sees it */
	public static int state(Order o, boolean buyer) {
		if (o.stage != SUCCESS)
			return o.stage;
		if (buyer)
			return o.buyerEvaluated ? SUCCESS : WAIT_BUYER_COMMENT;
		return o.sellerEvaluated ? SUCCESS : WAIT_SELLER_COMMENT;
	}

	/** unit price of the quantity by the SKU's tiers (limit 0 = no tier) */
	public static double price(Sku s, int count) {
		if (s.RangeLimit3 != 0 && count >= s.RangeLimit3)
			return s.RangePrice3;
		if (s.RangeLimit2 != 0 && count >= s.RangeLimit2)
			return s.RangePrice2;
		return s.RangePrice1;
	}

	// ---- commands ----

	private Reply sendCode(Session s, String key) {
		String code = String.format("%06d", random.nextInt(1000000));
		s.values.put(key, code);
		sms.put(s.user.PhoneNumber, code);
		return Reply.ok(null);
	}

	private Reply create(Session s, JSONObject d) {
		User buyer = s.user, seller = b.shop(String.valueOf(d.getString("SellerGuid")));
		if (seller == null)
			return Reply.error(BAD_PARAMS, "店铺不存在");
		if (seller == buyer)
			return Reply.error(BAD_PARAMS, "不能购买自己的商品");
		User.Address a = null;
		for (User.Address x : buyer.Addresses)
			if (x.AddID == d.getIntValue("AddressId"))
				a = x;
		if (a == null)
			return Reply.error(BAD_PARAMS, "请选择收货地址");
		int payWay = d.getIntValue("PayWay");
		double freight = d.getDoubleValue("Freight"), balanceAmt = d.getDoubleValue("BalanceAmt");
		if (payWay != UNION_PAY && payWay != ALIPAY)
			return Reply.error(BAD_PARAMS, "请选择支付方式");
		if (freight < 0 || balanceAmt < 0)
			return Reply.error(BAD_PARAMS, "金额错误");
		Order o = new Order();
		JSONArray items = d.getJSONArray("CreateOrderItemList");
		for (int n = 0; items != null && n < items.size(); n++) {
			JSONObject e = items.getJSONObject(n);
			Item i = new Item();
			i.SkuId = e.getIntValue("SkuId");
			i.Quantity = e.getIntValue("Quantity");
			Product p = b.productOfSku(i.SkuId);
			Sku sku = p == null ? null : p.sku(i.SkuId);
			if (sku == null || p.PerID != seller.UserId || !sku.onSale())
				return Reply.error(BAD_PARAMS, "商品已下架或已过期");
			if (i.Quantity < sku.RangeLimit1 || i.Quantity < 1)
				return Reply.error(BAD_PARAMS, "购买数量不能低于最低起售量");
			if (i.Quantity > sku.UnitsInStock)
				return Reply.error(BAD_PARAMS, "库存不足");
			i.ProductId = p.ProductId;
			i.SkuGuid = sku.SkuID_g;
			i.ProductName = p.Title;
			i.ImageUrl = p.cover();
			i.UnitName = p.UnitName;
			i.UnitPrice = price(sku, i.Quantity);
			o.OrderPrice = round(o.OrderPrice + i.UnitPrice * i.Quantity);
			o.OrderDetailItemList.add(i);
		}
		if (o.OrderDetailItemList.isEmpty())
			return Reply.error(BAD_PARAMS, "请选择商品");
		o.Freight = round(freight);
		o.OrderTotlePrice = round(o.OrderPrice + o.Freight);
		if (balanceAmt > 0) {
			if (!String.valueOf(d.getString("BalanceAmtSMSValidateCode")).equals(s.values.get("BalanceCode")))
				return Reply.error(BAD_SMS_CODE, "短信验证码错误");
			if (balanceAmt > balance(buyer))
				return Reply.error(BAD_PARAMS, "余额不足");
			if (balanceAmt > o.OrderTotlePrice - 1)
				return Reply.error(BAD_PARAMS, "余额支付不能超过应付金额减1元");
			s.values.remove("BalanceCode");
		}
		// all checked: take the stock, the balance and the cart lines
		for (Item i : o.OrderDetailItemList) {
			b.product(i.ProductId).sku(i.SkuId).UnitsInStock -= i.Quantity;
			buyer.Cart.remove(i.SkuId);
		}
		balances.put(buyer.UserId, round(balance(buyer) - balanceAmt));
		o.PayBalanceAmt = round(balanceAmt);
		o.NotPayAmt = round(o.OrderTotlePrice - o.PayBalanceAmt);
		o.OrderId = b.nextId();
		o.OrderGuid = UUID.randomUUID().toString();
		long now = System.currentTimeMillis();
		o.OrderTime = Backend.time(now);
		o.OrderCode = o.OrderTime.replaceAll("[^0-9]", "").substring(0, 8) + o.OrderId;
		o.BuyerId = buyer.UserId;
		o.BuyerName = buyer.NickName;
		o.BuyerPhoneNumber = buyer.PhoneNumber;
		o.SellerId = seller.UserId;
		o.SellerName = seller.NickName;
		o.ShopName = seller.ShopName;
		o.MFlagID = seller.MFlagID;
		o.SellerPhoneNumber = seller.LinkTell != null ? seller.LinkTell : seller.PhoneNumber;
		o.ThirdpartnarPhoneNumber = seller.ThirdpartnarPhoneNumber;
		o.ThirdpartnarPhoneNumberExtensionNumber = seller.ThirdpartnarPhoneNumberExtensionNumber;
		o.PayWay = payWay;
		o.BuyerMessage = d.getString("BuyerMessage");
		o.ReceiverAddressId = a.AddID;
		o.Receiver = a.LinkMan;
		o.ReceiverMobile = a.Mobile;
		o.ReceivingAddress = a.Address;
		o.ReceiverPostCode = a.Postcode;
		orders.add(o);
		JSONObject r = new JSONObject();
		r.put("OrderId", o.OrderId);
		r.put("OrderGuid", o.OrderGuid);
		return Reply.ok(r);
	}

	/** the user's orders on one side whose state matches OrderType (CLOSE also holds the cancelled), newest first */
	private Reply list(User u, boolean buyer, JSONObject d) {
		int type = d.getIntValue("OrderType"), page = d.getIntValue("PageIndex"), per = d.getIntValue("PerPageCount");
		List<Order> found = new ArrayList<Order>();
		for (int n = orders.size() - 1; n >= 0; n--) {
			Order o = orders.get(n);
			int st = state(o, buyer);
			if ((buyer ? o.BuyerId : o.SellerId) == u.UserId && (st == type || type == CLOSE && st == CANCEL))
				found.add(o);
		}
		JSONArray rows = new JSONArray();
		for (Order o : found.subList(Math.min(found.size(), (page - 1) * per), Math.min(found.size(), page * per))) {
			JSONObject r = new JSONObject();
			r.put("OrderId", o.OrderId);
			r.put("OrderGuid", o.OrderGuid);
			r.put("OrderCode", o.OrderCode);
			r.put("OrderTime", o.OrderTime);
			r.put("ImageUrl", o.OrderDetailItemList.get(0).ImageUrl);
			r.put("ShopName", o.ShopName);
			r.put("SellerId", o.SellerId);
			r.put("BuyerId", o.BuyerId);
			r.put("BuyerName", o.BuyerName);
			r.put("Price", o.OrderTotlePrice);
			r.put("Quantity", o.OrderDetailItemList.size());
			r.put("State", o.State);
			r.put("Stage", state(o, buyer));
			rows.add(r);
		}
		JSONObject pageData = new JSONObject();
		pageData.put("DataCount", found.size());
		pageData.put("DataList", rows);
		return Reply.ok(HomeModule.one("OrderPageData", pageData));
	}

	private Reply detail(User u, boolean buyer, JSONObject d) {
		Order o = order(d.getString("OrderGuid"));
		if (o == null || (buyer ? o.BuyerId : o.SellerId) != u.UserId)
			return Reply.error(BAD_PARAMS, "订单不存在");
		JSONObject r = JSON.parseObject(JSON.toJSONString(o));
		r.put("OrderState", state(o, buyer));
		r.put("Stage", state(o, buyer));
		r.put("RemainingReceivingTime", o.stage == WAIT_RECEIVE ? Math.max(0, (o.receiveBy - System.currentTimeMillis()) / 1000) : 0);
		return Reply.ok(r);
	}

	private JSONObject summary(User u, boolean buyer) {
		int[] count = new int[12];
		int closed = 0;
		double waitPay = 0;
		for (Order o : orders) {
			if ((buyer ? o.BuyerId : o.SellerId) != u.UserId)
				continue;
			int st = state(o, buyer);
			if (st == CANCEL)
				closed++;
			else
				count[st]++;
			if (st == WAIT_PAY)
				waitPay += o.NotPayAmt;
		}
		JSONObject r = new JSONObject();
		r.put("WaitPayPrice", round(waitPay));
		r.put("WaitPayCount", count[WAIT_PAY]);
		r.put("WaitDeliveryOrderCount", count[WAIT_SHIP]);
		r.put("WaitConfirmationGoodsOrderCount", count[WAIT_RECEIVE]);
		r.put("WaitEvaluationOrderCount", count[buyer ? WAIT_BUYER_COMMENT : WAIT_SELLER_COMMENT]);
		r.put("RefundOrderCount", 0);
		r.put("SuccessOrderCount", count[SUCCESS]);
		r.put("CloseOrderCount", count[CLOSE] + closed);
		return r;
	}

	interface Change {
		/** changes the order; a message refuses the change */
		String apply(Order o);
	}

	/** a reminder to the other side (kept on the order) */
	private void remind(final String name, final boolean buyer, final int state) {
		cmd(name, (s, d) -> act(s, d, buyer, state, o -> {
			o.reminders.add(name);
			return null;
		}));
	}

	/** one side's change to an order in the given state */
	private Reply act(Session s, JSONObject d, boolean buyer, int state, Change change) {
		Order o = order(d.getString("OrderGuid"));
		if (o == null || (buyer ? o.BuyerId : o.SellerId) != s.user.UserId)
			return Reply.error(BAD_PARAMS, "订单不存在");
		if (state(o, buyer) != state)
			return Reply.error(BAD_PARAMS, "订单状态已改变，请刷新");
		String refused = change.apply(o);
		return refused == null ? Reply.ok(null) : Reply.error(BAD_PARAMS, refused);
	}

	public Order order(String guid) {
		for (Order o : orders)
			if (o.OrderGuid.equals(guid))
				return o;
		return null;
	}

	private static boolean kind(int k) {
		return k == 0 || k == 2 || k == 4;
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}
}
