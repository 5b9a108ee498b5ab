// Stands in for the app's backend (all of its hosts): an in-memory server that the tests and the start run
// in-process and reach through the JVM's proxy setting (http.proxyHost/http.proxyPort).
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvavo.mmt.common.encryptdecrypt.Base64Helper;
import com.ralvavo.mmt.common.encryptdecrypt.RsaHelper;
import com.ralvavo.mmt.common.encryptdecrypt.TripleDESCryptoServiceProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.tsz.afinal.utils.FileOp;
import net.tsz.afinal.utils.GZipTool;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The replacement server. Every POST is a command envelope (gzip, RSA/3DES as the app's HttpConnectionUtil does
 * it); GETs serve the upgrade file and the files it holds (images, pages, the APK). Commands come from the
 * modules: every class of this package named *Module gets register(this) at construction. Handlers run one at a
 * time holding this object's lock; one that must wait (a long poll) calls wait() on it, and hooks that change
 * what it waits for call notifyAll().
 */
public class Backend {

	public static final int OK = 33554432, NO_LOGIN = 67174404, EXCHKEY_FAIL = 67305533, SERVER_ERROR = 83886081;
	public static final String EXCHANGE = "ExchangePublicKeyService/ExchangePublicKey";
	public static final String IMAGE_HOST = "http://img.example";
	public static final String UPDATE_HOST = "http://update.example";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** A command: the session of the request's Token and the decrypted Data; returns the answer. */
	public interface Command {
		Reply run(Session session, JSONObject data) throws Exception;
	}

	/** An area's commands and state. */
	public interface Module {
		void register(Backend backend);
	}

	/** One command as received: name, decrypted Data (null when it could not be decrypted) and the answer's code. */
	public static class Call {
		public String CommandName;
		public JSONObject Data;
		public int ErrorCode;
		/** the location the envelope carried (Latitude, longitude, Position) */
		public double Latitude, Longitude;
		public String Position;
	}

	// state shared by every area
	public final List<User> users = new ArrayList<User>();
	public final List<Product> products = new ArrayList<Product>();
	public final Map<String, Session> sessions = new HashMap<String, Session>();
	/** the client public key of each DeviceUUID, from the key exchange */
	public final Map<String, PublicKey> clientKeys = new HashMap<String, PublicKey>();
	public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	/** the newest version offered by app_upgrade.js; null = none */
	public Upgrade upgrade;
	/** the server's key pair, made at start-up */
	public final KeyPair keys;
	public final String publicKeyXml;

	private final JSONObject reference;
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final Map<Class<?>, Module> modules = new HashMap<Class<?>, Module>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private int lastId = 1000;
	private HttpServer server;
	private ExecutorService pool;

	/** The upgrade file's one entry (wire names of VersionUpgrade.Version). */
	public static class Upgrade {
		public String verName, updateTime, appUrl, remark;
		public int verCode;
		public boolean isConstraint;
	}

	public Backend() throws Exception {
		keys = RsaHelper.generateRSAKeyPair();
		publicKeyXml = RsaHelper.encodePublicKeyToXml(keys.getPublic());
		File dir = new File("stubs/server/backend");
		reference = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "reference.json").toPath()), UTF8));
		for (String list : new String[] { "Adverts", "SpecialAreas" })
			for (Object o : ref(list)) {
				JSONObject ad = (JSONObject) o;
				ad.put("AdvertiseImgUrl", image(png((String) ad.remove("Color"), 480, list.equals("Adverts") ? 200 : 160)));
			}
		JSONObject pages = reference.getJSONObject("Pages");
		for (String path : pages.keySet())
			files.put(path, pages.getString(path).getBytes(UTF8));
		File[] found = new File(Backend.class.getResource("Backend.class").toURI()).getParentFile().listFiles();
		List<String> names = new ArrayList<String>();
		for (File f : found)
			if (f.getName().endsWith("Module.class") && !f.getName().contains("$"))
				names.add(f.getName().replace(".class", ""));
		Collections.sort(names);
		for (String name : names) {
			Module m = (Module) Class.forName("backend." + name).newInstance();
			modules.put(m.getClass(), m);
			m.register(this);
		}
	}

	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	// ---- registry ----

	/** a command anyone may send */
	public void command(String name, Command c) {
		commands.put(name, c);
	}

	/** a command that needs a logged-in session (R): anonymous sessions get 67174404 */
	public void userCommand(String name, final Command c) {
		commands.put(name, (s, d) -> s.user == null ? Reply.error(NO_LOGIN, "请先登录") : c.run(s, d));
	}

	@SuppressWarnings("unchecked")
	public <T extends Module> T module(Class<T> type) {
		return (T) modules.get(type);
	}

	// ---- sessions, users, products ----

	/** the session of a token; an unknown token gets a new anonymous session */
	public synchronized Session session(String token) {
		Session s = sessions.get(token);
		if (s == null) {
			s = new Session(token);
			sessions.put(token, s);
		}
		return s;
	}

	/** a new session with a new token for the user (login, registration) */
	public synchronized Session login(User user) {
		Session s = new Session(UUID.randomUUID().toString());
		s.user = user;
		sessions.put(s.token, s);
		return s;
	}

	public synchronized int nextId() {
		return ++lastId;
	}

	/** hook: an activated user */
	public synchronized User addUser(String loginName, String phone, String password) {
		User u = new User();
		u.UserId = nextId();
		u.LoginName = loginName;
		u.NickName = loginName;
		u.PhoneNumber = phone;
		u.Password = password;
		u.Activated = true;
		u.IMUID = UUID.randomUUID().toString();
		users.add(u);
		return u;
	}

	/** hook: a user with an open shop whose ID card and bank card are approved */
	public synchronized User addSeller(String loginName, String phone, String password, String shopName) {
		User u = addUser(loginName, phone, password);
		u.IsOpenShop = true;
		u.IDCardAuthState = 2;
		u.BankCardAuthState = 2;
		u.PerID_g = UUID.randomUUID().toString();
		u.ShopName = shopName;
		u.LinkMan = loginName;
		u.LinkTell = phone;
		u.MFlagID = 1;
		JSONObject district = ref("Areas").getJSONObject(2);
		u.AddressID = district.getIntValue("PCAID");
		u.Address = district.getString("PCAName");
		return u;
	}

	/** hook: an approved product on sale (one SKU, PUT_AWAY for 30 days) of a herb (Breeds MbID), with a cover image */
	public synchronized Product addProduct(User seller, int mbId, String title, double price, int stock) {
		Product p = new Product();
		p.ProductId = nextId();
		p.ProID_g = UUID.randomUUID().toString();
		p.PerID = seller.UserId;
		p.MBID = mbId;
		p.Brand = breed(mbId).getString("MName");
		p.Title = title;
		p.Spec = "统货";
		p.AreaFromID = seller.AddressID;
		p.AreaFrom = seller.Address;
		p.AreaAtID = seller.AddressID;
		p.AreaAt = seller.Address;
		JSONObject unit = ref("Units").getJSONObject(0);
		p.UnitID = unit.getIntValue("Key");
		p.UnitName = unit.getString("Value");
		p.Introduce = "<p>" + title + "</p>";
		p.Ctime = time(System.currentTimeMillis());
		Product.Picture pic = new Product.Picture();
		pic.IMGID = nextId();
		pic.OrderID = 1;
		pic.IsDefault = true;
		pic.Picture = pic.Thumbnail = image(png(String.format("#%06x", (p.ProductId * 0x3a5f17) & 0x7f7f7f), 200, 200));
		p.Pictures.add(pic);
		Sku s = new Sku();
		s.SkuID = nextId();
		s.SkuID_g = UUID.randomUUID().toString();
		s.OptName = title;
		s.StateID = Sku.PUT_AWAY;
		s.UnitsInStock = stock;
		s.RangeLimit1 = 1;
		s.RangePrice1 = price;
		s.STime = p.Ctime;
		s.ExpTime = time(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
		p.Skus.add(s);
		products.add(p);
		return p;
	}

	public synchronized User user(int userId) {
		for (User u : users)
			if (u.UserId == userId)
				return u;
		return null;
	}

	/** the user with this login name or phone number */
	public synchronized User user(String loginNameOrPhone) {
		for (User u : users)
			if (loginNameOrPhone.equals(u.LoginName) || loginNameOrPhone.equals(u.PhoneNumber))
				return u;
		return null;
	}

	public synchronized Product product(int productId) {
		for (Product p : products)
			if (p.ProductId == productId)
				return p;
		return null;
	}

	/** the user whose shop this is (PerID_g) */
	public synchronized User shop(String perIdG) {
		for (User u : users)
			if (perIdG.equals(u.PerID_g))
				return u;
		return null;
	}

	/** the product holding the SKU (by SkuID) */
	public synchronized Product productOfSku(int skuId) {
		for (Product p : products)
			if (p.sku(skuId) != null)
				return p;
		return null;
	}

	/** the product holding the SKU (by SkuID_g) */
	public synchronized Product productOfSku(String skuIdG) {
		for (Product p : products)
			if (p.sku(skuIdG) != null)
				return p;
		return null;
	}

	// ---- reference data, files, images ----

	/** rows of the reference data (reference.json): Categories, Breeds, Units, Areas, Markets, Adverts, SpecialAreas */
	public JSONArray ref(String list) {
		return reference.getJSONArray(list);
	}

	/** a herb (Breeds row) by MbID */
	public JSONObject breed(int mbId) {
		for (Object o : ref("Breeds"))
			if (((JSONObject) o).getIntValue("MbID") == mbId)
				return (JSONObject) o;
		return null;
	}

	/** serves the bytes at http://<any host>/path */
	public synchronized void file(String path, byte[] bytes) {
		files.put(path, bytes);
	}

	public synchronized byte[] file(String path) {
		return files.get(path);
	}

	/** keeps image bytes and gives the URL they are served at */
	public synchronized String image(byte[] bytes) {
		String path = "/img/" + nextId() + ".png";
		files.put(path, bytes);
		return IMAGE_HOST + path;
	}

	/** a PNG of one plain colour ("#rrggbb") */
	public static byte[] png(String color, int width, int height) {
		try {
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = img.getGraphics();
			g.setColor(Color.decode(color));
			g.fillRect(0, 0, width, height);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** hook: offers a newer version whose APK (apk bytes) is served at http://update.example/mmt.apk */
	public synchronized void setUpgrade(int verCode, String verName, boolean forced, String remark, byte[] apk) {
		file("/mmt.apk", apk);
		upgrade = new Upgrade();
		upgrade.verCode = verCode;
		upgrade.verName = verName;
		upgrade.isConstraint = forced;
		upgrade.remark = remark;
		upgrade.updateTime = time(System.currentTimeMillis()).substring(0, 10);
		upgrade.appUrl = UPDATE_HOST + "/mmt.apk";
	}

	/** the wire form of times (Utils.requestDateFormat) */
	public static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) {
		try {
			byte[] body = FileOp.readInputStream(ex.getRequestBody());
			String path = ex.getRequestURI().getPath();
			byte[] out;
			if ("POST".equals(ex.getRequestMethod())) {
				out = GZipTool.compress(answer(new String(GZipTool.decompress(body), UTF8)).getBytes(UTF8));
			} else if (path.equals("/app_upgrade.js")) {
				JSONObject o = new JSONObject();
				o.put("version_upgrade", upgrade == null ? new JSONArray() : Collections.singletonList(upgrade));
				out = o.toJSONString().getBytes("GB2312");
			} else {
				out = file(path);
			}
			if (out == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** one command envelope in, the answer envelope out */
	private String answer(String text) throws Exception {
		JSONObject req = JSON.parseObject(text);
		String name = req.getString("CommandName");
		String device = req.getString("DeviceUUID");
		JSONObject res = new JSONObject();
		res.put("CommandName", name);
		synchronized (this) {
			JSONObject data = decrypt(req, device);
			Call call = new Call();
			call.CommandName = name;
			call.Data = data;
			call.Latitude = req.getDoubleValue("Latitude");
			call.Longitude = req.getDoubleValue("longitude");
			call.Position = req.getString("Position");
			calls.add(call);
			if (EXCHANGE.equals(name)) {
				// the client still encrypts with a placeholder key here: take the plaintext copy
				JSONObject d = data != null ? data : req.getJSONObject("Data");
				clientKeys.put(device, RsaHelper.decodePublicKeyFromXml(d.getString("PublicKey")));
				JSONObject key = new JSONObject();
				key.put("PublicKey", publicKeyXml);
				return plain(call, res, OK, "", key);
			}
			if (data == null)
				return plain(call, res, EXCHKEY_FAIL, "请重新交换公钥", null);
			Command c = commands.get(name);
			if (c == null)
				return plain(call, res, SERVER_ERROR, "未知的命令", null);
			Reply r;
			try {
				r = c.run(session(req.getString("Token")), data);
			} catch (Exception e) {
				e.printStackTrace();
				return plain(call, res, SERVER_ERROR, "服务器错误", null);
			}
			call.ErrorCode = r.ErrorCode;
			res.put("ErrorCode", r.ErrorCode);
			res.put("ErrorMessage", r.ErrorMessage);
			// encrypted for this client: 3DES with a new key, key and IV under the client's public key
			PublicKey client = clientKeys.get(device);
			byte[] desKey = TripleDESCryptoServiceProvider.genteratorByteKey();
			byte[] desIV = TripleDESCryptoServiceProvider.genteratorByteIV();
			res.put("TripleDesKey", Base64Helper.encode(RsaHelper.encryptData(desKey, client)));
			res.put("TripleDesIV", Base64Helper.encode(RsaHelper.encryptData(desIV, client)));
			res.put("EncryptData", Base64Helper.encode(TripleDESCryptoServiceProvider.des3EncodeTriple(desKey, desIV,
					JSON.toJSONString(r.Data).getBytes(UTF8))));
			return res.toJSONString();
		}
	}

	private String plain(Call call, JSONObject res, int code, String message, Object data) {
		call.ErrorCode = code;
		res.put("ErrorCode", code);
		res.put("ErrorMessage", message);
		res.put("TripleDesKey", "");
		res.put("TripleDesIV", "");
		res.put("EncryptData", "");
		res.put("Data", data);
		return res.toJSONString();
	}

	/** the request's Data decrypted with the server's private key; null when it can't be (no client key, bad key) */
	private JSONObject decrypt(JSONObject req, String device) {
		try {
			if (device == null || !clientKeys.containsKey(device))
				return null;
			byte[] desKey = RsaHelper.decryptData(Base64Helper.decode(req.getString("TripleDesKey")), keys.getPrivate());
			byte[] desIV = RsaHelper.decryptData(Base64Helper.decode(req.getString("TripleDesIV")), keys.getPrivate());
			byte[] data = TripleDESCryptoServiceProvider.des3DecodeTriple(desKey, desIV,
					Base64Helper.decode(req.getString("EncryptData")));
			return JSON.parseObject(new String(data, UTF8));
		} catch (Exception e) {
			return null;
		}
	}
}
