package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the platform's server. One HTTPS server on 127.0.0.1:443 answers for every platform
 * host (stubs/hosts points their names here): the app and bank hosts' calls under
 * /1/&lt;appKey&gt;/... and the analytics pipe. One plain HTTP server on 127.0.0.1:80 answers for the
 * assets host (Screens.asset). It keeps its state in memory and computes every answer from what it
 * was sent and what it holds.
 *
 * Errors come as HTTP 200 with {"success":false,"error":N,"error_msg":...}, except a refused token
 * (HTTP 401) and an analytics pipe that is not accepting (HTTP 503); every response has a body. A
 * caller is known by its token: the oauth_token of an OAuth 1 Authorization header, or the token
 * of "bearer: &lt;token&gt;".
 *
 * Its key pair comes from the build (pom.xml, keytool): platform-server.p12 beside the trust store
 * named by javax.net.ssl.trustStore, with the same password.
 *
 * Each part of the platform adds its calls to the router in its routes(Router) (see Accounts,
 * Analytics); later calls go in the same way.
 */
public final class PlatformServer {
	public static final String KEY_STORE = "platform-server.p12";
	static final int UNAUTHORIZED = 401;
	static final int FORBIDDEN = 403;

	/** A call's handler. */
	interface Handler {
		Response handle(Call call) throws Exception;
	}

	/** The calls the server answers, tried in the order they were added. */
	static final class Router {
		private final List<Object[]> routes = new ArrayList<Object[]>();

		/**
		 * @param path a regular expression over the path after /1/&lt;appKey&gt;/ (or after the
		 *             leading "/" on hosts without an app key); its groups reach the handler
		 * @param needsUser true when the caller must hold a token the server issued
		 */
		void add(String method, String path, boolean needsUser, Handler handler) {
			routes.add(new Object[] { method, Pattern.compile(path), needsUser, handler });
		}

		Response route(Call c) throws Exception {
			for (Object[] r : routes) {
				Matcher m = ((Pattern) r[1]).matcher(c.path);
				if (r[0].equals(c.method) && m.matches()) {
					c.match = m;
					if ((Boolean) r[2] && c.session == null) {
						return refuse(401, 401, "The token is missing or was not issued by this server");
					}
					return ((Handler) r[3]).handle(c);
				}
			}
			return error(404, "No such call: " + c.method + " " + c.path);
		}
	}

	/** What a caller sent. */
	static final class Call {
		final String method;
		final String path;
		final String appKey;
		final String body;
		final byte[] bytes;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final HttpExchange exchange;
		String token;
		Accounts.Session session;
		Matcher match;

		Call(HttpExchange ex) throws Exception {
			exchange = ex;
			method = ex.getRequestMethod();
			String raw = ex.getRequestURI().getRawPath();
			Matcher m = Pattern.compile("/1/([^/]+)/(.*)").matcher(raw);
			appKey = m.matches() ? decode(m.group(1)) : null;
			path = m.matches() ? m.group(2) : raw.substring(1);
			try (InputStream in = ex.getRequestBody()) {
				bytes = in.readAllBytes();
			}
			body = new String(bytes, StandardCharsets.UTF_8);
			parseForm(ex.getRequestURI().getRawQuery());
			String type = String.valueOf(header("Content-Type"));
			if (type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(body);
			} else if (type.contains("json") && body.trim().startsWith("{")) {
				// {"a":1,"user":{"b":2}} gives a=1 and user[b]=2, the names the form bodies use.
				JSONObject json = new JSONObject(body);
				for (Iterator<String> keys = json.keys(); keys.hasNext();) {
					String key = keys.next();
					JSONObject inner = json.optJSONObject(key);
					if (inner == null) {
						params.put(key, String.valueOf(json.get(key)));
					} else {
						for (Iterator<String> k = inner.keys(); k.hasNext();) {
							String name = k.next();
							params.put(key + "[" + name + "]", String.valueOf(inner.get(name)));
						}
					}
				}
			}
			String auth = header("Authorization");
			if (auth != null && auth.startsWith("OAuth ")) {
				Matcher t = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(auth);
				token = t.find() ? decode(t.group(1)) : null;
			} else if (auth != null && auth.toLowerCase().startsWith("bearer:")) {
				token = auth.substring("bearer:".length()).trim();
			}
		}

		private void parseForm(String form) {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0) {
					params.put(decode(pair), "");
				} else {
					params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				}
			}
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		/** A parameter from the query or the body, or null. */
		String p(String name) {
			return params.get(name);
		}

		/** A path group of the matched route. */
		String group(int n) {
			return decode(match.group(n));
		}
	}

	static final class Response {
		final int status;
		final String body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private static HttpsServer server;
	private static HttpServer assets;
	private static ExecutorService executor;
	private static Router router;
	private static Accounts accounts;
	private static Analytics analytics;
	private static final List<String> calls = new ArrayList<String>();

	private PlatformServer() {
	}

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		if (router == null) {
			reset();
		}
		try {
			final HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			s.createContext("/", PlatformServer::dispatch);
			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "platform-server");
				t.setDaemon(true);
				return t;
			});
			s.setExecutor(executor);
			final HttpServer a = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			a.createContext("/", Screens::asset);
			a.setExecutor(executor);
			// Started from a daemon thread, so the servers' own threads are daemons too and never
			// keep the JVM alive.
			Thread starter = new Thread(() -> {
				s.start();
				a.start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
			assets = a;
		} catch (Exception e) {
			throw new IllegalStateException("The stand-in platform server could not start on 127.0.0.1:443 and :80", e);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			assets.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** Forgets every user, session, event and call. */
	public static synchronized void reset() {
		accounts = new Accounts();
		analytics = new Analytics();
		router = new Router();
		accounts.routes(router);
		analytics.routes(router);
		new Push().routes(router);
		new Web().routes(router);
		new Screens().routes(router);
		new Social(accounts).routes(router);
		new Bank().routes(router);
		calls.clear();
	}

	private static SSLContext sslContext() throws Exception {
		String trust = System.getProperty("javax.net.ssl.trustStore");
		String password = System.getProperty("javax.net.ssl.trustStorePassword");
		if (trust == null || password == null) {
			throw new IllegalStateException("javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword must be set (pom.xml)");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(new File(trust).getAbsoluteFile().getParentFile(), KEY_STORE))) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** The accounts part, for other parts that look users up. */
	static Accounts accounts() {
		return accounts;
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		Response res;
		try {
			Call c = new Call(ex);
			synchronized (PlatformServer.class) {
				calls.add(c.method + " " + c.path);
				c.session = accounts.sessionForToken(c.token);
				res = router.route(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = refuse(500, 500, String.valueOf(e));
		}
		byte[] bytes = res.body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		for (Map.Entry<String, String> h : res.headers.entrySet()) {
			ex.getResponseHeaders().add(h.getKey(), h.getValue());
		}
		ex.sendResponseHeaders(res.status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static Response ok(JSONObject body) {
		return new Response(200, body.toString());
	}

	static Response error(int code, String message) {
		return refuse(200, code, message);
	}

	/** An error with more fields beside success, error and error_msg. */
	static Response error(int code, String message, JSONObject fields) throws Exception {
		return ok(fields.put("success", false).put("error", code).put("error_msg", message));
	}

	/** An error body under the given HTTP status. */
	static Response refuse(int status, int code, String message) {
		try {
			return new Response(status, new JSONObject().put("success", false).put("error", code).put("error_msg", message).toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// What tests may ask of or tell the server. Only JDK types cross here, so the class can be
	// shared with Robolectric's sandbox (PlatformTestRunner leaves this package to the class path).

	/** Every call received since the last reset, as "METHOD path" (path after /1/&lt;appKey&gt;/). */
	public static synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	/** Registers a normal user as the users call does and returns its id. */
	public static synchronized String registerUser(String gamertag, String email, String password) {
		return accounts.addUser(gamertag, email, password).id;
	}

	/** The id of the user with this gamertag or email, or null. */
	public static synchronized String findUserId(String gamertagOrEmail) {
		Accounts.User u = accounts.find(gamertagOrEmail);
		return u == null ? null : u.id;
	}

	/** The id of the user an access token (oauth_token or oauth2_token) was issued to, or null. */
	public static synchronized String userIdForToken(String token) {
		Accounts.Session s = accounts.sessionForToken(token);
		return s == null ? null : s.user.id;
	}

	/** The id of the user an auth_token was issued to, or null. */
	public static synchronized String userIdForAuthToken(String authToken) {
		Accounts.Session s = accounts.sessionForAuthToken(authToken);
		return s == null ? null : s.user.id;
	}

	/** Ends every access token (oauth and oauth2); the auth tokens still log in. */
	public static synchronized void expireAccessTokens() {
		accounts.expireAccessTokens();
	}

	/** The verifier made for this token by oauth/authorize, or null. */
	public static synchronized String verifierFor(String token) {
		return accounts.verifiers.get(token);
	}

	/** The emails a password reset was sent to. */
	public static synchronized List<String> passwordResets() {
		return new ArrayList<String>(accounts.passwordResets);
	}

	/** Adds a system message that every later login answer carries; returns its id. */
	public static synchronized String postSystemMessage(String title, String text, String url, boolean alert, boolean webView, int timesToDisplay) {
		return accounts.postMessage(title, text, url, alert, webView, timesToDisplay);
	}

	/** The analytics events received, one JSON object text each, in order. */
	public static synchronized List<String> analyticsEvents() {
		return new ArrayList<String>(analytics.events);
	}

	/** While false the analytics pipe refuses every batch with HTTP 503. */
	public static synchronized void setAnalyticsAccepting(boolean accepting) {
		analytics.accepting = accepting;
	}
}
