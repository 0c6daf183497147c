// Stand-in for the app's backend API: accounts, tokens, subscriptions, catalogue, setlists and the rest, kept in memory.
package com.fenberen.apiserver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

@SuppressWarnings("unchecked")
final class Backend {
	static final class Err extends RuntimeException {
		final String code;
		Err(String code) { super(code, null, false, false); this.code = code; }
	}

	static final class User {
		final boolean guest;
		String email = "", password = "", name = "", gender = "", subSource = "";
		long subExp;
		boolean notified, publishWatched;
		final Map<String, String> ids = new HashMap<>(); // provider identity -> password ("" for social logins)
		final Set<String> providers = new LinkedHashSet<>(), tpp = new HashSet<>(), codes = new HashSet<>();
		final Map<String, Set<String>> coll = new HashMap<>(); // collection -> "cid" and "cid/track"
		final List<Map<String, Object>> recent = new ArrayList<>(), recurring = new ArrayList<>();
		final Map<String, String> push = new HashMap<>(), ratings = new HashMap<>();
		User(boolean guest) { this.guest = guest; }
		Set<String> coll(String n) { return coll.computeIfAbsent(n, k -> new LinkedHashSet<>()); }
	}

	static final class Setlist {
		final String id;
		final String name;
		User owner;
		final List<int[]> tracks = new ArrayList<>();
		Setlist(String id, String name, User owner) { this.id = id; this.name = name; this.owner = owner; }
	}

	private static final int SONG = 0, SETLIST = 1, TV = 2, MYQ = 3, SPOT = 4;
	private static final List<String> FILTERS = List.of("genre", "decade", "a-z", "featured");
	private static final String[] ROUTES = {"sessions/createguesttoken", "sessions/regenerateguesttoken", "users/validate",
			"users/register", "users/login", "fbconnect/login", "google/login", "amazon/login", "users/profile", "users/update",
			"users/retrievepassword", "users/promocode_check", "users/promocode", "users/accountcheck", "users/subscribecheck",
			"users/subscribesource", "users/subscribe", "users/profile_extended", "concerts/getlist", "concerts/info",
			"concerts/related", "concerts/qellotv", "concerts/purchase", "concerts/rate", "articles/getlist", "terms/getlist",
			"terms/getcategories", "stage/getlist", "spotlight/gettiers", "spotlight/getlist", "setlist/getlist",
			"setlist/featured", "setlist/info", "setlist/create", "setlist/copy", "setlist/delete", "setlist/update",
			"setlist/add", "setlist/deletetrack", "collections/addconcert", "collections/removeconcert", "collections/addtrack",
			"collections/removetrack", "tracks/getlist", "video/ping/pause", "video/ping/end", "video/ping", "video/recent",
			"notification/get", "packages/list_available", "general/status", "android/purchase", "amazon/purchase",
			"android_subscription.php", "webcasts/getproviders", "webcasts/getlist", "webcasts/ping",
			"thirdpartyloginprovider/login", "thirdpartyloginprovider/link", "thirdpartyloginprovider/unlink", "fbconnect/link",
			"fbconnect/unlink", "fbconnect/getvariables", "fbconnect/setvariables", "device/setpushid", "android/getfirebaseapikey"};

	private final String base;
	private final long ttl;
	private final Map<String, Object> data;
	private final Map<String, Map<String, Object>> concerts = new LinkedHashMap<>();
	private final Map<String, Long> views = new HashMap<>();
	private final List<User> users = new ArrayList<>();
	private final Map<String, Object[]> sessions = new HashMap<>(); // token -> {User, Long expiry ms}
	private final Map<String, Setlist> setlists = new LinkedHashMap<>();
	private final SecureRandom rnd = new SecureRandom();
	private int nextSetlist = 1000;

	Backend(String base, String catalogue, long ttlSeconds) {
		this.base = base;
		this.ttl = ttlSeconds * 1000;
		data = (Map<String, Object>) Json.parse(catalogue.replace("@/", base));
		for (Object o : (List<Object>) data.get("concerts")) {
			Map<String, Object> c = (Map<String, Object>) o;
			concerts.put(s(c, "id"), c);
			views.put(s(c, "id"), ((Number) c.get("views")).longValue());
		}
		for (Object o : (List<Object>) data.get("featured_setlists")) {
			Map<String, Object> f = (Map<String, Object>) o;
			Setlist sl = new Setlist(s(f, "id"), s(f, "name"), null);
			for (Object t : (List<Object>) f.get("tracks"))
				sl.tracks.add(new int[]{num(((List<Object>) t).get(0), 0), num(((List<Object>) t).get(1), 0)});
			setlists.put(sl.id, sl);
		}
	}

	synchronized Map<String, Object> handle(String path, Map<String, String> p) {
		String lower = path.toLowerCase(Locale.ROOT);
		for (String r : ROUTES) {
			if (lower.equals(r) || lower.startsWith(r + "/")) {
				String arg = path.length() > r.length() ? path.substring(r.length() + 1) : "";
				if (arg.endsWith("/")) arg = arg.substring(0, arg.length() - 1);
				try {
					return call(r, arg.trim(), p);
				} catch (Err e) {
					return m("error", e.code, "success", false);
				}
			}
		}
		return m("error", "-1");
	}

	private Map<String, Object> call(String r, String arg, Map<String, String> p) {
		long now = System.currentTimeMillis();
		switch (r) {
			case "sessions/createguesttoken":
			case "sessions/regenerateguesttoken": {
				User g = session(g(p, "old_guest_token"));
				return m("token", issue(g != null && g.guest ? g : add(new User(true)), "GT_", false));
			}
			case "users/validate": {
				Object[] s = sessions.get(g(p, "token"));
				long left = s == null ? 0 : Math.max(0, ((Long) s[1] - now) / 1000);
				return m("expiration", "" + Math.min(left, 315360000L));
			}
			case "users/register": {
				String email = g(p, "email").trim();
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || g(p, "password").isEmpty() || byEmail(email) != null)
					return m("error", "340"); // no "success": the app reads "error" only when "success" is missing
				User u = add(new User(false));
				u.email = email;
				u.password = g(p, "password");
				u.name = g(p, "name");
				u.gender = g(p, "gender");
				return m("success", true);
			}
			case "users/login": {
				User u = byEmail(g(p, "email"));
				if (u == null || !u.password.equals(g(p, "password"))) return m("token", "false", "error", "340");
				merge(guest(p), u);
				return m("token", issue(u, "UT_", true));
			}
			case "fbconnect/login":
			case "google/login":
			case "amazon/login": {
				String prov = r.startsWith("fb") ? "Facebook" : r.startsWith("google") ? "Google" : "Amazon";
				String cred = g(p, prov.equals("Google") ? "id_token" : "access_token");
				if (cred.isEmpty()) return m("token", "false", "new_user", false, "error", "340");
				User u = byId(prov + ":" + cred);
				boolean created = u == null;
				if (created) {
					u = add(new User(false));
					u.ids.put(prov + ":" + cred, "");
				}
				u.providers.add(prov);
				merge(guest(p), u);
				return m("token", issue(u, "UT_", true), "new_user", created);
			}
			case "users/profile": {
				User u = user(p);
				return m("email", u.email, "name", u.name, "gender", u.gender);
			}
			case "users/update": {
				User u = user(p);
				if (g(p, "password").isEmpty()) return m("success", false);
				u.password = g(p, "password");
				return m("success", true);
			}
			case "users/retrievepassword":
				return m("success", byEmail(g(p, "email")) != null);
			case "users/promocode_check":
				return m("success", promo(g(p, "code")) != null);
			case "users/promocode": {
				User u = user(p);
				Number days = promo(g(p, "code"));
				if (days == null || u.guest || !u.codes.add(g(p, "code").trim().toUpperCase(Locale.ROOT)))
					return m("success", false);
				extend(u, days.longValue() * 86400, "promocode");
				return m("success", true);
			}
			case "users/accountcheck": {
				User u = user(p);
				return m("status", u.guest ? "guest" : sub(u) ? "subscribed" : "registered");
			}
			case "users/subscribecheck": {
				User u = user(p);
				boolean notify = u.subExp > 0 && u.subExp * 1000 < now && !u.notified;
				if (notify) u.notified = true;
				return m("notify", notify, "expiration", "" + u.subExp);
			}
			case "users/subscribesource": {
				User u = user(p);
				return m("source", sub(u) ? u.subSource : "");
			}
			case "users/subscribe":
				user(p);
				return m("success", false);
			case "users/profile_extended": {
				List<Object> l = new ArrayList<>();
				for (String pr : user(p).providers) l.add(m("provider", pr));
				return m("profile_providers", l);
			}
			case "concerts/getlist": {
				User u = user(p);
				List<Map<String, Object>> all = list(u, p, arg);
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> c : page(all, p, all.size())) out.add(summary(c));
				return m("concerts", out, "total_records", "" + all.size());
			}
			case "concerts/info":
				return detail(user(p), p, concert(arg));
			case "concerts/related": {
				user(p);
				Map<String, Object> c = concert(arg);
				List<Map<String, Object>> rel = new ArrayList<>();
				Map<Map<String, Object>, Integer> score = new HashMap<>();
				for (Map<String, Object> o : concerts.values()) {
					int sc = s(o, "artist").equals(s(c, "artist")) ? 2 : 0;
					for (Object gn : (List<Object>) o.get("genres")) if (((List<Object>) c.get("genres")).contains(gn)) sc++;
					if (o != c && sc > 0) { rel.add(o); score.put(o, sc); }
				}
				rel.sort((a, b) -> score.get(b) - score.get(a));
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> o : page(rel, p, rel.size())) out.add(summary(o));
				return m("concerts", out, "total_records", "" + rel.size());
			}
			case "concerts/qellotv": {
				User u = user(p);
				List<int[]> all = new ArrayList<>();
				boolean random = arg.isEmpty() || norm(arg).equals("random");
				for (Map<String, Object> c : concerts.values())
					if (random || filter(c, "genre", arg))
						for (int n = 1; n <= songs(c).size(); n++) all.add(new int[]{num(c.get("id"), 0), n});
				Collections.shuffle(all, new Random(norm(arg).hashCode()));
				List<Object> out = new ArrayList<>();
				int st = Math.max(0, num(p.get("start_record"), 0)), en = num(p.get("end_record"), 30);
				for (int i = st; i < en && !all.isEmpty(); i++) {
					int[] t = all.get(i % all.size());
					out.add(track(u, p, concert("" + t[0]), t[1], TV));
				}
				return m("concerts", out, "total_records", "" + out.size());
			}
			case "concerts/purchase": {
				User u = user(p);
				concert(arg);
				if (sub(u)) throw new Err("310");
				return m("success", false);
			}
			case "concerts/rate":
				user(p).ratings.put(s(concert(arg), "id"), g(p, "rating"));
				return m("success", true);
			case "articles/getlist":
				user(p);
				return m("total_records", "0", "articles", new ArrayList<>());
			case "terms/getlist":
			case "terms/getcategories": {
				user(p);
				for (Map.Entry<String, Object> e : ((Map<String, Object>) data.get("terms")).entrySet()) {
					if (!e.getKey().equalsIgnoreCase(arg)) continue;
					List<Object> out = new ArrayList<>();
					for (Object n : (List<Object>) e.getValue())
						out.add(m("name", n, "icon_wide", base + "media/img/term/" + norm(n.toString())));
					return m("terms", out);
				}
				throw new Err("200");
			}
			case "stage/getlist": {
				user(p);
				String type = g(p, "type");
				return m("stages", stages(type.equals("menu") ? "menu" : type.equals("mini promo") ? "mini" : "gallery"));
			}
			case "spotlight/gettiers":
				user(p);
				return m("spotlight_tiers", data.get("spotlight_tiers"));
			case "spotlight/getlist":
				return spotlight(user(p), p);
			case "setlist/getlist":
			case "setlist/featured": {
				User u = user(p), owner = r.endsWith("featured") ? null : u;
				List<Object> out = new ArrayList<>();
				for (Setlist sl : setlists.values()) if (sl.owner == owner) out.add(summary(sl));
				return m("setlists", out);
			}
			case "setlist/info": {
				User u = user(p);
				Setlist sl = setlists.get(arg);
				if (sl == null || (sl.owner != null && sl.owner != u)) throw new Err("-1");
				Map<String, Object> out = summary(sl);
				List<Object> tr = new ArrayList<>();
				for (int[] t : sl.tracks) tr.add(track(u, p, concert("" + t[0]), t[1], SETLIST));
				out.put("tracks", tr);
				return out;
			}
			case "setlist/create": {
				User u = user(p);
				if (g(p, "name").trim().isEmpty()) throw new Err("150");
				Setlist sl = new Setlist("" + nextSetlist++, g(p, "name").trim(), u);
				setlists.put(sl.id, sl);
				return m("success", true, "setlist_id", sl.id, "id", sl.id);
			}
			case "setlist/copy": {
				User u = user(p);
				Setlist src = setlists.get(arg);
				if (src == null || (src.owner != null && src.owner != u)) throw new Err("160");
				Setlist sl = new Setlist("" + nextSetlist++, src.name, u);
				for (int[] t : src.tracks) sl.tracks.add(t.clone());
				setlists.put(sl.id, sl);
				return m("success", true, "setlist_id", sl.id, "id", sl.id);
			}
			case "setlist/delete":
				setlists.remove(own(user(p), arg).id);
				return m("success", true);
			case "setlist/update": {
				Setlist sl = own(user(p), arg);
				sl.tracks.clear();
				sl.tracks.addAll(indexed(p, "setlist"));
				return m("success", true);
			}
			case "setlist/add": {
				List<int[]> add = indexed(p, "additions");
				own(user(p), arg).tracks.addAll(add);
				return m("success", !add.isEmpty());
			}
			case "setlist/deletetrack": {
				Setlist sl = own(user(p), arg);
				int c = num(p.get("delete[concert_id]"), 0), n = num(p.get("delete[track]"), 0);
				return m("success", sl.tracks.removeIf(new java.util.function.Predicate<int[]>() {
					boolean done;
					public boolean test(int[] t) { return !done && (done = t[0] == c && t[1] == n); }
				}));
			}
			case "collections/addconcert":
			case "collections/removeconcert":
			case "collections/addtrack":
			case "collections/removetrack": {
				User u = user(p);
				String key = s(concert(g(p, "concert_id")), "id");
				if (r.endsWith("track")) {
					int n = num(p.get("track_number"), 0);
					if (n < 1 || n > songs(concert(key)).size()) throw new Err("110");
					key += "/" + n;
				}
				Set<String> set = u.coll(arg.isEmpty() ? g(p, "collection") : arg);
				if (r.contains("/add")) set.add(key); else set.remove(key);
				return m("success", true);
			}
			case "tracks/getlist": {
				User u = user(p);
				List<Object> out = new ArrayList<>();
				for (String k : u.coll(p.getOrDefault("collection", "WatchLater")))
					if (k.contains("/")) out.add(track(u, p, concert(k.split("/")[0]), num(k.split("/")[1], 1), MYQ));
				return m("tracks", out, "total_records", "" + out.size());
			}
			case "video/ping":
			case "video/ping/pause":
			case "video/ping/end": {
				User u = user(p);
				String cid = s(concert(g(p, "concert_id")), "id"), tr = p.getOrDefault("track", "0");
				u.recent.removeIf(x -> x.get("concert_id").equals(cid) && x.get("track_id").equals(tr));
				u.recent.add(0, m("concert_id", cid, "track_id", tr, "time_played", p.getOrDefault("time_played", "0"),
						"current_stream_position", p.getOrDefault("current_position", "0")));
				if (u.recent.size() > 200) u.recent.remove(200);
				if (r.equals("video/ping")) views.merge(cid, 1L, Long::sum);
				return m("success", true);
			}
			case "video/recent": {
				List<Map<String, Object>> rec = user(p).recent;
				return m("results", new ArrayList<>(rec.subList(0, Math.min(rec.size(), Math.max(0, num(p.get("limit"), 40))))));
			}
			case "notification/get":
				user(p);
				return m("notifications", new ArrayList<>());
			case "packages/list_available":
				user(p);
				return m("packages", data.get("packages"));
			case "general/status": {
				User u = user(p);
				List<Object> act = new ArrayList<>();
				if (sub(u)) act.add(m("expiration", date(u.subExp * 1000, TimeZone.getDefault())));
				return m("active_packages", act, "active_recurring", sub(u) ? u.recurring : new ArrayList<>());
			}
			case "android/purchase":
			case "amazon/purchase": {
				User u = user(p);
				boolean google = r.startsWith("android");
				String ref = g(p, google ? "subscription_token" : "receipt_id");
				Map<String, Object> pkg = null;
				for (Object o : (List<Object>) data.get("packages"))
					if (s((Map<String, Object>) o, "id").equals(g(p, "package_id"))) pkg = (Map<String, Object>) o;
				if (pkg == null || !"1".equals(s(pkg, "active")) || ref.isEmpty())
					return m("status", m("error", 1, "errorDescription", "The purchase could not be verified."));
				String src = google ? "AndroidPublisher" : "Amazon";
				extend(u, 30L * 86400, src);
				u.recurring.clear();
				u.recurring.add(m("id", s(pkg, "id"), "ondate", date(now, TimeZone.getDefault()), "active", "1", "payment_method", src));
				return m("status", m("error", 0, "errorDescription", "Your subscription is active."));
			}
			case "android_subscription.php": {
				User u = user(p);
				return m("success", sub(u) && u.subSource.equals("AndroidPublisher"));
			}
			case "webcasts/getproviders": {
				User u = session(g(p, "token"));
				List<Object> out = new ArrayList<>();
				for (Object o : (List<Object>) data.get("providers")) {
					Map<String, Object> pr = new LinkedHashMap<>((Map<String, Object>) o);
					pr.put("has_login", u != null && u.tpp.contains(s(pr, "label")));
					out.add(pr);
				}
				return m("providers", out);
			}
			case "webcasts/getlist": {
				User u = session(g(p, "token"));
				if (u == null) return m("success", false, "no_results_message", "Please sign in again.", "webcasts", new ArrayList<>());
				List<Object> out = new ArrayList<>();
				for (Object o : (List<Object>) data.get("webcasts")) {
					Map<String, Object> w = (Map<String, Object>) o;
					if (!s(w, "provider").equals(g(p, "provider"))) continue;
					long start = (now / 3600000 + num(w.get("in_hours"), 0)) * 3600000;
					Map<String, Object> e = m("id", s(w, "id"), "name", w.get("name"), "artist_name", w.get("artist_name"),
							"description", w.get("description"), "date", date(start, TimeZone.getTimeZone(s(w, "timezone"))),
							"dateUTC", date(start, TimeZone.getTimeZone("UTC")), "timezone", w.get("timezone"), "venue", w.get("venue"),
							"image_url", base + "media/img/webcast/" + s(w, "id"), "provider", w.get("provider"));
					e.put("webcast_types", List.of(m("id", "1", "type", w.get("type"), "owned", u.tpp.contains(s(w, "provider")),
							"play_url", base + "media/stream/webcast/" + s(w, "id") + ".m3u8?token=" + g(p, "token"))));
					out.add(e);
				}
				return m("success", true, "no_results_message", "No upcoming events.", "webcasts", out);
			}
			case "webcasts/ping":
				user(p);
				return m("success", true);
			case "thirdpartyloginprovider/login":
			case "thirdpartyloginprovider/link":
			case "thirdpartyloginprovider/unlink": {
				User u = r.endsWith("/login") ? null : user(p);
				String prov = g(p, "provider"), id = "tpp:" + prov + ":" + g(p, "username");
				if (r.endsWith("unlink")) {
					u.tpp.remove(prov);
					return m("success", true);
				}
				boolean known = false;
				for (Object o : (List<Object>) data.get("providers")) known |= s((Map<String, Object>) o, "label").equals(prov);
				if (!known) throw new Err("140");
				if (g(p, "username").isEmpty() || g(p, "password").isEmpty()) throw new Err("340");
				User o = byId(id);
				if (o != null && !o.ids.get(id).equals(g(p, "password"))) throw new Err("340");
				if (u != null && o != null && o != u) throw new Err("320");
				boolean created = u == null && o == null;
				if (u == null) u = o != null ? o : add(new User(false));
				u.ids.put(id, g(p, "password"));
				u.tpp.add(prov);
				if (r.endsWith("/link")) return m("success", true);
				if (created) u.name = g(p, "username");
				merge(guest(p), u);
				return m("token", issue(u, "TP_", false), "success", true, "new_user", created);
			}
			case "fbconnect/link": {
				User u = user(p), o = byId("Facebook:" + g(p, "access_token"));
				if (g(p, "access_token").isEmpty()) throw new Err("101");
				if (o != null && o != u) throw new Err("320");
				u.ids.put("Facebook:" + g(p, "access_token"), "");
				u.providers.add("Facebook");
				return m("success", true);
			}
			case "fbconnect/unlink": {
				User u = user(p);
				if (!u.providers.remove("Facebook")) throw new Err("330");
				u.ids.keySet().removeIf(k -> k.startsWith("Facebook:"));
				return m("success", true);
			}
			case "fbconnect/getvariables":
				return m("vars", m("publish_watched", user(p).publishWatched ? 1 : 0));
			case "fbconnect/setvariables":
				user(p).publishWatched = "1".equals(g(p, "var[publish_watched]"));
				return m("success", true);
			case "device/setpushid": {
				User u = user(p);
				if (g(p, "push_id").isEmpty()) u.push.remove(g(p, "device_id"));
				else u.push.put(g(p, "device_id"), g(p, "push_id"));
				return m("success", true);
			}
			default: // android/getfirebaseapikey
				return m("firebase_api_key", data.get("firebase_api_key"));
		}
	}

	/** The push ids (device id to push id) held for the user of a session token. */
	synchronized Map<String, String> pushIds(String token) {
		return new HashMap<>(user(Map.of("token", token)).push);
	}

	/** Whether a media stream may be served: valid session, and a free, preview or whole-concert stream or a subscriber. */
	synchronized boolean mayStream(String token, String cid, int track, boolean preview) {
		User u = session(token);
		if (u == null) return false;
		Map<String, Object> c = concerts.get(cid);
		if (c == null) return cid.equals("webcast");
		if (track < 0 || track > songs(c).size()) return false;
		return track == 0 || preview || sub(u) || !"0".equals(String.valueOf(((List<Object>) songs(c).get(track - 1)).get(2)));
	}

	// ---- catalogue ----

	private List<Map<String, Object>> list(User u, Map<String, String> p, String search) {
		List<Map<String, Object>> out = new ArrayList<>();
		String coll = p.get("collection"), tag = p.get("tag");
		next:
		for (Map<String, Object> c : concerts.values()) {
			String id = s(c, "id");
			if (coll != null && !u.coll(coll).contains(id)) continue;
			if ("true".equals(p.get("owned")) && !sub(u)) continue;
			if (tag != null && !((List<Object>) c.get("tags")).contains(tag)) continue;
			String hay = (s(c, "name") + " " + s(c, "artist") + " " + c.get("genres") + " " + c.get("tags") + " " + c.get("songs")).toLowerCase(Locale.ROOT);
			for (String w : search.toLowerCase(Locale.ROOT).split("\\s+")) if (!hay.contains(w)) continue next;
			for (Map.Entry<String, String> e : p.entrySet()) {
				String k = e.getKey().toLowerCase(Locale.ROOT);
				if (k.startsWith("filters[") && k.endsWith("]")) k = k.substring(8, k.length() - 1);
				if (FILTERS.contains(k) && !filter(c, k, e.getValue())) continue next;
			}
			out.add(c);
		}
		if ("createddesc".equals(p.get("orderby"))) out.sort((a, b) -> s(b, "created").compareTo(s(a, "created")));
		if ("watch_rank".equals(p.get("orderby"))) out.sort((a, b) -> Long.compare(views.get(s(b, "id")), views.get(s(a, "id"))));
		return out;
	}

	private static boolean filter(Map<String, Object> c, String f, String v) {
		int year = num(s(c, "date").substring(0, 4), 0);
		switch (f) {
			case "genre":
				for (Object gn : (List<Object>) c.get("genres")) if (norm(gn.toString()).equals(norm(v))) return true;
				return false;
			case "decade":
				if (v.equalsIgnoreCase("current")) return year >= 2010;
				String[] d = v.split("-");
				return d.length == 2 && year >= num(d[0], 0) && year < num(d[1], 0);
			case "a-z":
				String a = s(c, "artist").replaceFirst("(?i)^the ", "").toUpperCase(Locale.ROOT);
				String r = v.trim().toUpperCase(Locale.ROOT);
				return !a.isEmpty() && !r.isEmpty() && a.charAt(0) >= r.charAt(0) && a.charAt(0) <= r.charAt(r.length() - 1);
			default: // featured
				return Boolean.TRUE.equals(c.get("featured"));
		}
	}

	private static <T> List<T> page(List<T> l, Map<String, String> p, int defEnd) {
		int st = Math.max(0, Math.min(l.size(), num(p.get("start_record"), 0)));
		return new ArrayList<>(l.subList(st, Math.max(st, Math.min(l.size(), num(p.get("end_record"), defEnd)))));
	}

	private Map<String, Object> concert(String id) {
		Map<String, Object> c = concerts.get(id.trim());
		if (c == null) throw new Err("110");
		return c;
	}

	private static List<Object> songs(Map<String, Object> c) { return (List<Object>) c.get("songs"); }

	private String img(String kind, Object id) { return base + "media/img/" + kind + "/" + id; }

	private Map<String, Object> summary(Map<String, Object> c) {
		String id = s(c, "id");
		int dur = 0;
		for (Object so : songs(c)) {
			int secs = 0;
			for (String part : String.valueOf(((List<Object>) so).get(1)).split(":")) secs = secs * 60 + num(part, 0);
			dur += secs;
		}
		return m("concert_id", id, "concert_name", c.get("name"), "artist_name", c.get("artist"), "description",
				c.get("description"), "concert_date", c.get("date"), "concert_duration", "" + dur, "image2x2", img("concert", id + "/2x2"),
				"image3x4", img("concert", id + "/3x4"), "image4x3", img("concert", id + "/4x3"));
	}

	private Map<String, Object> detail(User u, Map<String, String> p, Map<String, Object> c) {
		Map<String, Object> d = summary(c);
		String id = s(c, "id");
		d.put("play_URL", url(p, id, 0, false));
		d.put("owned", sub(u));
		d.put("collections", colls(u, id));
		d.put("asset_type", c.getOrDefault("asset_type", "vod"));
		List<Object> songs = new ArrayList<>();
		for (int n = 1; n <= songs(c).size(); n++) songs.add(track(u, p, c, n, SONG));
		d.put("songs", songs);
		return d;
	}

	private Map<String, Object> track(User u, Map<String, String> p, Map<String, Object> c, int n, int shape) {
		List<Object> so = (List<Object>) songs(c).get(n - 1);
		String id = s(c, "id");
		Map<String, Object> t = m("concert_id", id);
		t.put(shape == SETLIST || shape == TV ? "track" : "track_number", "" + n);
		t.put(shape == TV ? "title" : "song_name", so.get(0));
		t.put("artist_name", c.get("artist"));
		t.put("concert_name", c.get("name"));
		t.put("song_time", so.get(1));
		t.put("promo", String.valueOf(so.get(2)));
		t.put("image2x2", img("concert", id + "/2x2"));
		t.put("image3x4", img("concert", id + "/3x4"));
		t.put("image4x3", img("concert", id + "/4x3"));
		if (shape == SONG || shape == MYQ) t.put("collections", colls(u, id + "/" + n));
		if (shape == SONG) t.put("image", img("track", id + "/" + n));
		if (shape == SETLIST || shape == TV || shape == MYQ) t.put("play_URL", url(p, id, n, false));
		if (shape == SONG || shape == MYQ || (shape == SPOT && sub(u))) t.put("song_URL", url(p, id, n, false));
		if (shape == SONG || shape == SPOT) t.put("song_URL_20s", url(p, id, n, true));
		return t;
	}

	private String url(Map<String, String> p, String cid, int n, boolean preview) {
		String codec = p.getOrDefault("codec", "null");
		return base + "media/stream/" + cid + "/" + n + (preview ? "-20s" : "") + (codec.contains("HLS") ? ".m3u8" : ".mp4")
				+ "?token=" + g(p, "token") + "&codec=" + codec;
	}

	private static List<Object> colls(User u, String key) {
		List<Object> l = new ArrayList<>();
		for (Map.Entry<String, Set<String>> e : u.coll.entrySet()) if (e.getValue().contains(key)) l.add(e.getKey());
		return l;
	}

	private List<Object> stages(String group) { return (List<Object>) ((Map<String, Object>) data.get("stages")).get(group); }

	private Map<String, Object> spotlight(User u, Map<String, String> p) {
		Map<String, Object> all = (Map<String, Object>) data.get("spotlight");
		List<Object> ds = (List<Object>) all.get(g(p, "tier"));
		if (ds == null) ds = (List<Object>) all.get(s((Map<String, Object>) ((List<Object>) data.get("spotlight_tiers")).get(0), "system_label"));
		List<Object> out = new ArrayList<>();
		for (Object o : ds) {
			Map<String, Object> d = (Map<String, Object>) o;
			String type = s(d, "type");
			List<Object> res = new ArrayList<>();
			if (type.equals("concerts")) {
				Map<String, String> q = new HashMap<>((Map<String, String>) d.get("query"));
				for (Map<String, Object> c : page(list(u, q, ""), q, 12)) {
					Map<String, Object> sm = summary(c);
					int n = 1;
					for (int i = songs(c).size(); i >= 1; i--)
						if (!"0".equals(String.valueOf(((List<Object>) songs(c).get(i - 1)).get(2)))) n = i;
					sm.put("promo_tracks", List.of(m("concert_id", s(c, "id"), "track_number", "" + n, "song_URL_20s", url(p, s(c, "id"), n, true))));
					res.add(sm);
				}
			} else if (type.equals("tracks")) {
				for (Object t : (List<Object>) d.get("tracks"))
					res.add(track(u, p, concert(String.valueOf(((List<Object>) t).get(0))), num(((List<Object>) t).get(1), 1), SPOT));
			} else res.addAll(stages(s(d, "group")));
			out.add(m("type", type, "title", d.get("title"), "id", s(d, "id"), "results", res));
		}
		return m("datasets", out);
	}

	// ---- setlists ----

	private Map<String, Object> summary(Setlist sl) {
		Object im = sl.tracks.isEmpty() ? "setlist/" + sl.id : "concert/" + sl.tracks.get(0)[0];
		return m("setlist_id", sl.id, "id", sl.id, "name", sl.name, "tracks", "" + sl.tracks.size(), "shared", sl.owner == null,
				"image2x2", base + "media/img/" + im + "/2x2", "image3x4", base + "media/img/" + im + "/3x4",
				"image4x3", base + "media/img/" + im + "/4x3");
	}

	private Setlist own(User u, String id) {
		Setlist sl = setlists.get(id);
		if (sl == null || sl.owner != u) throw new Err("160");
		return sl;
	}

	/** Reads name[i][concert_id] / name[i][track] pairs for i = 0, 1, ... keeping the catalogue's valid tracks. */
	private List<int[]> indexed(Map<String, String> p, String name) {
		List<int[]> l = new ArrayList<>();
		for (int i = 0; p.containsKey(name + "[" + i + "][concert_id]"); i++) {
			Map<String, Object> c = concerts.get(p.get(name + "[" + i + "][concert_id]").trim());
			int n = num(p.get(name + "[" + i + "][track]"), 0);
			if (c != null && n >= 1 && n <= songs(c).size()) l.add(new int[]{num(c.get("id"), 0), n});
		}
		return l;
	}

	// ---- accounts ----

	private User add(User u) {
		users.add(u);
		return u;
	}

	private String issue(User u, String prefix, boolean expires) {
		byte[] b = new byte[12];
		rnd.nextBytes(b);
		String t = prefix + HexFormat.of().formatHex(b);
		sessions.put(t, new Object[]{u, expires ? System.currentTimeMillis() + ttl : Long.MAX_VALUE});
		return t;
	}

	/** The user of a token that has not expired, else null. */
	private User session(String token) {
		Object[] s = sessions.get(token);
		return s == null || (Long) s[1] < System.currentTimeMillis() ? null : (User) s[0];
	}

	private User user(Map<String, String> p) {
		if (g(p, "token").isEmpty()) throw new Err("102");
		User u = session(g(p, "token"));
		if (u == null) throw new Err("103");
		return u;
	}

	private User guest(Map<String, String> p) {
		User g = session(g(p, "guest_token"));
		return g != null && g.guest ? g : null;
	}

	private User byEmail(String email) {
		for (User u : users) if (!u.guest && !u.email.isEmpty() && u.email.equalsIgnoreCase(email.trim())) return u;
		return null;
	}

	private User byId(String id) {
		for (User u : users) if (u.ids.containsKey(id)) return u;
		return null;
	}

	/** Moves a guest's collections, setlists and history into the account it signed in to. */
	private void merge(User g, User u) {
		if (g == null || g == u) return;
		for (Setlist sl : setlists.values()) if (sl.owner == g) sl.owner = u;
		g.coll.forEach((k, v) -> u.coll(k).addAll(v));
		g.coll.clear();
		u.recent.addAll(g.recent);
		g.recent.clear();
	}

	private Number promo(String code) {
		return (Number) ((Map<String, Object>) data.get("promo_codes")).get(code.trim().toUpperCase(Locale.ROOT));
	}

	private static boolean sub(User u) { return u.subExp * 1000 > System.currentTimeMillis(); }

	private static void extend(User u, long secs, String source) {
		u.subExp = Math.max(System.currentTimeMillis() / 1000, u.subExp) + secs;
		u.subSource = source;
		u.notified = false;
	}

	// ---- helpers ----

	private static String date(long ms, TimeZone tz) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(tz);
		return f.format(new Date(ms));
	}

	private static String norm(String s) { return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

	private static String g(Map<String, String> p, String k) { return p.getOrDefault(k, ""); }

	private static String s(Map<String, Object> m, String k) { return String.valueOf(m.get(k)); }

	private static int num(Object o, int def) {
		try {
			return (int) Double.parseDouble(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}
}
