// Part of the replacement backend (see Backend): log-in, captchas and the app settings of each user.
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
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class AccountModule implements Backend.Module {

	public static final int PARAMS_INVALID = 67305475, WAIT_ACTIVATE = 67305480, LOGIN_CAPTCHA = 67305486;
	/** failed log-ins of a session after which it must type the captcha */
	public static final int FAILURES_BEFORE_CAPTCHA = 3;
	private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final SecureRandom random = new SecureRandom();
	/** the settings of each user (UserId -> ConfigKey -> ConfigValue) */
	public final Map<Integer, Map<String, String>> settings = new HashMap<Integer, Map<String, String>>();

	@Override
	public void register(final Backend b) {
		backend = b;
		b.command("LoginService/GetLoginValidateCode", (s, d) -> captchaImage(s, "login"));
		b.command("LoginService/Login", (s, d) -> {
			int failures = s.values.containsKey("loginFailures") ? (Integer) s.values.get("loginFailures") : 0;
			if (failures >= FAILURES_BEFORE_CAPTCHA && !captchaMatches(s, "login", d.getString("ValidateCode")))
				return Reply.error(LOGIN_CAPTCHA, "请输入正确的验证码");
			User u = b.user(d.getString("LoginName") == null ? "" : d.getString("LoginName"));
			if (u == null || !u.Password.equals(d.getString("Password"))) {
				s.values.put("loginFailures", failures + 1);
				return Reply.error(PARAMS_INVALID, "用户名或密码错误");
			}
			s.values.remove("loginFailures");
			if (!u.Activated) {
				// the activation screen sends this token and the phone
				JSONObject o = new JSONObject();
				o.put("Token", s.token);
				o.put("PhoneNumber", u.PhoneNumber);
				Reply r = Reply.error(WAIT_ACTIVATE, "账号未激活，请先激活");
				r.Data = o;
				return r;
			}
			return Reply.ok(userData(b.login(u)));
		});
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

	// ---- captchas ----

	/** hook: the text of the captcha shown to the client of this token (kind: login, register, find) */
	public String captcha(String token, String kind) {
		return (String) sessionOf(token).values.get("captcha:" + kind);
	}

	private Backend backend;

	private Session sessionOf(String token) {
		return backend.session(token);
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

	/** whether the code is the session's captcha of that kind; a captcha serves one try */
	private static boolean captchaMatches(Session s, String kind, String code) {
		Object text = s.values.remove("captcha:" + kind);
		return text != null && code != null && ((String) text).equalsIgnoreCase(code.trim());
	}
}
