/*
 * The replacement for the app's unreachable backend. A plain JDK HTTP server (com.sun.net.httpserver)
 * that answers every path the app calls, keeping accounts, tokens, credit, purchases, favourites,
 * works, comments, messages and custom marks in memory, seeded from the JSON files in data/.
 * Every API reply is {"code","msg","timestamp","data"}; code 0 = success, 401 = not logged in.
 * It also takes the Qiniu form upload (/qiniu/upload) and serves stored and seeded images at
 * /files/<name>, and absolute URLs of other hosts that reach it through the JVM proxy.
 */
package com.evrinia.daydaytobusiness.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Server {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
	private static volatile Server last;

	/** Key of the SMS-code HMAC; the app compares data.hmac with MD5Util.getHmacSha1(key, mobile + code). */
	String hmacKey;
	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Handler> routes = new HashMap<>();

	// seed
	private JsonObject config, theme, parameters, version;
	private final Map<Integer, JsonObject> templates = new LinkedHashMap<>();
	private final Map<Integer, JsonObject> marks = new LinkedHashMap<>();
	private final Map<Integer, String> markKind = new HashMap<>();
	private final List<JsonObject> tagGroups = new ArrayList<>(), pasterGroups = new ArrayList<>();
	private final List<JsonObject> notices = new ArrayList<>();
	private final Map<String, JsonObject> exchangeCodes = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** Image names the seed data uses; each is drawn on its first request and then kept in files. */
	private final Set<String> seedImages = ConcurrentHashMap.newKeySet();

	// state
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>();
	private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
	private final Set<String> uploadTokens = ConcurrentHashMap.newKeySet();
	private final Map<String, JsonObject> articles = new LinkedHashMap<>();
	private final Map<Integer, Comment> comments = new LinkedHashMap<>();
	private final Map<String, Integer> pushTokens = new HashMap<>();
	final List<JsonObject> reports = new ArrayList<>(), feedback = new ArrayList<>(), submissions = new ArrayList<>();
	private final Map<String, Integer> codeUses = new HashMap<>();
	private int nextUser = 10001, nextMsg = 1, nextComment = 1, nextWork = 1, nextFav = 1, nextCustom = 1;

	static final class User {
		int id, gender, loginType, credit;
		String mobile = "", password = "", nick = "", avatar = "", weibo = "", weixin = "";
		boolean invited;
		final Set<Integer> materials = new LinkedHashSet<>(), marks = new LinkedHashSet<>(), packages = new HashSet<>();
		final List<String> words = new ArrayList<>();
		final Map<String, List<Integer>> history = new HashMap<>();
		final List<Msg> msgs = new ArrayList<>();
		final List<Work> works = new ArrayList<>(), favorites = new ArrayList<>();
		final List<Custom> customs = new ArrayList<>();
		final Set<String> tasks = new HashSet<>(), codes = new HashSet<>();
	}

	static final class Msg {
		int id, commentId, read, contentDeleted;
		String type, title, content, redirect, thumb;
		JsonObject from;
		long created;
	}

	static final class Work {
		int id, materialId, materialType;
		String picture;
		long created;
	}

	static final class Custom {
		int id, markId;
		String markType, picture;
	}

	static final class Comment {
		int id, userId, toUser;
		String articleId, content;
		long created;
		final Set<Integer> likes = new LinkedHashSet<>();
	}

	/** A refusal: sent as {code, msg} with HTTP 200. */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	interface Handler {
		JsonElement run(Req r) throws Exception;
	}

	/** One API request: lenient parameter access (int or string) and the token's user. */
	final class Req {
		final JsonObject p;
		final String base;
		final User user;

		Req(JsonObject p, String base, User user) {
			this.p = p;
			this.base = base;
			this.user = user;
		}

		boolean has(String k) {
			return p.has(k) && !p.get(k).isJsonNull() && !s(k).isEmpty();
		}

		String s(String k) {
			JsonElement e = p.get(k);
			if (e == null || e.isJsonNull()) return "";
			return e.isJsonPrimitive() ? e.getAsString() : e.toString();
		}

		long l(String k) {
			String v = s(k).trim();
			if (v.isEmpty()) return 0;
			try {
				return Long.parseLong(v);
			} catch (NumberFormatException e) {
				try {
					return (long) Double.parseDouble(v);
				} catch (NumberFormatException e2) {
					return 0;
				}
			}
		}

		int i(String k) {
			return (int) l(k);
		}

		int size(int def) {
			int n = i("page_size");
			return n > 0 ? n : def;
		}

		User need() {
			if (user == null) throw new Fail(401, "请先登录");
			return user;
		}

		/** Text of a JSON value with the seed/stored "/files/..." names made absolute. */
		String text(JsonElement e) {
			return abs(e, base).toString();
		}
	}

	// ------------------------------------------------------------------ start / stop

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		Server s = start(port);
		System.out.println("hlg replacement server on http://localhost:" + s.getPort());
	}

	/** Starts a server on the port (0 = any free port); stop() ends it, getPort() tells the bound port. */
	public static Server start(int port) throws IOException {
		Server s = new Server(port);
		s.http.start();
		last = s;
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The SMS code last issued for the mobile on this server (no SMS can be sent), or null. */
	public String getSmsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	/** The feedback received so far as JSON text (the app has no path that reads it back). */
	public String feedbackText() {
		synchronized (feedback) {
			return GSON.toJson(feedback);
		}
	}

	/** The SMS code last issued for the mobile by the server started last, or null. */
	public static String smsCode(String mobile) {
		Server s = last;
		return s == null ? null : s.getSmsCode(mobile);
	}

	private Server(int port) throws IOException {
		if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
		seed();
		routes();
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::handle);
	}

	// ------------------------------------------------------------------ seed

	private static JsonObject load(String name) {
		try (InputStream in = Server.class.getResourceAsStream("/data/" + name)) {
			if (in == null) throw new IllegalStateException("missing seed file data/" + name);
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<JsonObject> objects(JsonObject o, String key) {
		List<JsonObject> list = new ArrayList<>();
		if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) list.add(e.getAsJsonObject());
		return list;
	}

	private void seed() {
		JsonObject tool = load("tool.json"), tpl = load("templates.json"), mk = load("marks.json");
		JsonObject acc = load("accounts.json"), art = load("articles.json");
		config = acc.getAsJsonObject("config");
		hmacKey = System.getProperty("hlg.hmacKey", str(config, "hmac_key"));
		theme = tool.getAsJsonObject("theme");
		parameters = tool.getAsJsonObject("parameters");
		version = tool.getAsJsonObject("version");
		for (JsonObject t : objects(tpl, "templates")) templates.put(t.get("material_id").getAsInt(), t);
		String[][] kinds = {{"tags", "tag"}, {"pasters", "paster"}, {"words", "word"}, {"watermarks_v1", "watermark"},
				{"watermarks_v2", "watermark_v2"}, {"arrows", "arrow"}};
		for (String[] k : kinds) {
			for (JsonObject m : objects(mk, k[0])) {
				int id = m.get("mark_id").getAsInt();
				if (marks.put(id, m) != null) throw new IllegalStateException("duplicate mark_id " + id);
				markKind.put(id, k[1]);
			}
		}
		tagGroups.addAll(objects(mk, "tag_groups"));
		pasterGroups.addAll(objects(mk, "paster_groups"));
		notices.addAll(objects(acc, "notices"));
		for (JsonObject c : objects(acc, "exchange_codes")) exchangeCodes.put(c.get("code").getAsString(), c);
		for (JsonObject u : objects(acc, "users")) {
			User n = new User();
			n.id = u.get("user_id").getAsInt();
			n.mobile = str(u, "mobile");
			n.password = str(u, "password").isEmpty() ? "" : str(u, "password");
			n.nick = str(u, "nick");
			n.avatar = str(u, "avatar").isEmpty() ? str(config, "default_avatar") : str(u, "avatar");
			n.weibo = str(u, "weibo");
			n.weixin = str(u, "weixin");
			n.gender = u.has("gender") ? u.get("gender").getAsInt() : 0;
			n.credit = u.has("credit") ? u.get("credit").getAsInt() : 0;
			nextUser = Math.max(nextUser, n.id + 1);
			addUser(n);
		}
		for (JsonObject a : objects(art, "articles")) {
			JsonObject copy = a.deepCopy();
			copy.remove("comments");
			articles.put(a.get("article_id").getAsString(), copy);
		}
		for (JsonObject a : objects(art, "articles")) {
			for (JsonObject c : objects(a, "comments")) {
				Comment cm = addComment(users.get(c.get("user_id").getAsInt()), a.get("article_id").getAsString(),
						c.has("to_user") ? c.get("to_user").getAsInt() : 0, c.get("content").getAsString(),
						c.get("created_at").getAsLong());
				if (c.has("likes")) for (JsonElement l : c.getAsJsonArray("likes")) cm.likes.add(l.getAsInt());
			}
		}
		for (JsonObject o : new JsonObject[]{tool, tpl, mk, acc, art}) collectImages(o);
		files.put(str(version, "file"), Images.dummyApk());
	}

	private void collectImages(JsonElement e) {
		if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) collectImages(en.getValue());
		} else if (e.isJsonArray()) {
			for (JsonElement x : e.getAsJsonArray()) collectImages(x);
		} else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			String s = e.getAsString();
			if (s.startsWith("/files/") && Images.isImage(s)) seedImages.add(s.substring(7));
		}
	}

	private void addUser(User u) {
		users.put(u.id, u);
		long now = now();
		for (JsonObject n : notices) {
			Msg m = new Msg();
			m.id = nextMsg++;
			m.type = "notice";
			m.from = o("user_id", 0, "nick", str(config, "system_nick"), "avatar", str(config, "system_avatar"));
			m.title = str(n, "title");
			m.content = str(n, "content");
			m.redirect = str(n, "redirect_url");
			m.thumb = str(n, "thumb");
			m.created = now;
			u.msgs.add(m);
		}
	}

	// ------------------------------------------------------------------ helpers

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static int num(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	/** A JSON object from alternating keys and values. */
	static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
		}
		return o;
	}

	static Fail fail(String msg) {
		return new Fail(1, msg);
	}

	/** Deep copy with every string that starts with "/files/" turned into an absolute URL. */
	static JsonElement abs(JsonElement e, String base) {
		if (e == null || e.isJsonNull()) return JsonNull.INSTANCE;
		if (e.isJsonObject()) {
			JsonObject c = new JsonObject();
			for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) c.add(en.getKey(), abs(en.getValue(), base));
			return c;
		}
		if (e.isJsonArray()) {
			JsonArray c = new JsonArray();
			for (JsonElement x : e.getAsJsonArray()) c.add(abs(x, base));
			return c;
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isString() && p.getAsString().startsWith("/files/")) return new JsonPrimitive(base + p.getAsString());
		return p;
	}

	/** A stored file reference: an uploaded key becomes "/files/key", a URL of this server loses its host. */
	static String fileRef(String keyOrUrl) {
		if (keyOrUrl == null || keyOrUrl.isEmpty()) return "";
		int i = keyOrUrl.indexOf("/files/");
		if (keyOrUrl.startsWith("http")) return i >= 0 ? keyOrUrl.substring(i) : keyOrUrl;
		return keyOrUrl.startsWith("/files/") ? keyOrUrl : "/files/" + keyOrUrl;
	}

	String hmac(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(hmacKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean matches(String stored, String pwd) {
		return !stored.isEmpty() && stored.equals(pwd);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private String newToken(User u) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, u.id);
		return t;
	}

	private User byMobile(String mobile) {
		if (mobile.isEmpty()) return null;
		for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
		return null;
	}

	private User byThird(int type, String uid) {
		if (uid.isEmpty()) return null;
		for (User u : users.values()) if (uid.equals(type == 1 ? u.weibo : u.weixin)) return u;
		return null;
	}

	private void checkCode(String mobile, String verify) {
		String c = smsCodes.get(mobile);
		if (c == null || !c.equals(verify.trim())) throw fail("验证码错误");
	}

	private JsonObject loginInfo(User u) {
		return o("user_id", u.id, "token", newToken(u), "credit", u.credit, "login_type", u.loginType, "nick", u.nick,
				"avatar", u.avatar, "mobile", u.mobile.isEmpty() ? "0" : u.mobile, "gender", u.gender);
	}

	private static JsonObject userJson(User u) {
		return u == null ? o("user_id", 0, "nick", "", "avatar", "") : o("user_id", u.id, "nick", u.nick, "avatar", u.avatar);
	}

	private static <T> List<T> page(List<T> sortedDesc, java.util.function.ToIntFunction<T> id, int lastId, int size) {
		return sortedDesc.stream().filter(x -> lastId <= 0 || id.applyAsInt(x) < lastId).limit(size).collect(Collectors.toList());
	}

	private static JsonArray arr(List<? extends JsonElement> list) {
		JsonArray a = new JsonArray();
		for (JsonElement e : list) a.add(e);
		return a;
	}

	private static boolean in(JsonObject o, String key, int value) {
		if (!o.has(key)) return false;
		for (JsonElement e : o.getAsJsonArray(key)) if (e.getAsInt() == value) return true;
		return false;
	}

	private static JsonObject result(Object v) {
		return o("result", v);
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String hostHeader = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (hostHeader == null || hostHeader.isEmpty() ? "localhost:" + getPort() : hostHeader);
			String path = uri.getPath() == null ? "/" : uri.getPath();
			if (uri.getHost() != null && !isSelf(uri)) {
				// an absolute URL of another host arriving through the proxy: an image by its last segment
				String name = path.substring(path.lastIndexOf('/') + 1);
				byte[] b = file(name);
				if (b == null && !name.isEmpty()) b = file(path.substring(1));
				// The named host is never contacted: when no stored or seed file has that name,
				// the reply is a placeholder drawn from the name (or from the host when the path
				// has no last segment), so such a URL always gets 200, where the real host could
				// answer otherwise.
				if (b == null) b = Images.placeholder(name.isEmpty() ? uri.getHost() : name);
				send(ex, 200, Images.contentType(name), b);
				return;
			}
			if (path.startsWith("/files/")) {
				String name = path.substring(7);
				byte[] b = file(name);
				if (b == null) b = file(name.substring(name.lastIndexOf('/') + 1));
				if (b == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, Images.contentType(name), b);
				return;
			}
			if (path.startsWith("/sharesdk/")) {
				// the avatar of the ShareSDK stand-in's local account
				send(ex, 200, Images.contentType(path), Images.placeholder(path.substring(1)));
				return;
			}
			if (path.equals("/qiniu/upload") && "POST".equals(ex.getRequestMethod())) {
				upload(ex);
				return;
			}
			Handler h = routes.get(ex.getRequestMethod() + " " + path);
			if (h == null) {
				reply(ex, 404, envelope(404, "no such path: " + ex.getRequestMethod() + " " + path, JsonNull.INSTANCE, base));
				return;
			}
			JsonObject p = new JsonObject();
			String q = uri.getRawQuery();
			if (q != null) {
				for (String kv : q.split("&")) {
					if (kv.isEmpty()) continue;
					int i = kv.indexOf('=');
					String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
					p.addProperty(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			if (!body.isEmpty()) {
				JsonElement b = JsonParser.parseString(body);
				if (b.isJsonObject()) for (Map.Entry<String, JsonElement> en : b.getAsJsonObject().entrySet()) p.add(en.getKey(), en.getValue());
			}
			String token = ex.getRequestHeaders().getFirst("token");
			Integer uid = token == null ? null : tokens.get(token);
			Req r = new Req(p, base, uid == null ? null : users.get(uid));
			JsonElement data;
			try {
				data = h.run(r);
			} catch (Fail f) {
				reply(ex, 200, envelope(f.code, f.getMessage(), JsonNull.INSTANCE, base));
				return;
			}
			reply(ex, 200, envelope(0, "", data == null ? JsonNull.INSTANCE : data, base));
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, envelope(500, String.valueOf(e), JsonNull.INSTANCE, ""));
		} finally {
			ex.close();
		}
	}

	/** A stored file, or a seed image drawn now; null if neither. */
	private byte[] file(String name) {
		byte[] b = files.get(name);
		if (b == null && seedImages.contains(name)) b = files.computeIfAbsent(name, Images::placeholder);
		return b;
	}

	private boolean isSelf(URI uri) {
		String h = uri.getHost();
		boolean local = h.equals("localhost") || h.startsWith("127.") || h.equals("[::1]") || h.equals("::1");
		return local && (uri.getPort() == getPort() || uri.getPort() == -1 && getPort() == 80);
	}

	private static JsonObject envelope(int code, String msg, JsonElement data, String base) {
		return o("code", code, "msg", msg, "timestamp", now(), "data", abs(data, base));
	}

	private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : b.length);
		if (!head) try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** Qiniu form upload: multipart fields token, key, file; reply {key, hash}. */
	private void upload(HttpExchange ex) throws IOException {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> parts = Multipart.parse(ct, ex.getRequestBody().readAllBytes());
		String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : "";
		byte[] file = parts.get("file");
		// Qiniu checks a token's signature and its put policy's bucket and deadline; here a token
		// passes only by having been issued by /upload/token, and it stays good for any number of
		// uploads and any key.
		if (!uploadTokens.contains(token)) {
			reply(ex, 401, o("error", "invalid upload token"));
		} else if (file == null || file.length == 0) {
			reply(ex, 400, o("error", "file is empty"));
		} else {
			String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : "";
			// Qiniu names a keyless upload after its hash; here the name is the hex SHA-1 of the
			// bytes plus ".jpg", whatever the bytes are.
			if (key.isEmpty()) key = hex(sha1(file)) + ".jpg";
			files.put(key, file);
			// Qiniu's hash is its etag, a URL-safe base64 text built on the SHA-1; this one is
			// plain lowercase hex of the SHA-1, so the two differ for the same file.
			reply(ex, 200, o("key", key, "hash", hex(sha1(file))));
		}
	}

	static byte[] sha1(byte[] b) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(b);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ routes

	private void on(String method, String path, Handler h) {
		routes.put(method + " " + path, h);
	}

	private void routes() {
		// debug: the SMS code last issued for a mobile (no SMS can be sent)
		on("GET", "/debug/sms", r -> o("mobile", r.s("mobile"), "code", smsCodes.get(r.s("mobile"))));

		// ---------------- account
		on("POST", "/user/login", r -> {
			int type = r.i("type");
			User u;
			if (type == 0) {
				u = byMobile(r.s("mobile"));
				if (u == null || !matches(u.password, r.s("password"))) throw fail("手机号或密码错误");
			} else if (type == 1 || type == 2) {
				if (!r.has("third_uid")) throw fail("缺少第三方账号");
				u = byThird(type, r.s("third_uid"));
				if (u == null) return o("user_id", "0");
			} else throw fail("未知登录方式");
			u.loginType = type;
			return loginInfo(u);
		});
		on("GET", "/user/register", r -> result(byMobile(r.s("mobile")) != null));
		on("POST", "/user/register", r -> {
			int type = r.i("type");
			String nick = r.s("nick").trim();
			if (nick.isEmpty()) throw fail("请输入昵称");
			User u = new User();
			String avatar = r.s("avatar");
			if (type == 0) {
				String mobile = r.s("mobile"), pwd = r.s("password");
				if (byMobile(mobile) != null) throw fail("该手机号已注册");
				checkCode(mobile, r.s("verify"));
				if (pwd.length() < 6 || pwd.length() > 30) throw fail("密码长度不正确");
				u.mobile = mobile;
				u.password = pwd;
				avatar = fileRef(avatar);
				smsCodes.remove(mobile);
			} else if (type == 1 || type == 2) {
				String uid = r.s("third_uid");
				if (uid.isEmpty()) throw fail("缺少第三方账号");
				if (byThird(type, uid) != null) throw fail("该账号已注册");
				if (type == 1) u.weibo = uid;
				else u.weixin = uid;
			} else throw fail("未知注册方式");
			u.id = nextUser++;
			u.nick = nick;
			u.avatar = avatar.isEmpty() ? str(config, "default_avatar") : avatar;
			u.gender = r.i("gender");
			u.credit = num(config, "new_user_credit");
			u.loginType = type;
			addUser(u);
			return loginInfo(u);
		});
		on("POST", "/user/v2/verify", r -> {
			String mobile = r.s("mobile");
			if (mobile.isEmpty() && r.user != null) mobile = r.user.mobile;
			if (mobile.isEmpty()) throw fail("请输入手机号");
			if (!mobile.matches("1\\d{10}")) throw fail("手机号码不正确");
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(mobile, code);
			return o("hmac", hmac(mobile + code));
		});
		on("POST", "/user/findpassword", r -> {
			String mobile = r.s("mobile"), pwd = r.s("new_password");
			User u = byMobile(mobile);
			if (u == null) throw fail("该手机号未注册");
			checkCode(mobile, r.s("verify"));
			if (pwd.length() < 6 || pwd.length() > 30) throw fail("密码长度不正确");
			u.password = pwd;
			smsCodes.remove(mobile);
			return result(true);
		});
		on("GET", "/user/info", r -> {
			User u = r.has("user_id") ? users.get(r.i("user_id")) : r.need();
			if (u == null) throw fail("用户不存在");
			return o("user_id", u.id, "nick", u.nick, "avatar", u.avatar, "credit", u.credit,
					"work_count", String.valueOf(u.works.size()), "favorite_count", String.valueOf(u.favorites.size()));
		});
		on("PUT", "/user/info", r -> {
			User u = r.need();
			if (!"password".equals(r.s("type"))) throw fail("不支持的修改");
			String np = r.s("new_password");
			if (!matches(u.password, r.s("old_password"))) throw fail("原密码错误");
			if (!np.equals(r.s("confirm_password"))) throw fail("两次输入的密码不一致");
			if (np.length() < 6 || np.length() > 30) throw fail("密码长度不正确");
			u.password = np;
			return result(true);
		});
		on("GET", "/user/bind", r -> {
			User u = r.need();
			return o("mobile", u.mobile.isEmpty() ? "0" : u.mobile, "weibo", !u.weibo.isEmpty(), "weixin", !u.weixin.isEmpty());
		});
		on("POST", "/user/bind", r -> {
			User u = r.need();
			int type = r.i("type");
			if (type == 1 || type == 2) {
				String uid = r.s("third_uid");
				if (uid.isEmpty()) throw fail("缺少第三方账号");
				User other = byThird(type, uid);
				if (other != null && other != u) throw fail("该账号已绑定其他用户");
				if (type == 1) u.weibo = uid;
				else u.weixin = uid;
			} else if (type == 0 && r.has("new_mobile")) {
				String nm = r.s("new_mobile");
				if (!matches(u.password, r.s("password"))) throw fail("密码错误");
				checkCode(u.mobile, r.s("old_verify"));
				checkCode(nm, r.s("new_verify"));
				User other = byMobile(nm);
				if (other != null && other != u) throw fail("该手机号已被使用");
				smsCodes.remove(u.mobile);
				smsCodes.remove(nm);
				u.mobile = nm;
			} else if (type == 0) {
				String mobile = r.s("mobile"), pwd = r.s("password");
				if (!u.mobile.isEmpty()) throw fail("已绑定手机号");
				if (byMobile(mobile) != null) throw fail("该手机号已被使用");
				checkCode(mobile, r.s("verify"));
				if (pwd.length() < 6 || pwd.length() > 30) throw fail("密码长度不正确");
				smsCodes.remove(mobile);
				u.mobile = mobile;
				u.password = pwd;
			} else throw fail("未知绑定方式");
			return result(true);
		});
		on("DELETE", "/user/bind", r -> {
			User u = r.need();
			int type = r.i("type");
			if (type != 1 && type != 2) throw fail("未知绑定方式");
			int ways = (u.mobile.isEmpty() ? 0 : 1) + (u.weibo.isEmpty() ? 0 : 1) + (u.weixin.isEmpty() ? 0 : 1);
			if ((type == 1 ? u.weibo : u.weixin).isEmpty()) return result(false);
			if (ways <= 1) throw fail("至少保留一种登录方式");
			if (type == 1) u.weibo = "";
			else u.weixin = "";
			return result(true);
		});
		on("POST", "/user/msg/token", r -> {
			String id = r.s("registration_id");
			if (id.isEmpty()) return result(false);
			pushTokens.put(id, r.user == null ? 0 : r.user.id);
			return result(true);
		});
		on("DELETE", "/user/msg/token", r -> result(pushTokens.remove(r.s("registration_id")) != null));

		// ---------------- messages
		on("GET", "/user/msg/list", r -> {
			User u = r.need();
			String type = r.s("type");
			List<Msg> all = u.msgs.stream().filter(m -> m.type.equals(type))
					.sorted(Comparator.comparingInt((Msg m) -> m.id).reversed()).collect(Collectors.toList());
			return arr(page(all, m -> m.id, r.i("last_id"), r.size(10)).stream().map(this::msgJson).collect(Collectors.toList()));
		});
		on("POST", "/user/msg/read", r -> {
			User u = r.need();
			for (Msg m : u.msgs) if (m.id == r.i("msg_id")) {
				m.read = 1;
				return result(true);
			}
			return result(false);
		});
		on("DELETE", "/user/msg", r -> result(r.need().msgs.removeIf(m -> m.id == r.i("msg_id"))));
		on("GET", "/user/msg/count/unread", r -> {
			User u = r.need();
			JsonArray a = new JsonArray();
			for (String t : new String[]{"notice", "message"})
				a.add(o("type", t, "count", u.msgs.stream().filter(m -> m.type.equals(t) && m.read == 0).count()));
			return a;
		});

		// ---------------- articles
		on("GET", "/article/v2/list", r -> {
			List<JsonObject> all = articles.values().stream()
					.sorted(Comparator.comparingLong((JsonObject a) -> a.get("published_at").getAsLong())
							.thenComparingLong(a -> a.get("article_id").getAsLong()).reversed())
					.collect(Collectors.toList());
			long lp = r.l("last_published_at"), li = r.l("last_id");
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject a : all) {
				long pub = a.get("published_at").getAsLong(), id = a.get("article_id").getAsLong();
				if ("recommend".equals(r.s("type"))) {
					if (!a.has("recommend") || !a.get("recommend").getAsBoolean()) continue;
				} else if (lp > 0 && !(pub < lp || pub == lp && id < li)) continue;
				if (out.size() >= r.size(10)) break;
				out.add(o("article_id", str(a, "article_id"), "title", str(a, "title"), "summary", str(a, "summary"),
						"thumb", str(a, "thumb"), "published_at", String.valueOf(pub), "user", a.get("user"),
						"comment_count", commentCount(str(a, "article_id"))));
			}
			return arr(out);
		});
		on("GET", "/article/v2", r -> {
			JsonObject a = article(r.s("article_id"));
			JsonObject d = a.deepCopy();
			d.remove("recommend");
			d.addProperty("published_at", String.valueOf(a.get("published_at").getAsLong()));
			d.addProperty("comment_count", commentCount(str(a, "article_id")));
			for (JsonElement e : d.getAsJsonArray("content")) {
				JsonObject c = e.getAsJsonObject();
				c.addProperty("is_favorite", r.user != null && c.has("picture") && findFav(r.user, num(c, "material_id"), str(c, "picture")) != null);
			}
			return d;
		});
		on("GET", "/article/comment/list", r -> {
			String aid = str(article(r.s("article_id")), "article_id");
			List<Comment> all = comments.values().stream().filter(c -> c.articleId.equals(aid))
					.sorted(Comparator.comparingInt((Comment c) -> c.id).reversed()).collect(Collectors.toList());
			List<JsonElement> out = new ArrayList<>();
			for (Comment c : page(all, c -> c.id, r.i("last_id"), r.size(10)))
				out.add(o("comment_id", c.id, "user", userJson(users.get(c.userId)), "to_user", userJson(users.get(c.toUser)),
						"content", c.content, "created_at", c.created, "like_count", c.likes.size(),
						"is_like", r.user != null && c.likes.contains(r.user.id) ? 1 : 0));
			return arr(out);
		});
		on("POST", "/article/comment", r -> {
			User u = r.need();
			String aid = str(article(r.s("article_id")), "article_id");
			String content = r.s("content").trim();
			if (content.isEmpty()) throw fail("评论内容不能为空");
			int to = r.i("to_user");
			if (to != 0 && !users.containsKey(to)) throw fail("回复的用户不存在");
			addComment(u, aid, to, content, now());
			return result(true);
		});
		on("DELETE", "/article/comment", r -> {
			User u = r.need();
			Comment c = comments.get(r.i("comment_id"));
			if (c == null) throw fail("评论不存在");
			if (c.userId != u.id) throw fail("只能删除自己的评论");
			comments.remove(c.id);
			for (User x : users.values()) for (Msg m : x.msgs) if (m.commentId == c.id) m.contentDeleted = 1;
			return result(true);
		});
		on("POST", "/article/comment/like", r -> {
			User u = r.need();
			Comment c = comments.get(r.i("comment_id"));
			if (c == null) throw fail("评论不存在");
			return result(c.likes.add(u.id));
		});
		on("DELETE", "/article/comment/like", r -> {
			User u = r.need();
			Comment c = comments.get(r.i("comment_id"));
			if (c == null) throw fail("评论不存在");
			return result(c.likes.remove(u.id));
		});
		on("POST", "/user/report", r -> {
			String type = r.s("ref_type");
			boolean exists = "article_comment".equals(type) ? comments.containsKey(r.i("ref_id")) : articles.containsKey(r.s("ref_id"));
			if (!exists) throw fail("举报对象不存在");
			if (r.s("reason").isEmpty()) throw fail("请选择举报原因");
			reports.add(o("user_id", r.user == null ? 0 : r.user.id, "ref_id", r.s("ref_id"), "ref_type", type,
					"reason", r.s("reason"), "report_content", r.s("report_content"), "created_at", now()));
			return result(true);
		});

		// ---------------- favourites, works, misc
		on("POST", "/user/favorite", r -> {
			User u = r.need();
			String pic = fileRef(r.s("picture"));
			if (pic.isEmpty()) throw fail("缺少图片");
			int mid = r.i("material_id");
			if (findFav(u, mid, pic) == null) {
				Work w = new Work();
				w.id = nextFav++;
				w.materialId = mid;
				w.materialType = templates.containsKey(mid) ? num(templates.get(mid), "type") : 0;
				w.picture = pic;
				w.created = now();
				u.favorites.add(w);
			}
			return result(true);
		});
		on("DELETE", "/user/favorite", r -> {
			User u = r.need();
			Work w = findFav(u, r.i("material_id"), r.s("picture"));
			return result(w != null && u.favorites.remove(w));
		});
		on("GET", "/user/favorite/list", r -> workList(r, r.need().favorites, true));
		on("GET", "/user/work/list", r -> workList(r, r.need().works, false));
		on("DELETE", "/user/work", r -> result(r.need().works.removeIf(w -> w.id == r.i("work_id"))));
		on("POST", "/work", r -> {
			User u = r.need();
			String pic = fileRef(r.s("picture"));
			if (pic.isEmpty()) throw fail("缺少图片");
			Work w = new Work();
			w.id = nextWork++;
			w.materialId = r.i("material_id");
			w.materialType = templates.containsKey(w.materialId) ? num(templates.get(w.materialId), "type") : 0;
			w.picture = pic;
			w.created = now();
			u.works.add(w);
			return result(w.id);
		});
		on("POST", "/work/submit", r -> {
			User u = r.need();
			String pic = fileRef(r.s("picture"));
			if (pic.isEmpty()) throw fail("缺少图片");
			submissions.add(o("user_id", u.id, "picture", pic, "material_id", r.i("material_id"), "note", r.s("note"), "created_at", now()));
			return result(true);
		});
		on("GET", "/upload/token", r -> {
			// A token Qiniu accepts is the access key, an HMAC-SHA1 signature and a URL-safe
			// base64 put policy joined by colons; this one is an unsigned random string that only
			// this server's /qiniu/upload takes.
			String t = "hlgup" + hex(random.generateSeed(12));
			uploadTokens.add(t);
			return o("token", t);
		});
		on("POST", "/user/feedback", r -> {
			String content = r.s("content").trim();
			if (content.isEmpty()) throw fail("请输入反馈内容");
			feedback.add(o("user_id", r.user == null ? 0 : r.user.id, "content", content, "contact", r.s("contact"), "created_at", now()));
			return result(true);
		});
		on("POST", "/user/invite", r -> {
			User u = r.need();
			User inviter = users.get(r.i("user_id"));
			if (inviter == null || !inviter.nick.equals(r.s("nick").trim())) throw fail("天商号或昵称不正确");
			if (inviter == u) throw fail("不能填写自己");
			if (u.invited) throw fail("已经兑换过邀请奖励");
			u.invited = true;
			int reward = num(config, "invite_credit");
			u.credit += reward;
			inviter.credit += reward;
			return result(true);
		});
		on("POST", "/exchange/code/bind", r -> {
			User u = r.need();
			String code = r.s("code").trim();
			JsonObject c = exchangeCodes.get(code);
			if (c == null) throw fail("兑换码无效");
			if (u.codes.contains(code)) throw fail("兑换码已使用");
			int uses = codeUses.getOrDefault(code, 0);
			if (c.has("max_uses") && uses >= num(c, "max_uses")) throw fail("兑换码已被领完");
			codeUses.put(code, uses + 1);
			u.codes.add(code);
			JsonArray reward = new JsonArray();
			for (JsonObject rw : objects(c, "reward")) {
				u.credit += num(rw, "credit");
				if (rw.has("mark_ids")) for (JsonElement m : rw.getAsJsonArray("mark_ids")) u.marks.add(m.getAsInt());
				if (rw.has("material_ids")) for (JsonElement m : rw.getAsJsonArray("material_ids")) u.materials.add(m.getAsInt());
				reward.add(o("name", str(rw, "name"), "value", str(rw, "value")));
			}
			return o("title", str(c, "title"), "reward", reward);
		});
		on("POST", "/task/notice", r -> {
			User u = r.need();
			String type = r.s("type");
			JsonObject tasks = config.getAsJsonObject("tasks");
			if (!tasks.has(type)) throw fail("未知任务");
			String key = "daily_share_work".equals(type) ? type + ":" + LocalDate.now() : type;
			boolean first = u.tasks.add(key);
			if (first) u.credit += num(tasks, type);
			return o("result", first, "user_credit", u.credit);
		});
		on("POST", "/tool/version/check", r -> {
			String v = str(version, "version");
			return o("result", compareVersions(v, r.s("version")) > 0, "version", v,
					"version_url", "/files/" + str(version, "file"));
		});
		on("GET", "/tool/theme", r -> theme.get("data"));

		// ---------------- materials (templates)
		on("GET", "/material/parameters", r -> parameters);
		on("GET", "/material/list", r -> {
			int func = r.i("func"), style = r.i("style"), color = r.i("color"), pics = r.i("pic_num");
			List<JsonElement> out = new ArrayList<>();
			for (JsonObject t : templates.values()) {
				if (func != 0 && !in(t, "func", func)) continue;
				if (style != 0 && num(t, "style") != style) continue;
				if (color != 0 && num(t, "color") != color) continue;
				if (pics > 0 && !fits(t, pics)) continue;
				out.add(templateItem(t));
			}
			int size = r.size(12), pageNum = Math.max(1, r.i("page_num"));
			int from = Math.min(out.size(), (pageNum - 1) * size);
			return arr(out.subList(from, Math.min(out.size(), from + size)));
		});
		on("GET", "/material/buy", r -> {
			if ("status".equals(r.s("type"))) {
				JsonObject t = templates.get(r.i("material_id"));
				return o("material_id", r.i("material_id"), "is_delete", t == null, "credit", t == null ? 0 : num(t, "credit"));
			}
			return result(r.need().materials.stream().map(String::valueOf).collect(Collectors.joining(",")));
		});
		on("POST", "/material/buy", r -> {
			User u = r.need();
			JsonObject t = templates.get(r.i("material_id"));
			if (t == null) throw fail("模板不存在");
			int id = num(t, "material_id"), price = num(t, "credit");
			if (u.materials.contains(id) || price <= 0) return o("result", true, "has_buy", true, "user_credit", u.credit);
			if (u.credit < price) throw fail("金币不足");
			u.credit -= price;
			u.materials.add(id);
			return o("result", true, "has_buy", false, "user_credit", u.credit);
		});
		on("GET", "/material/detail", r -> {
			JsonObject t = templates.get(r.i("material_id"));
			if (t == null) throw fail("模板不存在");
			int id = num(t, "material_id");
			if (num(t, "credit") > 0 && (r.user == null || !r.user.materials.contains(id))) throw fail("请先购买该模板");
			return o("material_id", id, "mark_id", id, "type", num(t, "type"), "credit", num(t, "credit"),
					"modified_at", t.get("modified_at").getAsLong(), "content", t.get("content"));
		});
		on("GET", "/material/recommend", r -> arr(templates.values().stream()
				.filter(t -> t.has("recommend") && t.get("recommend").getAsBoolean()).map(this::templateItem).collect(Collectors.toList())));

		// ---------------- marks
		on("GET", "/mark/list", r -> {
			String kind = r.s("type");
			if (!kind.equals("word") && !kind.equals("watermark") && !kind.equals("arrow")) throw fail("未知类型");
			int n = r.i("n");
			return arr(marksOf(kind).stream().limit(n > 0 ? n : Long.MAX_VALUE).collect(Collectors.toList()));
		});
		on("GET", "/mark/v2/list", r -> {
			String type = r.s("type");
			if ("watermark".equals(type)) return arr(marksOf("watermark_v2"));
			if (!"tag".equals(type)) throw fail("未知类型");
			boolean rec = "recommend".equals(r.s("list_type"));
			return arr(marksOf("tag").stream().filter(m -> !rec || m.has("recommend") && m.get("recommend").getAsBoolean())
					.limit(r.size(10)).map(Server::flat).collect(Collectors.toList()));
		});
		on("GET", "/mark/cat/group/list", r -> {
			boolean tag = "tag".equals(r.s("cat_type"));
			if (!tag && !"sticker".equals(r.s("cat_type"))) throw fail("未知类型");
			List<JsonObject> groups = tag ? tagGroups : pasterGroups;
			int size = r.has("page_size") ? r.size(4) : groups.size(), pageNum = Math.max(1, r.i("page_num"));
			int from = Math.min(groups.size(), (pageNum - 1) * size);
			List<JsonElement> out = new ArrayList<>();
			for (JsonObject g : groups.subList(from, Math.min(groups.size(), from + size))) {
				JsonObject x = g.deepCopy();
				x.remove("marks");
				x.remove("package");
				JsonArray list = new JsonArray();
				for (int id : ids(g)) list.add(flat(marks.get(id)));
				x.add("list", list);
				if (tag) x.addProperty("is_package", g.has("package") && g.get("package").getAsBoolean() && !ownsGroup(r.user, g));
				out.add(x);
			}
			return arr(out);
		});
		on("GET", "/mark/detail", r -> {
			int id = r.i("mark_id");
			JsonObject m = marks.get(id);
			if (m == null) throw fail("素材不存在");
			if (num(m, "credit") > 0 && !owns(r.user, id)) throw fail("请先购买该素材");
			return o("mark_id", id, "credit", num(m, "credit"), "content", r.text(m.get("content")));
		});
		on("GET", "/mark/history", r -> {
			User u = r.need();
			List<JsonElement> out = new ArrayList<>();
			for (int id : u.history.getOrDefault(r.s("type"), List.of()))
				out.add(o("mark_id", id, "content", r.text(marks.get(id).get("content"))));
			return arr(out);
		});
		on("POST", "/mark/history", r -> {
			User u = r.need();
			String type = r.s("type");
			String kind = "tag".equals(type) ? "tag" : "sticker".equals(type) ? "paster" : null;
			if (kind == null) throw fail("未知类型");
			List<Integer> ids = new ArrayList<>();
			for (String s : r.s("mark_ids").split(",")) {
				try {
					int id = Integer.parseInt(s.trim());
					if (kind.equals(markKind.get(id)) && !ids.contains(id)) ids.add(id);
				} catch (NumberFormatException ignored) {
				}
			}
			u.history.put(type, ids);
			return result(true);
		});
		on("GET", "/mark/content/custom/list", r -> o("result", GSON.toJsonTree(r.need().words)));
		on("POST", "/mark/content/custom", r -> {
			User u = r.need();
			String w = r.s("content").trim();
			if (w.isEmpty()) throw fail("内容不能为空");
			u.words.remove(w);
			u.words.add(0, w);
			return result(true);
		});
		on("DELETE", "/mark/content/custom", r -> result(r.need().words.remove(r.s("content").trim())));
		on("GET", "/mark/custom/list", r -> {
			User u = r.need();
			String type = r.has("mark_type") ? r.s("mark_type") : null;
			return arr(u.customs.stream().filter(c -> type == null || c.markType.equals(type)).map(c -> customJson(u, c)).collect(Collectors.toList()));
		});
		on("POST", "/mark/custom", r -> {
			User u = r.need();
			String pic = fileRef(r.s("picture"));
			if (pic.isEmpty()) throw fail("缺少图片");
			Custom c = new Custom();
			c.id = nextCustom++;
			c.markId = r.i("mark_id");
			c.markType = r.has("mark_type") ? r.s("mark_type") : "watermark";
			c.picture = pic;
			u.customs.add(0, c);
			return customJson(u, c);
		});
		on("DELETE", "/mark/custom", r -> result(r.need().customs.removeIf(c -> c.id == r.i("custom_id"))));
		on("POST", "/mark/custom/sort", r -> {
			User u = r.need();
			List<Custom> sorted = new ArrayList<>();
			for (String s : r.s("custom_ids").split(",")) {
				for (Custom c : u.customs) if (String.valueOf(c.id).equals(s.trim()) && !sorted.contains(c)) sorted.add(c);
			}
			for (Custom c : u.customs) if (!sorted.contains(c)) sorted.add(c);
			u.customs.clear();
			u.customs.addAll(sorted);
			return result(true);
		});
		on("GET", "/mark/buy", r -> result(r.need().marks.stream().map(String::valueOf).collect(Collectors.joining(","))));
		on("POST", "/mark/buy", r -> {
			User u = r.need();
			int id = r.i("mark_id");
			JsonObject m = marks.get(id);
			if (m == null) throw fail("素材不存在");
			int price = num(m, "credit");
			if (owns(u, id) || price <= 0) return o("result", true, "has_buy", true, "user_credit", u.credit);
			if (u.credit < price) throw fail("金币不足");
			u.credit -= price;
			u.marks.add(id);
			return o("result", true, "has_buy", false, "user_credit", u.credit);
		});
		on("POST", "/mark/cat/buy", r -> {
			User u = r.need();
			JsonObject g = null;
			for (JsonObject x : tagGroups) if (num(x, "cat_id") == r.i("cat_id")) g = x;
			if (g == null || !g.has("package") || !g.get("package").getAsBoolean()) throw fail("套餐不存在");
			if (ownsGroup(u, g)) return o("result", true, "has_buy", true, "user_credit", u.credit);
			int price = num(g, "package_credit");
			if (u.credit < price) throw fail("金币不足");
			u.credit -= price;
			u.packages.add(num(g, "cat_id"));
			for (int id : ids(g)) if (num(marks.get(id), "credit") > 0) u.marks.add(id);
			return o("result", true, "has_buy", false, "user_credit", u.credit);
		});
	}

	// ------------------------------------------------------------------ route helpers

	private Comment addComment(User u, String articleId, int toUser, String content, long created) {
		Comment c = new Comment();
		c.id = nextComment++;
		c.userId = u.id;
		c.toUser = toUser;
		c.articleId = articleId;
		c.content = content;
		c.created = created;
		comments.put(c.id, c);
		User to = users.get(toUser);
		if (to != null && to != u) {
			JsonObject a = articles.get(articleId);
			Msg m = new Msg();
			m.id = nextMsg++;
			m.type = "message";
			m.commentId = c.id;
			m.from = userJson(u);
			m.title = u.nick + " 回复了你";
			m.content = content;
			m.redirect = "ttxs://post/detail/" + articleId;
			m.thumb = str(a, "thumb");
			m.created = created;
			to.msgs.add(m);
		}
		return c;
	}

	private JsonObject msgJson(Msg m) {
		return o("msg_id", m.id, "from_user", m.from, "title", m.title, "content", m.content, "redirect_url", m.redirect,
				"thumb", m.thumb, "is_read", m.read, "is_content_delete", m.contentDeleted, "created_at", m.created);
	}

	private JsonObject article(String id) {
		JsonObject a = articles.get(id);
		if (a == null) throw fail("文章不存在");
		return a;
	}

	private long commentCount(String articleId) {
		return comments.values().stream().filter(c -> c.articleId.equals(articleId)).count();
	}

	private static Work findFav(User u, int materialId, String picture) {
		String pic = fileRef(picture);
		for (Work w : u.favorites) if (w.materialId == materialId && w.picture.equals(pic)) return w;
		return null;
	}

	private JsonArray workList(Req r, List<Work> list, boolean fav) {
		List<Work> sorted = new ArrayList<>(list);
		sorted.sort(Comparator.comparingInt((Work w) -> w.id).reversed());
		JsonArray a = new JsonArray();
		for (Work w : page(sorted, w -> w.id, r.i("last_id"), r.size(10)))
			a.add(o("favorite_id", fav ? w.id : 0, "work_id", fav ? 0 : w.id, "created_at", String.valueOf(w.created),
					"content", o("material_id", w.materialId, "material_type", w.materialType, "picture", w.picture)));
		return a;
	}

	private JsonObject customJson(User u, Custom c) {
		return o("custom_id", c.id, "mark_id", c.markId, "mark_type", c.markType, "picture", c.picture, "user_id", u.id);
	}

	private JsonObject templateItem(JsonObject t) {
		int id = num(t, "material_id");
		return o("material_id", id, "mark_id", id, "type", num(t, "type"), "credit", num(t, "credit"),
				"preview", t.get("preview"), "created_at", t.get("created_at").getAsLong(), "modified_at", t.get("modified_at").getAsLong());
	}

	/** Whether a template can take this many photos (normal: some layout's num; long: at least the sum). */
	private static boolean fits(JsonObject t, int pics) {
		int sum = 0;
		boolean any = false;
		for (JsonElement e : t.getAsJsonObject("content").getAsJsonArray("layout")) {
			int n = num(e.getAsJsonObject(), "num");
			sum += n;
			any |= n == pics;
		}
		return num(t, "type") == 1 ? any : pics >= sum;
	}

	private List<JsonObject> marksOf(String kind) {
		return marks.entrySet().stream().filter(e -> kind.equals(markKind.get(e.getKey()))).map(Map.Entry::getValue)
				.collect(Collectors.toList());
	}

	/** A tag or paster list item: its content fields next to mark_id, credit and modified_at. */
	private static JsonObject flat(JsonObject m) {
		JsonObject x = m.getAsJsonObject("content").deepCopy();
		x.addProperty("mark_id", num(m, "mark_id"));
		x.addProperty("credit", num(m, "credit"));
		x.add("modified_at", m.get("modified_at"));
		return x;
	}

	private static List<Integer> ids(JsonObject group) {
		List<Integer> l = new ArrayList<>();
		for (JsonElement e : group.getAsJsonArray("marks")) l.add(e.getAsInt());
		return l;
	}

	private boolean owns(User u, int markId) {
		return u != null && u.marks.contains(markId);
	}

	private boolean ownsGroup(User u, JsonObject g) {
		if (u == null) return false;
		if (u.packages.contains(num(g, "cat_id"))) return true;
		for (int id : ids(g)) if (num(marks.get(id), "credit") > 0 && !u.marks.contains(id)) return false;
		return true;
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
			if (p != q) return Integer.compare(p, q);
		}
		return 0;
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
