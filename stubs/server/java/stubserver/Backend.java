// Stand-in for the app's backend: the in-memory state (seeded from stubs/server/seed.json) and the
// 43 calls of MyConstant, each answered from that state and the request.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

final class Backend {
	static final int PAGE_TRYEAT = 5, PAGE_GOODS = 6, PAGE_TREASURE = 5, PAGE_SAYBAR = 5;

	// ---- records, named as in seed.json ----
	static final class User { int id; String phone = "", psw = "", nickname = "", sex = "1", avatar = "", name = "",
			birth_date = "1990-09-15", job = "", signature = "", area = "", insert_date = ""; int address; }
	static final class Area { int id, parent; String name; }
	static final class Address { int id, member; String true_name = "", mobile = "", area = "", info, detail = "", is_default = "0"; }
	static final class Category { String gc_id, gc_name; }
	static final class Goods { int id, sales; String gc, name, unit = "/件", ship = "浙江杭州", image; double price, discount; }
	static final class TryEat { int id, number, praise, apply, start, end; String type, ad = "0", name, price = "0", image; List<String> attr = new ArrayList<>(); }
	static final class TClass { String tc_id, desc; }
	static final class Treasure { int id, number, praise, start, end; String tc, name, price = "0", preferential = "", is_begin = "1", ad = "0", image; List<String> attr = new ArrayList<>(); }
	static final class Comment { int member; String content = "", date = ""; }
	static final class Post { int id, member; String content = "", date = ""; List<String> images = new ArrayList<>(); List<Comment> comments = new ArrayList<>(); }
	static final class Collect { int id, member, goods; String type, date = ""; }
	static final class CartRow { int id, member, goods, num; }
	static final class Line { int goods, num; double price, discount; }
	static final class Order { int id, member; String num, state = "10", date = ""; List<Line> lines = new ArrayList<>(); }
	static final class Apply { int id, member, item; String kind = "1", feedback = "0", date = ""; Map<String, String> review; }
	static final class Praise { int member, item; String kind; }
	static final class Point { int id, member, sum, minus, num = 1; String goods_id = "0", name = "", image = "", time = ""; }
	static final class Update { String version_number = "1.0", update_desc = "", file = "youpinyouke.apk"; }
	static final class Sms { String phone, code, kind; int member; long time; }
	static final class Seed { Update update; List<String> jobs; List<Area> areas; List<User> users; List<Address> addresses;
		List<Category> sale_categories; List<Goods> goods; List<TryEat> tryeats; List<TClass> treasure_classes;
		List<Treasure> treasures; List<Post> posts; List<Collect> collections; List<CartRow> carts; List<Order> orders;
		List<Apply> applications; List<Praise> praises; List<Point> points; }

	final String base;
	private final Seed s;
	private final Map<String, Integer> userTokens = new HashMap<>(), serverTokens = new HashMap<>();
	private final Map<String, Sms> sms = new HashMap<>();
	final Set<String> qiniuTokens = new HashSet<>();
	final Map<String, byte[]> files = new HashMap<>();
	private final Set<String> viewed = new HashSet<>();
	private final Map<String, Function<Map<String, String>, JsonObject>> routes = new LinkedHashMap<>();
	private final SecureRandom rnd = new SecureRandom();
	private final Calendar today = Calendar.getInstance();
	private int nextId = 1000;

	Backend(String base, Path seedFile) throws Exception {
		this.base = base;
		try (Reader r = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) { s = new Gson().fromJson(r, Seed.class); }
		for (Address a : s.addresses) if (a.info == null) a.info = areaPath(a.area);
		for (int i = 0; i < s.collections.size(); i++) s.collections.get(i).id = i + 1;
		for (int i = 0; i < s.carts.size(); i++) s.carts.get(i).id = i + 1;
		for (int i = 0; i < s.applications.size(); i++) s.applications.get(i).id = i + 1;
		for (int i = 0; i < s.points.size(); i++) s.points.get(i).id = i + 1;
		for (int i = 0; i < s.orders.size(); i++) {
			Order o = s.orders.get(i);
			o.id = i + 1;
			if (o.num == null) o.num = o.date.replaceAll("\\D", "") + String.format("%04d", o.id);
			for (Line l : o.lines) { Goods g = goods(l.goods); l.price = g.price; l.discount = g.discount; }
		}
		for (User u : s.users) {
			Address a = defaultAddress(u.id);
			if (a != null) u.address = a.id;
		}
		route();
	}

	JsonObject call(String path, Map<String, String> p) {
		Function<Map<String, String>, JsonObject> f = routes.get(path);
		if (f == null) return null;
		synchronized (this) { return f.apply(p); }
	}

	String apkName() { return s.update.file; }

	// ---- helpers ----
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
			else o.addProperty((String) kv[i], v == null ? "" : String.valueOf(v));
		}
		return o;
	}
	static JsonObject ok(String reason, Object... kv) { JsonObject o = obj(kv); o.addProperty("is_success", "1"); o.addProperty("reason", reason); return o; }
	static JsonObject fail(String reason, Object... kv) { JsonObject o = obj(kv); o.addProperty("is_success", "0"); o.addProperty("reason", reason); return o; }
	static JsonObject needLogin() { return fail("请先登录"); }
	static String v(Map<String, String> p, String k) { String x = p.get(k); return x == null ? "" : x.trim(); }
	static int num(String x, int def) { try { return Integer.parseInt(x.trim()); } catch (Exception e) { return def; } }
	static String money(double d) { return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }
	static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }
	private String token(String prefix) { StringBuilder b = new StringBuilder(prefix); for (int i = 0; i < 28; i++) b.append("0123456789abcdef".charAt(rnd.nextInt(16))); return b.toString(); }
	private String day(int offset) { Calendar c = (Calendar) today.clone(); c.add(Calendar.DATE, offset); return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()); }

	String fileUrl(String name) {
		if (name == null || name.isEmpty()) return "";
		if (name.startsWith("http://") || name.startsWith("https://")) return name;
		StringBuilder b = new StringBuilder(base).append("files/");
		String[] segs = name.split("/", -1);
		for (int i = 0; i < segs.length; i++) {
			if (i > 0) b.append('/');
			b.append(java.net.URLEncoder.encode(segs[i], StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return b.toString();
	}
	String detailUrl(String kind, int id) { return base + "detail/" + kind + "/" + id + ".html"; }
	String goodsImage(Goods g) { return fileUrl(g.image != null ? g.image : "goods_" + g.id + ".png"); }
	String tryeatImage(TryEat t) { return fileUrl(t.image != null ? t.image : "tryeat_" + t.id + ".png"); }
	String treasureImage(Treasure t) { return fileUrl(t.image != null ? t.image : "treasure_" + t.id + ".png"); }

	private User userById(int id) { for (User u : s.users) if (u.id == id) return u; return null; }
	private User byPhone(String phone) { for (User u : s.users) if (u.phone.equals(phone)) return u; return null; }
	/** The caller: by user_token when the request carries that field, else by server_token. */
	private User who(Map<String, String> p) {
		Integer id = p.containsKey("user_token") ? userTokens.get(v(p, "user_token")) : serverTokens.get(v(p, "server_token"));
		return id == null ? null : userById(id);
	}
	Goods goods(int id) { for (Goods g : s.goods) if (g.id == id) return g; return null; }
	TryEat tryeat(int id) { for (TryEat t : s.tryeats) if (t.id == id) return t; return null; }
	Treasure treasure(int id) { for (Treasure t : s.treasures) if (t.id == id) return t; return null; }
	private Area area(int id) { for (Area a : s.areas) if (a.id == id) return a; return null; }
	/** "110101" or "11,1101,110101" -> 浙江省杭州市西湖区 (names from the top of the tree down to the last id). */
	String areaPath(String ids) {
		String[] parts = ids == null ? new String[0] : ids.split(",");
		if (parts.length == 0) return "";
		Area a = area(num(parts[parts.length - 1], -1));
		String out = "";
		for (int guard = 0; a != null && guard < 5; guard++) { out = a.name + out; a = area(a.parent); }
		return out;
	}
	private Address defaultAddress(int member) {
		Address first = null;
		for (Address a : s.addresses) if (a.member == member) { if ("1".equals(a.is_default)) return a; if (first == null) first = a; }
		return first;
	}
	private Address address(int id, int member) { for (Address a : s.addresses) if (a.id == id && a.member == member) return a; return null; }
	private int praiseCount(String kind, int item) { int n = 0; for (Praise x : s.praises) if (x.kind.equals(kind) && x.item == item) n++; return n; }
	private boolean praised(User u, String kind, int item) {
		if (u != null) for (Praise x : s.praises) if (x.member == u.id && x.kind.equals(kind) && x.item == item) return true;
		return false;
	}
	private Apply applied(User u, String kind, int item) {
		if (u != null) for (Apply a : s.applications) if (a.member == u.id && a.kind.equals(kind) && a.item == item) return a;
		return null;
	}
	private int applyCount(String kind, int item) { int n = 0; for (Apply a : s.applications) if (a.kind.equals(kind) && a.item == item) n++; return n; }
	private Collect collected(User u, String type, int goods) {
		if (u != null) for (Collect c : s.collections) if (c.member == u.id && c.type.equals(type) && c.goods == goods) return c;
		return null;
	}
	private int points(int member) { int n = 0; for (Point x : s.points) if (x.member == member) n += x.sum - x.minus; return n; }
	private JsonObject page(List<JsonObject> rows, Map<String, String> p, int size, String key) {
		int page = Math.max(1, num(v(p, "page"), 1));
		JsonArray arr = new JsonArray();
		for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) arr.add(rows.get(i));
		JsonObject o = ok("");
		o.addProperty("totalPage", Math.max(1, (rows.size() + size - 1) / size));
		o.addProperty("nowPage", page);
		o.add(key, arr);
		return o;
	}
	private static JsonArray arr(List<JsonObject> rows) { JsonArray a = new JsonArray(); rows.forEach(a::add); return a; }
	private static JsonObject parseParam(String text) {
		try { JsonElement e = JsonParser.parseString(text); return e.isJsonObject() ? e.getAsJsonObject() : null; } catch (Exception e) { return null; }
	}
	private static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}
	private String[] issueTokens(User u) {
		String ut = token("ut"), st = token("st");
		userTokens.put(ut, u.id);
		serverTokens.put(st, u.id);
		return new String[] { ut, st };
	}
	private String newSms(String phone, String kind, int member) {
		Sms m = new Sms();
		m.phone = phone; m.kind = kind; m.member = member; m.time = System.currentTimeMillis();
		m.code = String.format("%06d", rnd.nextInt(1000000));
		String id = token("sms");
		sms.put(id, m);
		System.out.println("[stub-server] SMS to " + phone + " (" + kind + "): code " + m.code + ", smsid " + id);
		return id;
	}

	// ---- the calls ----
	private void route() {
		// A. account
		routes.put("user/login", p -> {
			String phone = v(p, "user_name"), psw = p.getOrDefault("user_psw", "");
			User u = byPhone(phone);
			if (phone.isEmpty() || psw.isEmpty()) return fail("请输入手机号和密码", "server_token", "", "user_token", "");
			if (u == null) return fail("该手机号尚未注册", "server_token", "", "user_token", "");
			if (!u.psw.equals(psw)) return fail("密码错误", "server_token", "", "user_token", "");
			String[] t = issueTokens(u);
			return ok("登录成功", "server_token", t[1], "user_token", t[0], "member_id", u.id);
		});
		routes.put("user/reg_sms", p -> {
			String phone = v(p, "mobile");
			JsonObject r;
			if (!phone.matches("1\\d{10}")) r = fail("请输入正确的手机号", "smsid", "");
			else if (byPhone(phone) != null) r = fail("该手机号已注册", "smsid", "");
			else r = ok("验证码已发送，请注意查收", "smsid", newSms(phone, "reg", 0));
			return obj("result", r);
		});
		routes.put("user/reg", p -> {
			String phone = v(p, "mobile"), psw = p.getOrDefault("psw", "");
			if (!phone.matches("1\\d{10}")) return fail("请输入正确的手机号", "server_token", "", "user_token", "");
			if (psw.isEmpty()) return fail("请输入密码", "server_token", "", "user_token", "");
			if (byPhone(phone) != null) return fail("该手机号已注册", "server_token", "", "user_token", "");
			User u = new User();
			u.id = ++nextId; u.phone = phone; u.psw = psw; u.insert_date = now();
			u.nickname = "优客" + phone.substring(7);
			s.users.add(u);
			String[] t = issueTokens(u);
			return ok("注册成功", "server_token", t[1], "user_token", t[0], "member_id", u.id);
		});
		routes.put("user/find_password", p -> {
			String phone = v(p, "mobile");
			User u = byPhone(phone);
			if (!phone.matches("1\\d{10}")) return fail("请输入正确的手机号", "smsid", "", "member_id", "");
			if (u == null) return fail("该手机号尚未注册", "smsid", "", "member_id", "");
			return ok("验证码已发送，请注意查收", "smsid", newSms(phone, "find", u.id), "member_id", u.id);
		});
		routes.put("user/change_password", p -> {
			String psw = p.getOrDefault("psw", "");
			Sms m = sms.get(v(p, "smsid"));
			if (psw.isEmpty()) return fail("请输入新密码");
			if (m == null || !"find".equals(m.kind)) return fail("请先获取验证码");
			if (System.currentTimeMillis() - m.time > 30 * 60 * 1000L) { sms.remove(v(p, "smsid")); return fail("验证码已过期，请重新获取"); }
			if (!String.valueOf(m.member).equals(v(p, "member_id"))) return fail("用户信息不符");
			if (!m.code.equals(v(p, "code"))) return fail("验证码错误");
			User u = userById(m.member);
			if (u == null || !u.phone.equals(m.phone)) return fail("用户不存在");
			u.psw = psw;
			sms.remove(v(p, "smsid"));
			return ok("密码修改成功，请重新登录");
		});
		// B. me
		routes.put("my/home", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			int collects = 0, applies = 0;
			for (Collect c : s.collections) if (c.member == u.id) collects++;
			for (Apply a : s.applications) if (a.member == u.id) applies++;
			return ok("", "data", obj("member_id", u.id, "avatar", fileUrl(u.avatar), "nickname", u.nickname,
					"point", points(u.id), "collect_number", collects, "tryeat_number", applies));
		});
		routes.put("my/isnew_tryeat", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			String view = "0";
			for (TryEat t : s.tryeats)
				if ("1".equals(t.type) && "0".equals(t.ad) && applied(u, "1", t.id) == null && !viewed.contains(u.id + ":" + t.id)) view = "1";
			return ok("", "is_view", view);
		});
		routes.put("app/update", p -> ok("", "version_number", s.update.version_number,
				"download_url", base + "app/download/" + s.update.file, "update_desc", s.update.update_desc));
		routes.put("app/release", p -> { // publishes a new version: the update entry that app/update offers
			String ver = v(p, "version_number");
			if (!ver.matches("\\d+(\\.\\d+)*") || ver.replace(".", "").length() > 9) return fail("版本号不正确");
			s.update.version_number = ver;
			s.update.update_desc = v(p, "update_desc");
			return ok("发布成功");
		});
		routes.put("my/userinfo", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			Address a = address(u.address, u.id);
			if (a == null) a = defaultAddress(u.id);
			return ok("", "member", obj("member_id", u.id, "mobile", u.phone, "nickname", u.nickname, "signature", u.signature,
					"sex", u.sex, "avatar", fileUrl(u.avatar), "name", u.name, "birth_date", u.birth_date, "insert_date", u.insert_date,
					"job", u.job, "area", u.area, "member_address", a == null ? areaPath(u.area) : a.info,
					"address_detail", a == null ? "" : a.detail, "address_id", a == null ? "0" : a.id));
		});
		routes.put("my/area", p -> {
			String id = v(p, "area_id");
			int parent = id.matches("\\d+") ? Integer.parseInt(id) : 0;
			List<JsonObject> rows = new ArrayList<>();
			for (Area a : s.areas) if (a.parent == parent) rows.add(obj("area_id", a.id, "area_name", a.name));
			JsonArray jobs = new JsonArray();
			s.jobs.forEach(jobs::add);
			return ok("", "job", jobs, "address", arr(rows));
		});
		routes.put("qiniu/token", p -> {
			String zone = v(p, "zone_name").isEmpty() ? "ypykwell" : v(p, "zone_name");
			String t = token("qiniu-" + zone + ":");
			qiniuTokens.add(t);
			return ok("", "up_token", t, "zone_name", zone);
		});
		routes.put("my/set_userinfo", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			JsonObject d = parseParam(p.getOrDefault("param", "{}"));
			if (d == null) return fail("资料格式不正确");
			String x;
			if ((x = str(d, "nickname")) != null) u.nickname = x.trim();
			if ((x = str(d, "signature")) != null) u.signature = x;
			if ((x = str(d, "sex")) != null && !x.isEmpty()) u.sex = x.equals("男") ? "1" : x.equals("女") ? "2" : x;
			if ((x = str(d, "birth_date")) != null && !x.isEmpty()) u.birth_date = x;
			if ((x = str(d, "job")) != null) u.job = x;
			if ((x = str(d, "name")) != null) u.name = x;
			if ((x = str(d, "avatar")) != null && !x.isEmpty()) u.avatar = x;
			if ((x = str(d, "area")) != null && !x.isEmpty()) u.area = x;
			String areaId = !v(p, "area_id_one").isEmpty() ? v(p, "area_id_one") : (x = str(d, "area")) == null ? "" : x;
			String detail = v(p, "address_detail");
			Address a = "0".equals(v(p, "address_id")) || v(p, "address_id").isEmpty() ? null : address(num(v(p, "address_id"), -1), u.id);
			if (a == null && (!detail.isEmpty() || !areaId.isEmpty())) {
				a = new Address();
				a.id = ++nextId; a.member = u.id;
				a.is_default = defaultAddress(u.id) == null ? "1" : "0";
				s.addresses.add(a);
			}
			if (a != null) {
				u.address = a.id;
				a.true_name = !v(p, "truename").isEmpty() ? v(p, "truename") : !a.true_name.isEmpty() ? a.true_name : u.name;
				a.mobile = !v(p, "mobile").isEmpty() ? v(p, "mobile") : !a.mobile.isEmpty() ? a.mobile : u.phone;
				if (!areaId.isEmpty()) a.area = areaId;
				String info = areaPath(a.area);
				a.info = !info.isEmpty() ? info : !v(p, "address_info").isEmpty() ? v(p, "address_info") : a.info == null ? "" : a.info;
				if (!detail.isEmpty()) a.detail = detail;
			}
			return ok("保存成功");
		});
		// C. addresses
		routes.put("address/list", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			List<JsonObject> rows = new ArrayList<>();
			for (Address a : s.addresses) if (a.member == u.id) rows.add(obj("address_id", a.id, "member_id", a.member, "true_name", a.true_name,
					"mobile", a.mobile, "address_info", a.info, "address_detail", a.detail, "area_id_one", a.area, "is_default", a.is_default));
			return ok("", "result", arr(rows));
		});
		routes.put("address/delete", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			Address a = address(num(v(p, "address_id"), -1), u.id);
			if (a == null) return fail("地址不存在");
			s.addresses.remove(a);
			Address next = defaultAddress(u.id);
			if ("1".equals(a.is_default) && next != null) next.is_default = "1";
			if (u.address == a.id) u.address = next == null ? 0 : next.id;
			return ok("删除成功");
		});
		routes.put("address/add", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			if (v(p, "truename").isEmpty() || v(p, "mobile").isEmpty() || v(p, "address_detail").isEmpty()) return fail("请填写完整的收货信息");
			Address a = new Address();
			a.id = ++nextId; a.member = u.id;
			a.true_name = v(p, "truename"); a.mobile = v(p, "mobile"); a.detail = v(p, "address_detail");
			a.area = v(p, "area_id_one");
			a.info = areaPath(a.area).isEmpty() ? v(p, "address_info") : areaPath(a.area);
			a.is_default = "1".equals(v(p, "is_default")) || defaultAddress(u.id) == null ? "1" : "0";
			if ("1".equals(a.is_default)) for (Address o : s.addresses) if (o.member == u.id) o.is_default = "0";
			s.addresses.add(a);
			return ok("添加成功");
		});
		routes.put("address/change", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			Address a = address(num(v(p, "address_id"), -1), u.id);
			if (a == null) return fail("地址不存在");
			if (!v(p, "truename").isEmpty()) a.true_name = v(p, "truename");
			if (!v(p, "mobile").isEmpty()) a.mobile = v(p, "mobile");
			if (!v(p, "address_detail").isEmpty()) a.detail = v(p, "address_detail");
			if (!v(p, "area_id_one").isEmpty()) a.area = v(p, "area_id_one");
			String info = areaPath(a.area);
			a.info = !info.isEmpty() ? info : !v(p, "address_info").isEmpty() ? v(p, "address_info") : a.info;
			if ("1".equals(v(p, "is_default"))) { for (Address o : s.addresses) if (o.member == u.id) o.is_default = "0"; a.is_default = "1"; }
			else if ("0".equals(v(p, "is_default"))) a.is_default = "0";
			return ok("修改成功");
		});
		// D. collections, points, orders, my try-eats
		routes.put("my/collect", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			List<JsonObject> rows = new ArrayList<>();
			for (Collect c : s.collections) {
				if (c.member != u.id) continue;
				String name, price, praise, image;
				if ("1".equals(c.type)) {
					Goods g = goods(c.goods);
					if (g == null) continue;
					int n = 0;
					for (Collect o : s.collections) if ("1".equals(o.type) && o.goods == g.id) n++;
					name = g.name; price = money(g.price); praise = String.valueOf(n); image = goodsImage(g);
				} else {
					Treasure t = treasure(c.goods);
					if (t == null) continue;
					name = t.name; price = t.price; praise = String.valueOf(t.praise + praiseCount("treasure", t.id)); image = treasureImage(t);
				}
				rows.add(obj("collect_id", c.id, "member_id", c.member, "goods_id", c.goods, "goods_type", c.type, "insert_date", c.date,
						"goods_price", price, "goods_name", name, "praise", praise, "item_image", image));
			}
			return ok("", "result", arr(rows));
		});
		routes.put("my/delete_collect", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			int id = num(v(p, "collect_id"), -1);
			boolean gone = s.collections.removeIf(c -> c.id == id && c.member == u.id);
			return gone ? ok("已取消收藏") : fail("收藏不存在");
		});
		routes.put("my/point", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			List<JsonObject> rows = new ArrayList<>();
			for (int i = s.points.size() - 1; i >= 0; i--) {
				Point x = s.points.get(i);
				if (x.member == u.id) rows.add(obj("point_id", x.id, "goods_id", x.goods_id, "sum_point", x.sum, "minus_point", x.minus,
						"goods_name", x.name, "buy_number", x.num, "spending_time", x.time, "goods_image", fileUrl(x.image.isEmpty() ? "point.png" : x.image)));
			}
			return ok("", "result", arr(rows), "point", points(u.id));
		});
		routes.put("my/order", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			List<JsonObject> rows = new ArrayList<>();
			for (int i = s.orders.size() - 1; i >= 0; i--) {
				Order o = s.orders.get(i);
				if (o.member != u.id) continue;
				List<JsonObject> lines = new ArrayList<>();
				for (Line l : o.lines) {
					Goods g = goods(l.goods);
					double mult = l.discount > 0 ? l.discount / 10 : 1;
					lines.add(obj("goods_id", l.goods, "goods_name", g.name, "goods_price", money(l.price * l.num / mult),
							"goods_discount", money(mult), "buy_number", l.num, "goods_image", goodsImage(g)));
				}
				rows.add(obj("order_id", o.id, "order_num", o.num, "member_id", o.member, "order_state", o.state,
						"insert_date", o.date, "order_price", money(total(o)), "goods", arr(lines)));
			}
			return ok("", "result", arr(rows));
		});
		routes.put("my/tryeat", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			List<JsonObject> rows = new ArrayList<>();
			for (int i = s.applications.size() - 1; i >= 0; i--) {
				Apply a = s.applications.get(i);
				if (a.member != u.id) continue;
				String name, price, image, type;
				List<String> attr;
				if ("1".equals(a.kind)) { TryEat t = tryeat(a.item); name = t.name; price = t.price; image = tryeatImage(t); attr = t.attr; type = t.type; }
				else { Treasure t = treasure(a.item); name = t.name; price = t.price; image = treasureImage(t); attr = t.attr; type = "0"; }
				rows.add(obj("meat_id", a.id, "member_id", a.member, "goods_id", a.item, "tryeat_type", a.kind, "is_feedback", a.feedback,
						"type", type, "goods_name", name, "goods_price", price, "goods_attr", attr.isEmpty() ? "" : new Gson().toJson(attr),
						"goods_tryeat_image", image, "insert_date", a.date));
			}
			return ok("", "result", arr(rows));
		});
		routes.put("my/tryeat_return", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			Apply a = null;
			for (Apply x : s.applications) if (x.id == num(v(p, "meat_id"), -1) && x.member == u.id) a = x;
			if (a == null) return fail("试吃记录不存在");
			if ("1".equals(a.feedback)) return fail("您已经评价过了");
			if (v(p, "taste").isEmpty() && v(p, "package").isEmpty()) return fail("请选择评价内容");
			a.feedback = "1";
			a.review = new LinkedHashMap<>();
			for (String k : new String[] { "taste", "price", "package", "other" }) a.review.put(k, v(p, k));
			Point x = new Point();
			x.id = ++nextId; x.member = u.id; x.sum = 10; x.time = now(); x.goods_id = String.valueOf(a.item);
			if ("1".equals(a.kind)) { TryEat t = tryeat(a.item); x.name = t.name; x.image = t.image != null ? t.image : "tryeat_" + t.id + ".png"; }
			else { Treasure t = treasure(a.item); x.name = t.name; x.image = t.image != null ? t.image : "treasure_" + t.id + ".png"; }
			s.points.add(x);
			return ok("评价成功，获得10积分");
		});
		// E. special sell
		routes.put("sale/type", p -> {
			List<JsonObject> rows = new ArrayList<>();
			for (Category c : s.sale_categories) rows.add(obj("gc_id", c.gc_id, "gc_name", c.gc_name));
			return ok("", "result", arr(rows));
		});
		routes.put("sale/goods", p -> {
			User u = who(p);
			String gc = v(p, "gc_id");
			List<Goods> list = new ArrayList<>();
			for (Goods g : s.goods) if (gc.isEmpty() || gc.equals("0") || gc.equals(g.gc)) list.add(g);
			if (gc.isEmpty() || gc.equals("0")) list.sort((a, b) -> b.sales != a.sales ? b.sales - a.sales : a.id - b.id); // 热门商品: best sellers first
			List<JsonObject> rows = new ArrayList<>();
			for (Goods g : list) {
				int n = 0;
				for (Collect c : s.collections) if ("1".equals(c.type) && c.goods == g.id) n++;
				rows.add(obj("goods_id", g.id, "goods_name", g.name, "goods_price", money(g.price),
						"goods_discount", g.discount > 0 ? money(g.discount) + "折" : "不打折", "item_image", goodsImage(g),
						"goods_unit", g.unit, "collect", n, "is_collect", collected(u, "1", g.id) != null ? "1" : "0"));
			}
			return page(rows, p, PAGE_GOODS, "goods");
		});
		routes.put("sale/detail", p -> {
			User u = who(p);
			Goods g = goods(num(v(p, "goods_id"), -1));
			if (g == null) return fail("商品不存在");
			int cart = 0;
			if (u != null) for (CartRow c : s.carts) if (c.member == u.id) cart++;
			return ok("", "result", obj("goods_id", g.id, "goods_name", g.name, "goods_price", money(g.price),
					"goods_discount", g.discount > 0 ? money(g.discount) : "0", "goods_detail_url", detailUrl("goods", g.id),
					"goods_image", goodsImage(g), "goods_unit", g.unit, "sales", g.sales, "shipping_address", g.ship,
					"cart_number", cart, "is_collect", collected(u, "1", g.id) != null ? "1" : "0"));
		});
		routes.put("sale/cart", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			List<JsonObject> rows = new ArrayList<>();
			for (CartRow c : s.carts) {
				if (c.member != u.id) continue;
				Goods g = goods(c.goods);
				rows.add(obj("cart_id", c.id, "goods_id", g.id, "goods_name", g.name, "goods_zhekou", g.discount > 0 ? money(g.discount) : "0",
						"goods_price", money(g.price * c.num), "goods_num", c.num, "goods_image", goodsImage(g)));
			}
			return ok("", "result", arr(rows));
		});
		routes.put("sale/add_cart", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			Goods g = goods(num(v(p, "goods_id"), -1));
			int n = num(v(p, "goods_num"), 1);
			if (g == null) return fail("商品不存在");
			if (n < 1) return fail("数量不正确");
			for (CartRow c : s.carts) if (c.member == u.id && c.goods == g.id) { c.num += n; return ok("已加入购物车", "cart_id", c.id); }
			CartRow c = new CartRow();
			c.id = ++nextId; c.member = u.id; c.goods = g.id; c.num = n;
			s.carts.add(c);
			return ok("已加入购物车", "cart_id", c.id);
		});
		routes.put("sale/delete_cart", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			Set<Integer> ids = new HashSet<>();
			for (String x : v(p, "cart_id").split(",")) ids.add(num(x, -1));
			boolean gone = s.carts.removeIf(c -> c.member == u.id && ids.contains(c.id));
			return gone ? ok("删除成功") : fail("购物车中没有该商品");
		});
		routes.put("sale/alipay_data", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			JsonObject d = parseParam(p.getOrDefault("param", ""));
			if (d == null || !d.has("goods_id") || !d.get("goods_id").isJsonArray()) return fail("订单数据不正确");
			Order o = new Order();
			for (JsonElement e : d.getAsJsonArray("goods_id")) {
				if (!e.isJsonObject()) return fail("订单数据不正确");
				Goods g = goods(num(str(e.getAsJsonObject(), "goods_id") + "", -1));
				int n = num(str(e.getAsJsonObject(), "goods_num") + "", 0);
				if (g == null) return fail("商品不存在");
				if (n < 1) return fail("购买数量不正确");
				Line l = new Line();
				l.goods = g.id; l.num = n; l.price = g.price; l.discount = g.discount;
				o.lines.add(l);
			}
			if (o.lines.isEmpty()) return fail("请选择商品");
			o.id = ++nextId; o.member = u.id; o.state = "10"; o.date = now();
			o.num = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + o.id;
			s.orders.add(o);
			Goods first = goods(o.lines.get(0).goods);
			StringBuilder body = new StringBuilder();
			for (Line l : o.lines) body.append(body.length() > 0 ? "，" : "").append(goods(l.goods).name).append(" x").append(l.num);
			String name = o.lines.size() > 1 ? first.name + "等" + o.lines.size() + "件商品" : first.name;
			return ok("订单已生成", "payment_data", obj("order_num", o.num, "order_name", name, "body", body.toString(),
					"order_price", String.format("%.2f", total(o)), "notify_url", base + "pay/notify"));
		});
		routes.put("sale/collect", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			String type = v(p, "goods_type");
			int id = num(v(p, "goods_id"), -1);
			if (!(("1".equals(type) && goods(id) != null) || ("2".equals(type) && treasure(id) != null))) return fail("收藏的宝贝不存在");
			if (collected(u, type, id) != null) return fail("您已经收藏过了");
			Collect c = new Collect();
			c.id = ++nextId; c.member = u.id; c.type = type; c.goods = id; c.date = now();
			s.collections.add(c);
			return ok("收藏成功");
		});
		// F. treasures
		routes.put("treasure/class", p -> {
			List<JsonObject> rows = new ArrayList<>();
			for (TClass c : s.treasure_classes) {
				String first = "0";
				for (Treasure t : s.treasures) if (t.tc.equals(c.tc_id)) { first = String.valueOf(t.id); break; }
				rows.add(obj("treasure_id", first, "tc_id", c.tc_id, "treasure_desc", c.desc));
			}
			return ok("", "result", arr(rows));
		});
		routes.put("treasure/list", p -> {
			User u = who(p);
			String tc = v(p, "tc_id");
			List<JsonObject> rows = new ArrayList<>();
			for (Treasure t : s.treasures) {
				if (!(tc.isEmpty() || tc.equals("0") || tc.equals(t.tc))) continue;
				int praise = t.praise + praiseCount("treasure", t.id);
				rows.add(obj("treasure_id", t.id, "treasure_name", t.name, "praise", praise == 0 ? "" : praise, "treasure_totalNumber", t.number,
						"preferential", t.preferential, "treasure_image", treasureImage(t), "start_time", day(t.start), "end_time", day(t.end),
						"is_tryeat", treasureState(u, t), "is_begin", t.is_begin, "is_advertising", t.ad));
			}
			return page(rows, p, PAGE_TREASURE, "goods");
		});
		routes.put("treasure/detail", p -> {
			User u = who(p);
			Treasure t = treasure(num(v(p, "treasure_id"), -1));
			if (t == null) return fail("宝贝不存在");
			return ok("", "result", obj("treasure_id", t.id, "treasure_detail_url", detailUrl("treasure", t.id), "treasure_name", t.name,
					"treasure_number", t.number, "treasure_price", t.price, "start_time", day(t.start), "end_time", day(t.end),
					"is_praise", praised(u, "treasure", t.id) ? "1" : "0", "praise", t.praise + praiseCount("treasure", t.id),
					"treasure_image", treasureImage(t), "is_tryeat", treasureState(u, t), "is_advertising", t.ad,
					"is_collect", collected(u, "2", t.id) != null ? "1" : "0", "apply_number", applyCount("2", t.id)));
		});
		routes.put("treasure/apply", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			Treasure t = treasure(num(v(p, "treasure_id"), -1));
			if (t == null) return fail("宝贝不存在");
			if (applied(u, "2", t.id) != null) return fail("您已经申请过这个宝贝了，请耐心等待结果");
			if ("1".equals(t.ad)) return fail("该活动无需申请");
			if (!"1".equals(t.is_begin)) return fail("活动尚未开始");
			addApply(u, "2", t.id);
			return ok("申请成功，请耐心等待审核结果");
		});
		routes.put("treasure/praise", p -> praise(who(p), "treasure", treasure(num(v(p, "treasure_id"), -1)) != null, num(v(p, "treasure_id"), -1)));
		// G. try-eat
		routes.put("tryeat/list", p -> {
			String type = v(p, "type").isEmpty() ? "1" : v(p, "type");
			List<JsonObject> rows = new ArrayList<>();
			for (TryEat t : s.tryeats) if (t.type.equals(type)) rows.add(obj("goods_id", t.id, "goods_name", t.name,
					"goods_image", tryeatImage(t), "is_advertising", t.ad, "start_time", day(t.start), "end_time", day(t.end)));
			return page(rows, p, PAGE_TRYEAT, "goods");
		});
		routes.put("tryeat/detail", p -> {
			User u = who(p);
			TryEat t = tryeat(num(v(p, "goods_id"), -1));
			if (t == null) return fail("试吃不存在");
			if (u != null) viewed.add(u.id + ":" + t.id);
			return ok("", "result", obj("tryeat_id", t.id, "image", tryeatImage(t), "tryeat_name", t.name,
					"tryeat_detail_url", detailUrl("tryeat", t.id), "tryeat_number", t.number, "price", t.price,
					"praise", t.praise + praiseCount("tryeat", t.id), "start_time", day(t.start), "end_time", day(t.end),
					"is_tryeat", applied(u, "1", t.id) != null ? "1" : "1".equals(t.type) && "0".equals(t.ad) ? "0" : "2",
					"is_praise", praised(u, "tryeat", t.id) ? "1" : "0", "apply_number", t.apply + applyCount("1", t.id),
					"is_advertising", t.ad, "type", t.type));
		});
		routes.put("tryeat/apply", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			TryEat t = tryeat(num(v(p, "goods_id"), -1));
			if (t == null) return fail("试吃不存在");
			if (applied(u, "1", t.id) != null) return fail("您已经申请过了，请耐心等待结果");
			if ("1".equals(t.ad)) return fail("该活动无需申请");
			if ("2".equals(t.type)) return fail("本期试吃已结束");
			if ("3".equals(t.type)) return fail("试吃尚未开始，敬请期待");
			addApply(u, "1", t.id);
			return ok("申请成功，请耐心等待审核结果");
		});
		routes.put("tryeat/praise", p -> praise(who(p), "tryeat", tryeat(num(v(p, "goods_id"), -1)) != null, num(v(p, "goods_id"), -1)));
		// H. say-bar
		routes.put("saybar/list", p -> {
			List<JsonObject> rows = new ArrayList<>();
			for (int i = s.posts.size() - 1; i >= 0; i--) {
				Post x = s.posts.get(i);
				List<JsonObject> imgs = new ArrayList<>(), cms = new ArrayList<>();
				for (String im : x.images) imgs.add(obj("image", fileUrl(im)));
				for (Comment c : x.comments) { User cu = userById(c.member); cms.add(obj("contents", c.content, "member_name", cu == null ? "" : cu.nickname, "member_id", c.member)); }
				rows.add(obj("saybar_id", x.id, "member_id", x.member, "bar_contents", x.content, "insert_date", x.date,
						"member_info", memberInfo(x.member), "saybar_image", arr(imgs), "saybar_comcant", arr(cms)));
			}
			return page(rows, p, PAGE_SAYBAR, "result");
		});
		routes.put("saybar/comment", p -> {
			Post x = post(num(v(p, "saybar_id"), -1));
			if (x == null) return fail("帖子不存在");
			List<JsonObject> imgs = new ArrayList<>(), cms = new ArrayList<>();
			for (String im : x.images) imgs.add(obj("image", fileUrl(im)));
			for (Comment c : x.comments) {
				User cu = userById(c.member);
				cms.add(obj("member_id", c.member, "contents", c.content, "insert_date", c.date,
						"member_nickname", cu == null ? "" : cu.nickname, "avatar", cu == null ? "" : fileUrl(cu.avatar)));
			}
			return ok("", "result", obj("saybar_id", x.id, "member_id", x.member, "bar_contents", x.content, "insert_date", x.date,
					"member_info", memberInfo(x.member), "image", arr(imgs), "comment", arr(cms)));
		});
		routes.put("saybar/send_comment", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			Post x = post(num(v(p, "saybar_id"), -1));
			if (x == null) return fail("帖子不存在");
			if (v(p, "contents").isEmpty()) return fail("评论内容不能为空");
			Comment c = new Comment();
			c.member = u.id; c.content = v(p, "contents"); c.date = now();
			x.comments.add(c);
			return ok("评论成功");
		});
		routes.put("saybar/send_card", p -> {
			User u = who(p);
			if (u == null) return needLogin();
			JsonObject d = parseParam(p.getOrDefault("param", ""));
			if (d == null) return fail("内容格式不正确");
			Post x = new Post();
			String content = str(d, "content");
			x.content = content == null ? "" : content.trim();
			if (d.has("image") && d.get("image").isJsonArray())
				for (JsonElement e : d.getAsJsonArray("image")) if (e.isJsonPrimitive() && !e.getAsString().isEmpty()) x.images.add(e.getAsString());
			if (x.content.isEmpty() && x.images.isEmpty()) return fail("内容不能为空");
			x.id = ++nextId; x.member = u.id; x.date = now();
			s.posts.add(x);
			return ok("发表成功", "saybar_id", x.id);
		});
	}

	private Post post(int id) { for (Post x : s.posts) if (x.id == id) return x; return null; }
	private JsonObject memberInfo(int member) {
		User u = userById(member);
		if (u == null) return obj("member_id", member, "nickname", "", "sex", "1", "avatar", "", "birth_date", "");
		return obj("member_id", u.id, "nickname", u.nickname, "sex", u.sex, "avatar", fileUrl(u.avatar), "birth_date", u.birth_date);
	}
	private String treasureState(User u, Treasure t) {
		if (applied(u, "2", t.id) != null) return "1";
		return "1".equals(t.is_begin) && "0".equals(t.ad) ? "0" : "2";
	}
	private void addApply(User u, String kind, int item) {
		Apply a = new Apply();
		a.id = ++nextId; a.member = u.id; a.kind = kind; a.item = item; a.date = now();
		s.applications.add(a);
	}
	private JsonObject praise(User u, String kind, boolean exists, int id) {
		if (u == null) return needLogin();
		if (!exists) return fail("内容不存在");
		if (praised(u, kind, id)) return ok("您已经赞过了");
		Praise x = new Praise();
		x.member = u.id; x.kind = kind; x.item = id;
		s.praises.add(x);
		return ok("点赞成功");
	}
	private double total(Order o) { double t = 0; for (Line l : o.lines) t += l.price * l.num; return t; }

	/** Small HTML page for a *_detail_url. */
	synchronized String detailPage(String kind, int id) {
		String title, img, text;
		if (kind.equals("goods") && goods(id) != null) { Goods g = goods(id); title = g.name; img = goodsImage(g); text = "￥" + money(g.price) + g.unit + "，发货地：" + g.ship; }
		else if (kind.equals("treasure") && treasure(id) != null) { Treasure t = treasure(id); title = t.name; img = treasureImage(t); text = t.preferential + "，共" + t.number + "个免费机会"; }
		else if (kind.equals("tryeat") && tryeat(id) != null) { TryEat t = tryeat(id); title = t.name; img = tryeatImage(t); text = "共" + t.number + "份试吃，原价￥" + t.price; }
		else return null;
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
				+ "</h3><img src=\"" + img + "\" width=\"100%\"><p>" + text + "</p></body></html>";
	}
}
