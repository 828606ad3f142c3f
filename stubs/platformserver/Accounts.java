package platformserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform's account service, part of the stand-in platform server: users,
 * sessions and their tokens, sign-in, registration, password reset, validation, device accounts
 * and token authorization. Everything is kept in memory and every answer is computed from it.
 */
final class Accounts {
	/** Error codes of the answers, as the SDK reads them. */
	static final int WRONG_CREDENTIALS = 100; // WWSessionHandler: a guest's stored password is refused
	static final int NEEDS_ACCOUNT = 106; // social login: no account yet, with suggested fields
	static final int EMAIL_HAS_ACCOUNT = 117; // social login: the email belongs to another account
	static final int TAKEN = 102;
	static final int INVALID = 103;
	static final int NOT_FOUND = 404;

	static final class User {
		final String id;
		String gamertag;
		String email;
		String password;
		boolean lite;
		boolean hasApp; // true once the user has signed in to a game
		String firstName = "";
		String lastName = "";
		String motto = "";
		boolean optIn;
		String badgeId = "";
		String socialType;
		String socialId;
		final List<String> devices = new ArrayList<String>();

		User(String id) {
			this.id = id;
		}

		/** The user as the login answer's "profile" carries it (MBUUser's keys). */
		JSONObject profile() throws Exception {
			return new JSONObject().put("id", id).put("user_id", id).put("gamertag", gamertag).put("nickname", gamertag)
					.put("displayName", gamertag).put("email", email == null ? "" : email).put("lite", lite)
					.put("first_name", firstName).put("last_name", lastName).put("motto", motto).put("opt_in", optIn)
					.put("badge_id", badgeId).put("grade", lite ? 1 : 2).put("hasApp", hasApp);
		}
	}

	/** One sign-in: the long-lived auth token and the access tokens issued with it. */
	static final class Session {
		final User user;
		final String authToken;
		String oauthToken;
		String oauthSecret;
		String oauth2Token;
		/** Access tokens issued before the current ones; they stay valid until they expire. */
		final Set<String> earlierTokens = new HashSet<String>();

		Session(User user, String authToken) {
			this.user = user;
			this.authToken = authToken;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private int nextId = 1001;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final List<Session> sessions = new ArrayList<Session>();
	final Map<String, String> verifiers = new LinkedHashMap<String, String>();
	final List<String> passwordResets = new ArrayList<String>();
	final List<JSONObject> messages = new ArrayList<JSONObject>();

	void routes(PlatformServer.Router r) {
		r.add("POST", "session", false, this::login);
		r.add("GET", "session", true, c -> PlatformServer.ok(new JSONObject().put("success", true).put("user_id", c.session.user.id)));
		r.add("POST", "users", false, this::register);
		r.add("PUT", "users/([^/]+)", true, this::update);
		r.add("POST", "users/reset_password", false, this::resetPassword);
		r.add("POST", "users/validate", false, this::validate);
		r.add("GET", "users/device_accounts/([^/]+)", false, this::deviceAccounts);
		r.add("POST", "oauth/authorize", false, this::authorize);
	}

	// What the server holds.

	User addUser(String gamertag, String email, String password) {
		User u = new User(String.valueOf(nextId++));
		u.gamertag = gamertag;
		u.email = email;
		u.password = password;
		users.put(u.id, u);
		return u;
	}

	User user(String id) {
		return users.get(id);
	}

	/** The user with this gamertag or email, or null. */
	User find(String gamertagOrEmail) {
		for (User u : users.values()) {
			if (gamertagOrEmail != null && (gamertagOrEmail.equalsIgnoreCase(u.gamertag) || gamertagOrEmail.equalsIgnoreCase(u.email))) {
				return u;
			}
		}
		return null;
	}

	/** The session an access token (oauth_token or oauth2_token) was issued for, or null. */
	Session sessionForToken(String token) {
		for (Session s : sessions) {
			if (token != null && !token.isEmpty() && (token.equals(s.oauthToken) || token.equals(s.oauth2Token) || s.earlierTokens.contains(token))) {
				return s;
			}
		}
		return null;
	}

	Session sessionForAuthToken(String authToken) {
		for (Session s : sessions) {
			if (authToken != null && authToken.equals(s.authToken)) {
				return s;
			}
		}
		return null;
	}

	void expireAccessTokens() {
		for (Session s : sessions) {
			s.oauthToken = null;
			s.oauth2Token = null;
			s.earlierTokens.clear();
		}
	}

	String postMessage(String title, String text, String url, boolean alert, boolean webView, int timesToDisplay) {
		try {
			String id = String.valueOf(messages.size() + 1);
			messages.add(new JSONObject().put("id", id).put("title", title).put("text", text).put("url", url).put("alert", alert)
					.put("web_view", webView).put("times_to_display", timesToDisplay));
			return id;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String token() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02x", b));
		}
		return s.toString();
	}

	// The calls.

	/** Issues new access tokens on a session and answers as every login and registration does. */
	private PlatformServer.Response loggedIn(PlatformServer.Call c, Session s) throws Exception {
		if (s.oauthToken != null) {
			s.earlierTokens.add(s.oauthToken);
			s.earlierTokens.add(s.oauth2Token);
		}
		s.oauthToken = token();
		s.oauthSecret = token();
		s.oauth2Token = token();
		String device = c.p("id");
		if (device != null && !s.user.devices.contains(device)) {
			s.user.devices.add(device);
		}
		JSONObject body = new JSONObject().put("success", true).put("user_id", s.user.id).put("profile", s.user.profile())
				.put("auth_token", s.authToken).put("oauth_token", s.oauthToken).put("oauth_secret", s.oauthSecret)
				.put("oauth2_token", s.oauth2Token).put("messages", new JSONArray(messages));
		PlatformServer.Response res = PlatformServer.ok(body);
		res.headers.put("Set-Cookie", "_gserver_session=" + token() + "; path=/");
		return res;
	}

	private PlatformServer.Response newSession(PlatformServer.Call c, User u) throws Exception {
		Session s = new Session(u, token());
		sessions.add(s);
		u.hasApp = true;
		return loggedIn(c, s);
	}

	private PlatformServer.Response login(PlatformServer.Call c) throws Exception {
		if (c.p("auth_token") != null) {
			Session s = sessionForAuthToken(c.p("auth_token"));
			return s == null ? PlatformServer.error(PlatformServer.UNAUTHORIZED, "The auth token was not issued by this server") : loggedIn(c, s);
		}
		if (c.p("social_id") != null) {
			for (User u : users.values()) {
				if (c.p("social_id").equals(u.socialId) && String.valueOf(c.p("social_type")).equals(u.socialType)) {
					return newSession(c, u);
				}
			}
			String email = c.p("email") == null ? "" : c.p("email");
			if (find(email) != null) {
				return PlatformServer.error(EMAIL_HAS_ACCOUNT, "This email address belongs to another account");
			}
			String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : c.p("social_type") + c.p("social_id");
			return PlatformServer.error(NEEDS_ACCOUNT, "This social account has no account yet",
					new JSONObject().put("gamertag", freeGamertags(name, 1).get(0)).put("photo_url", "").put("fullname", name));
		}
		String name = c.p("email") != null ? c.p("email") : c.p("gamertag");
		User u = find(name);
		if (u == null || u.password == null || !u.password.equals(c.p("password"))) {
			return PlatformServer.error(WRONG_CREDENTIALS, "Wrong gamertag, email or password");
		}
		return newSession(c, u);
	}

	private PlatformServer.Response register(PlatformServer.Call c) throws Exception {
		String password = c.p("user[password]");
		if (password == null || password.isEmpty() || !password.equals(c.p("user[password_confirmation]"))) {
			return PlatformServer.error(INVALID, "The password is missing or does not match its confirmation");
		}
		User u;
		if ("true".equals(c.p("user[lite]"))) {
			u = addUser(null, null, password);
			u.gamertag = "guest" + u.id;
			u.lite = true;
		} else {
			String gamertag = c.p("user[gamertag]");
			String email = c.p("user[email]");
			if (gamertag == null || gamertag.isEmpty() || email == null || !email.contains("@")) {
				return PlatformServer.error(INVALID, "A gamertag and an email address are needed");
			}
			if (find(gamertag) != null || find(email) != null) {
				return PlatformServer.error(TAKEN, "The gamertag or email address is taken");
			}
			u = addUser(gamertag, email, password);
			u.firstName = String.valueOf(c.p("user[first_name]") == null ? "" : c.p("user[first_name]"));
			u.lastName = String.valueOf(c.p("user[last_name]") == null ? "" : c.p("user[last_name]"));
			u.optIn = "1".equals(c.p("user[opt_in]"));
		}
		if (c.p("social_account[social_id]") != null) {
			u.socialType = c.p("social_account[social_type]");
			u.socialId = c.p("social_account[social_id]");
		}
		return newSession(c, u);
	}

	private PlatformServer.Response update(PlatformServer.Call c) throws Exception {
		User u = c.session.user;
		if (!u.id.equals(c.group(1))) {
			return PlatformServer.error(PlatformServer.FORBIDDEN, "A user can only change itself");
		}
		String gamertag = c.p("gamertag") != null ? c.p("gamertag") : c.p("user[gamertag]");
		String email = c.p("email") != null ? c.p("email") : c.p("user[email]");
		if ((gamertag != null && find(gamertag) != null && find(gamertag) != u) || (email != null && find(email) != null && find(email) != u)) {
			return PlatformServer.error(TAKEN, "The gamertag or email address is taken");
		}
		// A social account is linked only with its token.
		if (c.p("social_account[social_id]") != null) {
			if (c.p("social_account[social_token]") == null || c.p("social_account[social_token]").isEmpty()) {
				return PlatformServer.error(INVALID, "The social account has no token");
			}
			u.socialType = c.p("social_account[social_type]");
			u.socialId = c.p("social_account[social_id]");
		}
		if (gamertag != null) {
			u.gamertag = gamertag;
			u.lite = false;
		}
		if (email != null) {
			u.email = email;
		}
		if (c.p("password") != null) {
			if (!c.p("password").equals(c.p("password_confirmation"))) {
				return PlatformServer.error(INVALID, "The password does not match its confirmation");
			}
			u.password = c.p("password");
		}
		u.firstName = c.p("first_name") != null ? c.p("first_name") : u.firstName;
		u.lastName = c.p("last_name") != null ? c.p("last_name") : u.lastName;
		u.motto = c.p("motto") != null ? c.p("motto") : u.motto;
		u.badgeId = c.p("badge_id") != null ? c.p("badge_id") : u.badgeId;
		u.optIn = c.p("opt_in") != null ? "true".equals(c.p("opt_in")) : u.optIn;
		return PlatformServer.ok(u.profile().put("success", true));
	}

	private PlatformServer.Response resetPassword(PlatformServer.Call c) throws Exception {
		String email = c.p("email");
		User u = find(email);
		if (u == null || email == null || !email.equalsIgnoreCase(u.email)) {
			return PlatformServer.error(NOT_FOUND, "No account has this email address");
		}
		passwordResets.add(u.email);
		return PlatformServer.ok(new JSONObject().put("success", true).put("email", u.email));
	}

	private PlatformServer.Response validate(PlatformServer.Call c) throws Exception {
		String value = c.p("value");
		if (value == null || value.isEmpty() || ("email".equals(c.p("field")) && !value.contains("@"))) {
			return PlatformServer.error(INVALID, "Not a valid " + c.p("field"));
		}
		if (find(value) == null) {
			return PlatformServer.ok(new JSONObject().put("success", true));
		}
		if ("gamertag".equals(c.p("field"))) {
			return PlatformServer.error(TAKEN, "The gamertag is taken", new JSONObject().put("suggestions", new JSONArray(freeGamertags(value, 3))));
		}
		return PlatformServer.error(TAKEN, "The email address is taken");
	}

	/** The first free gamertags made of the name and a number. */
	private List<String> freeGamertags(String name, int count) {
		List<String> free = new ArrayList<String>();
		for (int n = 1; free.size() < count; n++) {
			if (find(name + n) == null) {
				free.add(name + n);
			}
		}
		return free;
	}

	private PlatformServer.Response deviceAccounts(PlatformServer.Call c) throws Exception {
		JSONArray accounts = new JSONArray();
		for (User u : users.values()) {
			if (u.devices.contains(c.group(1))) {
				accounts.put(new JSONObject().put("id", u.id).put("gamertag", u.gamertag).put("lite", u.lite));
			}
		}
		return PlatformServer.ok(new JSONObject().put("success", true).put("count", accounts.length()).put("users", accounts));
	}

	private PlatformServer.Response authorize(PlatformServer.Call c) throws Exception {
		String token = c.p("oauth_token");
		if (c.session == null || sessionForToken(token) == null) {
			return PlatformServer.error(PlatformServer.UNAUTHORIZED, "The token was not issued by this server");
		}
		String verifier = verifiers.get(token);
		if (verifier == null) {
			verifier = token();
			verifiers.put(token, verifier);
		}
		return PlatformServer.ok(new JSONObject().put("success", true).put("oauth_verifier", verifier));
	}
}
