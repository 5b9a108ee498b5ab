// Part of the replacement backend (see Backend): each user's addresses (User.Addresses), at most one of them the
// default receiving address (AddFlag bit 4096).
package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class AddressModule implements Backend.Module {

	public static final int RECEIVER_DEFAULT = 4096, PARAMS_INVALID = 67305475;

	private Backend b;

	@Override
	public void register(final Backend b) {
		this.b = b;
		b.userCommand("AddressService/GetAddressList", (s, d) -> Reply.ok(HomeModule.one("AddressLst", s.user.Addresses)));
		b.userCommand("AddressService/GetDefauleAddress", (s, d) -> {
			int flag = d.getIntValue("ReceiveFlg");
			for (User.Address a : s.user.Addresses)
				if ((a.AddFlag & flag) == flag)
					return Reply.ok(a);
			return Reply.ok(null);
		});
		b.userCommand("AddressService/AddNewAddress", (s, d) -> {
			User.Address a = new User.Address();
			String wrong = fill(a, d);
			if (wrong != null)
				return Reply.error(PARAMS_INVALID, wrong);
			a.AddID = b.nextId();
			s.user.Addresses.add(a);
			return saved(s.user, a);
		});
		b.userCommand("AddressService/UpdateAddress", (s, d) -> {
			User.Address a = find(s.user, d.getIntValue("AddID"));
			if (a == null)
				return Reply.error(PARAMS_INVALID, "地址不存在");
			User.Address edited = new User.Address();
			String wrong = fill(edited, d);
			if (wrong != null)
				return Reply.error(PARAMS_INVALID, wrong);
			edited.AddID = a.AddID;
			List<User.Address> list = s.user.Addresses;
			list.set(list.indexOf(a), edited);
			return saved(s.user, edited);
		});
		b.userCommand("AddressService/DeleteAddress", (s, d) -> {
			User.Address a = find(s.user, d.getIntValue("AddID"));
			if (a == null)
				return Reply.error(PARAMS_INVALID, "地址不存在");
			s.user.Addresses.remove(a);
			return Reply.ok(null);
		});
		b.userCommand("AddressService/SetDefauleAddress", (s, d) -> {
			User.Address a = find(s.user, d.getIntValue("RecivedAddID"));
			if (a == null)
				return Reply.error(PARAMS_INVALID, "地址不存在");
			a.AddFlag |= RECEIVER_DEFAULT;
			return saved(s.user, a);
		});
	}

	/**
	 * hook: an address of the user as the app saves one: Address = the area's names (province, city, district of
	 * the reference data) + "-" + detail; the default one when isDefault
	 */
	public User.Address addAddress(User u, String linkMan, String mobile, String postcode, int pcaid, String detail,
			boolean isDefault) {
		synchronized (b) {
			User.Address a = new User.Address();
			a.AddID = b.nextId();
			a.LinkMan = linkMan;
			a.Mobile = mobile;
			a.Postcode = postcode;
			a.AddressID = pcaid;
			a.AddFlag = isDefault ? RECEIVER_DEFAULT : 0;
			String names = "";
			for (JSONObject row = area(pcaid); row != null; row = area(row.getIntValue("ParentID")))
				names = row.getString("PCAName") + names;
			a.Address = names + "-" + detail;
			u.Addresses.add(a);
			saved(u, a);
			return a;
		}
	}

	/** the area (reference data) of this PCAID, or null */
	private JSONObject area(int pcaid) {
		for (Object o : b.ref("Areas"))
			if (((JSONObject) o).getIntValue("PCAID") == pcaid)
				return (JSONObject) o;
		return null;
	}

	/** the user's address of this AddID, null when it is none of theirs */
	private static User.Address find(User u, int addId) {
		for (User.Address a : u.Addresses)
			if (a.AddID == addId)
				return a;
		return null;
	}

	/** takes the request's fields into a; the rule broken, or null */
	private String fill(User.Address a, JSONObject d) {
		a.LinkMan = d.getString("LinkMan");
		a.Mobile = d.getString("Mobile");
		a.TEL = d.getString("TEL");
		a.Postcode = d.getString("Postcode");
		a.Address = d.getString("Address");
		a.AddressID = d.getIntValue("AddressID");
		a.AddFlag = d.getIntValue("AddFlag");
		if (a.LinkMan == null || a.LinkMan.length() < 2 || a.LinkMan.length() > 15)
			return "收货人姓名为2-15个字符";
		if (a.Mobile == null || a.Mobile.isEmpty())
			return "请输入手机号码";
		if (a.Postcode == null || a.Postcode.length() < 6)
			return "请输入正确的邮政编码";
		if (a.Address == null || a.Address.isEmpty())
			return "请输入详细地址";
		return area(a.AddressID) == null ? "请选择所在地区" : null;
	}

	/** a saved: when it is the default, no other address of the user is */
	private static Reply saved(User u, User.Address a) {
		if ((a.AddFlag & RECEIVER_DEFAULT) != 0)
			for (User.Address other : u.Addresses)
				if (other != a)
					other.AddFlag &= ~RECEIVER_DEFAULT;
		return Reply.ok(HomeModule.one("AddID", a.AddID));
	}
}
