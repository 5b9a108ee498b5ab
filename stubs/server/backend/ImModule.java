// Part of the replacement backend (see Backend): instant messages and their long poll.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Messages between users, kept as the history of each pair; a message counts as not received until its
 * receiver confirms it (HasReceivedMessage). A message makes each side a contact of the other (first in
 * the list) until that side deletes the contact. Every logged-in session of the receiver queues the
 * message for its long poll, which waits (the Backend's lock) until its queue has something or
 * pollTimeout has passed; a poll acknowledges the ids of the previous answer.
 */
public class ImModule implements Backend.Module {

	public static final int PARAMS = 67305475, NOT_CONTACTS = 67305530, IM_LONG_TIMEOUT = 67305522;

	/** one message as the server keeps it */
	public static class Message {
		public String MessageGuid, Text, SendTime;
		public User From, To;
		public boolean Received;
	}

	/** ImMsgEntity on the wire, as the viewer sees it */
	public static class Msg {
		public String MessageGuid, SenderIMUID, ReceiverIMUID, SenderName, SenderShopName, ReceiverName, ReceiverShopName,
				Message, SendTime;
		public boolean SenderIsOpenShop, ReceiverIsOpenShop;
		/** 1 sent by the viewer, 2 received; State 100 sent or not yet received, 102 received */
		public int Mode, State;
	}

	/** ImContractsEntity on the wire */
	public static class Contact {
		public String IMUID, DispalayName, ShopName, LastMessageTime, LastMessageID, LastMessageContent;
		public boolean IsOpenShop;
		public int NotReadMessageCount;
	}

	private static class Queued {
		int id;
		Message message;
	}

	/** every message, oldest first */
	public final List<Message> messages = new ArrayList<Message>();
	/** how long a long poll is held open (ms) */
	public long pollTimeout = 25000;
	private final Map<User, LinkedList<User>> contacts = new HashMap<User, LinkedList<User>>();
	private final Map<Session, List<Queued>> queues = new HashMap<Session, List<Queued>>();
	private Backend b;

	@Override
	public void register(final Backend b) {
		this.b = b;
		b.userCommand("ImService/GetImUserIdByPersonIdAndPlateType", (s, d) -> {
			User u = b.user(d.getIntValue("PersonId"));
			return u == null ? Reply.error(PARAMS, "用户不存在") : Reply.ok(HomeModule.one("IMUID", u.IMUID));
		});
		b.userCommand("ImService/SendImMessage", (s, d) -> {
			User to = byImuid(d.getString("ReceivePersonIMUID"));
			String text = d.getString("Message");
			if (to == null)
				return Reply.error(PARAMS, "联系人不存在");
			if (to == s.user)
				return Reply.error(PARAMS, "不能给自己发消息");
			if (text == null || text.trim().isEmpty())
				return Reply.error(PARAMS, "消息不能为空");
			return Reply.ok(HomeModule.one("Message", wire(send(s.user, to, text), s.user)));
		});
		b.userCommand("ImService/HasReceivedMessage", (s, d) -> {
			User from = byImuid(d.getString("SenderIMUID"));
			for (Message m : messages)
				if (m.From == from && m.To == s.user)
					m.Received = true;
			for (Map.Entry<Session, List<Queued>> e : queues.entrySet())
				if (e.getKey().user == s.user)
					e.getValue().removeIf(q -> q.message.Received);
			return Reply.ok(null);
		});
		b.userCommand("ImService/GetMessageHistory", (s, d) -> {
			User contact = byImuid(d.getString("ContactIMUID"));
			if (contact == null)
				return Reply.error(PARAMS, "联系人不存在");
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long begin = f.parse(d.getString("BeginTime")).getTime(), end = f.parse(d.getString("EndTime")).getTime();
			List<Message> found = new ArrayList<Message>();
			boolean talked = false;
			for (int i = messages.size() - 1; i >= 0; i--) {
				Message m = messages.get(i);
				if (m.From == s.user && m.To == contact || m.From == contact && m.To == s.user) {
					talked = true;
					long t = f.parse(m.SendTime).getTime();
					if (t >= begin && t <= end)
						found.add(m);
				}
			}
			if (!talked)
				return Reply.error(NOT_CONTACTS, "尚无对话");
			return Reply.ok(HomeModule.one("MessagePageData", page(found, s.user, d)));
		});
		b.userCommand("ImService/GetNotReceiveMessage", (s, d) -> {
			List<Message> found = new ArrayList<Message>();
			for (Message m : messages)
				if (m.To == s.user && !m.Received)
					found.add(d.getIntValue("SortType") == 1 ? found.size() : 0, m);
			return Reply.ok(HomeModule.one("MessagePageData", page(found, s.user, d)));
		});
		b.userCommand("ImService/GetContractList", (s, d) -> {
			List<Contact> list = new ArrayList<Contact>();
			for (User u : contacts(s.user))
				list.add(contact(s.user, u));
			int size = d.getIntValue("PerPageCount"), from = Math.min(list.size(), (d.getIntValue("PageIndex") - 1) * size);
			JSONObject page = HomeModule.one("DataList", list.subList(from, Math.min(list.size(), from + size)));
			page.put("DataCount", list.size());
			return Reply.ok(HomeModule.one("ImContractsPageData", page));
		});
		b.userCommand("ImService/DeleteImContact", (s, d) -> contacts(s.user).remove(byImuid(d.getString("ContactIMUID")))
				? Reply.ok(null) : Reply.error(PARAMS, "联系人不存在"));
		b.userCommand("LongPollingService/LongPolling", (s, d) -> {
			List<Queued> queue = queues.get(s);
			if (queue == null)
				return Reply.error(IM_LONG_TIMEOUT, "暂无新消息");
			JSONArray acked = d.getJSONArray("MessageQueueIdList");
			queue.removeIf(q -> acked != null && acked.contains(q.id));
			long end = System.currentTimeMillis() + pollTimeout;
			try {
				while (queue.isEmpty()) {
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						return Reply.error(IM_LONG_TIMEOUT, "暂无新消息");
					b.wait(left);
				}
			} catch (InterruptedException e) {
				return Reply.error(IM_LONG_TIMEOUT, "暂无新消息");
			}
			JSONArray ids = new JSONArray(), list = new JSONArray();
			for (Queued q : queue) {
				ids.add(q.id);
				list.add(HomeModule.one("Data", HomeModule.one("Message", wire(q.message, s.user))));
			}
			JSONObject o = HomeModule.one("MessageQueueIdList", ids);
			o.put("RespondDataList", list);
			return Reply.ok(o);
		});
	}

	/** hook (and SendImMessage): a message from one user to another, queued for the receiver's sessions */
	public Message send(User from, User to, String text) {
		synchronized (b) {
			Message m = new Message();
			m.MessageGuid = UUID.randomUUID().toString();
			m.From = from;
			m.To = to;
			m.Text = text;
			m.SendTime = Backend.time(System.currentTimeMillis());
			messages.add(m);
			for (User[] pair : new User[][] { { from, to }, { to, from } }) {
				contacts(pair[0]).remove(pair[1]);
				contacts(pair[0]).addFirst(pair[1]);
			}
			for (Session s : b.sessions.values())
				if (s.user == to) {
					Queued q = new Queued();
					q.id = b.nextId();
					q.message = m;
					if (!queues.containsKey(s))
						queues.put(s, new ArrayList<Queued>());
					queues.get(s).add(q);
				}
			b.notifyAll();
			return m;
		}
	}

	/** the user's contacts, the latest conversation first */
	public LinkedList<User> contacts(User user) {
		synchronized (b) {
			if (!contacts.containsKey(user))
				contacts.put(user, new LinkedList<User>());
			return contacts.get(user);
		}
	}

	/** the messages to the user not received yet */
	public int notReceived(User user) {
		synchronized (b) {
			int n = 0;
			for (Message m : messages)
				if (m.To == user && !m.Received)
					n++;
			return n;
		}
	}

	private User byImuid(String imuid) {
		for (User u : b.users)
			if (u.IMUID.equals(imuid))
				return u;
		return null;
	}

	/** one page (PageIndex, PerPageCount) of the messages, DataCount all of them */
	private JSONObject page(List<Message> found, User viewer, JSONObject d) {
		int size = d.getIntValue("PerPageCount"), from = Math.min(found.size(), (d.getIntValue("PageIndex") - 1) * size);
		List<Msg> list = new ArrayList<Msg>();
		for (Message m : found.subList(from, Math.min(found.size(), from + size)))
			list.add(wire(m, viewer));
		JSONObject page = HomeModule.one("DataList", list);
		page.put("DataCount", found.size());
		return page;
	}

	private static Msg wire(Message m, User viewer) {
		Msg w = new Msg();
		w.MessageGuid = m.MessageGuid;
		w.SenderIMUID = m.From.IMUID;
		w.SenderName = m.From.NickName;
		w.SenderShopName = m.From.IsOpenShop ? m.From.ShopName : "";
		w.SenderIsOpenShop = m.From.IsOpenShop;
		w.ReceiverIMUID = m.To.IMUID;
		w.ReceiverName = m.To.NickName;
		w.ReceiverShopName = m.To.IsOpenShop ? m.To.ShopName : "";
		w.ReceiverIsOpenShop = m.To.IsOpenShop;
		w.Message = m.Text;
		w.SendTime = m.SendTime;
		w.Mode = m.From == viewer ? 1 : 2;
		w.State = m.To == viewer && m.Received ? 102 : 100;
		return w;
	}

	private Contact contact(User viewer, User u) {
		Contact c = new Contact();
		c.IMUID = u.IMUID;
		c.DispalayName = u.NickName;
		c.ShopName = u.IsOpenShop ? u.ShopName : "";
		c.IsOpenShop = u.IsOpenShop;
		for (Message m : messages)
			if (m.From == u && m.To == viewer || m.From == viewer && m.To == u) {
				c.LastMessageID = m.MessageGuid;
				c.LastMessageContent = m.Text;
				c.LastMessageTime = m.SendTime;
				if (m.To == viewer && !m.Received)
					c.NotReadMessageCount++;
			}
		return c;
	}
}
