// Part of the replacement backend (see Backend): log-in, registration and activation, password recovery and change,
// the pay password, the heartbeat, app settings per user and feedback.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class AccountModule implements Backend.Module {

	public static final int PARAMS_INVALID = 67305475, WAIT_ACTIVATE = 67305480, LOGIN_CAPTCHA = 67305486,
			CAPTCHA_WRONG = 67305489, SMS_WRONG = 67305571;
	/** failed log-ins of a session after which it must type the captcha */
	public static final int FAILURES_BEFORE_CAPTCHA = 3;
	private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final SecureRandom random = new SecureRandom();
	private Backend backend;
	/** the settings of each user (UserId -> ConfigKey -> ConfigValue) */
	public final Map<Integer, Map<String, String>> settings = new HashMap<Integer, Map<String, String>>();
	/** the pay password of each user (UserId -> password) */
	public final Map<Integer, String> payPasswords = new HashMap<Integer, String>();
	/** the last SMS code sent to each phone (what the phone's owner reads) */
	public final Map<String, String> sms = new HashMap<String, String>();
	/** phones known from the website without an account in the app: they register with an SMS code */
	public final Set<String> websitePhones = new HashSet<String>();
	/** the last OnlineRegist Data of each user (UserId -> {AtInfo, AtHref, IsMobileDevice}) */
	public final Map<Integer, JSONObject> online = new HashMap<Integer, JSONObject>();
	/** the feedback received: {UserId (0 = anonymous), ClientType, Description, Time} */
	public final List<JSONObject> feedback = new ArrayList<JSONObject>();

	@Override
	public void register(final Backend b) {
		backend = b;
		b.command("LoginService/GetLoginValidateCode", (s, d) -> captchaImage(s, "login"));
		b.command("LoginService/Login", (s, d) -> {
			int failures = s.values.containsKey("loginFailures") ? (Integer) s.values.get("loginFailures") : 0;
			if (failures >= FAILURES_BEFORE_CAPTCHA && !captchaMatches(s, "login", d.getString("ValidateCode")))
				return Reply.error(LOGIN_CAPTCHA, "请输入正确的验证码");
			User u = b.user(text(d, "LoginName"));
			if (u == null || !u.Password.equals(d.getString("Password"))) {
				s.values.put("loginFailures", failures + 1);
				return Reply.error(PARAMS_INVALID, "用户名或密码错误");
			}
			s.values.remove("loginFailures");
			s.values.remove("captcha:login");
			if (!u.Activated) {
				// the activation screen goes on with this token and the phone
				JSONObject o = new JSONObject();
				o.put("Token", s.token);
				o.put("PhoneNumber", u.PhoneNumber);
				Reply r = Reply.error(WAIT_ACTIVATE, "账号未激活，请先激活");
				r.Data = o;
				return r;
			}
			return Reply.ok(userData(b.login(u)));
		});
		b.userCommand("LoginService/OnlineRegist", (s, d) -> {
			online.put(s.user.UserId, d);
			return Reply.ok(null);
		});
		b.userCommand("LoginService/LoginOut", (s, d) -> {
			b.sessions.remove(s.token);
			return Reply.ok(null);
		});

		// registration and activation
		b.command("UserRegisterService/CheckUserRegisterMobile", (s, d) -> {
			String phone = text(d, "PhoneNumber");
			int result = b.user(phone) != null ? 4 : websitePhones.contains(phone) ? 2 : 1;
			return Reply.ok(HomeModule.one("Result", result));
		});
		b.command("UserRegisterService/GetUserRegisterValidateCode", (s, d) -> captchaImage(s, "register"));
		b.command("UserRegisterService/GetActivationCode", (s, d) -> {
			String phone = text(d, "PhoneNumber");
			if (!phone.matches("1\\d{10}"))
				return Reply.error(PARAMS_INVALID, "手机号码无效");
			sendSms(s, "sms:" + phone, phone);
			return Reply.ok(null);
		});
		b.command("UserRegisterService/UserRegister", (s, d) -> {
			JSONObject r = d.getJSONObject("UserRegister");
			String phone = text(r, "PhoneNumber"), name = text(r, "UserName");
			if (!captchaMatches(s, "register", r.getString("ValidateCode")))
				return Reply.error(CAPTCHA_WRONG, "验证码错误或已过期");
			User known = b.user(phone);
			if (known != null)
				return known.Activated ? Reply.error(PARAMS_INVALID, "该手机号已注册") : Reply.error(WAIT_ACTIVATE, "该手机号已注册，尚未激活");
			if (name.isEmpty() || b.user(name) != null)
				return Reply.error(PARAMS_INVALID, "用户名已存在");
			boolean website = websitePhones.contains(phone);
			if (website && !smsMatches(s, "sms:" + phone, r.getString("SmsCode")))
				return Reply.error(SMS_WRONG, "短信验证码错误或已过期");
			User u = b.addUser(name, phone, text(r, "Password"));
			u.Activated = website;
			u.IsNeedSetPayPassword = true;
			websitePhones.remove(phone);
			s.values.remove("captcha:register");
			// the activation goes on with a session of its own
			return Reply.ok(HomeModule.one("Token", b.session(UUID.randomUUID().toString()).token));
		});
		b.command("UserRegisterService/ActivationAccount", (s, d) -> {
			String phone = text(d, "PhoneNumber");
			User u = b.user(phone);
			if (u == null || !smsMatches(s, "sms:" + phone, d.getString("ActivationCode")))
				return Reply.error(PARAMS_INVALID, "验证码错误或已过期");
			u.Activated = true;
			return Reply.ok(null);
		});
		b.userCommand("UserRegisterService/SetPayPassword", (s, d) -> {
			String password = text(d, "PayPassword");
			if (!smsMatches(s, "sms:" + s.user.PhoneNumber, d.getString("ActivationCode")))
				return Reply.error(PARAMS_INVALID, "验证码错误或已过期");
			if (!password.matches("[A-Za-z0-9]{6,16}"))
				return Reply.error(PARAMS_INVALID, "支付密码格式不正确");
			payPasswords.put(s.user.UserId, password);
			s.user.IsNeedSetPayPassword = false;
			return Reply.ok(null);
		});

		// password recovery: phone and captcha, SMS code, new password; change with the old one
		b.command("FindPasswordService/GetImageValidateCode", (s, d) -> captchaImage(s, "find"));
		b.command("FindPasswordService/FindPassword", (s, d) -> {
			if (!captchaMatches(s, "find", d.getString("ValidateCode")))
				return Reply.error(CAPTCHA_WRONG, "验证码错误或已过期");
			User u = b.user(text(d, "PhoneNumber"));
			if (u == null || !u.PhoneNumber.equals(d.getString("PhoneNumber")))
				return Reply.error(PARAMS_INVALID, "该手机号未注册");
			if (!u.Activated)
				return Reply.error(WAIT_ACTIVATE, "账号未激活，请先激活");
			s.values.remove("captcha:find");
			s.values.put("resetPhone", u.PhoneNumber);
			s.values.remove("resetVerified");
			sendSms(s, "resetCode", u.PhoneNumber);
			return Reply.ok(null);
		});
		b.command("FindPasswordService/GetSMSValidateCode", (s, d) -> {
			String phone = (String) s.values.get("resetPhone");
			if (phone == null)
				return Reply.error(PARAMS_INVALID, "请先填写手机号");
			sendSms(s, "resetCode", phone);
			return Reply.ok(null);
		});
		b.command("FindPasswordService/ConfirmSMSValidateCode", (s, d) -> {
			if (s.values.get("resetPhone") == null || !smsMatches(s, "resetCode", d.getString("SMSValidateCode")))
				return Reply.error(SMS_WRONG, "短信验证码错误或已过期");
			s.values.put("resetVerified", true);
			return Reply.ok(null);
		});
		b.command("FindPasswordService/ResetPassword", (s, d) -> {
			String password = text(d, "Password");
			if (s.values.remove("resetVerified") == null)
				return Reply.error(PARAMS_INVALID, "请先验证手机号");
			if (!password.equals(d.getString("RepeatPassword")) || password.length() < 6 || password.length() > 16)
				return Reply.error(PARAMS_INVALID, "密码无效");
			b.user((String) s.values.remove("resetPhone")).Password = password;
			return Reply.ok(null);
		});
		b.userCommand("FindPasswordService/ChangePassword", (s, d) -> {
			if (!s.user.Password.equals(d.getString("OldPassword")))
				return Reply.error(PARAMS_INVALID, "原密码错误");
			String password = text(d, "newPassword");
			if (password.length() < 6 || password.length() > 16)
				return Reply.error(PARAMS_INVALID, "新密码长度无效");
			s.user.Password = password;
			return Reply.ok(null);
		});

		// settings and feedback
		b.userCommand("AppConfigService/GetAppConfigList", (s, d) -> {
			JSONArray items = new JSONArray();
			for (Map.Entry<String, String> e : settings(s.user).entrySet()) {
				JSONObject item = new JSONObject();
				item.put("ConfigKey", e.getKey());
				item.put("ConfigValue", e.getValue());
				items.add(item);
			}
			return Reply.ok(HomeModule.one("AppConfigItemList", items));
		});
		b.userCommand("AppConfigService/SetAppConfig", (s, d) -> {
			JSONObject item = d.getJSONObject("AppConfigItem");
			Map<String, String> m = settings(s.user);
			String value = item == null ? null : item.getString("ConfigValue");
			if (item == null || !m.containsKey(item.getString("ConfigKey")) || !("true".equals(value) || "false".equals(value)))
				return Reply.error(PARAMS_INVALID, "设置项无效");
			m.put(item.getString("ConfigKey"), value);
			return Reply.ok(null);
		});
		b.command("FeedBackService/PubFeedBack", (s, d) -> {
			String text = text(d, "Description").trim();
			if (text.isEmpty() || text.length() > 200)
				return Reply.error(PARAMS_INVALID, "请填写200字以内的反馈内容");
			JSONObject f = new JSONObject();
			f.put("UserId", s.user == null ? 0 : s.user.UserId);
			f.put("ClientType", d.getIntValue("ClientType"));
			f.put("Description", text);
			f.put("Time", Backend.time(System.currentTimeMillis()));
			feedback.add(f);
			return Reply.ok(null);
		});
	}

	/** the UserData of a session's user as Login answers it */
	static JSONObject userData(Session s) {
		User u = s.user;
		JSONObject o = new JSONObject();
		o.put("Token", s.token);
		o.put("UserId", u.UserId);
		o.put("PhoneNumber", u.PhoneNumber);
		o.put("IMUID", u.IMUID);
		o.put("NickName", u.NickName);
		o.put("IsOpenShop", u.IsOpenShop);
		o.put("IDCardAuthState", u.IDCardAuthState);
		o.put("BankCardAuthState", u.BankCardAuthState);
		o.put("IsAlipayAuth", u.IsAlipayAuth);
		o.put("IsNeedSetPayPassword", u.IsNeedSetPayPassword);
		return o;
	}

	/** a user's settings: message sound on, images on mobile networks off until changed */
	public synchronized Map<String, String> settings(User u) {
		Map<String, String> m = settings.get(u.UserId);
		if (m == null) {
			m = new LinkedHashMap<String, String>();
			m.put("reciveMsg", "true");
			m.put("showImg", "false");
			settings.put(u.UserId, m);
		}
		return m;
	}

	/** hook: the user's sessions end (signed out elsewhere, expired): the app's next request gets 67174404 */
	public void endSessions(User u) {
		synchronized (backend) {
			backend.sessions.values().removeIf(s -> s.user == u);
		}
	}

	private static String text(JSONObject d, String name) {
		String v = d.getString(name);
		return v == null ? "" : v;
	}

	// ---- SMS codes and captchas ----

	/** a new random 6-digit code kept on the session under key and sent to the phone */
	private void sendSms(Session s, String key, String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		s.values.put(key, code);
		sms.put(phone, code);
	}

	/** whether the code is the session's SMS code under key; a right code is used up */
	private static boolean smsMatches(Session s, String key, String code) {
		if (code == null || !code.equals(s.values.get(key)))
			return false;
		s.values.remove(key);
		return true;
	}

	/** hook: the text of the captcha shown to the client of this token (kind: login, register, find) */
	public String captcha(String token, String kind) {
		return (String) backend.session(token).values.get("captcha:" + kind);
	}

	/** a new random captcha on the session, drawn into a PNG sent in Base64 */
	private Reply captchaImage(Session s, String kind) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 4; i++)
			text.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
		s.values.put("captcha:" + kind, text.toString());
		BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xf4f1e8));
		g.fillRect(0, 0, 100, 40);
		for (int i = 0; i < 6; i++) {
			g.setColor(new Color(random.nextInt(0xffffff)));
			g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
		}
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
		for (int i = 0; i < 4; i++) {
			g.setColor(new Color(random.nextInt(0x80), random.nextInt(0x80), random.nextInt(0x80)));
			g.drawString(String.valueOf(text.charAt(i)), 8 + i * 22, 28 + random.nextInt(8) - 4);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return Reply.ok(HomeModule.one("ValidateCodeImage", Base64.getEncoder().encodeToString(out.toByteArray())));
	}

	/** whether the code is the session's captcha of that kind (it holds until redrawn or its command succeeds) */
	private static boolean captchaMatches(Session s, String kind, String code) {
		Object text = s.values.get("captcha:" + kind);
		return text != null && code != null && ((String) text).equalsIgnoreCase(code.trim());
	}
}
