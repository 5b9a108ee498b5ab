// Part of the replacement backend (see Backend): each user's addresses (User.Addresses), at most one of them the
// default receiving address (AddFlag bit 4096).
package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class AddressModule implements Backend.Module {

	public static final int RECEIVER_DEFAULT = 4096, PARAMS_INVALID = 67305475;

	@Override
	public void register(final Backend b) {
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
			String wrong = fill(b, a, d);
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
			String wrong = fill(b, edited, d);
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

	/** the user's address of this AddID, null when it is none of theirs */
	private static User.Address find(User u, int addId) {
		for (User.Address a : u.Addresses)
			if (a.AddID == addId)
				return a;
		return null;
	}

	/** takes the request's fields into a; the rule broken, or null */
	private static String fill(Backend b, User.Address a, JSONObject d) {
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
		for (Object o : b.ref("Areas"))
			if (((JSONObject) o).getIntValue("PCAID") == a.AddressID)
				return null;
		return "请选择所在地区";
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
