package platformserver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform's social service, part of the stand-in platform server: people and
 * friends, invitations, app data, leaderboards and scores, blacklists, the banned-word check,
 * remote notifications (send, enabled), the games catalogue, CPI offers and reward campaigns.
 * Everything is kept in memory per app key and every answer is computed from it; tests put in what
 * only the platform's operators would (friendships, boards, banned words, games, blocks, campaigns)
 * through the public static methods at the end.
 */
public final class Social {
	private static Social current;

	private final Accounts accounts;
	/** Friends by user id (both ways). */
	private final Map<String, Set<String>> friends = new LinkedHashMap<String, Set<String>>();
	/** "from>user_id" or "from>email", in order. */
	private final List<String> invitations = new ArrayList<String>();
	/** App data by "appKey/userId". */
	private final Map<String, Map<String, String>> appdata = new LinkedHashMap<String, Map<String, String>>();
	/** Boards by "appKey/boardId". */
	private final Map<String, JSONObject> boards = new LinkedHashMap<String, JSONObject>();
	/** Scores by "appKey/boardId", then by user id. */
	private final Map<String, Map<String, JSONObject>> scores = new LinkedHashMap<String, Map<String, JSONObject>>();
	/** Blocked user ids by user id. */
	private final Map<String, List<String>> blacklists = new LinkedHashMap<String, List<String>>();
	private final List<String> ngwords = new ArrayList<String>();
	private final List<JSONObject> notifications = new ArrayList<JSONObject>();
	/** Users who turned remote notifications off, as "appKey/userId". */
	private final Set<String> notificationsOff = new HashSet<String>();
	/** The games catalogue by app key. */
	private final Map<String, JSONObject> games = new LinkedHashMap<String, JSONObject>();
	private final List<String> cpiPings = new ArrayList<String>();
	/** Reward campaigns by "appKey/campaignId"; codes by code, each {campaign, inviter, redemptions}. */
	private final Map<String, JSONObject> campaigns = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> codes = new LinkedHashMap<String, JSONObject>();
	private int nextId = 1;

	Social(Accounts accounts) {
		this.accounts = accounts;
		current = this;
	}

	void routes(PlatformServer.Router r) {
		r.add("GET", "opensocial/people/@me/@self", true, c -> PlatformServer.ok(person(c.session.user, c)));
		r.add("GET", "opensocial/people/([^/]+)/@self", true, this::people);
		r.add("GET", "opensocial/people/([^/]+)/@friends", true, this::friends);
		r.add("POST", "invitations", true, this::invite);
		r.add("GET", "opensocial/appdata/@me/@self/@app", true, this::getAppdata);
		r.add("POST", "opensocial/appdata/@me/@self/@app", true, this::updateAppdata);
		r.add("DELETE", "opensocial/appdata/@me/@self/@app", true, this::deleteAppdata);
		r.add("GET", "opensocial/leaderboards/@app", true, this::allBoards);
		r.add("GET", "opensocial/leaderboards/@app/([^/]+)", true, this::boards);
		r.add("GET", "opensocial/leaderboards/@app/([^/]+)/@me/@all", true, c -> scoreList(c, null));
		r.add("GET", "opensocial/leaderboards/@app/([^/]+)/@me/@friends", true, c -> scoreList(c, friendsOf(c.session.user.id)));
		r.add("GET", "opensocial/leaderboards/@app/([^/]+)/([^/]+)/@self", true, this::score);
		r.add("PUT", "opensocial/leaderboards/@app/([^/]+)/@me/@self", true, this::updateScore);
		r.add("DELETE", "opensocial/leaderboards/@app/([^/]+)/@me/@self", true, this::deleteScore);
		r.add("GET", "opensocial/blacklist/([^/]+)/@all", true, this::blacklist);
		r.add("GET", "opensocial/blacklist/([^/]+)/@all/([^/]+)", true, this::blocked);
		r.add("GET", "opensocial/ngword", true, this::ngword);
		r.add("POST", "opensocial/remote_notification/@app/@all/([^/]+)", true, this::sendNotification);
		r.add("GET", "opensocial/remote_notification/@me/@self/@app", true, c -> enabled(c, null));
		r.add("PUT", "opensocial/remote_notification/@me/@self/@app", true, c -> enabled(c, true));
		r.add("DELETE", "opensocial/remote_notification/@me/@self/@app", true, c -> enabled(c, false));
		r.add("GET", "games", false, c -> PlatformServer.ok(new JSONObject().put("games", new JSONArray(games.values()))));
		r.add("GET", "games/([^/]+)", false, this::game);
		r.add("GET", "cpi/products", true, this::cpiProducts);
		r.add("GET", "cpi/(display|click|dismiss)", true, this::cpiPing);
		r.add("GET", "rewards/campaigns", true, this::rewardCampaigns);
		r.add("POST", "rewards/codes/redeem/([^/]+)", true, this::redeem);
	}

	// People and friends.

	/** A user as the people calls carry it: the requested fields of the profile (all without "fields"). */
	private JSONObject person(Accounts.User u, PlatformServer.Call c) throws Exception {
		JSONObject all = u.profile();
		if (c.p("fields") == null) {
			return all;
		}
		JSONObject asked = new JSONObject().put("id", u.id);
		for (String field : c.p("fields").split(",")) {
			if (all.has(field)) {
				asked.put(field, all.get(field));
			}
		}
		return asked;
	}

	/** The user a path part names ("@me" is the caller), or null. */
	private Accounts.User user(PlatformServer.Call c, String id) {
		return "@me".equals(id) ? c.session.user : accounts.user(id);
	}

	private Set<String> friendsOf(String id) {
		Set<String> f = friends.get(id);
		return f == null ? new LinkedHashSet<String>() : f;
	}

	/** One page of a list: startIndex counts from 1, a count below 1 means all. */
	private static JSONObject page(List<?> items, PlatformServer.Call c, String startName) throws Exception {
		int start = Math.max(1, parse(c.p(startName), 1));
		int count = parse(c.p("count"), 0);
		int end = count < 1 ? items.size() : Math.min(items.size(), start - 1 + count);
		JSONArray entry = new JSONArray();
		for (int i = start - 1; i < end; i++) {
			entry.put(items.get(i));
		}
		return new JSONObject().put("startIndex", start).put("itemsPerPage", entry.length()).put("totalResults", items.size()).put("entry", entry);
	}

	private static int parse(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private PlatformServer.Response people(PlatformServer.Call c) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (String id : c.group(1).split(",")) {
			Accounts.User u = user(c, id);
			if (u == null) {
				return PlatformServer.error(Accounts.NOT_FOUND, "No such user: " + id);
			}
			found.add(person(u, c));
		}
		return PlatformServer.ok(page(found, c, "startIndex"));
	}

	private PlatformServer.Response friends(PlatformServer.Call c) throws Exception {
		Accounts.User u = user(c, c.group(1));
		if (u == null) {
			return PlatformServer.error(Accounts.NOT_FOUND, "No such user: " + c.group(1));
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (String id : friendsOf(u.id)) {
			JSONObject f = person(accounts.user(id), c);
			if (!"hasApp".equals(c.p("filterBy")) || accounts.user(id).profile().optBoolean("hasApp")) {
				found.add(f);
			}
		}
		return PlatformServer.ok(page(found, c, "startIndex"));
	}

	private PlatformServer.Response invite(PlatformServer.Call c) throws Exception {
		String from = c.session.user.id;
		String to = c.p("user_id") != null ? c.p("user_id") : c.p("email");
		if (to == null || to.isEmpty() || (c.p("user_id") == null && !to.contains("@"))) {
			return PlatformServer.error(Accounts.INVALID, "A user_id or an email address is needed");
		}
		if (c.p("user_id") != null && accounts.user(to) == null) {
			return PlatformServer.error(Accounts.NOT_FOUND, "No such user: " + to);
		}
		if (to.equals(from) || (c.p("user_id") != null && accounts.user(to).hasApp)) {
			return PlatformServer.error(Accounts.INVALID, "No invitation is possible to this user");
		}
		invitations.add(from + ">" + to);
		return PlatformServer.ok(new JSONObject().put("success", true).put("id", invitations.size()));
	}

	// App data, one map per app and user.

	private Map<String, String> appdata(PlatformServer.Call c) {
		String key = c.appKey + "/" + c.session.user.id;
		if (!appdata.containsKey(key)) {
			appdata.put(key, new LinkedHashMap<String, String>());
		}
		return appdata.get(key);
	}

	private static List<String> fields(PlatformServer.Call c) {
		return c.p("fields") == null || c.p("fields").isEmpty() ? null : Arrays.asList(c.p("fields").split(","));
	}

	private PlatformServer.Response getAppdata(PlatformServer.Call c) throws Exception {
		JSONObject data = new JSONObject();
		for (String key : fields(c) == null ? appdata(c).keySet() : fields(c)) {
			if (appdata(c).containsKey(key)) {
				data.put(key, appdata(c).get(key));
			}
		}
		return PlatformServer.ok(new JSONObject().put("entry", new JSONObject().put(c.session.user.id, data)));
	}

	private PlatformServer.Response updateAppdata(PlatformServer.Call c) throws Exception {
		JSONObject sent = c.body.trim().startsWith("{") ? new JSONObject(c.body) : null;
		if (sent == null || fields(c) == null) {
			return PlatformServer.error(Accounts.INVALID, "A JSON object of entries and their fields are needed");
		}
		for (String key : fields(c)) {
			if (sent.has(key)) {
				appdata(c).put(key, sent.getString(key));
			}
		}
		return PlatformServer.ok(new JSONObject().put("success", true));
	}

	private PlatformServer.Response deleteAppdata(PlatformServer.Call c) throws Exception {
		if (fields(c) == null) {
			return PlatformServer.error(Accounts.INVALID, "The fields to delete are needed");
		}
		appdata(c).keySet().removeAll(fields(c));
		return PlatformServer.ok(new JSONObject().put("success", true));
	}

	// Leaderboards and scores.

	private PlatformServer.Response allBoards(PlatformServer.Call c) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Map.Entry<String, JSONObject> b : boards.entrySet()) {
			if (b.getKey().startsWith(c.appKey + "/")) {
				found.add(b.getValue());
			}
		}
		return PlatformServer.ok(page(found, c, "startIndex"));
	}

	private PlatformServer.Response boards(PlatformServer.Call c) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (String id : c.group(1).split(",")) {
			JSONObject b = boards.get(c.appKey + "/" + id);
			if (b == null) {
				return PlatformServer.error(Accounts.NOT_FOUND, "No such leaderboard: " + id);
			}
			found.add(b);
		}
		return PlatformServer.ok(found.size() == 1 && !c.group(1).contains(",") ? found.get(0) : page(found, c, "startIndex"));
	}

	/** A board's scores best first (lowest first on a reverse board), each with its rank. */
	private List<JSONObject> ranked(String board) throws Exception {
		final boolean reverse = boards.get(board).getBoolean("reverse");
		List<JSONObject> list = new ArrayList<JSONObject>(scores.containsKey(board) ? scores.get(board).values() : new ArrayList<JSONObject>());
		list.sort(Comparator.comparingDouble((JSONObject s) -> reverse ? s.optDouble("value") : -s.optDouble("value")));
		for (int i = 0; i < list.size(); i++) {
			list.get(i).put("rank", i + 1);
		}
		return list;
	}

	/** The board a path names, or null when this app has none by that id. */
	private String board(PlatformServer.Call c) {
		String board = c.appKey + "/" + c.group(1);
		return boards.containsKey(board) ? board : null;
	}

	private PlatformServer.Response scoreList(PlatformServer.Call c, Set<String> only) throws Exception {
		String board = board(c);
		if (board == null) {
			return PlatformServer.error(Accounts.NOT_FOUND, "No such leaderboard: " + c.group(1));
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject s : ranked(board)) {
			if (only == null || only.contains(s.getString("userId"))) {
				list.add(s);
			}
		}
		return PlatformServer.ok(page(list, c, "startIndex"));
	}

	private PlatformServer.Response score(PlatformServer.Call c) throws Exception {
		String board = board(c);
		Accounts.User u = user(c, c.group(2));
		if (board == null || u == null) {
			return PlatformServer.error(Accounts.NOT_FOUND, "No such leaderboard or user");
		}
		ranked(board);
		JSONObject s = scores.containsKey(board) ? scores.get(board).get(u.id) : null;
		return s == null ? PlatformServer.error(Accounts.NOT_FOUND, "The user has no score on this leaderboard") : PlatformServer.ok(s);
	}

	private PlatformServer.Response updateScore(PlatformServer.Call c) throws Exception {
		String board = board(c);
		if (board == null) {
			return PlatformServer.error(Accounts.NOT_FOUND, "No such leaderboard: " + c.group(1));
		}
		JSONObject sent = c.body.trim().startsWith("{") ? new JSONObject(c.body) : new JSONObject();
		if (!sent.has("value")) {
			return PlatformServer.error(Accounts.INVALID, "A value is needed");
		}
		double value = sent.getDouble("value");
		JSONObject b = boards.get(board);
		if (!scores.containsKey(board)) {
			scores.put(board, new LinkedHashMap<String, JSONObject>());
		}
		String userId = c.session.user.id;
		JSONObject s = scores.get(board).get(userId);
		boolean better = s == null || (b.getBoolean("reverse") ? value < s.getDouble("value") : value > s.getDouble("value"));
		if (better || b.getBoolean("allowLowerScore")) {
			s = new JSONObject().put("uid", board.substring(board.indexOf('/') + 1) + ":" + userId).put("userId", userId).put("value", value)
					.put("displayValue", String.format(b.getString("scoreFormat"), value)).put("updated", Instant.now().toString());
			scores.get(board).put(userId, s);
		}
		ranked(board);
		return PlatformServer.ok(s);
	}

	private PlatformServer.Response deleteScore(PlatformServer.Call c) throws Exception {
		String board = board(c);
		if (board == null || !scores.containsKey(board) || scores.get(board).remove(c.session.user.id) == null) {
			return PlatformServer.error(Accounts.NOT_FOUND, "The user has no score on this leaderboard");
		}
		return PlatformServer.ok(new JSONObject().put("success", true));
	}

	// Blacklists and banned words.

	private List<String> blacklistOf(String id) {
		return blacklists.containsKey(id) ? blacklists.get(id) : new ArrayList<String>();
	}

	private PlatformServer.Response blacklist(PlatformServer.Call c) throws Exception {
		Accounts.User u = user(c, c.group(1));
		if (u == null) {
			return PlatformServer.error(Accounts.NOT_FOUND, "No such user: " + c.group(1));
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String id : blacklistOf(u.id)) {
			list.add(new JSONObject().put("targetId", Long.parseLong(id)));
		}
		return PlatformServer.ok(page(list, c, "start"));
	}

	private PlatformServer.Response blocked(PlatformServer.Call c) throws Exception {
		Accounts.User u = user(c, c.group(1));
		Accounts.User target = user(c, c.group(2));
		if (u == null || target == null) {
			return PlatformServer.error(Accounts.NOT_FOUND, "No such user");
		}
		return PlatformServer.ok(blacklistOf(u.id).contains(target.id) ? new JSONObject().put("targetId", Long.parseLong(target.id))
				: new JSONObject().put("startIndex", 1).put("itemsPerPage", 0).put("totalResults", 0).put("entry", new JSONArray()));
	}

	private PlatformServer.Response ngword(PlatformServer.Call c) throws Exception {
		String data = c.p("data");
		if (data == null || data.isEmpty()) {
			return PlatformServer.error(Accounts.INVALID, "The text to check is needed");
		}
		for (String word : ngwords) {
			if (data.toLowerCase().contains(word.toLowerCase())) {
				return PlatformServer.ok(new JSONObject().put("valid", false));
			}
		}
		return PlatformServer.ok(new JSONObject().put("valid", true));
	}

	// Remote notifications (the device token itself is registered by POST on the @me path, not here).

	private PlatformServer.Response sendNotification(PlatformServer.Call c) throws Exception {
		Accounts.User to = accounts.user(c.group(1));
		if (to == null) {
			return PlatformServer.error(Accounts.NOT_FOUND, "No such user: " + c.group(1));
		}
		String sent = c.p("payload");
		JSONObject payload = sent != null && sent.trim().startsWith("{") ? new JSONObject(sent) : null;
		if (payload == null || payload.optString("message").isEmpty()) {
			return PlatformServer.error(Accounts.INVALID, "A payload with a message is needed");
		}
		JSONObject n = new JSONObject().put("id", String.valueOf(nextId++)).put("published", Instant.now().toString()).put("payload", payload);
		notifications.add(new JSONObject(n.toString()).put("from", c.session.user.id).put("to", to.id).put("appKey", c.appKey)
				.put("delivered", !notificationsOff.contains(c.appKey + "/" + to.id)));
		return PlatformServer.ok(n);
	}

	private PlatformServer.Response enabled(PlatformServer.Call c, Boolean set) throws Exception {
		String key = c.appKey + "/" + c.session.user.id;
		if (set != null && set) {
			notificationsOff.remove(key);
		} else if (set != null) {
			notificationsOff.add(key);
		}
		return PlatformServer.ok(new JSONObject().put("success", true).put("enabled", !notificationsOff.contains(key)));
	}

	// Games, CPI offers (the other games of the catalogue) and reward campaigns.

	private PlatformServer.Response game(PlatformServer.Call c) throws Exception {
		JSONObject g = games.get(c.group(1));
		return g == null ? PlatformServer.error(Accounts.NOT_FOUND, "No such game: " + c.group(1)) : PlatformServer.ok(new JSONObject().put("game", g));
	}

	private PlatformServer.Response cpiProducts(PlatformServer.Call c) throws Exception {
		JSONArray products = new JSONArray();
		for (JSONObject g : games.values()) {
			if (!g.getString("app_key").equals(c.appKey)) {
				String offer = "offer-" + g.getString("app_key");
				products.put(new JSONObject().put("id", products.length() + 1).put("offer_id", offer).put("app_key", g.getString("app_key"))
						.put("click_url", "https://" + c.header("Host") + "/1/" + c.appKey + "/cpi/click?o=" + offer + "&u=" + c.session.user.id)
						.put("promotion_image_url", g.getString("promotion_image_url")).put("store_url", g.getString("app_store_url"))
						.put("campaign", new JSONObject()));
			}
		}
		return new PlatformServer.Response(200, products.toString());
	}

	private PlatformServer.Response cpiPing(PlatformServer.Call c) throws Exception {
		if (c.p("o") == null) {
			return PlatformServer.error(Accounts.INVALID, "The offer is needed");
		}
		cpiPings.add(c.group(1) + " " + c.p("o") + " " + c.p("u") + " " + c.p("cpitype"));
		return PlatformServer.ok(new JSONObject().put("success", true));
	}

	private PlatformServer.Response rewardCampaigns(PlatformServer.Call c) throws Exception {
		JSONArray list = new JSONArray();
		for (Map.Entry<String, JSONObject> e : campaigns.entrySet()) {
			if (e.getKey().startsWith(c.appKey + "/")) {
				JSONObject campaign = new JSONObject(e.getValue().toString());
				JSONArray mine = new JSONArray();
				for (Map.Entry<String, JSONObject> code : codes.entrySet()) {
					JSONObject held = code.getValue();
					if (held.getString("campaign").equals(e.getKey()) && held.getString("inviter").equals(c.session.user.id)) {
						mine.put(new JSONObject().put("code", code.getKey()).put("channel", held.getString("channel")).put("redemptions", held.getInt("redemptions")));
					}
				}
				if (mine.length() == 0) {
					// The caller's codes are made on its first look, one per channel.
					JSONArray channels = campaign.getJSONArray("channels");
					for (int i = 0; i < channels.length(); i++) {
						String channel = channels.getString(i);
						String code = Long.toString(Math.abs((e.getKey() + c.session.user.id + channel).hashCode()), 36) + (nextId++);
						codes.put(code, new JSONObject().put("campaign", e.getKey()).put("inviter", c.session.user.id).put("channel", channel).put("redemptions", 0));
						mine.put(new JSONObject().put("code", code).put("channel", channel).put("redemptions", 0));
					}
				}
				list.put(campaign.put("codes", mine));
			}
		}
		return new PlatformServer.Response(200, list.toString());
	}

	private PlatformServer.Response redeem(PlatformServer.Call c) throws Exception {
		JSONObject held = codes.get(c.group(1));
		if (held == null || !held.getString("campaign").startsWith(c.appKey + "/")) {
			return PlatformServer.error(Accounts.NOT_FOUND, "No such code: " + c.group(1));
		}
		if (held.getString("inviter").equals(c.session.user.id)) {
			return PlatformServer.error(Accounts.INVALID, "A user can't redeem its own code");
		}
		JSONObject campaign = campaigns.get(held.getString("campaign"));
		held.put("redemptions", held.getInt("redemptions") + 1);
		campaign.put("redemptions", campaign.getInt("redemptions") + 1);
		return PlatformServer.ok(new JSONObject().put("success", true).put("inviter", new JSONObject().put("id", held.getString("inviter"))
				.put("redemptions", held.getInt("redemptions"))).put("payload", campaign.getString("payload")));
	}

	// What tests may tell or ask the social service (JDK types only).

	/** Makes two users friends, as an accepted invitation does. */
	public static void makeFriends(String userId, String otherUserId) {
		synchronized (PlatformServer.class) {
			for (String[] pair : new String[][] { { userId, otherUserId }, { otherUserId, userId } }) {
				if (!current.friends.containsKey(pair[0])) {
					current.friends.put(pair[0], new LinkedHashSet<String>());
				}
				current.friends.get(pair[0]).add(pair[1]);
			}
		}
	}

	/** The invitations sent, as "fromUserId&gt;userIdOrEmail". */
	public static List<String> invitations() {
		synchronized (PlatformServer.class) {
			return new ArrayList<String>(current.invitations);
		}
	}

	/** Adds a leaderboard to an app; reverse boards rank lower scores first. */
	public static void addLeaderboard(String appKey, String id, String title, boolean reverse, boolean allowLowerScore) {
		synchronized (PlatformServer.class) {
			try {
				String now = Instant.now().toString();
				current.boards.put(appKey + "/" + id, new JSONObject().put("id", id).put("appId", appKey).put("title", title).put("scoreFormat", "%.0f")
						.put("scorePrecision", 0).put("iconUrl", "").put("allowLowerScore", allowLowerScore).put("reverse", reverse)
						.put("archived", false).put("defaultScore", 0).put("published", now).put("updated", now));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Puts targetUserId on userId's blacklist. */
	public static void block(String userId, String targetUserId) {
		synchronized (PlatformServer.class) {
			if (!current.blacklists.containsKey(userId)) {
				current.blacklists.put(userId, new ArrayList<String>());
			}
			current.blacklists.get(userId).add(targetUserId);
		}
	}

	/** Adds a word the banned-word check refuses. */
	public static void addNgWord(String word) {
		synchronized (PlatformServer.class) {
			current.ngwords.add(word);
		}
	}

	/** The remote notifications sent, one JSON text each: id, published, payload, from, to, appKey, delivered. */
	public static List<String> remoteNotifications() {
		synchronized (PlatformServer.class) {
			List<String> list = new ArrayList<String>();
			for (JSONObject n : current.notifications) {
				list.add(n.toString());
			}
			return list;
		}
	}

	/** Adds a game to the catalogue. */
	public static void addGame(String appKey, String name, String packageName) {
		synchronized (PlatformServer.class) {
			try {
				current.games.put(appKey, new JSONObject().put("id", String.valueOf(current.games.size() + 1)).put("name", name)
						.put("description", name).put("publisher", "Ralnevan").put("app_store_url", "market://details?id=" + packageName)
						.put("app_key", appKey).put("icon_url", "").put("large_icon_url", "").put("featured", false)
						.put("promotion_image_url", "").put("package_name", packageName));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The CPI pings received, as "kind offerId userId cpitype" (the u and cpitype that were sent). */
	public static List<String> cpiPings() {
		synchronized (PlatformServer.class) {
			return new ArrayList<String>(current.cpiPings);
		}
	}

	/** Starts a reward campaign in an app with codes on these channels; returns its id. */
	public static String addRewardCampaign(String appKey, String payload, String... channels) {
		synchronized (PlatformServer.class) {
			try {
				String id = String.valueOf(current.nextId++);
				long now = Instant.now().getEpochSecond();
				current.campaigns.put(appKey + "/" + id, new JSONObject().put("id", id).put("redemptions", 0).put("starts_at", now)
						.put("ends_at", now + 86400).put("expires_at", now + 86400).put("payload", payload).put("channels", new JSONArray(channels)));
				return id;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
