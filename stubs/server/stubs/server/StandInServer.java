// Stand-in for the app's remote services (API gateway, push, sign-in, plain JSON pages), on loopback.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's remote services, on loopback: the API gateway (rest/api3.do, MTOP envelope
 * {"api","v","ret":["CODE::msg"],"data":{...}}) and plain JSON pages on http 80 and https 443, and the
 * push long-poll on http 9999. stubs/hosts maps every host the app names to 127.0.0.1. The TLS key
 * store is the JVM's trust store (javax.net.ssl.trustStore / trustStorePassword, made by the build).
 * Every reply is computed from the request and the JSON data file named at start; what the app sends
 * is kept (calls(api)) so later calls and tests see it.
 *
 * Data file keys (each optional):
 * <pre>
 *   serverTime      server clock in ms (mtop.common.getTimestamp, sign-in time); default: the real clock
 *   users           [{username, password, nick, userId, checkCode?, sid?, token?, ssoToken?}]; checkCode: a
 *                   wrong password asks for it (ERROR_NEED_CHECK_CODE); sid/token/ssoToken: sessions held
 *                   from the start (autologin token, sign-in app token)
 *   products        {barcode: {epid, keyword, cardList[{cardNo, ...}]}}        barcode.search
 *   ugc             [{barcode, status, comment}]  the review of photos of unknown barcodes: status 0 (or none) awaits
 *                   review (someone sent one: barcode.search 2), 2 verified, -1 rejected (comment: why); ugc.refresh
 *                   answers it for photos sent (pic.upload, ugc.upload; a sent code not rejected: barcode.search 2)
 *   links           {url: card{cardNo, pic, icon, title, link, price}}        dbarcode.search (other links: card {})
 *   express         {mailNo: [{companyCode, companyName, sections[{time, desc}]}]}  mailtrace (newest step
 *                   first; each record gets mailNo and orderIds, the orders sent under it)
 *   orders          {bizOrderId: {buyer (username), sellerNick, orderStatusCode, mailNo, companyCode,
 *                   orderCell[{itemId, pic, sPrice, title, itemProperty}]}}   order.queryOrderDetail
 *   comments        {epid: [{score, author, ctime, url, urlName, summary}]}    comment.search (an epid
 *                   without an entry has no comments)
 *   stores          [{storeName, posx (lng), posy (lat), address, city?, keywords[]?}]  getStoreList
 *   cities          [{cityName, cityId, lat?, lng?, dist?}]  city service page; dist "province,city,area"
 *                   is the reverse lookup's answer (dist_query) for a position nearest that city's lat/lng
 *   auctions        {nid: {image, productPrice, postFee, sales, services, title, link, wapLink}}
 *   coupons         {quanId: {sellerId, count?}}  quan.get (signed in; each buyer once, count in all)
 *   bannerMessages  [{id, type, content, cycle, time? "yyyy-MM-dd HH:mm:ss"}]  banner.getMessage
 *   pushMessages    [{message_id, task, content "{title, msg}", device_id?, user?, type?}]  push msg.neww / msg.get:
 *                   each is delivered once to each registered device it names (all when none; user: only
 *                   to devices bound to that username)
 *   pushTypes       [{regType, name}]  message types on offer (push subscribe.get / update)
 *   update          {newest, latestVersionName, oldest, url, description, ttid_urls?}  update page
 *   pages           {path: json}                                               other plain JSON pages
 *   posters         [{image (file path), card{cardNo, content{imgId, title, actionList[...]}}}]  poster.search: the
 *                   card of the poster whose picture the sent feature shows (content goes as JSON text)
 *   (pages: a text value is an HTML page, e.g. the logo scan's page with its bridges' links)
 *   butterflies     [{butterflyId, type, name, lat, lng, url1, url2, url3, startTime, endTime, activityId, prize,
 *                   throwable?, ownerId?, ownerAcc?, createTime?}]  the game's butterflies (type 7: a user's own,
 *                   ownerId/ownerAcc; 8: a store's); urls under /cm/ are 256x256 pictures made by the server
 *   butterflyRadius metres around the phone in which butterflies are near (default 1000)
 *   prizes          {prize: awardInfo}  what a catch gives (bonus amount; offline id, encryptToken; joke title,
 *                   content; store content, contentUrl, latitude, longitude, storeName, storeAddr, storePhone...)
 *   activities      [{id, name, descUrl, iconurl, startTime, endTime, locations[{lat, lng, radius (m)}]}]
 *   addresses       {username: [{fullName, mobile, post, province, city, area, addressDetail, status "1" default}]}
 *   members         {username: {cardNo, cardName, rank, score}}  member cards (member.search; member.add
 *                   gives a user without one a new card)
 *   butterflies[].catcherId, catchTime  a butterfly caught (by that userId) before the start
 *   leavingMessages [{bid, senderId, senderAcc, receiverId, receiverAcc, content, time}]  messages left on butterflies
 *                   before the start (getLeavingMessage; each is unread once for its receiver, getUnreadMessage)
 *   fly             {quota, activityId}  how many butterflies each user may fly (checkPrivate, genPrivate;
 *                   default none) and the activity they join; flown ones are found near their place (radius
 *                   metres, -1 everywhere)
 *   uploadTryNum    uploads one upload token allows (getUploadFileToken; default 3)
 * </pre>
 * Each API is one entry of {@code apis} (name to handler, see the constructor); a handler returns the
 * reply's data or throws Fail for a failure envelope. An API with no entry gets FAIL_API_UNKNOWN.
 * In-process: {@code StandInServer s = StandInServer.start("data.json"); ... s.stop();}
 * As a process: {@code java -cp <test class path> stubs.server.StandInServer data.json}.
 */
public class StandInServer {

	/** One request to the gateway: query and form parameters, the "data" JSON, uploaded file parts. */
	public static class Call {
		public final String api;
		public final String v;
		public final Map<String, String> params;
		public final JsonObject data;
		public final Map<String, byte[]> files;

		Call(Map<String, String> params, Map<String, byte[]> files) {
			this.params = params;
			this.files = files;
			api = params.get("api");
			v = params.containsKey("v") ? params.get("v") : "*";
			String d = params.get("data");
			JsonElement parsed = d == null || d.isEmpty() ? null : JsonParser.parseString(d);
			data = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
		}

		/** A data parameter, else a query parameter of that name. */
		public String arg(String name) {
			JsonElement e = data.get(name);
			if (e != null && !e.isJsonNull()) {
				return e.isJsonPrimitive() ? e.getAsString() : e.toString();
			}
			return params.get(name);
		}
	}

	/** A failure envelope: ret ["code::message"] with data (never null, callers read it). */
	static class Fail extends Exception {
		final String code;
		final JsonObject data;

		Fail(String code, String message, JsonObject data) {
			super(message);
			this.code = code;
			this.data = data == null ? new JsonObject() : data;
		}
	}

	interface Api {
		JsonObject handle(Call call) throws Fail;
	}

	static final int[] HTTP_PORTS = {80, 9999};
	static final int HTTPS_PORT = 443;
	static final long KEEP_ALIVE_MS = 20000;
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final String JSON_TYPE = "application/json;charset=UTF-8";
	private static StandInServer current;

	final JsonObject db;
	final Map<String, Api> apis = new HashMap<String, Api>();
	private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	private final Map<String, JsonObject> sessions = new HashMap<String, JsonObject>();
	private final Map<String, JsonObject> loginTokens = new HashMap<String, JsonObject>();
	private final Map<String, JsonObject> ssoTokens = new HashMap<String, JsonObject>();
	private final Map<String, String> checkCodeIds = new HashMap<String, String>();
	// push state, guarded by delivered: messages delivered ("device/message_id"), registered devices (push
	// key), bound users (push_user_token to {device, username}), subscriptions (device to {status?, types})
	private final Set<String> delivered = new HashSet<String>();
	private final Map<String, String> pushKeys = new HashMap<String, String>();
	private final Map<String, String[]> pushUsers = new HashMap<String, String[]>();
	private final Map<String, JsonObject> subscriptions = new HashMap<String, JsonObject>();
	private final Map<String, byte[]> kept = new HashMap<String, byte[]>();
	private final Map<String, List<String>> couponHolders = new HashMap<String, List<String>>();
	private final List<JsonObject> feedbacks = Collections.synchronizedList(new ArrayList<JsonObject>());
	/** Statistics batches that the app uploaded (POST http://statistics.example/upload), oldest first. */
	public final List<JsonArray> statistics = new ArrayList<JsonArray>();
	private final SecureRandom random = new SecureRandom();
	private final KeyPair rsa;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in-server");
		t.setDaemon(true);
		return t;
	});
	private final Object lock = new Object();
	private volatile boolean running;
	// the game: caught butterflies (id to the catch), released ones (id to the place), prizes whose address
	// was sent, addresses by username, messages left on butterflies
	private final Map<String, JsonObject> caught = new HashMap<String, JsonObject>();
	private final Map<String, JsonObject> released = new HashMap<String, JsonObject>();
	private final Set<String> submittedPrizes = new HashSet<String>();
	private final Map<String, JsonArray> addresses = new HashMap<String, JsonArray>();
	private final List<JsonObject> leavingMessages = new ArrayList<JsonObject>();

	/** Starts a server on the data file (stopping one this class started before) and returns it. */
	public static synchronized StandInServer start(String dataFile) throws Exception {
		if (current != null) {
			current.stop();
		}
		String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
		current = new StandInServer(JsonParser.parseString(text).getAsJsonObject());
		current.open();
		return current;
	}

	public static void main(String[] args) throws Exception {
		final StandInServer server = start(args[0]);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("stand-in server ready");
	}

	StandInServer(JsonObject db) throws Exception {
		this.db = db;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		rsa = generator.generateKeyPair();
		for (JsonElement e : list("users")) {
			JsonObject user = e.getAsJsonObject();
			if (user.has("sid")) {
				sessions.put(user.get("sid").getAsString(), user);
			}
			if (user.has("token")) {
				loginTokens.put(user.get("token").getAsString(), user);
			}
			if (user.has("ssoToken")) {
				ssoTokens.put(user.get("ssoToken").getAsString(), user);
			}
		}
		apis.put("mtop.etao.kaka.app.active", c -> new JsonObject());
		apis.put("mtop.common.getTimestamp", c -> object("t", String.valueOf(now())));
		apis.put("mtop.sys.newDeviceId", c -> object("device_id", "dev" + md5(c.arg("device_global_id")).substring(0, 24)));
		apis.put("mtop.push.device.register", this::pushRegister);
		apis.put("mtop.push.device.bindUser", this::pushBind);
		apis.put("mtop.push.device.unbindUser", this::pushUnbind);
		apis.put("mtop.push.msg.neww", c -> object("message_list", pending(pushDevice(c))));
		apis.put("mtop.push.msg.get", this::pushContents);
		apis.put("mtop.push.subscribe.get", c -> subscription(pushDevice(c), "subscribed".equals(c.arg("subscribe_list_type"))));
		apis.put("mtop.push.subscribe.update", this::pushSubscribe);
		apis.put("mtop.etao.kaka.barcode.search", this::barcodeSearch);
		apis.put("mtop.etao.kaka.dbarcode.search", this::linkSearch);
		apis.put("mtop.etao.kaka.mailtrace", this::mailTrace);
		apis.put("mtop.order.queryOrderDetail", this::orderDetail);
		apis.put("mtop.etao.kaka.feedback.generate", this::feedback);
		apis.put("com.taobao.wap.rest2.etao.comment.search", this::comments);
		apis.put("mtop.life.position.getStoreList", this::stores);
		apis.put("mtop.etao.auction.detail", this::auction);
		apis.put("mtop.etao.kaka.quan.get", this::quanGet);
		apis.put("mtop.etao.kaka.banner.getMessage", this::bannerMessages);
		apis.put("com.taobao.client.sys.getAppToken", this::appToken);
		apis.put("com.taobao.client.sys.login", this::login);
		apis.put("com.taobao.client.sys.autologin", this::autoLogin);
		apis.put("com.taobao.wireless.sys.ssoLogin", this::ssoLogin);
		apis.put("mtop.kaka.catchme.giveButterfly", this::giveButterfly);
		apis.put("mtop.kaka.catchme.getButterflyCatchInfoWithActivityID", this::activityButterflies);
		apis.put("mtop.kaka.catchme.catchButterfly", this::catchButterfly);
		apis.put("mtop.kaka.catchme.throwButterfly", this::throwButterfly);
		apis.put("mtop.kaka.catchme.getPersonalButterflyActionList", this::personalActions);
		apis.put("mtop.kaka.catchme.getActivityInfo", this::activityInfo);
		apis.put("mtop.kaka.catchme.getDefaultAddress", this::defaultAddress);
		apis.put("mtop.kaka.catchme.commitContact", this::commitContact);
		apis.put("mtop.kaka.catchme.getPersonalButterflyInfo", this::personalButterflyInfo);
		apis.put("mtop.kaka.catchme.getLeavingMessage", this::leavingMessages);
		apis.put("mtop.kaka.catchme.putLeavingMessage", this::putLeavingMessage);
		apis.put("mtop.etao.kaka.pic.upload", this::ugcPicture);
		apis.put("mtop.etao.kaka.ugc.upload", this::ugcSubmit);
		apis.put("mtop.etao.kaka.ugc.refresh", this::ugcRefresh);
		apis.put("mtop.etao.kaka.sharelist.create", this::shareCreate);
		apis.put("mtop.etao.kaka.sharelist.commit", this::shareCommit);
		// --- upload ---
		apis.put("com.taobao.mtop.getUploadFileToken", this::uploadToken);
		apis.put("com.taobao.mtop.uploadFile", this::uploadFile);
		apis.put("mtop.etao.kaka.poster.search", this::posterSearch);
		apis.put("mtop.kaka.login.syncLoginInfo", this::syncLoginInfo);
		apis.put("mtop.kaka.catchme.getServerTime", this::serverTime);
		apis.put("mtop.etao.kaka.member.search", this::memberSearch);
		apis.put("mtop.etao.kaka.member.add", this::memberAdd);
		apis.put("mtop.kaka.catchme.getPersonalCatchLog", this::catchLog);
		apis.put("mtop.kaka.catchme.getUnreadMessage", this::unreadMessages);
		apis.put("mtop.msp.butterfly.checkPrivate", c -> object("model", object("restCnt", flysLeft(signedIn(c)))));
		apis.put("mtop.msp.butterfly.genPrivate", this::genPrivate);
		startMuseum();
	}

	/** Every gateway request of that API so far, oldest first (what the app uploaded, in data and files). */
	public List<Call> calls(String api) {
		List<Call> out = new ArrayList<Call>();
		synchronized (calls) {
			for (Call c : calls) {
				if (api.equals(c.api)) {
					out.add(c);
				}
			}
		}
		return out;
	}

	/** Feedback received so far, oldest first: {user (username, "" when signed out), content, picture?}. */
	public List<JsonObject> feedbacks() {
		synchronized (feedbacks) {
			return new ArrayList<JsonObject>(feedbacks);
		}
	}

	public synchronized void stop() {
		running = false;
		synchronized (lock) {
			lock.notifyAll();
		}
		for (HttpServer s : servers) {
			s.stop(0);
		}
		servers.clear();
		executor.shutdownNow();
		synchronized (StandInServer.class) {
			if (current == this) {
				current = null;
			}
		}
	}

	private void open() throws Exception {
		String store = System.getProperty("javax.net.ssl.trustStore", "target/stand-in.p12");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stand-in").toCharArray();
		KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(factory.getKeyManagers(), null, null);
		running = true;
		try {
			for (int port : HTTP_PORTS) {
				servers.add(bind(HttpServer.create(), port));
			}
			HttpsServer https = HttpsServer.create();
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			servers.add(bind(https, HTTPS_PORT));
		} catch (Exception e) {
			stop();
			throw e;
		}
	}

	/**
	 * Binds on the loopback address that the host map gives the app's hosts (127.0.0.1 in stubs/hosts;
	 * another map, -Dhosts.file, lets runs side by side use other loopback addresses), waiting up to
	 * 30 s for a port that another run still holds.
	 */
	private HttpServer bind(HttpServer server, int port) throws Exception {
		for (int tries = 0;; tries++) {
			try {
				server.bind(new InetSocketAddress(InetAddress.getByName("api.m.taobao.com"), port), 50);
				break;
			} catch (BindException e) {
				if (tries >= 60) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
		server.setExecutor(executor);
		server.createContext("/", this::exchange);
		server.start();
		return server;
	}

	// ---- HTTP ----

	private void exchange(HttpExchange ex) throws IOException {
		try {
			Map<String, String> params = new LinkedHashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			String path = ex.getRequestURI().getPath();
			if (path.endsWith("/rest/api3.do")) {
				gateway(ex, new Call(params, files));
			} else if (path.equals("/upload") && "statistics.example".equals(ex.getRequestHeaders().getFirst("Host"))) {
				synchronized (statistics) {
					statistics.add(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray());
				}
				send(ex, 200, JSON_TYPE, "{}".getBytes(StandardCharsets.UTF_8));
			} else {
				page(ex, path, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void gateway(HttpExchange ex, Call call) throws IOException {
		calls.add(call);
		Api api = call.api == null ? null : apis.get(call.api);
		JsonObject reply;
		try {
			if (api == null) {
				throw new Fail("FAIL_API_UNKNOWN", "unknown API " + call.api, null);
			}
			JsonObject data = api.handle(call);
			if ("mtop.push.msg.neww".equals(call.api) && "long".equals(call.arg("polling_mode"))
					&& data.getAsJsonArray("message_list").size() == 0) {
				keepAlive(ex);
				return;
			}
			reply = envelope(call, "SUCCESS", "ok", data);
		} catch (Fail f) {
			reply = envelope(call, f.code, f.getMessage(), f.data);
		}
		send(ex, 200, JSON_TYPE, GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Push long-poll with nothing due: holds the request, then answers one space (the app's keep-alive)
	 * and the app asks again. Each answer has a length, so the app reads it in one piece (its framing).
	 */
	private void keepAlive(HttpExchange ex) throws IOException {
		try {
			synchronized (lock) {
				if (running) {
					lock.wait(KEEP_ALIVE_MS);
				}
			}
		} catch (InterruptedException e) {
			// the server stops
		}
		send(ex, 200, JSON_TYPE, new byte[] {' '});
	}

	private void page(HttpExchange ex, String path, Map<String, String> params) throws IOException {
		JsonObject pages = db.has("pages") ? db.getAsJsonObject("pages") : new JsonObject();
		byte[] file;
		synchronized (kept) {
			file = kept.get(path);
		}
		if (path.endsWith("/android/appupdate.php") && db.has("update")) {
			sendJson(ex, db.get("update"));
		} else if (path.equals("/wireless/city.do")) {
			sendJson(ex, cities(params.get("cityName")));
		} else if (path.equals("/dist_query")) {
			send(ex, 200, "application/json;charset=GB2312", GSON.toJson(district(params.get("l"))).getBytes("GB2312"));
		} else if (path.equals("/checkcode")) {
			// The code is drawn plainly, black on an even grey, so a test can read it off the
			// picture. A real check-code image is distorted to resist that. An id that no user
			// holds gives a blank picture.
			BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 80; x++) {
				for (int y = 0; y < 30; y++) {
					image.setRGB(x, y, 0xDDDDDD);
				}
			}
			// the code of the user it was issued to, in black, for the user to read
			String code = "";
			synchronized (checkCodeIds) {
				for (Map.Entry<String, String> e : checkCodeIds.entrySet()) {
					code = e.getValue().equals(params.get("id")) ? text(user(e.getKey()), "checkCode") : code;
				}
			}
			java.awt.Graphics2D g = image.createGraphics();
			g.setColor(java.awt.Color.BLACK);
			g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 20));
			g.drawString(code, 12, 22);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(ex, 200, "image/png", png.toByteArray());
		} else if (path.equals("/oauth2/authorize")) {
			send(ex, 200, "text/html;charset=UTF-8", weiboAuthorize(params).getBytes(StandardCharsets.UTF_8));
		} else if ((path.startsWith("/cm/") || path.startsWith("/ugc/")) && path.endsWith(".png")) {
			send(ex, 200, "image/png", gamePicture(path));
		} else if (file != null) {
			send(ex, 200, "application/octet-stream", file);
		} else if (pages.has(path) && pages.get(path).isJsonPrimitive()) {
			send(ex, 200, "text/html;charset=UTF-8", pages.get(path).getAsString().getBytes(StandardCharsets.UTF_8));
		} else if (pages.has(path)) {
			sendJson(ex, pages.get(path));
		} else {
			send(ex, 404, "text/plain", ("no page " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---- APIs ----

	private JsonObject pushRegister(Call c) throws Fail {
		String device = c.arg("device_id");
		if (device == null || device.isEmpty()) {
			throw new Fail("ER_PARAM_DEVICE_ID", "device id missing", null);
		}
		String key = md5(device + c.arg("app_version"));
		synchronized (delivered) {
			pushKeys.put(device, key);
		}
		return object("push_key", key);
	}

	/** The call's registered device (ER_DEVICE_NOT_FOUND); push_token is md5(appKey + device_id + push_key). */
	private String pushDevice(Call c) throws Fail {
		String device = c.arg("device_id");
		String key;
		synchronized (delivered) {
			key = device == null ? null : pushKeys.get(device);
		}
		if (key == null) {
			throw new Fail("ER_DEVICE_NOT_FOUND", "device not registered", null);
		}
		if (!md5(c.params.get("appKey") + device + key).equals(c.arg("push_token"))) {
			throw new Fail("ER_PUSHKEY_INVALID", "push token invalid", null);
		}
		return device;
	}

	/** Binds the device to the user of the session s_token; the reply's push_user_token unbinds it. */
	private JsonObject pushBind(Call c) throws Fail {
		String device;
		try {
			device = pushDevice(c);
		} catch (Fail f) {
			throw "ER_DEVICE_NOT_FOUND".equals(f.code) ? new Fail("ER_BIZ_BIND_USER_FAIL_NOT_REGISTER", "device not registered", null) : f;
		}
		JsonObject user;
		synchronized (sessions) {
			user = c.arg("s_token") == null ? null : sessions.get(c.arg("s_token"));
		}
		if (user == null) {
			throw new Fail("ERR_SID_INVALID", "SESSION过期", null);
		}
		String token = newId("pu");
		synchronized (delivered) {
			pushUsers.put(token, new String[] {device, user.get("username").getAsString()});
		}
		return object("push_user_token", token);
	}

	private JsonObject pushUnbind(Call c) throws Fail {
		String device = pushDevice(c);
		synchronized (delivered) {
			String[] bound = pushUsers.get(c.arg("push_user_token"));
			if (bound == null || !bound[0].equals(device)) {
				throw new Fail("ER_USER_PUSHTOKEN_INVALID", "push user token invalid", null);
			}
			pushUsers.remove(c.arg("push_user_token"));
		}
		return object("push_user_token", "");
	}

	/** The contents of the listed messages (message_ids "id,id") that are meant for the device. */
	private JsonObject pushContents(Call c) throws Fail {
		String device = pushDevice(c);
		List<String> ids = Arrays.asList(String.valueOf(c.arg("message_ids")).split(","));
		JsonArray found = new JsonArray();
		for (JsonElement e : list("pushMessages")) {
			JsonObject m = e.getAsJsonObject();
			if (ids.contains(m.get("message_id").getAsString()) && meantFor(m, device)) {
				found.add(m.deepCopy());
			}
		}
		return object("message_list", found);
	}

	/** Keeps the device's status and its choice for each type it names (msg_types: a JSON list, the app sends it as a string). */
	private JsonObject pushSubscribe(Call c) throws Fail {
		String device = pushDevice(c);
		String types = c.arg("msg_types");
		synchronized (delivered) {
			JsonObject sub = subscriptions.computeIfAbsent(device, d -> object("types", new JsonObject()));
			if (c.arg("status") != null) {
				sub.addProperty("status", c.arg("status"));
			}
			if (types != null && !types.isEmpty()) {
				for (JsonElement t : JsonParser.parseString(types).getAsJsonArray()) {
					JsonObject type = t.getAsJsonObject();
					sub.getAsJsonObject("types").addProperty(type.get("name").getAsString(),
							!type.has("subscribe") || type.get("subscribe").getAsBoolean());
				}
			}
		}
		return subscription(device, false);
	}

	/** status ("1" closed, "2" open) and pushTypes with the device's choice; only the subscribed ones if asked. */
	private JsonObject subscription(String device, boolean subscribedOnly) {
		JsonObject out = new JsonObject();
		JsonArray types = new JsonArray();
		synchronized (delivered) {
			JsonObject sub = subscriptions.get(device);
			out.addProperty("status", sub != null && sub.has("status") ? sub.get("status").getAsString() : "2");
			for (JsonElement e : list("pushTypes")) {
				JsonObject type = e.getAsJsonObject().deepCopy();
				String name = type.get("name").getAsString();
				boolean on = sub == null || !sub.getAsJsonObject("types").has(name) || sub.getAsJsonObject("types").get(name).getAsBoolean();
				type.addProperty("subscribe", on);
				type.addProperty("resultCode", "SUCCESS");
				if (on || !subscribedOnly) {
					types.add(type);
				}
			}
		}
		out.add("msg_types", types);
		return out;
	}

	/** A product code (GTIN: 8, 12, 13 or 14 digits) by its data; other content is PARAM_ERR. */
	private JsonObject barcodeSearch(Call c) throws Fail {
		String code = c.arg("content");
		if (code == null || !code.matches("\\d{8}|\\d{12,14}")) {
			throw new Fail("PARAM_ERR", "条码格式错误", null);
		}
		JsonObject products = map("products");
		JsonObject out;
		if (products.has(code)) {
			out = products.getAsJsonObject(code).deepCopy();
			out.addProperty("resultCode", 0);
		} else {
			out = object("cardList", new JsonArray());
			// 2: a photo of this code was sent and awaits review; 1: unknown, the app asks for one
			out.addProperty("resultCode", ugcBarcodes().contains(code) ? 2 : 1);
		}
		out.addProperty("barcode", code);
		return out;
	}

	/** The link's card; a link not in the data gets a card with no cardNo (the app asks before opening it). */
	private JsonObject linkSearch(Call c) {
		JsonObject links = map("links");
		String link = c.arg("content");
		return object("card", link != null && links.has(link) ? links.get(link).deepCopy() : new JsonObject());
	}

	/** The companies that know the number (only the given company when companyCode is sent), with their orders. */
	private JsonObject mailTrace(Call c) {
		String mailNo = c.arg("mailNo");
		String company = c.arg("companyCode");
		JsonObject express = map("express");
		JsonArray result = new JsonArray();
		if (mailNo != null && express.has(mailNo)) {
			for (JsonElement e : express.getAsJsonArray(mailNo)) {
				JsonObject record = e.getAsJsonObject().deepCopy();
				String code = record.get("companyCode").getAsString();
				if (company != null && !company.equals(code)) {
					continue;
				}
				record.addProperty("mailNo", mailNo);
				JsonArray orderIds = new JsonArray();
				for (Map.Entry<String, JsonElement> order : map("orders").entrySet()) {
					JsonObject o = order.getValue().getAsJsonObject();
					if (mailNo.equals(o.get("mailNo").getAsString()) && code.equals(o.get("companyCode").getAsString())) {
						orderIds.add(order.getKey());
					}
				}
				record.add("orderIds", orderIds);
				result.add(record);
			}
		}
		JsonObject out = object("mailNo", mailNo);
		out.add("result", result);
		return out;
	}

	/** An order of the signed-in buyer; CAN_NOT_PERM for another buyer's order. */
	private JsonObject orderDetail(Call c) throws Fail {
		JsonObject user = signedIn(c);
		String orderId = c.arg("orderId");
		JsonObject orders = map("orders");
		if (orderId == null || !orders.has(orderId)) {
			throw new Fail("FAIL_BIZ_ORDER_NOT_FOUND", "no order " + orderId, null);
		}
		JsonObject order = orders.getAsJsonObject(orderId);
		if (!user.get("username").getAsString().equals(order.get("buyer").getAsString())) {
			throw new Fail("CAN_NOT_PERM", "not your order", null);
		}
		JsonObject info = object("bizOrderId", orderId);
		info.addProperty("orderStatusCode", order.get("orderStatusCode").getAsString());
		JsonArray cells = new JsonArray();
		for (JsonElement e : order.getAsJsonArray("orderCell")) {
			JsonObject cell = e.getAsJsonObject().deepCopy();
			cell.addProperty("orderId", orderId);
			cells.add(cell);
		}
		info.add("orderCell", cells);
		JsonObject out = object("sellerInfo", object("sellerNick", order.get("sellerNick").getAsString()));
		out.add("orderInfo", info);
		return out;
	}

	/** Keeps the feedback with its sender (sid optional; a stale one is refused). */
	private JsonObject feedback(Call c) throws Fail {
		JsonObject entry = object("user", c.arg("sid") == null ? "" : signedIn(c).get("username").getAsString());
		entry.addProperty("content", c.arg("content"));
		if (c.arg("picture") != null) {
			entry.addProperty("picture", c.arg("picture"));
		}
		feedbacks.add(entry);
		return new JsonObject();
	}

	private JsonObject comments(Call c) {
		JsonObject byEpid = map("comments");
		String epid = c.arg("epid");
		JsonObject result = new JsonObject();
		JsonArray page = new JsonArray();
		if (epid != null && !epid.isEmpty()) {
			JsonArray all = byEpid.has(epid) ? byEpid.getAsJsonArray(epid) : new JsonArray();
			int start = Math.max(0, integer(c.arg("s"), 0));
			int count = integer(c.arg("n"), all.size());
			for (int i = start; i < all.size() && i < start + count; i++) {
				page.add(all.get(i).deepCopy());
			}
			result.addProperty("resultCode", 0);
			result.addProperty("totalCount", all.size());
		} else {
			result.addProperty("resultCode", 1);
			result.addProperty("totalCount", 0);
		}
		result.add("comments", page);
		return object("result", result);
	}

	/** Stores within d km of (x lng, y lat) whose name or keywords hold kw, in the city if given, paged by p/pz. */
	private JsonObject stores(Call c) {
		double x = number(c.arg("x")), y = number(c.arg("y")), d = number(c.arg("d"));
		String kw = c.arg("kw") == null ? "" : c.arg("kw");
		String city = c.arg("city");
		int pageNo = integer(c.arg("p"), 1), pageSize = integer(c.arg("pz"), 50);
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : list("stores")) {
			JsonObject store = e.getAsJsonObject();
			boolean named = store.get("storeName").getAsString().contains(kw);
			if (store.has("keywords")) {
				for (JsonElement k : store.getAsJsonArray("keywords")) {
					named |= k.getAsString().contains(kw) || kw.contains(k.getAsString());
				}
			}
			boolean inCity = city == null || city.isEmpty() || !store.has("city")
					|| city.equals(store.get("city").getAsString());
			double km = distanceKm(y, x, store.get("posy").getAsDouble(), store.get("posx").getAsDouble());
			if (named && inCity && km <= d) {
				found.add(store);
			}
		}
		JsonArray page = new JsonArray();
		for (int i = (pageNo - 1) * pageSize; i >= 0 && i < found.size() && i < pageNo * pageSize; i++) {
			page.add(found.get(i).deepCopy());
		}
		JsonObject out = object("storeList", page);
		out.addProperty("totalCount", found.size());
		return out;
	}

	private JsonObject auction(Call c) throws Fail {
		JsonObject auctions = map("auctions");
		String nid = c.arg("nid");
		if (nid == null || !auctions.has(nid)) {
			throw new Fail("FAIL_BIZ_ITEM_NOT_FOUND", "no item " + nid, null);
		}
		return object("result", object("auction", auctions.get(nid).deepCopy()));
	}

	/** Claims the coupon of that seller for the signed-in buyer: once each, while any of its count are left. */
	private JsonObject quanGet(Call c) throws Fail {
		String buyer = signedIn(c).get("username").getAsString();
		String quanId = c.arg("quanId");
		JsonObject coupons = map("coupons");
		JsonObject coupon = quanId == null || !coupons.has(quanId) ? null : coupons.getAsJsonObject(quanId);
		if (coupon == null || !coupon.get("sellerId").getAsString().equals(c.arg("sellerId"))) {
			throw new Fail("FAIL_BIZ_QUAN_NOT_FOUND", "优惠券不存在", null);
		}
		synchronized (couponHolders) {
			List<String> holders = couponHolders.computeIfAbsent(quanId, k -> new ArrayList<String>());
			if (holders.contains(buyer)) {
				throw new Fail("FAIL_BIZ_QUAN_GOT", "已领过这张优惠券", null);
			}
			if (coupon.has("count") && holders.size() >= coupon.get("count").getAsInt()) {
				throw new Fail("FAIL_BIZ_QUAN_NONE_LEFT", "优惠券已领完", null);
			}
			holders.add(buyer);
		}
		return object("quanId", quanId);
	}

	/** Banner messages newer than the request's time (messages without a time always come). */
	private JsonObject bannerMessages(Call c) {
		String since = c.arg("time") == null ? "" : c.arg("time");
		JsonArray msgs = new JsonArray();
		for (JsonElement e : list("bannerMessages")) {
			JsonObject m = e.getAsJsonObject();
			if (!m.has("time") || m.get("time").getAsString().compareTo(since) > 0) {
				msgs.add(m.deepCopy());
			}
		}
		return object("msgs", msgs);
	}

	// ---- sign-in ----

	private JsonObject appToken(Call c) {
		JsonObject out = object("token", newId("apptoken"));
		out.addProperty("pubKey", ((java.security.interfaces.RSAPublicKey) rsa.getPublic()).getModulus().toString(16));
		return out;
	}

	/**
	 * The password arrives RSA-encrypted (PKCS#1) with the public key that getAppToken gave, as hex or
	 * Base64; a user with a checkCode must give it (under the checkCodeId issued) after a wrong password.
	 */
	private JsonObject login(Call c) throws Fail {
		String name = c.arg("username");
		JsonObject user = user(name);
		if (user == null) {
			throw new Fail("ERRCODE_AUTH_REJECT", "用户名或密码错误", null);
		}
		String pendingId;
		synchronized (checkCodeIds) {
			pendingId = checkCodeIds.get(name);
		}
		boolean codeOk = pendingId == null
				|| pendingId.equals(c.arg("checkCodeId")) && user.get("checkCode").getAsString().equals(c.arg("checkCode"));
		boolean passwordOk = user.get("password").getAsString().equals(decrypt(c.arg("password")));
		if (!codeOk || !passwordOk) {
			if (!user.has("checkCode")) {
				throw new Fail("ERRCODE_AUTH_REJECT", "用户名或密码错误", null);
			}
			String id = newId("cc");
			synchronized (checkCodeIds) {
				checkCodeIds.put(name, id);
			}
			JsonObject data = object("checkCodeId", id);
			data.addProperty("checkCodeUrl", "http://api.m.taobao.com/checkcode?id=" + id);
			throw new Fail("ERROR_NEED_CHECK_CODE", passwordOk ? "验证码错误" : "用户名或密码错误", data);
		}
		synchronized (checkCodeIds) {
			checkCodeIds.remove(name);
		}
		JsonObject out = session(user);
		String token = newId("token");
		String ssoToken = newId("sso");
		synchronized (sessions) {
			loginTokens.put(token, user);
			ssoTokens.put(ssoToken, user);
		}
		out.addProperty("token", token);
		out.addProperty("ssoToken", ssoToken);
		return out;
	}

	private JsonObject autoLogin(Call c) throws Fail {
		JsonObject user;
		synchronized (sessions) {
			user = loginTokens.get(c.arg("token"));
		}
		if (user == null) {
			throw new Fail("ERRCODE_AUTH_REJECT", "自动登录失败", null);
		}
		JsonObject out = session(user);
		out.addProperty("logintime", out.get("time").getAsString());
		return out;
	}

	private JsonObject ssoLogin(Call c) throws Fail {
		JsonObject user;
		synchronized (sessions) {
			user = ssoTokens.get(c.arg("ssoToken"));
		}
		if (user == null) {
			throw new Fail("ERRCODE_AUTH_REJECT", "免登失败", null);
		}
		return session(user);
	}

	/** A new session for the user: sid, ecode, topSession, nick, userId, time (seconds). */
	private JsonObject session(JsonObject user) {
		// Sessions here never lapse: a sid stays good until the server stops, and signing in again
		// adds a sid without ending the old one. So ERR_SID_INVALID comes only for a sid this run
		// never issued, unlike the live service, whose sessions expire.
		String sid = newId("sid");
		synchronized (sessions) {
			sessions.put(sid, user);
		}
		JsonObject out = object("sid", sid);
		out.addProperty("ecode", newId("ecode"));
		out.addProperty("topSession", newId("top"));
		out.addProperty("nick", user.has("nick") ? user.get("nick").getAsString() : user.get("username").getAsString());
		out.addProperty("userId", user.has("userId") ? user.get("userId").getAsString() : "");
		out.addProperty("time", String.valueOf(now() / 1000));
		return out;
	}

	/** The signed-in user of the call's sid; ERR_SID_INVALID when the sid is missing or not a session. */
	JsonObject signedIn(Call c) throws Fail {
		JsonObject user;
		synchronized (sessions) {
			user = c.arg("sid") == null ? null : sessions.get(c.arg("sid"));
		}
		if (user == null) {
			throw new Fail("ERR_SID_INVALID", "SESSION过期", null);
		}
		return user;
	}

	/** Keeps an uploaded file; it is served at the returned URL's path. */
	String keep(String name, byte[] bytes) {
		String path = "/kept/" + newId("f") + "_" + name;
		synchronized (kept) {
			kept.put(path, bytes);
		}
		return "http://img04.taobao.com" + path;
	}

	// ---- the game ----

	/** Free butterflies within butterflyRadius of (lat, lng): type 7 asks for users' own butterflies, else the others. */
	private JsonObject giveButterfly(Call c) throws Fail {
		signedIn(c);
		boolean personal = "7".equals(c.arg("type"));
		double lat = number(c.arg("lat")), lng = number(c.arg("lng"));
		JsonArray near = new JsonArray();
		synchronized (caught) {
			for (JsonElement e : list("butterflies")) {
				JsonObject b = e.getAsJsonObject();
				if ((b.get("type").getAsInt() == 7) == personal && !caught.containsKey(id(b)) && metres(b, lat, lng) <= reach(b)) {
					near.add(shown(b));
				}
			}
		}
		return object("butterflys", near);
	}

	/** The free butterflies of one activity, wherever they are. */
	private JsonObject activityButterflies(Call c) throws Fail {
		signedIn(c);
		JsonArray model = new JsonArray();
		synchronized (caught) {
			for (JsonElement e : list("butterflies")) {
				JsonObject b = e.getAsJsonObject();
				if (String.valueOf(c.arg("activityId")).equals(text(b, "activityId")) && !caught.containsKey(id(b))) {
					model.add(shown(b));
				}
			}
		}
		return object("model", model);
	}

	/** Catches a free butterfly within reach: it is the catcher's from now on, and the reply carries its prize. */
	private JsonObject catchButterfly(Call c) throws Fail {
		JsonObject user = signedIn(c);
		JsonObject b = butterfly(c.arg("id"));
		double lat = number(c.arg("lat")), lng = number(c.arg("lng"));
		JsonObject out;
		synchronized (caught) {
			if (b == null || caught.containsKey(id(b))) {
				throw new Fail("ERR_BUTTERFLY_FLEW", "the butterfly has flown away", null);
			}
			long distance = Math.round(metres(b, lat, lng));
			if (distance > reach(b)) {
				throw new Fail("ERR_BUTTERFLY_TOO_FAR", "the butterfly is out of reach", null);
			}
			JsonObject record = object("catcherId", text(user, "userId"));
			record.addProperty("catcherNick", nick(user));
			record.addProperty("time", time(now()));
			record.addProperty("distance", String.valueOf(distance));
			caught.put(id(b), record);
			out = shown(b);
			for (String key : new String[] {"name", "startTime", "endTime"}) {
				out.addProperty(key, text(b, key));
			}
			out.addProperty("throwable", b.has("throwable") && b.get("throwable").getAsBoolean());
			JsonObject award = map("prizes").has(text(b, "prize")) ? map("prizes").getAsJsonObject(text(b, "prize")).deepCopy()
					: new JsonObject();
			if (b.get("type").getAsInt() == 7) {
				award.addProperty("ownerId", text(b, "ownerId"));
				award.addProperty("ownerAcc", text(b, "ownerAcc"));
				award.addProperty("catcherId", text(user, "userId"));
				award.addProperty("catcherNick", nick(user));
			}
			award.addProperty("distance", String.valueOf(distance));
			out.add("awardInfo", award);
		}
		JsonObject activity = new JsonObject();
		for (JsonElement e : list("activities")) {
			if (text(e.getAsJsonObject(), "id").equals(text(b, "activityId"))) {
				activity = e.getAsJsonObject().deepCopy();
				activity.remove("locations");
			}
		}
		activity.addProperty("id", text(b, "activityId"));
		JsonArray ids = new JsonArray();
		for (JsonElement e : list("butterflies")) {
			if (text(e.getAsJsonObject(), "activityId").equals(text(b, "activityId"))) {
				ids.add(e.getAsJsonObject().get("butterflyId"));
			}
		}
		activity.add("butterflyList", ids);
		out.add("activityInfo", activity);
		return out;
	}

	/** Its catcher lets a butterfly go: it is free again where the phone is. */
	private JsonObject throwButterfly(Call c) throws Fail {
		JsonObject user = signedIn(c);
		synchronized (caught) {
			JsonObject record = caught.get(String.valueOf(c.arg("id")));
			if (record == null || !text(record, "catcherId").equals(text(user, "userId"))) {
				throw new Fail("ERR_BUTTERFLY_RELEASED", "the butterfly is not yours", null);
			}
			caught.remove(c.arg("id"));
			JsonObject place = object("lat", c.arg("lat"));
			place.addProperty("lng", c.arg("lng"));
			released.put(c.arg("id"), place);
		}
		return new JsonObject();
	}

	/** Catches of the user's own butterflies after the given time ("yyyy-MM-dd HH:mm:ss"; all without one). */
	private JsonObject personalActions(Call c) throws Fail {
		JsonObject user = signedIn(c);
		String since = c.arg("time") == null ? "" : c.arg("time");
		JsonArray model = new JsonArray();
		synchronized (caught) {
			for (JsonElement e : list("butterflies")) {
				JsonObject b = e.getAsJsonObject();
				JsonObject record = caught.get(id(b));
				if (record != null && text(b, "ownerId").equals(text(user, "userId")) && text(record, "time").compareTo(since) > 0) {
					JsonObject action = object("account", text(record, "catcherNick"));
					action.addProperty("behavior", "catch");
					action.addProperty("bid", id(b));
					action.addProperty("title", text(b, "name"));
					action.addProperty("butterflyUrl", text(b, "url2"));
					action.addProperty("distance", text(record, "distance"));
					action.addProperty("time", text(record, "time"));
					model.add(action);
				}
			}
		}
		return object("model", model);
	}

	/** Activities held near (lat, lng) (those without places everywhere), paged by startIndex and count. */
	private JsonObject activityInfo(Call c) throws Fail {
		signedIn(c);
		double lat = number(c.arg("lat")), lng = number(c.arg("lng"));
		List<JsonObject> near = new ArrayList<JsonObject>();
		for (JsonElement e : list("activities")) {
			JsonObject a = e.getAsJsonObject();
			JsonArray places = a.has("locations") ? a.getAsJsonArray("locations") : new JsonArray();
			boolean here = places.size() == 0;
			for (JsonElement p : places) {
				JsonObject place = p.getAsJsonObject();
				here |= distanceKm(lat, lng, place.get("lat").getAsDouble(), place.get("lng").getAsDouble()) * 1000
						<= place.get("radius").getAsDouble();
			}
			if (here) {
				JsonObject item = object("activityId", text(a, "id"));
				item.addProperty("activityName", text(a, "name"));
				item.addProperty("activityInfoURL", text(a, "descUrl"));
				item.addProperty("iconurl", text(a, "iconurl"));
				item.addProperty("isLocationlimit", places.size() > 0);
				item.add("activityLocation", places.deepCopy());
				near.add(item);
			}
		}
		int start = Math.max(0, integer(c.arg("startIndex"), 0));
		int count = integer(c.arg("count"), near.size());
		JsonArray page = new JsonArray();
		for (int i = start; i < near.size() && i < start + count; i++) {
			page.add(near.get(i));
		}
		JsonObject out = object("activityList", page);
		out.addProperty("startIndex", start);
		out.addProperty("count", page.size());
		return out;
	}

	private JsonObject defaultAddress(Call c) throws Fail {
		return object("addressList", addressesOf(signedIn(c)).deepCopy());
	}

	/**
	 * The address for an offline prize the user caught (promotionId and encryptToken as the catch gave them), once:
	 * -10 when it was sent before, -12 for a mobile number that is not 11 digits. It becomes the default address.
	 */
	private JsonObject commitContact(Call c) throws Fail {
		JsonObject user = signedIn(c);
		String prizeId = String.valueOf(c.arg("promotionId"));
		synchronized (caught) {
			boolean won = false;
			for (JsonElement e : list("butterflies")) {
				JsonObject b = e.getAsJsonObject();
				JsonObject prize = map("prizes").has(text(b, "prize")) ? map("prizes").getAsJsonObject(text(b, "prize")) : new JsonObject();
				JsonObject record = caught.get(id(b));
				won |= record != null && text(record, "catcherId").equals(text(user, "userId"))
						&& prizeId.equals(text(prize, "id")) && text(prize, "encryptToken").equals(c.arg("encryptToken"));
			}
			if (!won) {
				throw new Fail("ERR_PRIZE_UNKNOWN", "no such prize of yours", null);
			}
			if (submittedPrizes.contains(prizeId)) {
				throw new Fail("-10", "the address was sent before", null);
			}
			if (c.arg("mobile") == null || !c.arg("mobile").matches("\\d{11}")) {
				throw new Fail("-12", "the mobile number is not valid", null);
			}
			submittedPrizes.add(prizeId);
			JsonArray kept = addressesOf(user);
			for (JsonElement e : kept) {
				e.getAsJsonObject().addProperty("status", "0");
			}
			JsonObject address = object("fullName", c.arg("fullName"));
			address.addProperty("mobile", c.arg("mobile"));
			address.addProperty("post", c.arg("postCode"));
			address.addProperty("province", "");
			address.addProperty("city", "");
			address.addProperty("area", "");
			address.addProperty("addressDetail", c.arg("address"));
			address.addProperty("status", "1");
			kept.add(address);
		}
		return new JsonObject();
	}

	/** A caught butterfly's details; ERR_BUTTERFLY_RELEASED once it is free again. */
	private JsonObject personalButterflyInfo(Call c) throws Fail {
		signedIn(c);
		JsonObject b = butterfly(c.arg("bid"));
		JsonObject record;
		synchronized (caught) {
			record = b == null ? null : caught.get(id(b));
		}
		if (record == null) {
			throw new Fail("ERR_BUTTERFLY_RELEASED", "the butterfly has been released", null);
		}
		JsonObject prize = map("prizes").has(text(b, "prize")) ? map("prizes").getAsJsonObject(text(b, "prize")) : new JsonObject();
		JsonObject info = object("bName", text(b, "name"));
		info.addProperty("bUrl", text(b, "url2"));
		info.addProperty("bCreate", text(b, "createTime"));
		info.addProperty("bCatch", text(record, "time"));
		info.addProperty("bDesc", text(prize, "content"));
		info.addProperty("bImageUrl", text(prize, "contentUrl"));
		info.addProperty("bDistance", text(record, "distance"));
		info.addProperty("ownerId", text(b, "ownerId"));
		info.addProperty("ownerAcc", text(b, "ownerAcc"));
		info.addProperty("catcherId", text(record, "catcherId"));
		info.addProperty("catcherAcc", text(record, "catcherNick"));
		return object("data", info);
	}

	/** The messages left on a butterfly, oldest first. */
	private JsonObject leavingMessages(Call c) throws Fail {
		signedIn(c);
		JsonArray msgs = new JsonArray();
		synchronized (leavingMessages) {
			for (JsonObject m : leavingMessages) {
				if (text(m, "bid").equals(c.arg("bid"))) {
					msgs.add(m.deepCopy());
				}
			}
		}
		return object("data", object("msgs", msgs));
	}

	private JsonObject putLeavingMessage(Call c) throws Fail {
		JsonObject user = signedIn(c);
		JsonObject m = object("bid", c.arg("bid"));
		m.addProperty("senderId", text(user, "userId"));
		m.addProperty("senderAcc", nick(user));
		m.addProperty("receiverId", c.arg("receiverId"));
		String receiverAcc = "";
		for (JsonElement e : list("users")) {
			if (text(e.getAsJsonObject(), "userId").equals(c.arg("receiverId"))) {
				receiverAcc = nick(e.getAsJsonObject());
			}
		}
		m.addProperty("receiverAcc", receiverAcc);
		m.addProperty("content", c.arg("content"));
		m.addProperty("time", time(now()));
		synchronized (leavingMessages) {
			leavingMessages.add(m);
		}
		return new JsonObject();
	}

	/** A butterfly as the lists show it: id, type, pictures. */
	private static JsonObject shown(JsonObject b) {
		JsonObject out = object("butterflyId", b.get("butterflyId"));
		out.add("type", b.get("type"));
		for (String key : new String[] {"url1", "url2", "url3"}) {
			out.addProperty(key, text(b, key));
		}
		return out;
	}

	private JsonObject butterfly(String id) {
		for (JsonElement e : list("butterflies")) {
			if (id(e.getAsJsonObject()).equals(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** Metres from (lat, lng) to the butterfly: where its catcher let it go, else where the data puts it. */
	private double metres(JsonObject b, double lat, double lng) {
		JsonObject place = released.containsKey(id(b)) ? released.get(id(b)) : b;
		return distanceKm(lat, lng, number(text(place, "lat")), number(text(place, "lng"))) * 1000;
	}

	private double radius() {
		return db.has("butterflyRadius") ? db.get("butterflyRadius").getAsDouble() : 1000;
	}

	/** The user's addresses: those kept since the start, first the data's. */
	private JsonArray addressesOf(JsonObject user) {
		String name = text(user, "username");
		synchronized (addresses) {
			if (!addresses.containsKey(name)) {
				JsonObject all = map("addresses");
				addresses.put(name, all.has(name) ? all.getAsJsonArray(name).deepCopy() : new JsonArray());
			}
			return addresses.get(name);
		}
	}

	/** A 256x256 picture (the size the game's renderer takes) in one colour that its name picks. */
	static byte[] gamePicture(String path) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		int colour = md5(path).hashCode() & 0xFFFFFF;
		for (int x = 0; x < 256; x++) {
			for (int y = 0; y < 256; y++) {
				image.setRGB(x, y, colour);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static String id(JsonObject b) {
		return text(b, "butterflyId");
	}

	private static String nick(JsonObject user) {
		return user.has("nick") ? text(user, "nick") : text(user, "username");
	}

	/** A member as text, "" when absent. */
	static String text(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	static String time(long ms) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(ms));
	}

	// ---- helpers ----

	private JsonObject cities(String name) {
		JsonArray found = new JsonArray();
		for (JsonElement e : list("cities")) {
			String cityName = e.getAsJsonObject().get("cityName").getAsString();
			if (name != null && !name.isEmpty() && (cityName.contains(name) || name.contains(cityName))) {
				found.add(e.deepCopy());
			}
		}
		JsonObject out = object("cityList", found);
		out.addProperty("code", 200);
		return out;
	}

	/** The reverse lookup of "lat,lng": report 0 with the dist of the nearest city that has a position, else report 1. */
	private JsonObject district(String position) {
		String[] latLng = position == null ? new String[0] : position.split(",");
		JsonObject nearest = null;
		double best = Double.MAX_VALUE;
		for (JsonElement e : list("cities")) {
			JsonObject city = e.getAsJsonObject();
			if (latLng.length == 2 && city.has("dist") && city.has("lat") && city.has("lng")) {
				double km = distanceKm(number(latLng[0]), number(latLng[1]), city.get("lat").getAsDouble(),
						city.get("lng").getAsDouble());
				if (km < best) {
					best = km;
					nearest = city;
				}
			}
		}
		JsonObject out = new JsonObject();
		out.addProperty("report", nearest == null ? 1 : 0);
		if (nearest != null) {
			out.addProperty("dist", nearest.get("dist").getAsString());
		}
		return out;
	}

	private JsonArray pending(String device) {
		JsonArray due = new JsonArray();
		for (JsonElement e : list("pushMessages")) {
			JsonObject m = e.getAsJsonObject();
			synchronized (delivered) {
				if (meantFor(m, device) && delivered.add(device + "/" + m.get("message_id").getAsString())) {
					due.add(m.deepCopy());
				}
			}
		}
		return due;
	}

	/**
	 * The message names the device or none, names no user or one bound to the device, and the device has
	 * not closed its subscription (status "1") nor turned off the message's type.
	 */
	private boolean meantFor(JsonObject m, String device) {
		synchronized (delivered) {
			JsonObject sub = subscriptions.get(device);
			if (m.has("device_id") && !m.get("device_id").getAsString().equals(device)
					|| sub != null && sub.has("status") && "1".equals(sub.get("status").getAsString())
					|| sub != null && m.has("type") && sub.getAsJsonObject("types").has(m.get("type").getAsString())
							&& !sub.getAsJsonObject("types").get(m.get("type").getAsString()).getAsBoolean()) {
				return false;
			}
			if (!m.has("user")) {
				return true;
			}
			for (String[] bound : pushUsers.values()) {
				if (bound[0].equals(device) && bound[1].equals(m.get("user").getAsString())) {
					return true;
				}
			}
			return false;
		}
	}

	/** Codes whose photo awaits review: the data's with status 0, and those sent here that the data does not reject. */
	private Set<String> ugcBarcodes() {
		Set<String> codes = new HashSet<String>();
		for (JsonElement e : list("ugc")) {
			if (ugcStatus(e.getAsJsonObject()) == 0) {
				codes.add(e.getAsJsonObject().get("barcode").getAsString());
			}
		}
		synchronized (ugcSubmissions) {
			for (String code : ugcSubmissions.keySet()) {
				if (ugcReview(code) == null || ugcStatus(ugcReview(code)) != -1) {
					codes.add(code);
				}
			}
		}
		return codes;
	}

	private JsonObject user(String name) {
		for (JsonElement e : list("users")) {
			if (e.getAsJsonObject().get("username").getAsString().equals(name)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private String decrypt(String text) {
		if (text == null) {
			return null;
		}
		List<byte[]> forms = new ArrayList<byte[]>();
		if (text.matches("([0-9a-fA-F]{2})+")) {
			byte[] raw = new byte[text.length() / 2];
			for (int i = 0; i < raw.length; i++) {
				raw[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
			}
			forms.add(raw);
		}
		try {
			forms.add(Base64.getMimeDecoder().decode(text));
		} catch (IllegalArgumentException e) {
			// not Base64
		}
		for (byte[] raw : forms) {
			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
				return new String(cipher.doFinal(raw), StandardCharsets.UTF_8);
			} catch (Exception e) {
				// try the next form
			}
		}
		return null;
	}

	/**
	 * A serverTime in the data stops the clock, unlike a real server's, which moves on. Every
	 * timestamp, sign-in time and catch time of the run is then that one instant. A client that
	 * asks only for what came after the last time it saw (personalActions, catchLog) then gets
	 * nothing new.
	 */
	long now() {
		return db.has("serverTime") ? db.get("serverTime").getAsLong() : System.currentTimeMillis();
	}

	JsonObject map(String key) {
		return db.has(key) ? db.getAsJsonObject(key) : new JsonObject();
	}

	JsonArray list(String key) {
		return db.has(key) ? db.getAsJsonArray(key) : new JsonArray();
	}

	String newId(String prefix) {
		byte[] bytes = new byte[8];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(prefix);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	static JsonObject object(String key, Object value) {
		JsonObject o = new JsonObject();
		if (value instanceof JsonElement) {
			o.add(key, (JsonElement) value);
		} else {
			o.addProperty(key, String.valueOf(value));
		}
		return o;
	}

	static JsonObject envelope(Call call, String code, String message, JsonObject data) {
		JsonObject o = new JsonObject();
		o.addProperty("api", call.api);
		o.addProperty("v", call.v);
		JsonArray ret = new JsonArray();
		ret.add(code + "::" + message);
		o.add("ret", ret);
		o.add("data", data == null ? new JsonObject() : data);
		return o;
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static int integer(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	static double number(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static void parseForm(String text, Map<String, String> into) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
		for (String part : all.split("--" + Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			String headers = part.substring(0, head);
			String content = part.substring(head + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			Matcher m = name.matcher(headers);
			if (!m.find()) {
				continue;
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) {
				files.put(m.group(1), bytes);
			} else {
				params.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
		send(ex, 200, JSON_TYPE, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// --- ugc ---

	/** Photos sent for unknown codes: barcode to the submission (ugc.upload's data), newest per code. */
	private final Map<String, JsonObject> ugcSubmissions = new HashMap<String, JsonObject>();

	/** The photo sent for that code (ugc.upload's data: barcode, price, uploader, device, pic), or null. */
	public JsonObject ugcSubmission(String barcode) {
		synchronized (ugcSubmissions) {
			return ugcSubmissions.get(barcode);
		}
	}

	/** Keeps the picture (data content, Base64 JPEG) and answers the URL it is served at. */
	private JsonObject ugcPicture(Call c) throws Fail {
		byte[] picture;
		try {
			picture = Base64.getMimeDecoder().decode(String.valueOf(c.arg("content")));
		} catch (IllegalArgumentException e) {
			picture = new byte[0];
		}
		if (picture.length == 0) {
			throw new Fail("PARAM_ERR", "no picture", null);
		}
		return object("url", keep("ugc.jpg", picture));
	}

	/** Keeps the submission (barcode, price, uploader, device) of a picture kept here; the code goes under review. */
	private JsonObject ugcSubmit(Call c) throws Fail {
		String code = c.arg("barcode"), pic = c.arg("pic");
		String path = pic == null ? "" : pic.replaceFirst("^https?://[^/]+", "");
		synchronized (kept) {
			if (code == null || code.isEmpty() || !path.startsWith("/kept/") || !kept.containsKey(path)) {
				throw new Fail("PARAM_ERR", "no barcode or picture", null);
			}
		}
		synchronized (ugcSubmissions) {
			ugcSubmissions.put(code, c.data.deepCopy());
		}
		return new JsonObject();
	}

	/** The review of each listed code (content "bc/bc/..."): the data's for a code it lists, else 0 for one sent here. */
	private JsonObject ugcRefresh(Call c) {
		JsonArray list = new JsonArray();
		for (String code : String.valueOf(c.arg("content")).split("/")) {
			JsonObject review = ugcReview(code), entry = object("barcode", code);
			synchronized (ugcSubmissions) {
				if (review == null && !ugcSubmissions.containsKey(code)) {
					continue;
				}
			}
			entry.addProperty("status", review == null ? 0 : ugcStatus(review));
			entry.addProperty("comment", review == null ? "" : text(review, "comment"));
			list.add(entry);
		}
		return object("ugcList", list);
	}

	private JsonObject ugcReview(String code) {
		for (JsonElement e : list("ugc")) {
			if (e.getAsJsonObject().get("barcode").getAsString().equals(code)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static int ugcStatus(JsonObject review) {
		return review.has("status") ? review.get("status").getAsInt() : 0;
	}

	// --- share ---

	/** Shares by shareId: {user (username), shareCode, content (the committed list once committed)}. */
	private final Map<String, JsonObject> shares = new HashMap<String, JsonObject>();

	/** The Weibo sign-in page (open.weibo.cn/oauth2/authorize): its links load the redirect URL with a new token, or an error. */
	private String weiboAuthorize(Map<String, String> params) {
		String redirect = params.get("redirect_uri");
		if (params.get("client_id") == null || redirect == null || !"token".equals(params.get("response_type"))) {
			return "<html><body><p>error: invalid_request</p></body></html>";
		}
		// Unlike Weibo's own page, this one asks for no account or password: the Authorize link
		// grants at once. The token is new each time and valid for 2592000 s (30 days). The uid
		// comes from the token's hash and lies between 1000000000 and 5294967295.
		String token = newId("wb");
		String grant = redirect + "#access_token=" + token + "&expires_in=2592000&remind_in=2592000&uid="
				+ ((token.hashCode() & 0xffffffffL) + 1000000000L);
		String deny = redirect + "?error=access_denied&error_code=21330";
		return "<html><head><title>Weibo</title></head><body><p>" + params.get("client_id")
				+ " asks to use your Weibo account</p><a href=\"" + grant + "\">Authorize</a> <a href=\"" + deny
				+ "\">Cancel</a></body></html>";
	}

	/** A new share of the signed-in user with its content list: shareId and shareCode. */
	private JsonObject shareCreate(Call c) throws Fail {
		JsonObject user = signedIn(c);
		if (c.arg("content") == null || !JsonParser.parseString(c.arg("content")).isJsonArray()) {
			throw new Fail("PARAM_ERR", "content missing", null);
		}
		String id = newId("s");
		JsonObject share = object("user", user.get("username").getAsString());
		share.addProperty("shareCode", md5(id).substring(0, 8));
		synchronized (shares) {
			shares.put(id, share);
		}
		JsonObject out = object("shareId", id);
		out.addProperty("shareCode", share.get("shareCode").getAsString());
		return out;
	}

	/** Commits the user's share with its content; pictures and audio must be files uploaded here (PARAM_ERR). */
	private JsonObject shareCommit(Call c) throws Fail {
		JsonObject user = signedIn(c);
		JsonObject share;
		synchronized (shares) {
			share = shares.get(String.valueOf(c.arg("shareId")));
		}
		if (share == null || !share.get("user").getAsString().equals(user.get("username").getAsString())) {
			throw new Fail("PARAM_ERR", "no such share", null);
		}
		JsonArray content = c.arg("content") == null ? null : JsonParser.parseString(c.arg("content")).getAsJsonArray();
		if (content == null) {
			throw new Fail("PARAM_ERR", "content missing", null);
		}
		for (JsonElement e : content) {
			for (String key : new String[] {"pic1", "pic2", "pic3", "pic4", "audio", "video"}) {
				String url = text(e.getAsJsonObject(), key);
				boolean held;
				synchronized (kept) {
					held = url.isEmpty() || kept.containsKey(url.replaceFirst("^https?://[^/]+", ""));
				}
				if (!held) {
					throw new Fail("PARAM_ERR", key + " is not an uploaded file: " + url, null);
				}
			}
		}
		synchronized (shares) {
			share.add("content", content);
		}
		return new JsonObject();
	}

	// --- upload ---

	/** Upload tokens: token to {user, left (uploads still allowed)}. */
	private final Map<String, JsonObject> uploadTokens = new HashMap<String, JsonObject>();

	/** A token for the signed-in user's uploads: tryNum uploads within validTime seconds. */
	private JsonObject uploadToken(Call c) throws Fail {
		JsonObject user = signedIn(c);
		String token = newId("ut");
		int tries = db.has("uploadTryNum") ? db.get("uploadTryNum").getAsInt() : 3;
		JsonObject entry = object("user", user.get("username").getAsString());
		entry.addProperty("left", tries);
		synchronized (uploadTokens) {
			uploadTokens.put(token, entry);
		}
		// validTime is only reported, unlike a token that lapses after its valid time. A token
		// here never expires and is refused only when its uploads are used up.
		JsonObject out = object("accessToken", token);
		out.addProperty("tryNum", String.valueOf(tries));
		out.addProperty("validTime", "3600");
		return out;
	}

	/** Keeps the "file" part for a valid token (each upload uses it once): uploadInfo.resourceUri serves it back. */
	private JsonObject uploadFile(Call c) throws Fail {
		JsonObject entry;
		synchronized (uploadTokens) {
			entry = c.arg("accessToken") == null ? null : uploadTokens.get(c.arg("accessToken"));
			if (entry != null && entry.get("left").getAsInt() > 0) {
				entry.addProperty("left", entry.get("left").getAsInt() - 1);
			} else if (entry != null) {
				throw new Fail("FAIL_BIZ_MTOP_TOKEN_EXPIRE", "token used up", null);
			}
		}
		if (entry == null) {
			throw new Fail("FAIL_BIZ_MTOP_NO_TOKEN", "no such token", null);
		}
		byte[] file = c.files.get("file");
		if (file == null) {
			throw new Fail("PARAM_ERR", "file missing", null);
		}
		return object("uploadInfo", object("resourceUri", keep("upload", file)));
	}

	// --- poster ---

	/** Computers logged in from the phone (syncLoginInfo, state 1): their login token to the username. */
	private final Map<String, String> pcLogins = new HashMap<String, String>();

	public Map<String, String> pcLogins() {
		synchronized (pcLogins) {
			return new HashMap<String, String>(pcLogins);
		}
	}

	/** The server's clock, for a signed-in user only (the app checks its session with it before a computer's login). */
	private JsonObject serverTime(Call c) throws Fail {
		signedIn(c);
		return object("serverTime", String.valueOf(now()));
	}

	/** The signed-in user confirms (state 1) the login of the computer that showed the token. */
	private JsonObject syncLoginInfo(Call c) throws Fail {
		String user = signedIn(c).get("username").getAsString();
		if (c.arg("token") == null || c.arg("token").isEmpty()) {
			throw new Fail("PARAM_ERR", "token missing", null);
		}
		if ("1".equals(c.arg("state"))) {
			synchronized (pcLogins) {
				pcLogins.put(c.arg("token"), user);
			}
		}
		return new JsonObject();
	}

	/**
	 * The card of the data's poster that the feature (Base64 of the app's 96x96 grey thumbnail) shows, upright
	 * or turned a quarter either way or half (the camera's picture lies as its sensor does): a correlation of
	 * 0.9 or more with the poster picture's thumbnail. No card when none does.
	 */
	private JsonObject posterSearch(Call c) throws Fail {
		byte[] feature = Base64.getMimeDecoder().decode(String.valueOf(c.arg("content")));
		if (feature.length != 96 * 96) {
			throw new Fail("PARAM_ERR", "no poster feature", null);
		}
		double[] seen = centred(feature);
		for (JsonElement e : list("posters")) {
			JsonObject poster = e.getAsJsonObject();
			byte[] thumb;
			try {
				thumb = thumbnail(ImageIO.read(new java.io.File(text(poster, "image"))));
			} catch (IOException ex) {
				throw new Fail("FAIL_SYS_POSTER", "poster picture not read: " + text(poster, "image"), null);
			}
			for (int turn = 0; turn < 4; turn++, thumb = quarter(thumb)) {
				double[] own = centred(thumb);
				double dot = 0;
				for (int i = 0; i < own.length; i++) {
					dot += own[i] * seen[i];
				}
				if (dot >= 0.9) {
					JsonObject card = poster.getAsJsonObject("card").deepCopy();
					card.addProperty("content", GSON.toJson(card.get("content")));
					return object("card", card);
				}
			}
		}
		return new JsonObject();
	}

	/** The picture's 96x96 grey thumbnail, as the app makes it: each cell the mean grey level of its pixels. */
	private static byte[] thumbnail(BufferedImage image) {
		int w = image.getWidth(), h = image.getHeight();
		byte[] out = new byte[96 * 96];
		for (int row = 0; row < 96; row++) {
			int y0 = row * h / 96, y1 = Math.max(y0 + 1, (row + 1) * h / 96);
			for (int col = 0; col < 96; col++) {
				int x0 = col * w / 96, x1 = Math.max(x0 + 1, (col + 1) * w / 96);
				long sum = 0;
				for (int y = y0; y < y1; y++) {
					for (int x = x0; x < x1; x++) {
						int p = image.getRGB(x, y);
						sum += (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
					}
				}
				out[row * 96 + col] = (byte) (sum / ((y1 - y0) * (x1 - x0)));
			}
		}
		return out;
	}

	/** The thumbnail turned a quarter clockwise. */
	private static byte[] quarter(byte[] cells) {
		byte[] out = new byte[cells.length];
		for (int row = 0; row < 96; row++) {
			for (int col = 0; col < 96; col++) {
				out[col * 96 + 95 - row] = cells[row * 96 + col];
			}
		}
		return out;
	}

	/** Grey levels less their mean, scaled to length 1 (all 0 for an even grey). */
	private static double[] centred(byte[] cells) {
		double mean = 0, length = 0;
		for (byte b : cells) {
			mean += (b & 0xff) / (double) cells.length;
		}
		double[] out = new double[cells.length];
		for (int i = 0; i < cells.length; i++) {
			out[i] = (cells[i] & 0xff) - mean;
			length += out[i] * out[i];
		}
		for (int i = 0; length > 0 && i < out.length; i++) {
			out[i] /= Math.sqrt(length);
		}
		return out;
	}

	// --- account ---
	private final Map<String, JsonObject> addedMembers = new HashMap<String, JsonObject>();

	/** The signed-in user's member card: from the data or added since; none (no cardNo) when the user has none. */
	private JsonObject memberSearch(Call c) throws Fail {
		String name = text(signedIn(c), "username");
		synchronized (addedMembers) {
			JsonObject card = addedMembers.containsKey(name) ? addedMembers.get(name) : map("members").getAsJsonObject(name);
			return card == null ? new JsonObject() : card.deepCopy();
		}
	}

	/** Gives the signed-in user a new card (rank 1, no score); FAIL_BIZ_MEMBER_EXIST when there is one. */
	private JsonObject memberAdd(Call c) throws Fail {
		JsonObject user = signedIn(c);
		synchronized (addedMembers) {
			if (memberSearch(c).has("cardNo")) {
				throw new Fail("FAIL_BIZ_MEMBER_EXIST", "已是会员", null);
			}
			JsonObject card = object("cardNo", String.valueOf(100000 + addedMembers.size() + map("members").size()));
			card.addProperty("cardName", nick(user));
			card.addProperty("rank", "1");
			card.addProperty("score", "0");
			addedMembers.put(text(user, "username"), card);
		}
		return new JsonObject();
	}

	// --- museum ---

	/** Unread messages already delivered, "userId/key". */
	private final Set<String> readMessages = new HashSet<String>();

	/** What the data holds from before the start: caught butterflies and messages left on them. */
	private void startMuseum() {
		for (JsonElement e : list("butterflies")) {
			JsonObject b = e.getAsJsonObject();
			if (b.has("catcherId")) {
				JsonObject record = object("catcherId", text(b, "catcherId"));
				for (JsonElement u : list("users")) {
					if (text(u.getAsJsonObject(), "userId").equals(text(b, "catcherId"))) {
						record.addProperty("catcherNick", nick(u.getAsJsonObject()));
					}
				}
				record.addProperty("time", text(b, "catchTime"));
				record.addProperty("distance", "0");
				caught.put(id(b), record);
			}
		}
		for (JsonElement e : list("leavingMessages")) {
			leavingMessages.add(e.getAsJsonObject().deepCopy());
		}
	}

	/** The users' own butterflies (type 7) that the user caught, after time ("a") or before it. */
	private JsonObject catchLog(Call c) throws Fail {
		JsonObject user = signedIn(c);
		String time = c.arg("time") == null ? "" : c.arg("time");
		boolean after = !"b".equals(c.arg("boa"));
		JsonArray logs = new JsonArray();
		synchronized (caught) {
			for (JsonElement e : list("butterflies")) {
				JsonObject b = e.getAsJsonObject();
				JsonObject record = caught.get(id(b));
				if (b.get("type").getAsInt() == 7 && record != null && text(record, "catcherId").equals(text(user, "userId"))
						&& text(record, "time").compareTo(time) > 0 == after && logs.size() < integer(c.arg("count"), Integer.MAX_VALUE)) {
					JsonObject prize = map("prizes").has(text(b, "prize")) ? map("prizes").getAsJsonObject(text(b, "prize")) : new JsonObject();
					JsonObject log = object("butterflyId", b.get("butterflyId"));
					log.addProperty("butterflyName", text(b, "name"));
					log.add("type", b.get("type"));
					log.addProperty("activityId", text(b, "activityId"));
					log.addProperty("ownerId", text(b, "ownerId"));
					log.addProperty("ownerAcc", text(b, "ownerAcc"));
					log.addProperty("distance", text(record, "distance"));
					log.addProperty("content", text(prize, "content"));
					log.addProperty("bImageUrl", text(prize, "contentUrl"));
					logs.add(log);
				}
			}
		}
		return object("data", object("logs", logs));
	}

	/** What the user has not seen yet, once each: catches of the user's own butterflies and messages left for the user. */
	private JsonObject unreadMessages(Call c) throws Fail {
		JsonObject user = signedIn(c);
		String me = text(user, "userId");
		JsonArray msgs = new JsonArray();
		synchronized (caught) {
			for (JsonElement e : list("butterflies")) {
				JsonObject b = e.getAsJsonObject();
				JsonObject record = caught.get(id(b));
				if (record != null && text(b, "ownerId").equals(me) && readMessages.add(me + "/catch/" + id(b) + "/" + text(record, "time"))) {
					JsonObject m = message(b, me, nick(user), "catch", text(record, "catcherId"), text(record, "catcherNick"));
					m.addProperty("distance", text(record, "distance"));
					m.addProperty("content", text(b, "name"));
					m.addProperty("time", text(record, "time"));
					msgs.add(m);
				}
			}
			synchronized (leavingMessages) {
				for (int i = 0; i < leavingMessages.size(); i++) {
					JsonObject left = leavingMessages.get(i);
					JsonObject b = butterfly(text(left, "bid"));
					if (b != null && text(left, "receiverId").equals(me) && readMessages.add(me + "/message/" + i)) {
						JsonObject m = message(b, me, nick(user), "message", text(left, "senderId"), text(left, "senderAcc"));
						m.addProperty("distance", "-1");
						m.addProperty("content", text(left, "content"));
						m.addProperty("time", text(left, "time"));
						msgs.add(m);
					}
				}
			}
		}
		return object("data", object("msgs", msgs));
	}

	private static JsonObject message(JsonObject b, String receiverId, String receiverAcc, String type, String senderId, String senderAcc) {
		JsonObject m = object("bid", b.get("butterflyId"));
		m.addProperty("ownerId", text(b, "ownerId"));
		m.addProperty("receiverId", receiverId);
		m.addProperty("receiverAcc", receiverAcc);
		m.addProperty("senderId", senderId);
		m.addProperty("senderAcc", senderAcc);
		m.addProperty("type", type);
		m.addProperty("bUrl", text(b, "url2"));
		return m;
	}

	/** How many more butterflies the user may fly: the data's quota less those flown. */
	private int flysLeft(JsonObject user) {
		int flown = 0;
		synchronized (caught) {
			for (JsonElement e : list("butterflies")) {
				JsonObject b = e.getAsJsonObject();
				flown += b.has("flown") && text(b, "ownerId").equals(text(user, "userId")) ? 1 : 0;
			}
		}
		return Math.max(0, integer(text(map("fly"), "quota"), 0) - flown);
	}

	/**
	 * Flies the user's own butterflies (data "butterfly": name, desc, pictures as uploaded, place, radius, times,
	 * butterflyTotal): each becomes a free type-7 butterfly at that place, its prize the description and photo.
	 */
	private JsonObject genPrivate(Call c) throws Fail {
		JsonObject user = signedIn(c);
		JsonObject fly;
		try {
			fly = JsonParser.parseString(c.arg("butterfly")).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Fail("PARAM_ERR", "no butterfly", null);
		}
		int total = integer(text(fly, "butterflyTotal"), 0);
		if (text(fly, "butterflyUrl").isEmpty() || text(fly, "imageUrl").isEmpty() || text(fly, "lat").isEmpty() || total < 1) {
			throw new Fail("PARAM_ERR", "the butterfly is incomplete", null);
		}
		synchronized (caught) {
			if (total > flysLeft(user)) {
				throw new Fail("ERR_NO_MORE_BUTTERFLY", "no butterflies left to fly", null);
			}
			long next = 1;
			for (JsonElement e : list("butterflies")) {
				next = Math.max(next, e.getAsJsonObject().get("butterflyId").getAsLong() + 1);
			}
			if (!db.has("butterflies")) {
				db.add("butterflies", new JsonArray());
			}
			if (!db.has("prizes")) {
				db.add("prizes", new JsonObject());
			}
			for (long id = next; id < next + total; id++) {
				JsonObject prize = object("content", text(fly, "butterflyDesc"));
				prize.addProperty("contentUrl", text(fly, "imageUrl"));
				map("prizes").add("fly-" + id, prize);
				JsonObject b = new JsonObject();
				b.addProperty("butterflyId", id);
				b.addProperty("type", 7);
				b.addProperty("name", text(fly, "butterflyName"));
				for (String key : new String[] {"lat", "lng", "radius", "startTime", "endTime"}) {
					b.addProperty(key, text(fly, key));
				}
				b.addProperty("activityId", text(map("fly"), "activityId"));
				b.addProperty("prize", "fly-" + id);
				b.addProperty("throwable", true);
				b.addProperty("flown", true);
				b.addProperty("ownerId", text(user, "userId"));
				b.addProperty("ownerAcc", nick(user));
				b.addProperty("createTime", time(now()));
				for (String key : new String[] {"url1", "url2", "url3"}) {
					b.addProperty(key, text(fly, "butterflyUrl"));
				}
				db.getAsJsonArray("butterflies").add(b);
			}
		}
		return new JsonObject();
	}

	/** Metres within which a butterfly is near: a flown one's radius (-1 everywhere), else butterflyRadius. */
	private double reach(JsonObject b) {
		double r = b.has("radius") ? number(text(b, "radius")) : 0;
		return r < 0 ? Double.MAX_VALUE : r > 0 ? r : radius();
	}
}
